/*
 * Lists transactions for a miner account by swapping the requested user address for that user's
 * sub-miner address before the base listing runs.
 */
package org.solsalio.miner;

import net.tormevia.token.Transactions;
import net.tormevia.utils.Utils;

import org.solsalio.miner.model.MinerAccount;

public class Trans extends Transactions {

	public Trans() {
	}

	@Override
	public void run() {
		String address = getRequired("to");
		MinerAccount minerAccount = MinerUtils.minerAccountsByAddress.get(address);
		if (minerAccount == null)
			Utils.error("miner account does not exist");
		// Must be replaced before super.run(), which reads "to" from params.
		params.put("to", minerAccount.minerAddress);
		super.run();
	}

}
