/*
 * Returns the domain's liquidity bot address, the address's active orders and the first ten
 * entries of its history. The request also creates the domain's bot on first use and restarts its
 * timer.
 */
package org.solsalio.exchange;

import java.util.List;

import net.tormevia.servers.model.Get;

import org.solsalio.exchange.model.Order;

public class Orders extends Get {

    class Response extends Get.Response {
        public String bot_address;
        public List<Order> active;
        public List<Order> history;
    }

    public Response get() {
        String domain = getRequired("domain");
        String address = getAddress("address");

        // Building a bot for "usdt" fails in the LiquidityBot constructor, so no bot exists for
        // the gas domain.
        LiquidityBot bot = LiquidityBot.liquidityBots.computeIfAbsent(domain, key -> new LiquidityBot(key));
        bot.refresh();

        Response response = new Response();
        response.bot_address = bot.bot_address;
        response.active = Place.ordersActive(domain, address);
        response.history = ExchangeUtils.ordersHistory(domain, address, 0, 10);
        return response;
    }

}
