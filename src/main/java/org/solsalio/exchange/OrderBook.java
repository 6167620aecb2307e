/*
 * Serves up to six price levels per side for a domain as cumulative depth. Each amount becomes the
 * running total from the first level, and percent is that total's share of the side's sum.
 * Example: amounts 1 and 3 become 1 and 4, with percents 25 and 100.
 */
package org.solsalio.exchange;

import java.util.List;

import net.tormevia.servers.model.Get;
import net.tormevia.utils.Utils;

import org.solsalio.exchange.model.PriceLevel;

public class OrderBook extends Get {

    class Response extends Get.Response {
        public List<PriceLevel> sell;
        public List<PriceLevel> buy;
    }

    public static void fillAdditionalData(List<PriceLevel> levels) {
        // The sum must be taken before the amounts are overwritten; an empty list leaves it at 0
        // and the second loop never runs.
        double sum = 0;
        for (PriceLevel level : levels) {
            sum += level.amount;
        }
        double accumulateAmount = 0;
        for (PriceLevel level : levels) {
            accumulateAmount += level.amount;
            level.price = Utils.round(level.price);
            level.amount = Utils.round(accumulateAmount);
            level.percent = Utils.round(accumulateAmount / sum * 100);
        }
    }

    public Response get() {
        String domain = getRequired("domain");
        List<PriceLevel> sellLevels = Place.getPriceLevels(domain, true, 6);
        List<PriceLevel> buyLevels = Place.getPriceLevels(domain, false, 6);
        fillAdditionalData(sellLevels);
        fillAdditionalData(buyLevels);
        Response response = new Response();
        response.sell = sellLevels;
        response.buy = buyLevels;
        return response;
    }

}
