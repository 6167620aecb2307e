/*
 * Places orders on an in-memory exchange. run reads the request parameters and checks price and
 * amount. A post_limit order is then queued in waitOrders, and a limit order is matched at once
 * against resting orders on the opposite side. Matching moves funds between balances keyed
 * "domain:address" and holds the taker's funds in an account named after the domain. Each resting
 * order is paid when it is completely filled, and the taker is paid only when its whole order
 * fills. Every match ends in trackFill, which updates the price chart, token statistics and
 * top-volume list and broadcasts changes.
 */
package org.solsalio.exchange;

import com.solbevio.gdb.Top;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tormevia.charts.Chart;
import net.tormevia.servers.WssServer;
import net.tormevia.token.model.Token;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

import org.solsalio.exchange.model.Order;
import org.solsalio.exchange.model.PriceLevel;

public class Place extends ExchangeUtils {
    // post_limit опубликовать ордер и ждать
    public final static String POST_LIMIT = "post_limit";
    // limit исполнить сразу
    public final static String LIMIT = "limit";

    @Override
    public void run() {
        // Without order_type the order is matched immediately, which is how place() behaves.
        String orderType = getString("order_type", LIMIT);
        String domain = getRequired("domain");
        Long is_sell = getLongRequired("is_sell");
        double price = getDoubleRequired("price");
        double amount = getDoubleRequired("amount");
        double total = getDoubleRequired("total");
        String address = getAddress("address");

        // Rejects any price that Utils.round would change, as the four-decimal message says; the
        // same check is applied to amount below.
        if (price != Utils.round(price))
            Utils.error("max price decimals is 4");
        // Zero counts as invalid too, so price is strictly positive before any division by it.
        if (price <= 0)
            Utils.error("price less than 0");
        if (amount != Utils.round(amount))
            Utils.error("max amount decimals is 4");
        if (amount <= 0)
            Utils.error("amount less than 0");

        // Queued orders touch neither balances nor the book here; they are stored as LIMIT orders
        // stamped with time().
        if (orderType.equals(POST_LIMIT)) {
            waitOrders.computeIfAbsent(address, k -> new ArrayList<>()).add(new Order(LIMIT, address, domain, is_sell, price, amount, total, time()));
        }
        else if (orderType.equals(LIMIT)) {
            // Only 1 means sell; any other value takes the buy path, which spends total in usdt
            // and ignores amount.
            if (is_sell == 1L) {
                orderFillSell(address, domain, price, amount);
            } else {
                orderFillBuy(address, domain, price, total);
            }
            // The orderbook notice for the domain is broadcast only when scriptPath is set.
            if (Utils.isNotEmpty(scriptPath))
                WssServer.broadcast("orderbook:" + domain, Request.map("x", "1"));
        }
    }

    public static void place(String domain, boolean is_sell, double price, double amount, double total, String address) {
        new Place().run("", Request.map("domain", domain,
                "is_sell", is_sell ? 1 : 0,
                "price", price,
                "amount", amount,
                "total", total,
                "address", address));
    }

    /**
     * amount is fixed at 0.0001, the smallest value that passes run's checks; a buy is driven by
     * total.
     */
    public static void buy(String domain, double price, double total, String address) {
        new Place().run("", Request.map(
                "order_type", POST_LIMIT,
                "domain", domain,
                "is_sell", "0",
                "price", price + "",
                "amount", "0.0001",
                "total", total + "",
                "address", address));
    }

    /**
     * total is fixed at 0.0001 to pass validation; the sell path derives its own total from price
     * times amount.
     */
    public static void sell(String domain, double price, double amount, String address) {
        new Place().run("", Request.map(
                "order_type", POST_LIMIT,
                "domain", domain,
                "is_sell", "1",
                "price", price + "",
                "amount", amount + "",
                "total", "0.0001",
                "address", address));
    }

    /**
     * Tokens ranked by volume24; trackFill adds each traded token to it.
     */
    public static final Top<Token> topVolume24 = new Top<>("exchange", "topVolume24", Token.class, Comparator.comparingDouble(t -> t.volume24), 10);

    /**
     * Returns open (status 0) orders on one side of the domain that cross the given price: asks at
     * or below it, or bids at or above it. They are sorted best first. For example, with is_sell 1
     * and price 2.0, asks at 1.8 and 1.9 are returned in that order, and an ask at 2.1 is left
     * out.
     */
    public List<Order> getOrders(String domain, int is_sell, double price) {
        List<Order> result = new ArrayList<>();
        for (Order order : activeOrders.values()) {
            if (!order.domain.equals(domain))
                continue;
            if (order.is_sell != is_sell || order.status != 0)
                continue;
            if (is_sell == 1) {
                if (order.price <= price)
                    result.add(order);
            } else {
                if (order.price >= price)
                    result.add(order);
            }
        }
        result.sort((o1, o2) -> is_sell == 1 ? Double.compare(o1.price, o2.price) : Double.compare(o2.price, o1.price));
        return result;
    }

