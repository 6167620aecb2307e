/*
 * Persisted state shared by the deposit checkers and HTTP handlers: deposit locks keyed by deposit
 * address, a map from chain transaction id to the credited user address, and the lock lifetime in
 * minutes.
 */
package org.solsalio.deposit;

import com.solbevio.gdb.BigMap;
import com.solbevio.gdb.model.String64;

import org.solsalio.deposit.model.AddressLock;
import org.solsalio.telegram.TelegramUtils;

public abstract class DepositUtils extends TelegramUtils {
	
	public static final String APP = "deposit";
	public static final BigMap<AddressLock> locksByDepositAddress = new BigMap<>(APP, "locksByDepositAddress", AddressLock.class);
	public static final BigMap<String64> tranIdToUserAddress = new BigMap<>(APP, "tranIdToDepositAddress", String64.class);
	public static final long DEADLINE_MINUTES = 30;
	
}
