/*
 * Read endpoint that reports a user's miner state. It looks up the stored miner account by user
 * address, then adds the sub-miner's usdt gas balance. When a domain is given it also adds the
 * sub-miner's account for that token and the token's details.
 */
package org.solsalio.miner;

import net.tormevia.servers.model.Get;
import net.tormevia.token.Send;
import net.tormevia.token.model.Account;
import net.tormevia.token.model.Token;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

import org.solsalio.miner.model.MinerAccount;

public class AccountInfo extends Get {

	public class Response extends Get.Response {
		public MinerAccount miner_account;
		public Account gas_account;
		public Account token_account;
		public Token token;
	}

	@Override
	public Get.Response get() {

		// address identifies the user, not the sub-miner. The balances below are read from the
		// miner account's minerAddress.
		String address = getAddress("address");
		String domain = getString("domain");

		MinerAccount minerAccount = MinerUtils.minerAccountsByAddress.get(address);
		if (minerAccount == null)
			Utils.error("account does not exist");

		Token token = Send.getToken(domain);

		Response response = new Response();
		response.miner_account = minerAccount;
		// Gas is always paid in usdt, so this account is fetched whether or not a domain was
		// given.
		response.gas_account = Send.getAccount("usdt", minerAccount.minerAddress);
		if (domain != null)
			response.token_account = Send.getAccount(domain, minerAccount.minerAddress);
		response.token = token;

		return response;

	}

	/**
	 * With no domain, the response carries no token account.
	 */
	static public Response request(String address) {
		return request(address, null);
	}

	static public Response request(String address, String domain) {
		return (Response) new AccountInfo()
				.run(null, Request.map("domain", domain, "address", address));
	}

}
