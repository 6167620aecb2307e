/*
 * Holds shared airdrop state: the credentials of the one account that holds and pays out every
 * airdrop budget, the persistent by-domain map, and a ranking of airdrops.
 */
package org.solsalio.airdrop;

import com.solbevio.gdb.BigFile;
import com.solbevio.gdb.BigMap;

import java.util.Comparator;

import net.tormevia.token.Send;
import net.tormevia.utils.Settings;
import net.tormevia.utils.Utils;

import org.solsalio.airdrop.model.Airdrop;

public abstract class AirdropUtils extends Utils {

    public static final String APP = "airdrops";

    /**
     * Password and address are derived from the configured seed when the class loads, so every
     * handler uses the same account.
     */
    public static final String SEED = Settings.get(APP, "seed");
    public static final String PASSWORD = hash(SEED);
    public static final String ADDRESS = Send.hashAddress(PASSWORD);
    public static final String REFERRAL_DELIMITER = "_with_";

    public static final BigMap<Airdrop> airdropByDomain
            = new BigMap<>(APP, "airdropByDomain", Airdrop.class);

    public static final com.solbevio.gdb.Top<Airdrop> topAirdrops = new com.solbevio.gdb.Top<>(APP, "topAirdrops", Airdrop.class,
            Comparator.comparingDouble((airdrop) -> airdrop.reward * Send.getToken(airdrop.domain).price), 10);

    // in debug mode the test address may be rewarded repeatedly
    public static boolean isRewarded(String domain, String address) {
        // Any transfer returned from the airdrop account to this address counts as already
        // rewarded.
        return Send.getTrans(domain, ADDRESS, address, 0L, 1L).size() != 0
                && !(BigFile.isDebugMode && address.equals("V37BwR3voLwd9BM4iQXxKkGfg41L5"));
    }
}
