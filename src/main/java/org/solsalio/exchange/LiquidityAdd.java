/*
 * Moves usdt and a matching amount of a domain's token from an address to that domain's liquidity
 * bot. The token amount is the usdt amount divided by the current market price, and both amounts
 * are rounded. Both balances are checked before either transfer. Example: gas_amount 10 at price 2
 * gives token_amount 5.
 */
package org.solsalio.exchange;

import net.tormevia.servers.model.Get;
import net.tormevia.token.Send;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

public class LiquidityAdd extends Get {

    public Response get() {
        String domain = getRequired("domain");
        String address = getAddress("address");
        Double gas_amount = getDouble("gas_amount");
        String gas_pass = getRequired("gas_pass");
        String token_pass = getRequired("token_pass");

        gas_amount = Utils.round(gas_amount);
        Double token_amount = Utils.round(gas_amount / Place.getMarketPrice(domain));

        // The checks run after rounding, so an amount that rounds to 0 is rejected.
        if (gas_amount <= 0) Utils.error("gas amount less or equals than 0");
        if (token_amount <= 0) Utils.error("token amount less or equals than 0");
        if (Send.getBalanceOrZero("usdt", address) < gas_amount) Utils.error("gas not enough");
        if (Send.getBalanceOrZero(domain, address) < token_amount) Utils.error("token not enough");

            // Requires a bot for this domain already in liquidityBots; an Orders request creates
            // one on first use.
            Send.request("usdt", address, LiquidityBot.liquidityBots.get(domain).bot_address, gas_amount, gas_pass, null);
            Send.request(domain, address, LiquidityBot.liquidityBots.get(domain).bot_address, token_amount, token_pass, null);
        return new Response();
    }

    /**
     * Runs the request in-process with the given values as its parameters.
     */
    public static void request(String domain, String address, Double gas_amount, String gas_pass, String token_pass) {
        new LiquidityAdd().run(null, Request.map(
                "domain", domain,
                "address", address,
                "gas_amount", gas_amount,
                "gas_pass", gas_pass,
                "token_pass", token_pass
        ));
    }

}