    /**
     * An address with no stored balance reads as 0.
     */
    protected static double getExchangeBalance(String domain, String address) {
        Double balance = balances.get(userBalanceName(address, domain));
        if (balance == null) balance = 0D;
        return balance;
    }

    /**
     * Zero amounts pass the checks; the sender's balance must cover the amount before anything
     * moves.
     */
    public static void balanceSend(String domain, String from_user, String to_user, Double amount){
        if (amount < 0)
            Utils.error("amount less than 0");
        if(amount - Utils.round(amount) != 0)
            Utils.error("max amount decimals is 4");
        if (getExchangeBalance(domain, from_user) < amount)
            Utils.error("from user balance is not enough");
        // Debit comes before credit, so the sender's check inside incBalance runs before the
        // receiver is credited.
        incBalance(domain, from_user, -amount);
        incBalance(domain, to_user, amount);
    }

    /**
     * Holds the seller's tokens in the book account, then walks matching bids from the highest
     * price down. Example: selling 10 at 2 against an unfilled bid with total 12 at price 3 gives
     * 12/3 = 4 tokens at 3, so 12 usdt. That bid is completely filled and its owner receives 4
     * tokens, leaving 6 tokens to sell.
     */
    public void orderFillSell(String address, String domain, double price, double amount) {
        String orderbookAddress = domain;
        balanceSend(domain, address, orderbookAddress, amount);
        double total = Utils.round(price * amount);
        Order newOrder = new Order(address, domain, 1, price, amount, total);

        double tradeVolume = 0;
        double lastTradePrice = 0;
        for (Order order : getOrders(domain, 0, price)) {
            double amountNotFilled = Utils.round(newOrder.amount - newOrder.amount_filled);
            if (amountNotFilled == 0)
                break;

            double orderTotalNotFilled = Utils.round(order.total - order.total_filled);
            // Turns the bid's unspent usdt into tokens at the bid's own price. Trades use the
            // resting order's price, not the taker's.
            double orderAmountNotFilled = Utils.round(orderTotalNotFilled / order.price);
            double amountToFill = Math.min(orderAmountNotFilled, amountNotFilled);
            double totalToFill = amountToFill * order.price;

            order.amount_filled = Utils.round(order.amount_filled + amountToFill);
            order.total_filled = Utils.round(order.total_filled + totalToFill);
            // Status 1 closes the bid, so getOrders no longer returns it.
            order.status = orderAmountNotFilled == amountToFill ? 1 : 0;
            setOrder(order);

            if (orderAmountNotFilled == amountToFill) {
                // Reads the saved order back and pays its cumulative amount_filled in one
                // transfer, covering earlier partial fills as well.
                double amountFilled = getOrderCached(order.order_id).amount_filled;
                balanceSend(domain, orderbookAddress, order.address, amountFilled);
            }

            newOrder.amount_filled = Utils.round(newOrder.amount_filled + amountToFill);
            newOrder.total_filled = Utils.round(newOrder.total_filled + totalToFill);
            lastTradePrice = order.price;
            tradeVolume += totalToFill;
        }
        // The taker receives usdt only when its amount is completely filled. Otherwise it is saved
        // with status 0 and its proceeds stay in the book account.
        if (newOrder.amount == newOrder.amount_filled) {
            balanceSend("usdt", orderbookAddress, address, newOrder.total_filled);
            newOrder.status = 1;
        }
        setOrder(newOrder);
        // With no match lastTradePrice is 0, and trackFill ignores the call.
        trackFill(domain, lastTradePrice, tradeVolume);
    }

    /**
     * Mirror of orderFillSell: holds usdt and walks asks from the cheapest up. Example: buying
     * with total 10 at 2 against an ask of 3 tokens at 1.5 spends 4.5 usdt for 3 tokens. The
     * seller is paid 4.5, and 5.5 usdt stays to spend.
     */
    public void orderFillBuy(String address, String domain, double price, double total) {
        String orderbookAddress = domain;
        balanceSend("usdt", address, orderbookAddress, total);
        // Token amount expected at the limit price; completion below is judged on total, not on
        // this figure.
        double amount = Utils.round(total / price);
        Order newOrder = new Order(address, domain, 0, price, amount, total);

        double tradeVolume = 0;
        double lastTradePrice = 0;
        for (Order order : getOrders(domain, 1, price)) {
            double totalNotFilled = Utils.round(newOrder.total - newOrder.total_filled);
            if (totalNotFilled == 0)
                break;

            double orderAmountNotFilled = Utils.round(order.amount - order.amount_filled);
            double orderTotalNotFilled = Utils.round(orderAmountNotFilled * order.price);
            double totalToFill = Math.min(orderTotalNotFilled, totalNotFilled);
            double amountToFill = totalToFill / order.price;

            order.amount_filled = Utils.round(order.amount_filled + amountToFill);
            order.total_filled = Utils.round(order.total_filled + totalToFill);
            order.status = orderTotalNotFilled == totalToFill ? 1 : 0;
            setOrder(order);

            // The seller receives the cumulative total_filled only once its ask is used up.
            if (orderTotalNotFilled == totalToFill) {
                double totalFilled = getOrderCached(order.order_id).total_filled;
                balanceSend("usdt", orderbookAddress, order.address, totalFilled);
            }

            newOrder.amount_filled = Utils.round(newOrder.amount_filled + amountToFill);
            newOrder.total_filled = Utils.round(newOrder.total_filled + totalToFill);
            lastTradePrice = order.price;
            tradeVolume += totalToFill;
        }
        // Completion compares usdt spent with usdt offered, and then the taker receives every
        // token bought.
        if (newOrder.total == newOrder.total_filled) {
            balanceSend(domain, orderbookAddress, address, newOrder.amount_filled);
            newOrder.status = 1;
        }
        setOrder(newOrder);
        trackFill(domain, lastTradePrice, tradeVolume);
    }

