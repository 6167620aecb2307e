/*
 * Deposit layer. While the class loads, it builds four chain watchers, for Tron USDT, Tron TRX,
 * Bitcoin and Ethereum, and holds them in public static timers. When started, it lists the three
 * chains with the hedge bot. It serves the deposit address lock and lock paths and leaves other
 * paths to Analytics.
 */
package org.solsalio;

import com.solbevio.gdb.BigFile;

import java.time.Duration;

import net.tormevia.servers.model.Post;
import net.tormevia.utils.InfiniteTimer;
import net.tormevia.utils.Utils;

import org.solsalio.deposit.Bitcoin;
import org.solsalio.deposit.DepositAddressLock;
import org.solsalio.deposit.Ethereum;
import org.solsalio.deposit.Lock;
import org.solsalio.deposit.TronTrx;
import org.solsalio.deposit.TronUsdt;
import org.solsalio.exchange.bot.HedgeBot;

public class Deposit extends Analytics {
    public static final InfiniteTimer tronUsdtChecker;
    public static final InfiniteTimer tronTrxChecker;
    public static final InfiniteTimer bitcoinChecker;
    public static final InfiniteTimer ethereumChecker;

    static {
        // In debug mode the deposit store is wiped before the watchers are built.
        if (BigFile.isDebugMode)
            Utils.deleteDirRecursively("db-deposit");
        // Each watcher gets two durations. Only the first differs by chain: 10 s for both Tron
        // feeds, 1 min for Bitcoin and 12 s for Ethereum. The second is 30 min for all four.
        tronUsdtChecker = new InfiniteTimer(new TronUsdt(), Duration.ofSeconds(10), Duration.ofMinutes(30));
        tronTrxChecker = new InfiniteTimer(new TronTrx(), Duration.ofSeconds(10), Duration.ofMinutes(30));
        bitcoinChecker = new InfiniteTimer(new Bitcoin(), Duration.ofMinutes(1), Duration.ofMinutes(30));
        ethereumChecker = new InfiniteTimer(new Ethereum(), Duration.ofSeconds(12), Duration.ofMinutes(30));
    }

    public Deposit(String masterNode) throws Exception {
        super(masterNode);
    }

    @Override
    public void start() throws Exception {
        // The base start runs first. In the full chain, Exchange.start creates the hedge bot timer
        // only after this method returns, so the three tokens are listed by then.
        super.start();
        HedgeBot.hedgeTokens.add("bitcoin");
        HedgeBot.hedgeTokens.add("ethereum");
        HedgeBot.hedgeTokens.add("tron");
    }

    @Override
    public Post getEndpoint(String path) {
        switch (path) {
            case "mfm-deposit/deposit_address_block":
                return new DepositAddressLock();
            case "mfm-deposit/lock":
                return new Lock();
        }
        return super.getEndpoint(path);
    }
}
