/*
 * Polls TronGrid for up to 100 recent transactions on the deposit account and credits native TRX
 * transfers into it. A TransferContract counts when it goes to the deposit address, meets the
 * minimum, and sits in a block later than the persisted high-water block. Each counted transfer
 * goes through tronTranSuccess, which records the transaction id against the lock holder (or the
 * node's address) and sends the tron token. The nested classes mirror only the JSON fields read
 * here, so Gson can fill them.
 */
package org.solsalio.deposit;

import com.solbevio.gdb.BigArray;
import com.solbevio.gdb.model.LongCell;
import com.solbevio.gdb.model.String64;

import java.util.List;

import net.tormevia.NodeInit;
import net.tormevia.token.Send;
import net.tormevia.utils.InfiniteTimer;
import net.tormevia.utils.Request;
import net.tormevia.utils.Settings;
import net.tormevia.utils.Utils;

import org.solsalio.deposit.model.AddressLock;

public class TronTrx implements InfiniteTimer.Callback {

	public static final String TRON = "tron";
	private static final String DEPOSIT_ADDRESS = Settings.get("deposit", "TronTrx_deposit_address");
	public static final String NETWORK = "trx";
	public static final String CONTRACT = "mfm-token/send?n=trx&a=" + DEPOSIT_ADDRESS;
	public static final String SEED = Settings.get("deposit", "TronTrx_seed");
	public static final String PASSWORD = Utils.hash(SEED);
	public static final String ADDRESS = Send.hashAddress(PASSWORD);
	public static final int TRX_CHECK_INTERVAL_SECONDS = 10;
	public static final Double SUN_IN_TRX = 1_000_000D;
	public static final Double TRX_MIN_DEPOSIT = 0.0001D;
	/**
	 * Used only when no block has been stored yet; with the default of 0, every returned transfer
	 * passes the block check.
	 */
	private static long LAST_SCANNED_BLOCK = Settings.getLong("deposit", "TronTrx_deposit_start_block", 0L);

	BigArray<LongCell> tronTrxLastScannedBlock = new BigArray<>(DepositUtils.APP, "tronTrxLastScannedBlock", LongCell.class);

	@Override
	public void onTimer() throws Exception {
		String responseStr = Request.get(Settings.get("deposit", "trongrid_url", "https://api.trongrid.io") + "/v1/accounts/" + DEPOSIT_ADDRESS + "/transactions",
				Request.map("limit", "100", "visible", "true"), Request.stringMap("TRON-PRO-API-KEY", TronUsdt.TRONGRID_API_KEY));
		TronGridResponse response = Utils.gson.fromJson(responseStr, TronGridResponse.class);
		// Read once per run, so all transfers in this batch are compared with the same cutoff,
		// even after newer blocks are recorded below.
		long lastScannedBlock = tronTrxLastScannedBlock.size() > 0
				? tronTrxLastScannedBlock.get(tronTrxLastScannedBlock.size() - 1).value
				: LAST_SCANNED_BLOCK;
		// Transfers come newest first, so the newest block seen is the one kept.
		long newestBlock = lastScannedBlock;
		for (TronTransaction tran : response.data) {
			// Transactions that lack raw data or contracts are skipped instead of being
			// dereferenced.
			if (tran.raw_data == null || tran.raw_data.contract == null)
				continue;
			for (ContractWrapper contract : tran.raw_data.contract) {
				if (!"TransferContract".equals(contract.type))
					continue;
				Value value = contract.parameter.value;
				long amountSun = value.amount;
				// Example: 2,500,000 sun / 1,000,000 = 2.5 TRX.
				double amountTrx = Utils.roundDown(amountSun / SUN_IN_TRX);
				// Only transfers to the deposit address are deposits.
				if (tran.blockNumber <= lastScannedBlock || amountTrx < TRX_MIN_DEPOSIT || !DEPOSIT_ADDRESS.equals(value.to_address))
					continue;
				tronTranSuccess(tran.txID, amountTrx);
				newestBlock = Math.max(newestBlock, tran.blockNumber);
				// One entry is appended per credited transfer; only the last is read back, and
				// Math.max keeps it at the highest block credited so far.
				tronTrxLastScannedBlock.add(new LongCell(newestBlock));
			}
		}
	}

	public static void tronTranSuccess(String transactionId, double amount) {
		String user_address = NodeInit.USER_ADDRESS;
		AddressLock lock = DepositUtils.locksByDepositAddress.get(DEPOSIT_ADDRESS);
		if (lock != null)
			user_address = lock.user_address;
		DepositUtils.tranIdToUserAddress.put(transactionId, new String64(user_address));
		Send.request(CONTRACT, TRON, ADDRESS, user_address, amount, Send.tokenPass(TRON, ADDRESS, PASSWORD), null);
	}

	/**
	 * Top-level response; data holds the transactions.
	 */
	class TronGridResponse {
		List<TronTransaction> data;
	}

	class TronTransaction {
		String txID;
		long blockNumber, block_timestamp;
		RawData raw_data;
	}

	class RawData {
		List<ContractWrapper> contract;
	}

	class ContractWrapper {
		String type;
		Parameter parameter;
	}

	class Parameter {
		Value value;
	}

	class Value {
		String owner_address, to_address;
		long amount;
	}

}
