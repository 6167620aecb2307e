/*
 * Polls TronGrid for up to 100 TRC-20 transfers of one token contract that involve the deposit
 * address, and credits the ones sent to it. A transfer counts when its id is not yet in
 * tranIdToUserAddress, its block timestamp is after the persisted one, its amount meets the
 * minimum, and its recipient is the deposit address. tronTranSuccess credits the usdt token to the
 * lock holder, or else to the node address. When a Telegram user matches that address, it also
 * adds the amount to that user's total_deposited.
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
import org.solsalio.telegram.model.TelegramUser;

public class TronUsdt implements InfiniteTimer.Callback {

	public static final String TRONGRID_API_KEY = Settings.get("deposit", "trongrid_api_key");
	private static final String DEPOSIT_ADDRESS = Settings.get("deposit", "TronUsdt_deposit_address");
	public static final String NETWORK = "t";
	public static final String CONTRACT = "mfm-token/send?n=t&a=" + DEPOSIT_ADDRESS;
	public static final String SEED = Settings.get("deposit", "TronUsdt_seed");
	public static final String PASSWORD = Utils.hash(SEED);
	public static final String ADDRESS = Send.hashAddress(PASSWORD);
	public static final int TRON_USDT_CHECK_INTERVAL_SECONDS = 10;
	/**
	 * Divisor of 10^6, turning raw integer values into whole-token units.
	 */
	public static final Double USDT_IN_TRON_USDT = 1_000_000D;
	public static final Double TRON_USDT_MIN_DEPOSIT = 0.0001D;
	// A block timestamp in ms, as the transfers carry no block height.
	private static long LAST_SCANNED_TIMESTAMP = Settings.getLong("deposit", "TronUsdt_deposit_start_timestamp", 0L);

	/**
	 * Despite "Height" in its stored name, the entries are block timestamps, and the last entry is
	 * the cutoff read on the next run.
	 */
	BigArray<LongCell> tronUsdtLastScannedTimestamp = new BigArray<>(DepositUtils.APP, "tronUsdtLastScannedHeight", LongCell.class);

	@Override
	public void onTimer() throws Exception {
		String responseStr = Request.get(Settings.get("deposit", "trongrid_url", "https://api.trongrid.io") + "/v1/accounts/" + DEPOSIT_ADDRESS + "/transactions/trc20",
				Request.map("limit", "100", "contract_address", "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t"),
				Request.stringMap("TRON-PRO-API-KEY", TRONGRID_API_KEY));
		TronGridResponse response = Utils.gson.fromJson(responseStr, TronGridResponse.class);
		// Read once per run, so every transfer in the batch is tested against the same cutoff.
		long lastScannedTimestamp = tronUsdtLastScannedTimestamp.size() > 0
				? tronUsdtLastScannedTimestamp.get(tronUsdtLastScannedTimestamp.size() - 1).value
				: LAST_SCANNED_TIMESTAMP;
		for (TronTransaction tran : response.data) {
			String64 userAddress = DepositUtils.tranIdToUserAddress.get(tran.transaction_id);
			// value is a decimal string of base units: "1500000" / 1,000,000 gives 1.5 before
			// rounding down. A non-numeric value makes Long.parseLong throw, which ends the run.
			double amount = Utils.roundDown(Long.parseLong(tran.value) / USDT_IN_TRON_USDT);
			// The id lookup stops a transfer from being credited twice even when its timestamp
			// passes the cutoff again.
			if (userAddress == null && tran.block_timestamp > lastScannedTimestamp && amount >= TRON_USDT_MIN_DEPOSIT && DEPOSIT_ADDRESS.equals(tran.to)) {
				tronTranSuccess(tran.transaction_id, amount);
				tronUsdtLastScannedTimestamp.add(new LongCell(tran.block_timestamp));
			}
		}
	}

	public static void tronTranSuccess(String transactionId, double amount) {
		String user_address = NodeInit.USER_ADDRESS;
		AddressLock lock = DepositUtils.locksByDepositAddress.get(DEPOSIT_ADDRESS);
		if (lock != null)
			user_address = lock.user_address;
		DepositUtils.tranIdToUserAddress.put(transactionId, new String64(user_address));
		Send.request(CONTRACT, "usdt", ADDRESS, user_address, amount, Send.tokenPass("usdt", ADDRESS, PASSWORD), null);
		// Runs after the token request, so the total only grows for addresses that map to a known
		// user.
		TelegramUser user = DepositUtils.getUserByAddress(user_address);
		if (user != null) {
			user.total_deposited += amount;
			// The changed user is written back under its id as a string key, so the new total
			// persists.
			DepositUtils.usersByUserId.put(user.id + "", user);
		}
	}

	class TronGridResponse {
		List<TronTransaction> data;
	}

	class TronTransaction {
		String transaction_id, value;
		long block_timestamp;
		String from, to;
		TokenInfo token_info;
	}

	/**
	 * Token metadata returned with each transfer; decimals is not read here, and the scale is
	 * fixed by USDT_IN_TRON_USDT.
	 */
	class TokenInfo {
		String symbol, address, name;
		int decimals;
	}

}
