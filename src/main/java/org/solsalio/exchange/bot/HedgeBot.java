/*
 * Refreshes USD rates for the ids in hedgeTokens. On each timer tick it queries the simple-price
 * endpoint of the CoinGecko API, with the base URL taken from settings, and stores each returned
 * usd value in rates under its id. Ids missing from a response keep their previous rate.
 */
package org.solsalio.exchange.bot;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tormevia.utils.InfiniteTimer;
import net.tormevia.utils.Request;
import net.tormevia.utils.Settings;
import net.tormevia.utils.Utils;

public class HedgeBot implements InfiniteTimer.Callback {

    public static final Map<String, Double> rates = new HashMap<>();
    public static final List<String> hedgeTokens = new ArrayList<>();

    @Override
    public void onTimer() throws Exception {
        String response = Request.get(Settings.get("exchange", "coingecko_url", "https://api.coingecko.com") + "/api/v3/simple/price", Request.map(
                "ids", String.join(",", hedgeTokens),
                "vs_currencies", "usd"));
        // The response is parsed as a map from id to an object whose only field is usd.
        Map<String, Prices> prices = Utils.gson.fromJson(response, new TypeToken<Map<String, Prices>>(){}.getType());
        for (String domain : prices.keySet()) {
            Prices pricesToken = prices.get(domain);
            rates.put(domain, pricesToken.usd);
        }
    }

    class Prices {
        Double usd;
    }
}
