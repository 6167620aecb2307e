/*
 * Turns mining of one token domain on or off for a user. It creates and registers the miner
 * account and usdt sub-miner account on first use. When toggleDomain returns true it also
 * registers the sub-miner for that domain's token. The account is then persisted, indexed,
 * activated, and run through one mining round at once.
 */
package org.solsalio.miner;

import com.solbevio.gdb.model.String64;

import net.tormevia.servers.model.Post;
import net.tormevia.token.Send;
import net.tormevia.utils.Request;

import org.solsalio.miner.model.MinerAccount;

public class ToggleDomain extends Post {

	public ToggleDomain() {
	}

	@Override
	public void run() {
		String domain = getRequired("domain");
		String address = getAddress("address");

		MinerAccount minerAccount = MinerUtils.minerAccountsByAddress.get(address);
		if (minerAccount == null) {
			String subminerPass = MinerUtils.hash(MinerUtils.MINER_PASSWORD + address);
			String subminerAddress = Send.hashAddress(subminerPass);
			Send.regAccount("usdt", subminerAddress, subminerPass);
			// A new account is not stored until the put below, after the toggle.
			minerAccount = new MinerAccount(address, subminerAddress, null, 0.0001);
		}

		if (minerAccount.toggleDomain(domain)) {
			String subminerPass = MinerUtils.hash(MinerUtils.MINER_PASSWORD + address);
			String subminerAddress = Send.hashAddress(subminerPass);
			// A token account is registered only when toggleDomain returns true.
			Send.regAccount(domain, subminerAddress, subminerPass);
		}

		MinerUtils.minerAccountsByAddress.put(address, minerAccount);
		MinerUtils.userAddressByMinerAddress.put(minerAccount.minerAddress, new String64(address));

		Miner.activeMinerAccountsByUserAddress.put(address, minerAccount);

		// Runs a round right away, paying gas and minting, rather than waiting for the next timer
		// tick.
		Miner.calcMinerAccount(minerAccount);

	}

	@Override
	public void commit() {
	}

	static public void request(String domain, String address) {
		new ToggleDomain().run(null, Request.map("domain", domain, "address", address));
	}

}
