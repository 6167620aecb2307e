/*
 * Keeps adding liquidity for one domain from a bot account. The constructor derives the bot's
 * password by hashing the seed and domain, derives the address from it, and registers usdt and
 * domain accounts when the domain account is missing.
 */
package org.solsalio.exchange.bot;

import net.tormevia.token.Send;
import net.tormevia.utils.InfiniteTimer;
import net.tormevia.utils.Settings;
import net.tormevia.utils.Utils;

import org.solsalio.exchange.LiquidityAdd;

public class LiquidityPump implements InfiniteTimer.Callback {

    public static final String SEED = Settings.get("exchange", LiquidityPump.class.getSimpleName() + "_seed");
    public String bot_password;
    public String bot_address;
    private String domain;
    private double portionPercent;

    public LiquidityPump(String domain, double portionPercent) {
        this.domain = domain;
        this.portionPercent = portionPercent;
        bot_password = Utils.hash(SEED + " " + domain);
        bot_address = Send.hashAddress(bot_password);
        if (Send.getAccount(domain, bot_address) == null) {
            Send.regAccount("usdt", bot_address, bot_password);
            Send.regAccount(domain, bot_address, bot_password);
        }
    }

    @Override
    public void onTimer() {
        try {
            // Puts in portionPercent of the bot's current usdt balance each tick. For example, 200
            // usdt at 5 percent gives 10.
            LiquidityAdd.request(domain, bot_address, Utils.round(Send.getBalanceOrZero("usdt", bot_address) * portionPercent / 100.0),
                    Send.tokenPass("usdt", bot_address, bot_password),
                    Send.tokenPass(domain, bot_address, bot_password));
        } catch (Exception e) {
            // Failures are printed and not rethrown.
            e.printStackTrace();
        }
    }
}
