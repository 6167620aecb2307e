/*
 * Read endpoint that reports the state of the current epoch. It finds the latest epoch funding
 * transaction and reads the epoch count and total rewards from the charts. When an epoch exists it
 * also adds the tormevia account at the epoch address and the shared usdt gas account. If a caller
 * address is given, it adds that address's tormevia transactions with the epoch address.
 */
package net.tormevia.contract;

import java.util.List;

import net.tormevia.charts.Chart;
import net.tormevia.servers.model.Get;
import net.tormevia.token.Send;
import net.tormevia.token.model.Account;
import net.tormevia.token.model.Transaction;
import net.tormevia.utils.Utils;

public class Epoch extends Get {

	@Override
	public Response get() {

		String address = getAddressNotRequired("address");

		Response response = new Response();

		Transaction lastEpoch = EpochFinish.getEpochTran();
		response.reward = lastEpoch;
		response.epoch_number = Chart.getChartLastValue("tokens", "epoch_number");
		response.all_rewards = Chart.getChartLastValue("tokens", "all_rewards");
		// Before the first epoch is funded there is no epoch address yet.
		if (lastEpoch == null) return response;
		response.participants = Send.getAccount("tormevia", lastEpoch.to);
		response.gas = Send.getAccount("usdt", EpochFinish.GAS_ADDRESS);
		// Lists the tormevia transactions between the caller's address and the current epoch
		// address, passing 0 and 10 as the range bounds.
		if (Utils.isNotEmpty(address)) response.trans = Send.getTrans("tormevia", address, lastEpoch.to, 0L, 10L);

		return response;

	}

	public class Response extends Get.Response {

		public Transaction reward;
		public double epoch_number;
		public double all_rewards;
		public Account participants;
		public Account gas;
		public List<Transaction> trans;

	}

}
