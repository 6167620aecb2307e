/*
 * Walks Ethereum blocks one at a time over JSON-RPC, starting from the last stored height, or from
 * a fixed height when none is stored. Each transaction sent to the deposit address counts, with
 * the recipient compared case-insensitively. If its hash is not yet in tranIdToUserAddress and it
 * meets the minimum, the amount is credited as the ethereum token. The credit goes to the lock
 * holder, or else to the node's own address. The height is persisted after each block, and the
 * hash check keeps a rescanned block from crediting twice.
 */
package org.solsalio.deposit;

import com.solbevio.gdb.BigArray;
import com.solbevio.gdb.model.LongCell;
import com.solbevio.gdb.model.String64;

import net.tormevia.NodeInit;
import net.tormevia.token.Send;
import net.tormevia.utils.InfiniteTimer;
import net.tormevia.utils.Settings;
import net.tormevia.utils.Utils;

import org.solsalio.deposit.model.AddressLock;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterNumber;
import org.web3j.protocol.core.methods.response.EthBlock;
import org.web3j.protocol.http.HttpService;

public class Ethereum implements InfiniteTimer.Callback {

	public static final String NETWORK = "e";
	public static final String ETHEREUM = "ethereum";
	private static final String DEPOSIT_ADDRESS = Settings.get("deposit", "Ethereum_deposit_address");
	public static final String CONTRACT = "mfm-token/send?n=e&a=" + DEPOSIT_ADDRESS;
	public static final String SEED = Settings.get("deposit", "Ethereum_seed");
	public static final String PASSWORD = Utils.hash(SEED);
	public static final String ADDRESS = Send.hashAddress(PASSWORD);
	
	private static long LAST_SCANNED_HEIGHT = 23_384_082;
	/**
	 * 10^18 wei per ether.
	 */
	public static double WEI_IN_ETHER = 1_000_000_000_000_000_000.0;
	public static double MIN_DEPOSIT_ETHER = 0.0001;
	
	public static final long BLOCK_GENERATE_SECONDS = 12;
	
	BigArray<LongCell> ethereumLastScannedHeight = new BigArray<>(DepositUtils.APP, "ethereumLastScannedHeight", LongCell.class);

	@Override
	public void onTimer() throws Exception {
		Web3j web3j = Web3j.build(new HttpService(Settings.get("deposit", "ethereum_rpc_url", "https://ethereum-rpc.publicnode.com")));
		long lastScannedHeight = ethereumLastScannedHeight.size() > 0 ? ethereumLastScannedHeight
				.get(ethereumLastScannedHeight.size() - 1).value : LAST_SCANNED_HEIGHT;
		// There is no break or return, so the loop ends only when an RPC call or a block access
		// throws.
		while (true) {
			// Passing true asks for full transaction objects, which the cast to TransactionObject
			// below depends on.
			EthBlock block = web3j.ethGetBlockByNumber(new DefaultBlockParameterNumber(lastScannedHeight), true).send();
			for (EthBlock.TransactionResult txResult : block.getBlock().getTransactions()) {
				EthBlock.TransactionObject tx = (EthBlock.TransactionObject) txResult.get();
				if (!DEPOSIT_ADDRESS.equalsIgnoreCase(tx.getTo()))
					continue;
				// the last stored block is scanned again after a restart
				if (DepositUtils.tranIdToUserAddress.get(tx.getHash()) != null)
					continue;
				// Example: 2.5×10^17 wei / 10^18 = 0.25 ether, which is above the 0.0001 minimum.
				double amountEther = tx.getValue().doubleValue() / WEI_IN_ETHER;
				if (amountEther >= MIN_DEPOSIT_ETHER) {
					String userAddress = NodeInit.USER_ADDRESS;
					AddressLock lock = DepositUtils.locksByDepositAddress.get(DEPOSIT_ADDRESS);
					if (lock != null)
						userAddress = lock.user_address;
					double depositAmount = Utils.roundDown(amountEther);
					DepositUtils.tranIdToUserAddress.put(tx.getHash(), new String64(userAddress));
					Send.request(CONTRACT, ETHEREUM, ADDRESS, userAddress, depositAmount,
							Send.tokenPass(ETHEREUM, ADDRESS, PASSWORD), null);
				}
			}
			// The height is stored before it is incremented, so the stored value is always the
			// last block finished.
			ethereumLastScannedHeight.add(new LongCell(lastScannedHeight));
			lastScannedHeight++;
		}
	}

}
