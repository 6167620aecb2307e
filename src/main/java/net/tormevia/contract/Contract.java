/*
 * Stores key-value data for contracts and charges gas for it. dataSet buffers rows in dataNew, and
 * the readers query the shared dataAll store by path. commit charges DATA_GAS_FOR_ROW usdt per
 * buffered row, paid from the caller's gas_address to the epoch gas account. The rows are appended
 * only after that transfer and super.commit, each tagged with the transfer's hash in dataByTran.
 * With no rows buffered, it falls straight through to the inherited commit.
 */
package net.tormevia.contract;

import com.solbevio.gdb.BigChain;
import com.solbevio.gdb.BigChain64;

import java.util.ArrayList;
import java.util.List;

import net.tormevia.contract.model.Data;
import net.tormevia.contract.model.PathValue;
import net.tormevia.servers.WssServer;
import net.tormevia.token.Send;
import net.tormevia.utils.Utils;

public abstract class Contract extends Send {

	public static final String GAS_DOMAIN = "usdt";
	public static final String TORMEVIA = "tormevia";
	public static final double DATA_GAS_FOR_ROW = 0.0001; // usdt gas per data row

	public static final BigChain64 dataAll = new BigChain64("tokens", "allData");
	public static final BigChain<PathValue> dataByTran = new BigChain<>("tokens", "dataByTran", PathValue.class);

	/**
	 * Rows buffered by the current run and only persisted by commit, so every dataSet call in a
	 * run adds to that run's gas charge.
	 */
	public List<Data> dataNew = new ArrayList<>();

	/**
	 * Paths and values are capped at 64 characters each; longer input is rejected through
	 * Utils.error before anything is buffered.
	 */
	public void dataSet(String path, String value) {
		if (path.length() > 64) Utils.error("Path too long");
		if (value.length() > 64) Utils.error("Value too long");
		Data data = new Data();
		data.path = path;
		data.value = value;
		dataNew.add(data);
	}

	/**
	 * Returns null when the path has never been written; a stored value that is not numeric makes
	 * Double.parseDouble throw NumberFormatException.
	 */
	public static Double dataGetDouble(String path) {
		String response = dataGet(path);
		if (response == null) return null;
		else return Double.parseDouble(response);
	}

	/**
	 * Reads the latest value appended under the path, which is the value most recently written by
	 * a committed dataSet.
	 */
	public static String dataGet(String path) {
		return dataAll.getLastString(path);
	}

	public static Long dataGetLong(String path, Long defaultValue) {
		String data = dataGet(path);
		return data == null ? defaultValue : Long.parseLong(data);
	}

	public static Long dataGetLong(String path) {
		String data = dataGet(path);
		return data == null ? null : Long.parseLong(data);
	}

	/**
	 * Returns up to size of the values stored under the path, read from the end of its history.
	 */
	public static List<String> dataHistory(String path, long size) {
		return dataAll.getStringsFromEnd(path, size);
	}

	/**
	 * Each stored string must parse as a long, or Long.parseLong throws and the whole list is
	 * lost.
	 */
	public static List<Long> dataHistoryLong(String path, int size) {
		List<String> strings = dataHistory(path, size);
		List<Long> response = new ArrayList<>();
		for (String string : strings) {
			response.add(Long.parseLong(string));
		}
		return response;
	}

	@Override
	public void commit() {
		// The charge grows linearly with the row count, so three buffered rows cost 3 × 0.0001 =
		// 0.0003 usdt.
		double gas_commission = Utils.round(DATA_GAS_FOR_ROW * dataNew.size());
		if (gas_commission > 0) {
			String gas_address = getAddress("gas_address");
			String gas_pass = getRequired("gas_pass");
			// The payer must hold the full charge in usdt beforehand, because the charge is taken
			// in a single transfer.
			if (getBalanceOrZero(GAS_DOMAIN, gas_address) < gas_commission) Utils.error("Not enough gas");
			// Makes sure the epoch gas account is registered before it receives the charge.
			regAccount(scriptPath, GAS_DOMAIN, EpochFinish.GAS_ADDRESS, EpochFinish.GAS_PASSWORD, null);
			String next_hash = tokenSend(scriptPath, GAS_DOMAIN, gas_address, EpochFinish.GAS_ADDRESS, gas_commission, gas_pass, null);
			// Data rows are written only after the inherited commit, keyed both by path and by the
			// hash of the gas transfer that paid for them.
			super.commit();
			for (Data data : dataNew) {
				dataAll.addLast(data.path, data.value);
				dataByTran.addLast(next_hash, new PathValue(data.path, data.value, next_hash));
				WssServer.broadcast("data", Utils.toMap(data));
			}
			// Emptying the buffer stops a reused instance from writing or charging the same rows
			// again.
			dataNew.clear();
		} else super.commit();
	}

}
