/*
 * Top of the node chain and its entry point. main builds the stack, whose constructors and start
 * overrides each call the layer below first, and then blocks. The constructor adds a deposit
 * listener that places a waiting exchange order when a deposit matches it. start creates per-token
 * liquidity and price bots plus periodic hedge, self-cost, liquidity-pump and miner bots.
 * onMessage refreshes the liquidity bot of a subscribed order book, and exchange paths are checked
 * here before any lower layer.
 */
package org.solsalio;

import com.solbevio.gdb.BigFile;

import java.time.Duration;
import java.util.List;
import java.util.Scanner;

import net.tormevia.NodeInit;
import net.tormevia.contract.Contract;
import net.tormevia.servers.model.Post;
import net.tormevia.servers.model.Subscription;
import net.tormevia.token.Send;
import net.tormevia.token.model.Token;
import net.tormevia.utils.InfiniteTimer;
import net.tormevia.utils.Utils;

import org.solsalio.exchange.Cancel;
import org.solsalio.exchange.CancelAll;
import org.solsalio.exchange.LiquidityAdd;
import org.solsalio.exchange.LiquidityBot;
import org.solsalio.exchange.OrderBook;
import org.solsalio.exchange.Orders;
import org.solsalio.exchange.Place;
import org.solsalio.exchange.bot.HedgeBot;
import org.solsalio.exchange.bot.LiquidityPump;
import org.solsalio.exchange.bot.MinerBot;
import org.solsalio.exchange.bot.PricePump;
import org.solsalio.exchange.bot.SelfCostBot;
import org.solsalio.exchange.model.Order;
import org.solsalio.telegram.TelegramUtils;
import org.solsalio.telegram.model.TelegramUser;

public class Exchange extends Docs {

    public static void main(String[] args) throws Exception {
        String masterNode = null;
        // With no argument, masterNode stays null and is passed on as null.
        if (args.length >= 1)
            masterNode = args[0];
        new Exchange(masterNode).start();
        // hasNext blocks on standard input, which keeps main from returning until input arrives or
        // the stream closes.
        new Scanner(System.in).hasNext();
    }

    public Exchange(String masterNode) throws Exception {
        super(masterNode);
        // a deposit matching a waiting order's amount places that order
        Contract.depositListeners.add(tran -> {
            // Waiting orders are keyed by sender address. A sender with no waiting list falls
            // through to the liquidity-bot branch, while a sender whose list has no match gets
            // nothing credited.
            List<Order> orders = Place.waitOrders.get(tran.from);
            if (orders != null) {
                for (Order order : orders) {
                    // A sell order matches a deposit of its own token equal to its amount, and a
                    // buy order matches a usdt deposit equal to its total. Example: a buy order
                    // with total 25.0 is placed by a 25.0 usdt deposit but not by 24.99, because
                    // the comparison is exact.
                    if ((order.is_sell == 1 && order.domain.equals(tran.domain) && order.amount == tran.amount.doubleValue()) ||
                            (order.is_sell == 0 && tran.domain.equals("usdt") && order.total == tran.amount.doubleValue())) {
                        // The deposit is credited to the sender's balance in that token before a
                        // new Place handler runs the order, built from the order's fields.
                        Place.incBalance(tran.domain, tran.from, tran.amount);
                        new Place().run("", Utils.toMap(order));
                        // The break comes straight after the removal, so iteration never resumes
                        // over the changed list, and at most one order is placed per deposit.
                        orders.remove(order);
                        // Only usdt deposits, which include every buy-order match, count toward
                        // the user's exchange purchase totals. The user record is then written
                        // back under its id as a string.
                        if (tran.domain.equals("usdt")) {
                            TelegramUser user = TelegramUtils.getUserByAddress(tran.from);
                            if (user != null) {
                                user.total_buy_exchange += tran.amount;
                                user.buy_exchange_count += 1;
                                TelegramUtils.usersByUserId.put("" + user.id, user);
                            }
                        }
                        break;
                    }
                }
            } else if (LiquidityBot.botAddressToDomain.get(tran.to) != null) {
                Place.incBalance(tran.domain, tran.to, tran.amount);
            }
        });
    }

