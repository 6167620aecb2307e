/*
 * Shared crafting storage: a persistent map from contract address to recipe, and a search index
 * mapping text to those addresses.
 */
package org.solsalio.craft;

import com.solbevio.gdb.BigMap;
import com.solbevio.gdb.SearchIndex;

import org.solsalio.craft.model.Recipe;

public abstract class CraftUtils {

    public static final String APP = "craft";

    public static final BigMap<Recipe> recipesByAddress =
            new BigMap<>(APP, "recipesByAddress", Recipe.class);

    public static final SearchIndex recipesSearch =
            new SearchIndex(APP, "recipesSearch");

}
