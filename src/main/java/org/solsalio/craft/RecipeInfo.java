/*
 * Finds the recipe for a domain through the search index and loads it by the first matching
 * address. It then fills in the caller's balance of each ingredient token.
 */
package org.solsalio.craft;

import java.util.List;

import net.tormevia.servers.model.Get;
import net.tormevia.token.Send;
import net.tormevia.utils.Utils;

import org.solsalio.craft.model.Recipe;

public class RecipeInfo extends Get {

    @Override
    public Response get() {
        String domain = getRequired("domain");
        String address = getAddressNotRequired("address");

        List<String> addresses = CraftUtils.recipesSearch.get(domain);
        if (addresses == null || addresses.isEmpty()) {
            Utils.error("No recipe found for domain: " + domain);
        }
        // When several addresses match, only the first one the index returns is used.
        String contractAddress = addresses.get(0);
        Recipe recipe = CraftUtils.recipesByAddress.get(contractAddress);

        if (recipe == null) Utils.error("Recipe not found for address: " + contractAddress);

        for (String itemDomain : recipe.items.keySet()) {
            // Each ingredient domain in items gets a balance entry keyed by that same domain.
            recipe.balances.put(itemDomain, Send.getBalanceOrZero(itemDomain, address));
        }

        Response response = new Response();
        response.recipe = recipe;
        return response;
    }

    class Response extends Get.Response {
        Recipe recipe;
    }
}
