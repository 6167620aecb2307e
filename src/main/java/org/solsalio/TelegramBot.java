/*
 * Telegram layer. When the class loads, it can reset every stored user's counters, and it hooks
 * the loader so that transfers from the Tron USDT deposit address add to the receiving user's
 * deposit totals. Each instance messages the recipient on Telegram for every positive incoming
 * transfer, starts a one-minute Messages timer, and serves the hook, login and subscription check
 * paths before Airdrops.
 */
package org.solsalio;

import java.time.Duration;

import net.tormevia.servers.model.Post;
import net.tormevia.token.Send;
import net.tormevia.utils.InfiniteTimer;
import net.tormevia.utils.Request;

import org.solsalio.deposit.TronUsdt;
import org.solsalio.telegram.Hook;
import org.solsalio.telegram.Login;
import org.solsalio.telegram.Messages;
import org.solsalio.telegram.SubscriptionCheck;
import org.solsalio.telegram.Telegram;
import org.solsalio.telegram.TelegramUtils;
import org.solsalio.telegram.model.TelegramUser;
import org.solsalio.telegram.utils.Format;

public class TelegramBot extends Airdrops {
    static {
        // When isNeedRecalc holds, users from index 1 onward are cleared and saved back. This
        // happens before the loader listener below is registered.
        if (isNeedRecalc()) {
            for (int i = 1; i < TelegramUtils.usersByUserId.values.size(); i++) {
                TelegramUser user = TelegramUtils.usersByUserId.values.get(i);
                user.clear();
                TelegramUtils.usersByUserId.put("" + user.id, user);
            }
        }
        Send.loaderListeners.add(tran -> {
            if (tran.from.equals(TronUsdt.ADDRESS)) {
                TelegramUser user = TelegramUtils.getUserByAddress(tran.to);
                if (user != null) {
                    user.total_deposited += tran.amount;
                    user.deposit_count += 1;
                    TelegramUtils.usersByUserId.put("" + user.id, user);
                }
            }
        });
    }

    public TelegramBot(String masterNode) throws Exception {
        super(masterNode);
        Send.depositListeners.add(tran -> {
            // A zero or negative amount sends no message. The text key is filled with the
            // formatted amount, the formatted sender and a short form of the next hash.
            if (tran.amount > 0) {
                Telegram.sendToAddress(tran.to, "you_have_received", Request.map("amount", Format.formatAmount(tran.amount, tran.domain), "from", Format.formatAddress(tran.from), "txid", Format.formatHashShort(tran.next_hash)));
            }
        });
    }

    @Override
    public void start() throws Exception {
        super.start();
        // Unlike the other timers in this chain, this one is started with runOnceAndStart.
        new InfiniteTimer(new Messages(), Duration.ofMinutes(1)).runOnceAndStart();
    }

    @Override
    public Post getEndpoint(String path) {
        switch (path) {
            case "mfm-telegram/hook":
                return new Hook();
            case "mfm-telegram/login":
                return new Login();
            case "mfm-telegram/subscription_check":
                return new SubscriptionCheck();
        }
        return super.getEndpoint(path);
    }
}