    /**
     * Records one matching round: price 0 means nothing traded, so nothing changes.
     */
    public void trackFill(String domain, double price, double volume) {
        if (price == 0)
            return;
        // Volume accumulates on the chart, and volume24 below is read from that chart.
        trackAccumulate("exchange", domain + "_volume", volume);

        Token token = getToken(domain);
        // The chart records this trade's price only at commit.
        token.price = price;
        token.price24 = Chart.getChange24hPercent("exchange", domain + "_price");
        token.volume24 = Chart.getChange24hTotal("exchange", domain + "_volume");
        setToken(token);
        // The refreshed token is saved, cached by domain and offered to the top-volume ranking.
        tokensByDomain.put(domain, token);
        topVolume24.add(token);

        // The price chart and both price channels update only when the price differs from the last
        // charted value.
        double lastPrice = Chart.getChartLastValue("exchange", domain + "_price");
        if (price != lastPrice) {
            trackLinear("exchange", domain + "_price", price);
            WssServer.broadcast("price:" + domain, Request.map(
                    "price", price + ""));
            WssServer.broadcast("price", Request.map(
                    "domain", domain,
                    "price", price + "",
                    "price24", token.price24 + ""));
        }
    }

    /**
     * Latest charted trade price for the domain.
     */
    public static double getMarketPrice(String domain) {
        return Chart.getChartLastValue("exchange", domain + "_price");
    }

    /**
     * Latest value of the accumulated volume chart.
     */
    public static double getVolume(String domain) {
        return Chart.getChartLastValue("exchange", domain + "_volume");
    }

    /**
     * Returns copies of the address's orders in the domain, newest first, whatever their status.
     */
    public static List<Order> ordersActive(String domain, String address) {
        List<Order> result = new ArrayList<>();
        for (Order order : activeOrders.values()) {
            if (order.domain.equals(domain) && order.address.equals(address))
                result.add(new Order(order));
        }
        result.sort((o1, o2) -> Long.compare(o2.timestamp, o1.timestamp));
        return result;
    }

    /**
     * Adds up the unfilled amounts of open orders that share an exact price. Example: asks at 2.0
     * with 5 (1 filled) and 3 make one level of 7. Levels are sorted best first and cut to count.
     */
    public static List<PriceLevel> getPriceLevels(String domain, boolean isSell, int count) {
        Map<Double, PriceLevel> levels = new HashMap<>();
        for (Order order : activeOrders.values()) {
            if (order.domain.equals(domain) && order.is_sell == (isSell ? 1 : 0) && order.status == 0) {
                if (levels.containsKey(order.price)) {
                    PriceLevel level = levels.get(order.price);
                    level.amount += order.amount - order.amount_filled;
                } else {
                    levels.put(order.price, new PriceLevel(order.price, order.amount - order.amount_filled));
                }
            }
        }
        List<PriceLevel> levelsList = new ArrayList<>(levels.values());
        levelsList.sort((o1, o2) -> isSell ? Double.compare(o1.price, o2.price) : Double.compare(o2.price, o1.price));
        // The cut list is a subList view of the sorted list.
        return levelsList.size() > count ? levelsList.subList(0, count) : levelsList;
    }

    public static String userBalanceName(String address, String domain) {
        // Balance key, for example "usdt:" followed by the address.
        return domain + ":" + address;
    }

    public static void incBalance(String domain, String address, Double amount) {
        String userBalanceName = userBalanceName(address, domain);
        Double balance = balances.get(userBalanceName);
        if (balance == null) balance = 0D;

        if (amount < 0 && balance < amount)
            Utils.error("not enough balance");

        // The stored balance is rounded after each change.
        balance = Utils.round(balance + amount);
        balances.put(userBalanceName, balance);
    }
}
