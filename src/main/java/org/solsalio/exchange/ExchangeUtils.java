/*
 * Base for exchange requests. Subclasses stage changed orders with setOrder, and commit applies
 * them before the parent commit runs. Finished orders (status 1 or -1) leave the active map.
 * Unless a liquidity bot placed them, they are also paid out from the domain's bot and recorded in
 * history under domain and address. Other orders are put into the active map. Staged orders belong
 * to one instance, while balances, waiting orders and active orders are static and shared by all
 * requests.
 */
package org.solsalio.exchange;

import com.solbevio.gdb.BigChain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.tormevia.token.Send;
import net.tormevia.utils.Utils;

import org.solsalio.exchange.model.Order;

public abstract class ExchangeUtils extends Send {

    public static final String APP = "exchange";

    /**
     * Staging area for this request, keyed by order id; a second setOrder for the same id replaces
     * the first.
     */
    private final Map<Long, Order> newOrders = new HashMap<>();
    private final static BigChain<Order> historyOrders = new BigChain<>(APP, "historyOrders", Order.class);
    public static final Map<String, Double> balances = new HashMap<>();
    public static final Map<String, List<Order>> waitOrders = new ConcurrentHashMap<>();
    public static final Map<Long, Order> activeOrders = new ConcurrentHashMap<>();

    void setOrder(Order order) {
        newOrders.put(order.order_id, order);
    }

    /**
     * Prefers the staged order. Otherwise it returns a new Order built from the active one rather
     * than the shared instance itself, or null when the id is unknown in both maps.
     */
    protected Order getOrderCached(long orderId) {
        Order order = newOrders.get(orderId);
        if (order == null) {
            order = activeOrders.get(orderId);
            if (order != null) {
                order = new Order(order);
            }
        }
        return order;
    }

    @Override
    public void commit() {
        commitOrders();
        super.commit();
    }

    private void commitOrders() {
        for (Order order : newOrders.values()) {
            if (order.status == 1 || order.status == -1) { // success or fail, upd history and send balances
                // bot orders get no payout or history entry
                if(LiquidityBot.botAddressToDomain.get(order.address) == null) {
                    double amountToGet = 0;
                    double totalToGet = 0;
                    if (order.is_sell == 1) {
                        amountToGet = Utils.round(order.amount - order.amount_filled);
                        totalToGet = Utils.round(order.total_filled);
                    } else if (order.is_sell == 0) {
                        totalToGet = Utils.round(order.total - order.total_filled);
                        amountToGet = Utils.round(order.amount_filled);
                    }

                    // Needs a bot registered in liquidityBots for the order's domain, since that
                    // bot's account pays out.
                    String bot_password = LiquidityBot.liquidityBots.get(order.domain).bot_password;
                    String bot_address = LiquidityBot.liquidityBots.get(order.domain).bot_address;
                    if (totalToGet > 0) {
                        Send.request("usdt", bot_address, order.address, totalToGet, Send.tokenPass("usdt", bot_address, bot_password), null);
                    }
                    if (amountToGet > 0) {
                        Send.request(order.domain, bot_address, order.address, amountToGet, Send.tokenPass(order.domain, bot_address, bot_password), null);
                    }
                    // The key has the form "domain:address", the same key ordersHistory reads.
                    historyOrders.addLast(order.domain + ":" + order.address, order);
                }
                activeOrders.remove(order.order_id);
            } else { // add to global orders
                activeOrders.put(order.order_id, order);
            }
        }
        // Clearing after the loop means a second commit does not apply the same orders again.
        newOrders.clear();
    }

    /**
     * Reads one page of that address's history in reverse order, using the same key that
     * commitOrders writes.
     */
    public static List<Order> ordersHistory(String domain, String address, long offset, long size) {
        return historyOrders.getPageReverse(domain + ":" + address, offset, size);
    }


}
