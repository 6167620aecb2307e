/*
 * Runs one market-making bot for each non-usdt domain. Its password and address derive from a
 * settings seed plus the domain, so a restart yields the same account. On a restart it refunds
 * deposits that got no answer and loads its balances into the exchange. Each tick of its
 * one-second timer cancels the bot's orders, places seven sells at and above a reference price and
 * seven buys at and below it, then broadcasts an orderbook update. For wrapped tokens the
 * reference is HedgeBot's rate; otherwise it is the last market price nudged toward the bot's
 * usdt-to-token ratio.
 */
package org.solsalio.exchange;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tormevia.servers.WssServer;
import net.tormevia.token.Send;
import net.tormevia.token.model.Token;
import net.tormevia.token.model.Transaction;
import net.tormevia.utils.InfiniteTimer;
import net.tormevia.utils.Request;
import net.tormevia.utils.Settings;
import net.tormevia.utils.Utils;

import org.solsalio.exchange.bot.HedgeBot;

public class LiquidityBot extends Utils implements InfiniteTimer.Callback {

    public static final String SEED = Settings.get("exchange", LiquidityBot.class.getSimpleName() + "_seed");
    public static Map<String, LiquidityBot> liquidityBots = new HashMap<>();
    public static final Map<String, String> botAddressToDomain = new HashMap<>();
    /**
     * Each tick shifts the price by this fraction up or down, for example 100 to 99.95 or 100.05.
     */
    public static final double VOLATILITY = 0.0005; // 0.05%
    public String bot_password;
    public String bot_address;
    private String domain;
    private final InfiniteTimer secTimer = new InfiniteTimer(this, Duration.ofSeconds(1), Duration.ofDays(30));

    public LiquidityBot(String domain) {
        if (domain.equals("usdt")) error("gas domain is not available");

        this.domain = domain;
        // Derived only from the seed and the domain, so the same domain always maps to the same
        // password and address.
        bot_password = hash(SEED + " " + domain);
        bot_address = Send.hashAddress(bot_password);
        // Listing the address here makes commitOrders skip payouts and history for the bot's own
        // orders.
        botAddressToDomain.put(bot_address, domain);

        // With no domain account yet, both the usdt and the domain accounts are registered;
        // otherwise old deposits are refunded and the account balances are loaded through
        // Place.incBalance.
        if (Send.getAccount(domain, bot_address) == null) {
            Send.regAccount("usdt", bot_address, bot_password);
            Send.regAccount(domain, bot_address, bot_password);
        }
        else{
            // Cashback after restart
            cashBackAfterRestart();

            Place.incBalance("usdt", bot_address, Send.getAccount("usdt", bot_address).balance);
            Place.incBalance(domain, bot_address, Send.getAccount(domain, bot_address).balance);
        }
    }

    public void cashBackAfterRestart() {
        cashBackSellAfterRestart();
        cashBackBuyAfterRestart();
    }

    // Send.getTrans without a receiver lists the bot's transactions in every domain: a deposit is
    // taken in its own domain, and any later payout or refund to the user finishes it.
    public void cashBackSellAfterRestart() {
        // Keeps only the first matching transaction per sender among at most 1000 listed.
        Map<String, Transaction> lastSellUserTokens = new HashMap<>();
        for (Transaction tran : Send.getTrans(domain, bot_address, null, 0L, 1000L)) {
            if (tran.domain.equals(domain) && tran.to.equals(bot_address)) {
                if (!lastSellUserTokens.containsKey(tran.from)) {
                    lastSellUserTokens.put(tran.from, tran);
                }
            }
        }

        Map<String, Transaction> lastSellUserGas = new HashMap<>();
        // Outgoing usdt from the bot, kept once per receiver; this is the payout side of a sell.
        for (Transaction tran : Send.getTrans("usdt", bot_address, null, 0L, 1000L)) {
            if (tran.from.equals(bot_address)) {
                if (!lastSellUserGas.containsKey(tran.to)) {
                    lastSellUserGas.put(tran.to, tran);
                }
            }
        }

        List<Transaction> notFinishedOrder = new ArrayList<>();
        for (String userAddress : lastSellUserTokens.keySet()) {
            Transaction gasTran = lastSellUserGas.get(userAddress);
            Transaction tokenTran = lastSellUserTokens.get(userAddress);
            // A token deposit with no usdt payment to that user, or only an earlier one, counts as
            // unfinished. Example: deposit at time 50 and last payout at 40 gives a refund.
            if (gasTran == null || tokenTran.time > gasTran.time) {
                notFinishedOrder.add(lastSellUserTokens.get(userAddress));
            }
        }

        for (Transaction tran : notFinishedOrder) {
            try {
                // Returns the deposited tokens in full; a failed refund is logged and the loop
                // goes on.
                Send.request(domain, bot_address, tran.from, tran.amount.doubleValue(), Send.tokenPass(domain, bot_address, bot_password), null);
                System.out.println("Refunded");
            } catch (Exception e) {
                System.err.println("Failed to refund sell");
            }
        }
    }

