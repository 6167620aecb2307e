/*
 * Closes one staking epoch and opens the next. getEpochTran follows the gas account's pass chain
 * to the newest funding transaction, whose recipient is the current epoch address. run requires
 * enough gas for a reward 1% larger than the last one, and the locked tormevia must equal the stop
 * balance. It then pays each participant a usdt share in proportion to their locked tormevia and
 * returns their tormevia. Leftover gas goes back to the gas account, and the next epoch address is
 * derived, registered and funded. A Telegram notice follows.
 */
package net.tormevia.contract;

import java.util.List;

import net.tormevia.charts.Chart;
import net.tormevia.token.Send;
import net.tormevia.token.model.Account;
import net.tormevia.token.model.Transaction;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

import org.solsalio.telegram.Telegram;
import org.solsalio.telegram.utils.Format;

import static net.tormevia.contract.Contract.GAS_DOMAIN;
import static net.tormevia.contract.Contract.TORMEVIA;

public class EpochFinish extends Send {

	public static final String GAS_SEED = "GAS_SEED_PLACEHOLDER";
	/**
	 * The gas account's password is the hash of GAS_SEED, and its address is derived from that
	 * password.
	 */
	public static final String GAS_PASSWORD = Utils.hash(GAS_SEED);
	public static final String GAS_ADDRESS = hashAddress(GAS_PASSWORD);

	/**
	 * Returns null when the first pass hash in the chain has no transaction, meaning no epoch has
	 * been funded yet.
	 */
	public static Transaction getEpochTran() {
		Transaction epochTran = null;
		Transaction result = null;
		String prevKey = null;
		String next_hash = null;
		// walk the gas account's pass chain; the last hash that resolves to a transaction is the current epoch
		while (next_hash == null || epochTran != null) {
			result = epochTran;
			// Each tokenPass call returns "key:hash"; feeding the key back in yields the next
			// link, and the loop stops at the first hash with no transaction.
			String[] pass = tokenPass(GAS_DOMAIN, GAS_ADDRESS, GAS_PASSWORD, prevKey).split(":");
			prevKey = pass[0];
			next_hash = pass[1];
			epochTran = transByHash.get(next_hash);
		}
		return result;
	}

	@Override
	public void run() {

		Double epoch_tormevia_stop_balance = getDoubleRequired("epoch_tormevia_stop_balance");

		Transaction epochTran = getEpochTran();

		// The reward grows by 1% per epoch; the first epoch gets 10 × 1.01 = 10.1, and an epoch
		// funded with 20 leads to 20.2.
		Double nextEpochReward = Utils.round((epochTran == null ? 10 : epochTran.amount) * 1.01);
		String epochAddress = epochTran == null ? null : epochTran.to;
		double gasBalance = getBalanceOrZero(GAS_DOMAIN, GAS_ADDRESS);
		double participantsBalance = getBalanceOrZero(TORMEVIA, epochAddress);

		// A live epoch whose address holds no tormevia is rejected, because the payout split below
		// divides by that balance.
		if (epochAddress != null && participantsBalance == 0) Utils.error("epoch tormevia balance is zero");

		// The epoch ends only when the gas account can fund the next reward and the locked
		// tormevia exactly equals the caller-supplied stop balance.
		if (gasBalance >= nextEpochReward && participantsBalance == epoch_tormevia_stop_balance) {

			if (epochTran != null) {

				if (participantsBalance > 0) {
					// transactions received at the epoch address
					List<String> next_hashes = userTrans.getStringsFromEnd(epochAddress, userTrans.getCount(epochAddress));
					for (String next_hash : next_hashes) {
						Transaction tran = transByHash.get(next_hash);
						// skip zero-amount and non-tormevia transactions
						if (tran.amount == 0) continue;
						if (!tran.domain.equals(TORMEVIA)) continue;
						// Each share is proportional to the tormevia locked; with a reward of
						// 10.1, a participant who locked 25 of 100 gets 10.1 × 25 / 100 = 2.525,
						// rounded down.
						double rewardForAddress = Utils.roundDown(epochTran.amount * (tran.amount / participantsBalance));

						tokenSend(scriptPath, GAS_DOMAIN, epochAddress, tran.from, rewardForAddress, tokenPass(GAS_DOMAIN, epochAddress, GAS_PASSWORD), null);
						// return locked tormevia by participants
						tokenSend(scriptPath, TORMEVIA, epochAddress, tran.from, tran.amount, tokenPass(TORMEVIA, epochAddress, GAS_PASSWORD), null);
					}
				}

				// Read after the payouts, so the balance is the gas left over once every share has
				// been sent.
				Account epochGas = getAccountCached(GAS_DOMAIN, epochAddress);

				// Only the part of the reward actually paid out is added to all_rewards.
				trackAccumulate("tokens", "all_rewards", (epochTran.amount - epochGas.balance));
				trackAccumulate("tokens", "epoch_number", 1);

				if (epochGas.balance > 0) {
					//return the remained gas to gas address for new epoch
					tokenSend(scriptPath, GAS_DOMAIN, epochAddress, GAS_ADDRESS, epochGas.balance, tokenPassCached(GAS_DOMAIN, epochAddress, GAS_PASSWORD), null);
				}

			}

			// The next epoch address comes from the gas account's pass chain, starting from the
			// current epoch transaction's prev_key, or from the start of the chain when there is
			// no epoch yet.
			String nextEpochAddress = address(tokenPass(GAS_DOMAIN, GAS_ADDRESS, GAS_PASSWORD, epochTran == null ? null : epochTran.prev_key).split(":")[1]);
			// register the next epoch address under the epoch_finish contract
			regAccount(scriptPath, GAS_DOMAIN, nextEpochAddress, GAS_PASSWORD, "mfm-contract/epoch_finish");
			regAccount(scriptPath, TORMEVIA, nextEpochAddress, GAS_PASSWORD, "mfm-contract/epoch_finish");

			// start the new epoch by funding it with the next reward
			tokenSend(scriptPath, GAS_DOMAIN, GAS_ADDRESS, nextEpochAddress, nextEpochReward, tokenPass(GAS_DOMAIN, GAS_ADDRESS, GAS_PASSWORD), null);

			// Errors in the notice are only printed, so a failed message does not abort an epoch
			// whose transfers are already made.
			try {
				if (epochTran != null) Telegram.sendToTokenChannel(TORMEVIA, "epoch_finished", Request.map(
					"epoch_number", Format.formatAmount(Chart.getChartLastValue("tokens", "epoch_number"), null, 0),
					"duration", Format.formatTime(time()-epochTran.time, Telegram.getChannelLanguage(TORMEVIA)),
					"reward", Format.formatAmount(epochTran.amount, GAS_DOMAIN, 2),
					"total_reward", Format.formatAmount(Chart.getChartLastValue("tokens", "all_rewards") + epochTran.amount, GAS_DOMAIN, 0),
					"tokens_count", Format.formatAmount(Chart.getChartLastValue("tokens", "tokens_count"), null, 0),
					"accounts_count", Format.formatAmount(Chart.getChartLastValue("tokens", "accounts_count"), null, 0),
					"trans_count", Format.formatAmount(Chart.getChartLastValue("tokens", "trans_count"), null, 0),
					"mining_difficulty", Format.formatAmount(Chart.getChartLastValue("tokens", "tormevia_difficulty"), null, 0)
				));
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else Utils.error("epoch is not finished");

	}
}
