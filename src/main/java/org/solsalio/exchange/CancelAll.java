/*
 * Cancels each active order that one address has in one domain, taking the domain and address from
 * request parameters or from the static request helper. A failure is printed and skipped, so one
 * bad order does not stop the rest.
 */
package org.solsalio.exchange;

import java.util.List;

import net.tormevia.utils.Request;

import org.solsalio.exchange.model.Order;

public class CancelAll extends Cancel {

    public void run() {
        String domain = getRequired("domain");
        String address = getAddress("address");
        cancelAll(domain, address);

    }

    public static void request(String domain, String address) {
        new CancelAll().run("", Request.map(
                "domain", domain,
                "address", address
        ));
    }

    public void cancelAll(String domain, String address) {
        List<Order> orders = Place.ordersActive(domain, address);
        for (Order order : orders) {
            try {
                cancel(order.order_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
