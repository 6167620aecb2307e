/*
 * Read endpoint giving the mining state of a token. It rejects domains that have no account at the
 * mining address. For mineable domains it returns that account as the bank, along with the last
 * solved hash and difficulty that Mint stored, and the caller's usdt and token accounts.
 */
package net.tormevia.contract;

import net.tormevia.servers.model.Get;
import net.tormevia.token.Send;
import net.tormevia.token.model.Account;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

public class MiningInfo extends Get {

	@Override
	public Get.Response get() {

		String domain = getRequired("domain");
		String address = getAddressNotRequired("address");

		Account bank = Send.getAccount(domain, Mint.MINING_ADDRESS);
		// A domain counts as mineable only if an account exists for it at Mint's mining address.
		if (bank == null) Utils.error("its not mining token");
		
		Response response = new Response();
		response.bank = bank;
		response.last_hash = Contract.dataGet("mining/" + domain + "/last_hash");
		// Null until the first block of this domain is mined, since no default is supplied here.
		response.difficulty = Contract.dataGetLong("mining/" + domain + "/difficulty");
		response.gas_account = Send.getAccount(Contract.GAS_DOMAIN, address);
		response.token_account = Send.getAccount(domain, address);
		return response;

	}

	public class Response extends Get.Response {
		public String last_hash;
		public Long difficulty;
		public Account bank;
		public Account gas_account;
		public Account token_account;
	}

	/**
	 * Runs the endpoint in-process with no caller address, so both account fields are queried with
	 * a null address.
	 */
	public static MiningInfo.Response request(String domain) {
		return request(domain, null);
	}

	public static MiningInfo.Response request(String domain, String address) {
		return (MiningInfo.Response) new MiningInfo().run(null, Request.map(
			"domain", domain,
			"address", address
		));
	}

}
