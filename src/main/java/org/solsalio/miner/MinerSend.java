/*
 * Funds a user's mining gas. It moves usdt from the sender to the recipient's derived sub-miner
 * address and makes sure a miner account exists for the recipient. It then marks that account
 * active for the timer and tells the recipient by Telegram. deposit is the same transfer with the
 * sender funding their own sub-miner.
 */
package org.solsalio.miner;

import com.solbevio.gdb.model.String64;

import net.tormevia.servers.model.Post;
import net.tormevia.token.Send;
import net.tormevia.token.model.Account;
import net.tormevia.utils.Request;

import org.solsalio.miner.model.MinerAccount;
import org.solsalio.telegram.Telegram;
import org.solsalio.telegram.utils.Format;

public class MinerSend extends Post {

	public MinerSend() {
	}

	@Override
	public void run() {

		String from = getRequired("from");
		String toAddress = getRequired("to");
		Double amount = getDouble("amount");
		String pass = getRequired("pass");

		if (amount == 0)
			MinerUtils.error("amount is zero");

		// Same derivation as in Miner, so the gas lands where calcMinerAccount pays from.
		String subMinerPassword = MinerUtils.hash(MinerUtils.MINER_PASSWORD + toAddress);
		String subMinerAddress = Send.hashAddress(subMinerPassword);
		// Registers the sub-miner's usdt account before the transfer into it.
		Send.regAccount("usdt", subMinerAddress, subMinerPassword);

		Send.request("usdt", from, subMinerAddress, amount, pass, null);

		MinerAccount minerAccount = MinerUtils.minerAccountsByAddress.get(toAddress);
		// The account is rebuilt if it is missing or its user has no usdt account. Both maps are
		// updated together so the sub-miner address resolves back to the user.
		if(minerAccount==null || Send.getAccount("usdt", minerAccount.userAddress) == null) {
			minerAccount = new MinerAccount(toAddress, subMinerAddress, null, 0.0001);
			MinerUtils.minerAccountsByAddress.put(toAddress, minerAccount);
			MinerUtils.userAddressByMinerAddress.put(subMinerAddress, new String64(toAddress));
		}
		// Activated even when the account already existed, so a top-up restarts mining after gas
		// ran out.
		Miner.activeMinerAccountsByUserAddress.put(toAddress, minerAccount);

		Account account = Send.getAccount("usdt", subMinerAddress);

		// The amount is shown multiplied by 100, the total is the sub-miner's usdt balance after
		// the transfer, and the request time is sent as txid.
		Telegram.sendToAddress(minerAccount.userAddress, "you_have_received_energy", Request.map("amount",
						Format.formatAmount(amount * 100, null), "total",
						Format.formatAmount(account.balance, null), "from", Format.formatAddress(from),
						"txid", "" + time()));

	}

	@Override
	public void commit() {
	}

	static public void request(String from, String to, Double amount, String pass) {
		new MinerSend().run(null, Request.map("from", from, "to", to, "amount", amount, "pass", pass));
	}

	/**
	 * from and to are the same address, so the gas goes to the sender's own sub-miner.
	 */
	static public void deposit(String from, Double amount, String gas_pass) {
		request(from, from, amount, gas_pass);
	}

}
