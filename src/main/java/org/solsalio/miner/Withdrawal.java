/*
 * Pays a user's entire balance of one token back from their derived sub-miner address to the
 * user's own address.
 */
package org.solsalio.miner;

import net.tormevia.servers.model.Post;
import net.tormevia.token.Send;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

public class Withdrawal extends Post {

	public Withdrawal() {
	}

	@Override
	public void run() {
		String domain = getRequired("domain");
		String address = getRequired("address");

		String subMinerPassword = Utils.hash(MinerUtils.MINER_PASSWORD + address);
		String subMinerAddress = Send.hashAddress(subMinerPassword);

		// Sends the whole balance, so nothing of that token stays on the sub-miner. A zero balance
		// is rejected before any transfer.
		double fullAmount = Send.getBalanceOrZero(domain, subMinerAddress);

		if (fullAmount == 0)
			Utils.error("balance is zero");

		// The token pass is built from the derived sub-miner password, so only the sub-miner's own
		// balance can be moved.
		Send.request(domain, subMinerAddress, address, fullAmount, Send.tokenPass(domain, subMinerAddress, subMinerPassword), null);

	}

	@Override
	public void commit() {
	}

	static public void request(String domain, String address) {
		new Withdrawal().run(null, Request.map("domain", domain, "address", address));
	}

}
