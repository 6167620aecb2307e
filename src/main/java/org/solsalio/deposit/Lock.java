/*
 * Read-only GET handler that returns the stored lock for a token's deposit address, found through
 * the "a" parameter of the token's delegate query. The lock comes back as stored: expired, or null
 * when none exists, with no deadline check.
 */
package org.solsalio.deposit;

import java.util.Map;

import net.tormevia.servers.model.Get;
import net.tormevia.token.Send;
import net.tormevia.token.model.Token;
import net.tormevia.utils.Request;

import org.solsalio.deposit.model.AddressLock;

public class Lock extends Get {

	class Response extends Get.Response {
		AddressLock lock;
	}
	
	@Override
	public Response get() {
		String domain = getRequired("domain");
		Token token = Send.getToken(domain);
		Map<String, String> params = Request.parseQuery(token.delegate);
		String deposit_address = params.get("a");
		Response response = new Response();
		response.lock = DepositUtils.locksByDepositAddress.get(deposit_address);
		return response;
	}

}
