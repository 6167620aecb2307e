/*
 * Cancels one active order by id. It sends back what the order still holds to its owner and stages
 * the order with a final status through setOrder. The shared order map changes only when commit
 * runs.
 */
package org.solsalio.exchange;

import net.tormevia.utils.Utils;

import org.solsalio.exchange.model.Order;

public class Cancel extends ExchangeUtils {

    public void run() {
        Long order_id = getLongRequired("order_id");
        cancel(order_id);
    }

    public void cancel(long orderId) {
        Order order = activeOrders.get(orderId);
        if (order == null) Utils.error("order not found");

        // Status 0 marks an open order; an already finished order that is still in the active map
        // is dropped before the error.
        if (order.status != 0) {
            activeOrders.remove(orderId);
            Utils.error("order already finished");
            return;
        }

        String orderbookAddress = order.domain;

        double amountToGet = 0;
        double totalToGet = 0;
        // For a sell, the unsold amount returns as tokens and the filled proceeds as usdt; a buy
        // returns its unspent total as usdt and its bought amount as tokens. Example: a sell with
        // amount 10, amount_filled 4 and total_filled 8 gives amountToGet 6, totalToGet 8 and
        // status 1.
        if (order.is_sell == 1) {
            amountToGet = Utils.round(order.amount - order.amount_filled);
            totalToGet = Utils.round(order.total_filled);
            order.status = totalToGet > 0 ? 1L : -1L;
        } else {
            totalToGet = Utils.round(order.total - order.total_filled);
            amountToGet = Utils.round(order.amount_filled);
            order.status = amountToGet > 0 ? 1L : -1L;
        }

        if (totalToGet > 0) {
            Place.balanceSend("usdt", orderbookAddress, order.address, totalToGet);
        }
        if (amountToGet > 0) {
            Place.balanceSend(order.domain, orderbookAddress, order.address, amountToGet);
        }
        setOrder(order);
    }

}