    @Override
    public void start() throws Exception {
        super.start();
        // The loop starts at index 1, so the first stored token is not visited, and usdt is
        // skipped. computeIfAbsent creates each domain's bot once and reuses it later, and the bot
        // is refreshed either way.
        for (int i = 1; i < Contract.tokensByDomain.values.size(); i++) {
            Token token = Contract.tokensByDomain.values.get(i);
            if (!token.domain.equals("usdt")) {
                LiquidityBot.liquidityBots.computeIfAbsent(token.domain, LiquidityBot::new).refresh();
                PricePump.bots.computeIfAbsent(token.domain, PricePump::new).refresh();
            }
        }
        if (!BigFile.isDebugMode) {
            new InfiniteTimer(new HedgeBot(), Duration.ofMinutes(1)).start();
        }
        new InfiniteTimer(new SelfCostBot("tormevia"), Duration.ofHours(1)).start();
        new InfiniteTimer(new LiquidityPump("tormevia", 10), Duration.ofDays(1)).start();
        new InfiniteTimer(new MinerBot("tormevia"), Duration.ofMinutes(1)).start();
        if (BigFile.isDebugMode) {
            // Relies on the loop above having created the "tormevia" bot; otherwise liquidityBot is
            // null.
            LiquidityBot liquidityBot = LiquidityBot.liquidityBots.get("tormevia");
            // Debug funding: small tormevia and usdt transfers go from the configured user to the
            // liquidity bot and the Telegram user. Then usdt goes to a newly built self-cost bot,
            // whose onTimer is called once directly.
            Send.request("tormevia", NodeInit.USER_ADDRESS, liquidityBot.bot_address, 0.001, Send.tokenPass("tormevia", NodeInit.USER_ADDRESS, NodeInit.USER_PASSWORD), null);
            Send.request("usdt", NodeInit.USER_ADDRESS, liquidityBot.bot_address, 0.5, Send.tokenPass("usdt", NodeInit.USER_ADDRESS, NodeInit.USER_PASSWORD), null);
            Send.request("tormevia", NodeInit.USER_ADDRESS, NodeInit.TG_USER_ADDRESS, 0.0001, Send.tokenPass("tormevia", NodeInit.USER_ADDRESS, NodeInit.USER_PASSWORD), null);
            SelfCostBot selfCostBot = new SelfCostBot("tormevia");
            Send.request("usdt", NodeInit.USER_ADDRESS, selfCostBot.bot_address, 1.0, Send.tokenPass("usdt", NodeInit.USER_ADDRESS, NodeInit.USER_PASSWORD), null);
            selfCostBot.onTimer();
        }
    }

    @Override
    public Post getEndpoint(String path) {
        switch (path) {
            case "mfm-exchange/place":
                return new Place();
            case "mfm-exchange/cancel":
                return new Cancel();
            case "mfm-exchange/orderbook":
                return new OrderBook();
            case "mfm-exchange/user_orders":
                return new Orders();
            case "mfm-exchange/cancel_all":
                return new CancelAll();
            case "mfm-exchange/liquidity_add":
                return new LiquidityAdd();
        }
        return super.getEndpoint(path);
    }

    @Override
    public void onMessage(Subscription subscription) {
        super.onMessage(subscription);
        // Topics look like "orderbook:<domain>". An orderbook topic without a domain starts no bot.
        String[] topic = subscription.subscribe.split(":");
        switch (topic[0]) {
            case "orderbook":
                if (topic.length > 1) LiquidityBot.liquidityBots.computeIfAbsent(topic[1], LiquidityBot::new).refresh();
                break;
        }
    }
}
