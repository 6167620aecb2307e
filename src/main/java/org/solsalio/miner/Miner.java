/*
 * Periodic mining driver. Each timer tick walks the active accounts. For each, it pays usdt gas
 * from the user's derived sub-miner address to the energy address, priced as tariff times the
 * number of domains. It then searches for a nonce per domain and submits any it finds to the
 * domain's mint contract. A failed gas payment deactivates the account and notifies the user
 * instead of minting.
 */
package org.solsalio.miner;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tormevia.contract.MiningInfo;
import net.tormevia.contract.Mint10;
import net.tormevia.contract.Mint100;
import net.tormevia.contract.Mint20;
import net.tormevia.servers.model.Post;
import net.tormevia.token.Send;
import net.tormevia.token.model.Transaction;
import net.tormevia.utils.InfiniteTimer;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

import org.solsalio.miner.model.MinerAccount;
import org.solsalio.telegram.Telegram;
import org.solsalio.telegram.TelegramUtils;
import org.solsalio.telegram.model.TelegramUser;
import org.solsalio.telegram.utils.Format;
import org.solsalio.telegram.utils.FormatFront;

public class Miner implements InfiniteTimer.Callback {

	/**
	 * In-memory set of accounts the timer mines for, keyed by user address and not persisted.
	 * MinerSend and ToggleDomain add to it, and a failed gas payment removes from it.
	 */
	public static final Map<String, MinerAccount> activeMinerAccountsByUserAddress = new HashMap<>();
	public static double gasForOneMinting = 0.0003;
	public static double minerFor100kHashes = 0.0001;

	@Override
	public void onTimer() {
		// iterate over a copy: calcMinerAccount may remove accounts from the map
		for (MinerAccount minerAccount : new ArrayList<>(activeMinerAccountsByUserAddress.values())) {
			calcMinerAccount(minerAccount);
		}
	}

	/**
	 * Derives the sub-miner credentials as hash(MINER_PASSWORD + userAddress) and then the address
	 * from that hash. The same derivation in MinerSend, ToggleDomain and Withdrawal lands on the
	 * same address.
	 */
	static public void calcMinerAccount(MinerAccount minerAccount) {

		try {

			// An account with no domains pays no gas and mints nothing.
			if (Utils.isEmpty(minerAccount.domains))
				return;

			String subMinerPassword = Utils.hash(MinerUtils.MINER_PASSWORD + minerAccount.userAddress);
			String subMinerAddress = Send.hashAddress(subMinerPassword);

			// pay gas

			try {
				// For example, a tariff of 0.0001 and 3 domains charges 0.0003 usdt per round.
				Send.request("usdt", subMinerAddress, MinerUtils.ENERGY_ADDRESS,
						Format.round(minerAccount.tariff * minerAccount.getDomainList().length), Send
								.tokenPass("usdt", subMinerAddress, subMinerPassword),
						null);
			} catch (Exception e) {

				// Deactivated before notifying, so later ticks skip this account until it is put
				// back in the map.
				activeMinerAccountsByUserAddress.remove(minerAccount.userAddress);

				// Fetches at most one transaction from the sub-miner to the energy address, the
				// latest payment, to tell the user how long ago gas was last paid.
				List<Transaction> trans = Send.getTrans("usdt", subMinerAddress,
						MinerUtils.ENERGY_ADDRESS, 0L, 1L);

				TelegramUser user = TelegramUtils.getUserByAddress(minerAccount.userAddress);
				if (trans.size() > 0 && user != null) {

					Transaction lastTran = trans.get(0);
					Telegram.sendToUser(user, "energy_finished",
							Request.map("time_difference",
									FormatFront.formatTimeDiff(Utils.currentTimeSec() - lastTran.time,
											user.language_code),
									"txid", Format.formatHashShort(lastTran.next_hash)),
							true);
				}

				// no blocks are minted without gas
				return;
			}

			// mint blocks
			for (String domain : minerAccount.getDomainList()) {

				// 0.0001 caps the search at 100,000 attempts (0.0001 × 1,000,000,000).
				Long nonce = calcNonceByTariff(domain, 0.0001);
				if (nonce != null) {
					sendToUser(domain, subMinerAddress, subMinerPassword, nonce);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tries random nonces n in [0, 1e9). Each attempt hashes last_hash + domain + n, reads the
	 * hash as hex, and accepts n when the value mod difficulty is zero. With difficulty 1 the
	 * first attempt always succeeds, and with difficulty 1000 about one attempt in a thousand
	 * does. It returns null when the tariff's attempt budget runs out or the thread is
	 * interrupted.
	 */
	public static Long calcNonceByTariff(String domain, double tariff) {

		MiningInfo.Response info = MiningInfo.request(domain);
		// A missing last hash or difficulty falls back to "" and 1, so the first ever block is
		// accepted on the first try.
		if (info.last_hash == null)
			info.last_hash = "";
		if (info.difficulty == null)
			info.difficulty = 1L;

		int it;
		for (it = 0; it < (tariff * 1_000_000_000); it++) {

			long n = (long) (Math.random() * 1_000_000_000);
			String str = info.last_hash + domain + n;
			String hash = Utils.hash(str);

			BigInteger bi = new BigInteger(hash, 16);
			bi = bi.mod(BigInteger.valueOf(info.difficulty));

			if (bi.equals(BigInteger.ZERO)) {
				return n;
			}
			// an interrupted search gives up without a nonce
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}

		}

		return null;

	}

	/**
	 * Chooses the mint endpoint from the domain's bank delegate. Only the three listed delegates
	 * are handled, and any other value sends nothing. The gas pass is built from the sub-miner's
	 * current prev_key, so info must be fetched for the sub-miner address right before the call.
	 */
	public static void sendToUser(String domain, String subMinerAddress, String subMinerPassword, Long nonce) {

		MiningInfo.Response info = MiningInfo.request(domain, subMinerAddress);

		if (nonce != null) {

			Post endpoint = null;
			if ("mfm-contract/mint10".equals(info.bank.delegate)) {
				endpoint = new Mint10();
			} else if ("mfm-contract/mint20".equals(info.bank.delegate)) {
				endpoint = new Mint20();
			} else if ("mfm-contract/mint100".equals(info.bank.delegate)) {
				endpoint = new Mint100();
			}

			if (endpoint != null)
				endpoint.run(info.bank.delegate, Request.map("domain", domain, "nonce", nonce, "time",
						"" + Utils.currentTimeSec(), "gas_address", subMinerAddress, "gas_pass",
						Send.tokenPass("usdt", subMinerAddress, subMinerPassword,
								info.gas_account.prev_key)));
		}

	}

}
