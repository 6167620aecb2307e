/*
 * These tests exercise the order book end to end. Orders are placed with mfm-exchange/place and
 * funded by sending tokens or usdt to the domain's exchange bot address, read from user_orders.
 * Fills, partial fills, cancels and refunds are checked through balances. The liquidity, pump,
 * self-cost and miner bots are driven by calling onTimer or their constructors directly and read
 * back through Place.ordersActive. Every test uses a new domain except the last, which uses the
 * node's existing tormevia bots.
 */
package org.solsalio.exchange;

import java.util.List;
import java.util.Map;

import net.tormevia.TestServer;
import net.tormevia.token.Send;
import net.tormevia.utils.Utils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solsalio.exchange.model.Order;
import org.solsalio.exchange.bot.LiquidityPump;
import org.solsalio.exchange.bot.MinerBot;
import org.solsalio.exchange.bot.PricePump;
import org.solsalio.exchange.bot.SelfCostBot;
import org.solsalio.miner.MinerUtils;

import static net.tormevia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

class ExchangeTest {

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start();
    }

    /** A post_limit order, then the deposit to the exchange bot that places it. */
    static void order(String domain, String seed, boolean sell, double price, double amountOrTotal, String bot) throws Exception {
        // A sell is sized by amount and a buy by its usdt total; the other field is sent as
        // 0.0001.
        ok(post("mfm-exchange/place", "order_type", "post_limit", "domain", domain, "is_sell", sell ? "1" : "0", "price", "" + price,
                "amount", sell ? "" + amountOrTotal : "0.0001", "total", sell ? "0.0001" : "" + amountOrTotal, "address", address(seed)));
        // The deposit matches the order just placed: the token amount for a sell, the usdt total
        // for a buy.
        send(sell ? domain : "usdt", seed, bot, amountOrTotal);
    }

    static Map<String, Object> userOrders(String domain, String seed) throws Exception {
        return ok(get("mfm-exchange/user_orders?domain=" + domain + "&address=" + address(seed)));
    }

    @Test
    void ordersFillAgainstTheBookAndCancelRefunds() throws Exception {
        String domain = domain("ex");
        String seller = "seller " + domain, buyer = "buyer " + domain;
        createToken(domain, seller, 100);
        register("usdt", seller);
        register("usdt", buyer);
        register(domain, buyer);
        fundUsdt(address(buyer), 20);
        // The bot address belongs to the domain; any user's orders response carries it.
        String bot = (String) userOrders(domain, seller).get("bot_address");

        order(domain, seller, true, 2, 10, bot);
        Map<?, ?> sell = (Map<?, ?>) ((List<?>) ok(get("mfm-exchange/orderbook?domain=" + domain)).get("sell")).get(0);
        assertEquals(2.0, sell.get("price"));
        assertEquals(10.0, sell.get("amount"));

        // Buys of 4 and 6 usdt at price 2 take 2 and 3 tokens. The buyer ends with 5 tokens and 10
        // of its 20 usdt.
        order(domain, buyer, false, 2, 4, bot);
        order(domain, buyer, false, 2, 6, bot);
        assertEquals(5.0, balance(domain, address(buyer)));
        assertEquals(10.0, balance("usdt", address(buyer)));
        List<?> history = (List<?>) userOrders(domain, buyer).get("history");
        assertEquals(2, history.size());
        assertEquals(2.0, Send.getToken(domain).price);

        // The seller's 10-token order is half filled after those two buys.
        Map<?, ?> active = (Map<?, ?>) ((List<?>) userOrders(domain, seller).get("active")).get(0);
        assertEquals(5.0, active.get("amount_filled"));
        // order_id comes back as a JSON number read as a Double, hence longValue.
        ok(post("mfm-exchange/cancel", "order_id", "" + ((Double) active.get("order_id")).longValue()));
        // Cancelling returns the 5 unsold tokens: 100 - 10 + 5 = 95, beside the 10 usdt earned
        // from the fills.
        assertEquals(10.0, balance("usdt", address(seller)));
        assertEquals(95.0, balance(domain, address(seller)));
        assertTrue(((List<?>) userOrders(domain, seller).get("active")).isEmpty());

        order(domain, seller, true, 3, 1, bot);
        assertEquals(1, ((List<?>) userOrders(domain, seller).get("active")).size());
        ok(post("mfm-exchange/cancel_all", "domain", domain, "address", address(seller)));
        assertTrue(((List<?>) userOrders(domain, seller).get("active")).isEmpty());
        assertEquals(95.0, balance(domain, address(seller)));

        // 0.00001 has five decimal places, one more than allowed.
        assertEquals("max price decimals is 4", error(post("mfm-exchange/place", "domain", domain, "is_sell", "1", "price", "0.00001",
                "amount", "1", "total", "1", "address", address(seller))));
        // 1000 tokens exceed the 95 the seller holds.
        assertEquals("from user balance is not enough", error(post("mfm-exchange/place", "domain", domain, "is_sell", "1", "price", "1",
                "amount", "1000", "total", "1000", "address", address(seller))));
    }

    @Test
    void liquidityAddFeedsTheBotThatKeepsTheBook() throws Exception {
        String domain = domain("lq");
        String owner = "owner " + domain, provider = "provider " + domain;
        createToken(domain, owner, 100);
        register("usdt", owner);
        register("usdt", provider);
        register(domain, provider);
        fundUsdt(address(provider), 10);
        send(domain, owner, address(provider), 10);
        String bot = (String) userOrders(domain, owner).get("bot_address");
        register(domain, "taker " + domain);
        order(domain, owner, true, 2, 5, bot);
        register("usdt", "taker " + domain);
        fundUsdt(address("taker " + domain), 10);
        // Two buys of 2 usdt at price 2 take 2 tokens and set the token price to 2.
        order(domain, "taker " + domain, false, 2, 2, bot);
        order(domain, "taker " + domain, false, 2, 2, bot);

        // 4 usdt of gas at price 2 is paired with 2 tokens, so the provider drops from 10 to 6
        // usdt and from 10 to 8 tokens.
        ok(post("mfm-exchange/liquidity_add", "domain", domain, "address", address(provider), "gas_amount", "4",
                "gas_pass", pass("usdt", provider), "token_pass", pass(domain, provider)));
        assertEquals(6.0, balance("usdt", address(provider)));
        assertEquals(8.0, balance(domain, address(provider)));
        assertEquals("gas not enough", error(post("mfm-exchange/liquidity_add", "domain", domain, "address", address(provider),
                "gas_amount", "400", "gas_pass", pass("usdt", provider), "token_pass", pass(domain, provider))));

        // The bot fills the book in the background, so the buy side is polled up to 50 times, 100
        // ms apart.
        for (int i = 0; i < 50 && ((List<?>) ok(get("mfm-exchange/orderbook?domain=" + domain)).get("buy")).isEmpty(); i++) Thread.sleep(100);
        Map<String, Object> book = ok(get("mfm-exchange/orderbook?domain=" + domain));
        assertFalse(((List<?>) book.get("buy")).isEmpty());
        assertTrue(((List<?>) book.get("sell")).size() > 1);
    }

    @Test
    void aSellFillsAnUnevenBuyAndItsPriceFeedsTheLiquidityPump() throws Exception {
        String domain = domain("ev");
        String seller = "seller " + domain, buyer = "buyer " + domain;
        createToken(domain, seller, 10);
        register("usdt", seller);
        register("usdt", buyer);
        register(domain, buyer);
        fundUsdt(address(buyer), 1);
        String bot = (String) userOrders(domain, seller).get("bot_address");
        // A buy of total 1 at price 3 meets a sell of 0.3333. One third cut to four decimals is
        // 0.3333, so the sell fills completely.
        order(domain, buyer, false, 3, 1, bot);
        order(domain, seller, true, 3, 0.3333, bot);
        assertEquals(0.3333, balance(domain, address(buyer)));
        assertEquals(3.0, Send.getToken(domain).price);

        // the pump adds a tenth of its usdt, with tokens at that price, to its own domain's bot
        LiquidityPump pump = new LiquidityPump(domain, 10);
        // The pump holds 3 usdt and 1 token. A tenth is 0.3 usdt, and 0.3 / 3 = 0.1 token, leaving
        // 2.7 usdt and 0.9 tokens.
        fundUsdt(pump.bot_address, 3);
        send(domain, seller, pump.bot_address, 1);
        pump.onTimer();
        assertEquals(2.7, balance("usdt", pump.bot_address));
        assertEquals(0.9, balance(domain, pump.bot_address));
    }

    @Test
    void liquidityBotStartsANewTokenAtUsdtPerToken() throws Exception {
        String domain = domain("lb");
        String owner = "owner " + domain;
        createToken(domain, owner, 100);
        register("usdt", owner);
        fundUsdt(address(owner), 10);
        String bot = (String) userOrders(domain, owner).get("bot_address");
        // 100 tokens against 10 usdt give a start price of 10 / 100 = 0.1 per token.
        send(domain, owner, bot, 100);
        send("usdt", owner, bot, 10);
        LiquidityBot.liquidityBots.get(domain).onTimer();
        assertFalse(Place.ordersActive(domain, bot).isEmpty());
        for (Order order : Place.ordersActive(domain, bot)) assertEquals(0.1, order.price, 0.01);

        // usdt sent to the bot with no order is given back once, in usdt, over two restarts
        String user = "user " + domain;
        register("usdt", user);
        register(domain, user);
        fundUsdt(address(user), 5);
        send("usdt", user, bot, 5);
        // After two constructions the user holds 5 usdt, not 10, and no tokens. So the stray
        // deposit is refunded once and never traded.
        new LiquidityBot(domain);
        new LiquidityBot(domain);
        assertEquals(5.0, balance("usdt", address(user)));
        assertEquals(0.0, balance(domain, address(user)));
    }

    @Test
    void botsTradeOnTheirTimers() throws Exception {
        // The tormevia bots already exist in the static maps of a started node.
        PricePump pump = PricePump.bots.get("tormevia");
        LiquidityBot liquidityBot = LiquidityBot.liquidityBots.get("tormevia");
        fundUsdt(liquidityBot.bot_address, 2);
        fundUsdt(pump.bot_address, 2);
        pump.onTimer();
        // The pump's first order is placed at a price of 1.03.
        assertEquals(1.03, Place.ordersActive("tormevia", pump.bot_address).get(0).price);

        SelfCostBot selfCost = new SelfCostBot("tormevia");
        fundUsdt(selfCost.bot_address, 1);
        selfCost.onTimer();
        // With 1 usdt, the self-cost bot places an order of total 0.1.
        assertEquals(0.1, Place.ordersActive("tormevia", selfCost.bot_address).get(0).total);

        MinerBot minerBot = new MinerBot("tormevia");
        // The first run, before any funds, only sets up a miner account for the bot's domain.
        minerBot.onTimer();
        assertEquals("tormevia", MinerUtils.minerAccountsByAddress.get(minerBot.bot_address).domains);
        fundUsdt(minerBot.bot_address, 1);
        minerBot.onTimer();
        // The bot's miner address is the hash of MINER_PASSWORD followed by the bot address; the
        // funded 1 usdt must arrive there.
        String minerAddress = Send.hashAddress(Utils.hash(MinerUtils.MINER_PASSWORD + minerBot.bot_address));
        assertEquals(1.0, balance("usdt", minerAddress));

        LiquidityPump liquidityPump = new LiquidityPump("tormevia", 10);
        fundUsdt(liquidityPump.bot_address, 1);
        liquidityPump.onTimer();
        // tormevia has no market price on a new node, so the pump keeps its gas
        assertEquals(1.0, balance("usdt", liquidityPump.bot_address));
    }
}
