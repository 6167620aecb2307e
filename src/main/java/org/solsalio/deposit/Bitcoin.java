/*
 * Polls a public block API for every block after the last stored height and parses each one with
 * bitcoinj. Any output paid to the configured deposit address that meets the minimum is credited
 * as the bitcoin token to whoever holds that address's deposit lock. The scan position lives in a
 * persisted array whose last entry is the newest finished height; when the array is empty,
 * scanning falls back to a fixed start height. bitcoinTranSuccess records the transaction id
 * against the credited user, then sends a token request authorised with the seed-derived password.
 */
package org.solsalio.deposit;

import com.solbevio.gdb.BigArray;
import com.solbevio.gdb.model.LongCell;
import com.solbevio.gdb.model.String64;

import net.tormevia.NodeInit;
import net.tormevia.token.Send;
import net.tormevia.utils.InfiniteTimer;
import net.tormevia.utils.Request;
import net.tormevia.utils.Settings;
import net.tormevia.utils.Utils;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Block;
import org.bitcoinj.core.Context;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.params.MainNetParams;
import org.solsalio.deposit.model.AddressLock;

public class Bitcoin implements InfiniteTimer.Callback {

	public static final String BITCOIN = "bitcoin";
	private static final String DEPOSIT_ADDRESS = Settings.get("deposit", "Bitcoin_deposit_address");
	public static final String NETWORK = "b";
	public static final String CONTRACT = "mfm-token/send?n=b&a=" + DEPOSIT_ADDRESS;
	public static final String SEED = Settings.get("deposit", "Bitcoin_seed");
	public static final String PASSWORD = Utils.hash(SEED);
	public static final String ADDRESS = Send.hashAddress(PASSWORD);
	public static final long BLOCK_GENERATE_MINUTES = 1;
	public static double SATOSHI_IN_BITCOIN = 100_000_000;
	/**
	 * SATOSHI_IN_BITCOIN / 10_000 gives 10,000 satoshi, which is 0.0001 BTC; smaller outputs are
	 * skipped before any address work.
	 */
	public static double MIN_DEPOSIT_SATOSHI = SATOSHI_IN_BITCOIN / 10_000;

	private static final String API = Settings.get("deposit", "blockstream_url", "https://blockstream.info") + "/api/";
	NetworkParameters mainnet = MainNetParams.get();
	private static long LAST_SCANNED_HEIGHT = 913908;
	BigArray<LongCell> bitcoinLastScannedHeight = new BigArray<>(DepositUtils.APP, "bitcoinLastScannedHeight", LongCell.class);

	@Override
	public void onTimer() throws Exception {
		// bitcoinj needs a context bound to the current thread before blocks are parsed, so it is
		// created and propagated at the start of every run.
		Context context = new Context(mainnet);
		Context.propagate(context);
		long lastScannedHeight = bitcoinLastScannedHeight.size() > 0 ? bitcoinLastScannedHeight
				.get(bitcoinLastScannedHeight.size() - 1).value : LAST_SCANNED_HEIGHT;
		// The loop has no break or return, so it ends only when a request or parse inside it
		// throws; because each height is stored only after it is fully scanned, the next run
		// resumes right after it.
		while (true) {
			// The height is advanced before the fetch, so the first block fetched is the one after
			// the stored height.
			lastScannedHeight++;
			String blockHash = Request.get(API + "block-height/" + lastScannedHeight);
			byte[] rawBlock = Request.getBytes(API + "block/" + blockHash + "/raw");
			Block block = new Block(mainnet, rawBlock);
			for (Transaction transaction : block.getTransactions()) {
				for (TransactionOutput output : transaction.getOutputs()) {
					long satoshi = output.getValue().getValue();
					if (satoshi < MIN_DEPOSIT_SATOSHI)
						continue;
					String addressStr = null;
					try {
						// Scripts that yield no address throw here; addressStr then stays null,
						// the equals check below is false, and the output is ignored.
						Address address = output.getScriptPubKey().getToAddress(mainnet, true);
						addressStr = address.toString();
					} catch (Exception e) {
					}
					if (DEPOSIT_ADDRESS.equals(addressStr))
						bitcoinTranSuccess(output, transaction);
				}
			}
			bitcoinLastScannedHeight.add(new LongCell(lastScannedHeight));
		}
	}

	public static void bitcoinTranSuccess(TransactionOutput output, Transaction tran) {
		long satoshi = output.getValue().getValue();
		// Example: 150,000 satoshi / 100,000,000 = 0.0015 before Utils.roundDown; a result of 0
		// credits nothing.
		double toDeposit = Utils.roundDown(satoshi / SATOSHI_IN_BITCOIN);
		if (toDeposit == 0)
			return;
		// Without a lock, the deposit goes to the node's own user address.
		String user_address = NodeInit.USER_ADDRESS;
		AddressLock lock = DepositUtils.locksByDepositAddress.get(DEPOSIT_ADDRESS);
		if (lock != null)
			user_address = lock.user_address;
		DepositUtils.tranIdToUserAddress.put(tran.getTxId().toString(), new String64(user_address));
		Send.request(CONTRACT, BITCOIN, ADDRESS, user_address, Utils.roundDown(toDeposit),
				Send.tokenPass(BITCOIN, ADDRESS, PASSWORD), null);
	}

}
