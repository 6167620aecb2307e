/*
 * Returns the recipes whose addresses the search index yields for the given text.
 */
package org.solsalio.craft;

import java.util.ArrayList;
import java.util.List;

import net.tormevia.servers.model.Get;

import org.solsalio.craft.model.Recipe;

public class RecipeList extends Get {

    @Override
    public Get.Response get() {
        String searchText = getString("search_text");

        Response response = new Response();
        response.recipes = search(searchText);
        return response;
    }

    public static List<Recipe> search(String searchText) {
        List<Recipe> result = new ArrayList<>();
        // Results follow the index order, and addresses with no stored recipe are skipped instead
        // of failing.
        for (String address : CraftUtils.recipesSearch.get(searchText)) {
            Recipe recipe = CraftUtils.recipesByAddress.get(address);
            if (recipe != null) result.add(recipe);
        }
        return result;
    }

    class Response extends Get.Response {
        List<Recipe> recipes;
    }
}
