/*
 * HTTP GET handler that reserves a token's deposit address for the calling address. It reads the
 * deposit address from the "a" parameter of the token's delegate query. When no lock exists, or
 * the old one has expired, it creates a lock lasting DEADLINE_MINUTES and restarts the checker for
 * the network named by "n", so scanning starts at once.
 */
package org.solsalio.deposit;

import java.time.Duration;
import java.util.Map;

import net.tormevia.servers.model.Get;
import net.tormevia.token.Send;
import net.tormevia.token.model.Token;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

import org.solsalio.Deposit;
import org.solsalio.deposit.model.AddressLock;

public class DepositAddressLock extends Get {

	class Response extends Get.Response {
		AddressLock lock;
	}
	
	@Override
	public Response get() {
		String domain = getRequired("domain");
		String address = getAddress("address");
		Token token = Send.getToken(domain);
		Map<String, String> params = Request.parseQuery(token.delegate);
		String deposit_address = params.get("a");
		AddressLock lock = DepositUtils.locksByDepositAddress.get(deposit_address);
		// Deadlines are epoch seconds, the same unit as currentTimeSec; a live lock is returned
		// unchanged, and its deadline is not extended.
		if (lock == null || lock.deadline < currentTimeSec()) {
			// Example: at 1,000,000 s, a 30-minute lock gets deadline 1,001,800.
			long deadlineTimeSec = currentTimeSec() + Duration.ofMinutes(DepositUtils.DEADLINE_MINUTES).getSeconds();
			lock = new AddressLock(deposit_address, address, deadlineTimeSec);
			DepositUtils.locksByDepositAddress.put(deposit_address, lock);
			String network = params.get("n");
			if (network.equals(TronUsdt.NETWORK))
				Deposit.tronUsdtChecker.restart();
			if (network.equals(TronTrx.NETWORK))
				Deposit.tronTrxChecker.restart();
			if (network.equals(Bitcoin.NETWORK))
				Deposit.bitcoinChecker.restart();
			if (network.equals(Ethereum.NETWORK))
				Deposit.ethereumChecker.restart();
		}
		// A freshly created lock always matches; only an unexpired lock held by another address
		// reaches this error.
		if (!lock.user_address.equals(address))
			Utils.error("address is busy");
		Response response = new Response();
		response.lock = lock;
		return response;
	}

	private long currentTimeSec() {
		return System.currentTimeMillis() / 1000;
	}

}
