/*
 * Steers one domain's price with an hourly-scheduled bot. Each tick cancels the bot's own orders
 * and reads the liquidity bot's usdt/token ratio as the price. It then either buys toward a price
 * above the current one or sells a tenth of its tokens slightly below it. Each order is matched by
 * sending the same funds to the liquidity bot's address.
 */
package org.solsalio.exchange.bot;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import net.tormevia.charts.Chart;
import net.tormevia.token.Send;
import net.tormevia.utils.InfiniteTimer;
import net.tormevia.utils.Request;
import net.tormevia.utils.Settings;
import net.tormevia.utils.Utils;

import org.solsalio.exchange.CancelAll;
import org.solsalio.exchange.ExchangeUtils;
import org.solsalio.exchange.LiquidityBot;
import org.solsalio.exchange.Place;

public class PricePump extends ExchangeUtils implements InfiniteTimer.Callback {

    public static final String SEED = Settings.get("exchange", PricePump.class.getSimpleName() + "_seed");
    public static Map<String, PricePump> bots = new HashMap<>();
    public static final Map<String, String> botAddressToDomain = new HashMap<>();

    public String bot_password;
    public String bot_address;
    private String domain;
    private InfiniteTimer dayTimer;

    public PricePump(String domain) {
        // Domains other than "tormevia" leave every field null and create no timer, so refresh
        // does nothing for them.
        if (!domain.equals("tormevia"))
            return;

        this.domain = domain;
        bot_password = Utils.hash(SEED + " " + domain);
        bot_address = hashAddress(bot_password);
        botAddressToDomain.put(bot_address, domain);

        if (Send.getAccount(domain, bot_address) == null) {
            Send.regAccount("usdt", bot_address, bot_password);
            Send.regAccount(domain, bot_address, bot_password);
        }

        dayTimer = new InfiniteTimer(this, Duration.ofHours(1), Duration.ofDays(30));
    }

    public void refresh() {
        if (dayTimer != null)
            dayTimer.restart();
    }

    @Override
    public void run() {
    }

    @Override
    public void onTimer() {
        try {
            new CancelAll().run("", Request.map(
                    "domain", domain,
                    "address", bot_address));

            LiquidityBot bot = LiquidityBot.liquidityBots.get(domain);
            double change1h = Chart.getChange1hPercent("exchange", domain + "_price");

            // The bot's own balances and the liquidity bot's balances are read directly from the
            // token ledger.
            double botGas = Send.getBalance("usdt", bot_address);
            double botTokens = Send.getBalance(domain, bot_address);
            double exchangeGas = Send.getBalance("usdt", bot.bot_address);
            double exchangeTokens = Send.getBalance(domain, bot.bot_address);
            // Pool ratio used as the current price; with no tokens in the pool it falls back to 1.
            double price = exchangeTokens == 0 ? 1 : exchangeGas / exchangeTokens;

            // Below 1 usdt on either side the tick does nothing.
            if (exchangeGas < 1 || botGas < 1)
                return;

            double denominator = 0.001;
            // Ratio of the bot's usdt to the value of its tokens. With zero tokens it becomes
            // infinite, so the buy branch runs.
            double botFraction = botGas / (price * botTokens);
            // Example: with a fraction of 1 the border is 0.001 - 0.0005 = 0.0005, so the bot buys
            // unless the hourly change is below -0.0005 percent.
            double changeBorder = denominator * botFraction - (denominator / 2);
            if (change1h >= -changeBorder) {

                // Raises the price by 3 percent minus the last hour's change. Example: price 2 and
                // change1h 1 give 2 * 102 / 100 = 2.04.
                double targetPrice = (price * (100 + (3 - change1h))) / 100;
                // Example: with 200 usdt and 100 tokens, 200 - 2.04 * 100 = -4. Divided by 4.08
                // that is about -0.98, and times price 2 it gives about 1.96 usdt to spend.
                double gasNewValue = exchangeGas - (targetPrice * exchangeTokens);
                gasNewValue = gasNewValue / (2 * targetPrice);
                double gasToAdd = Math.abs(gasNewValue) * price;

                Place.buy(domain, Utils.round(targetPrice), Utils.round(gasToAdd), bot_address);
                Send.request("usdt", bot_address, bot.bot_address, Utils.round(gasToAdd), Send.tokenPass("usdt", bot_address, bot_password), null);
            } else {
                // Sells a tenth of the bot's tokens at 97 percent of the pool price.
                Place.sell(domain, Utils.round(price * 0.97), Utils.round(botTokens * 0.1), bot_address);
                Send.request(domain, bot_address, bot.bot_address, Utils.round(botTokens * 0.1), Send.tokenPass(domain, bot_address, bot_password), null);
            }
        }  catch (Exception e) {
            e.printStackTrace();
            System.out.println("error: " + e.getMessage());
        }
    }
}