    /**
     * Mirrors the sell case: usdt deposits with no later token payment to the same user are
     * refunded in usdt.
     */
    public void cashBackBuyAfterRestart() {
        Map<String, Transaction> lastBuyUserGas = new HashMap<>();
        for (Transaction tran : Send.getTrans("usdt", bot_address, null, 0L, 1000L)) {
            if (tran.domain.equals("usdt") && tran.to.equals(bot_address)) {
                if (!lastBuyUserGas.containsKey(tran.from)) {
                    lastBuyUserGas.put(tran.from, tran);
                }
            }
        }

        Map<String, Transaction> lastBuyUserTokens = new HashMap<>();
        for (Transaction tran : Send.getTrans(domain, bot_address, null, 0L, 1000L)) {
            if (tran.from.equals(bot_address)) {
                if (!lastBuyUserTokens.containsKey(tran.to)) {
                    lastBuyUserTokens.put(tran.to, tran);
                }
            }
        }

        List<Transaction> notFinishedOrder = new ArrayList<>();
        for (String userAddress : lastBuyUserGas.keySet()) {
            Transaction gasTran = lastBuyUserGas.get(userAddress);
            Transaction tokenTran = lastBuyUserTokens.get(userAddress);
            if (tokenTran == null || gasTran.time > tokenTran.time) {
                notFinishedOrder.add(lastBuyUserGas.get(userAddress));
            }
        }

        for (Transaction tran : notFinishedOrder) {
            try {
                Send.request("usdt", bot_address, tran.from, tran.amount.doubleValue(), Send.tokenPass("usdt", bot_address, bot_password), null);
                System.out.println("Refunded buy");
            } catch (Exception e) {
                System.err.println("Failed to refund buy");
            }
        }
    }

    public void refresh() {
        // Orders calls this on each request for the domain.
        secTimer.restart();
    }

    @Override
    public void onTimer() {
        try {
            double gasBalance = Place.getExchangeBalance("usdt", bot_address);
            // Below 0.01 usdt the tick returns at once, leaving the old orders in place and
            // sending no broadcast.
            if (gasBalance < 0.01) return;
            double tokenBalance = Place.getExchangeBalance(domain, bot_address);

            // Removes the previous ladder before a new one is placed.
            CancelAll.request(domain, bot_address);

            Token token = Send.getToken(domain);
            if (token.isWrapped()) {
                if (HedgeBot.rates.containsKey(domain)) {
                    boolean isSell = random() % 2 == 0;
                    double price = round(HedgeBot.rates.get(domain) * (1 + (isSell ? -1 : 1) * VOLATILITY));
                    fillOrderbook(domain, price, 2d, gasBalance, 7);
                }
            } else {
                boolean isSell = random() % 2 == 0;
                double oldPrice = Place.getMarketPrice(domain);
                // With no market price yet, the start is the bot's own usdt-to-token ratio.
                if (oldPrice == 0) oldPrice = gasBalance / tokenBalance;
                double nextPrice = round(oldPrice * (1 + (isSell ? -1 : 1) * VOLATILITY));
                double needPrice = gasBalance / tokenBalance;
                // Each side is sized at a tenth of the usdt balance; wrapped tokens use the full
                // balance for each side.
                double spreadInGas = gasBalance / 10;

                // Moves the price a tenth of the way toward the balance ratio. Example: nextPrice
                // 2.0 and needPrice 3.0 give 2.1.
                nextPrice += ((needPrice - nextPrice) * 0.1);

                fillOrderbook(domain, nextPrice, 2d, spreadInGas, 7);

            }

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("error: " + e.getMessage());
        }
        // Runs after a caught error too, so clients are notified even when the tick failed.
        WssServer.broadcast("orderbook:" + domain, Request.map("x", "1"));
    }

    void fillOrderbook(String domain, double price, double rangePercent, double gasAmount, int orderCount) {
        placeRange(domain, price, rangePercent, gasAmount, orderCount, true);
        placeRange(domain, price, rangePercent, gasAmount, orderCount, false);
    }


    /**
     * The first price equals the input price, and each step moves at least 0.0001 in the sign of
     * percent; every price is floored at 0.0001. Example: price 10, percent 2, count 7 gives a
     * step of about 0.0286, so roughly 10, 10.03, 10.06 and so on.
     */
    public List<Double> steps(double price, double percent, int count) {
        List<Double> result = new ArrayList<>();
        double stepDiff = (price * percent / 100) / count;
        stepDiff = percent > 0 ? Math.max(0.0001, stepDiff) : Math.min(-0.0001, stepDiff);
        for (int i = 0; i < count; i++) {
            double step = round(price + stepDiff * i);
            if (step < 0.0001) step = 0.0001;
            result.add(step);
        }
        return result;

    }

    public void placeRange(String domain, double price, double rangePercent, double gasAmount, int orderCount, boolean isSell) {
        for (Double stepPrice : steps(price, (isSell ? 1 : -1) * rangePercent, orderCount)) {
            // Splits gasAmount evenly over the orders and converts each share to a token amount of
            // at least 0.0001. Example: gasAmount 7, 7 orders, price 2 gives amount 0.5 and total
            // 1.0.
            double stepAmount = Math.max(0.0001, round(gasAmount / orderCount / stepPrice));
            double stepTotal = round(stepPrice * stepAmount);
            try {
                // A failed placement is ignored so the remaining levels are still placed.
                Place.place(domain, isSell, stepPrice, stepAmount, stepTotal, bot_address);
            } catch (Exception e) {
            }
        }

    }

    public double getMarketPrice() {
        return 0;
    }

}
