/*
 * Shared miner configuration and storage. The miner and energy keys are each derived as password =
 * hash(seed from settings) and address = hashAddress(password). Two persistent maps under the
 * "miner" app hold miner accounts by user address and user addresses by sub-miner address.
 */
package org.solsalio.miner;

import com.solbevio.gdb.BigMap;
import com.solbevio.gdb.model.String64;

import net.tormevia.token.Send;
import net.tormevia.utils.Settings;
import net.tormevia.utils.Utils;

import org.solsalio.miner.model.MinerAccount;

public abstract class MinerUtils extends Utils {

	static final String APP = "miner";
	public static final String MINER_SEED = Settings.get(APP, "miner_seed");
	/**
	 * Static fields initialize in textual order, so each seed must stay declared above the
	 * password and address derived from it.
	 */
	public static final String MINER_PASSWORD = hash(MINER_SEED);
	public static final String MINER_ADDRESS = Send.hashAddress(MINER_PASSWORD);
	public static final String ENERGY_SEED = Settings.get(APP, "energy_seed");
	public static final String ENERGY_PASSWORD = hash(ENERGY_SEED);
	public static final String ENERGY_ADDRESS = Send.hashAddress(ENERGY_PASSWORD);
	public static final BigMap<MinerAccount> minerAccountsByAddress = new BigMap<>(APP,
			"minerAccounts", MinerAccount.class);
	/**
	 * Despite the store name, callers put sub-miner addresses as keys and user addresses as
	 * values.
	 */
	public static final BigMap<String64> userAddressByMinerAddress = new BigMap<>(APP,
			"minerAddressByUserAddress", String64.class);

}
