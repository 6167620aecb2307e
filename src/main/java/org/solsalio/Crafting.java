/*
 * Adds crafting on top of the Telegram layer. When the class loads, it hooks the transaction
 * loader to index craft recipes. At request time it serves recipe lookup and recipe search from
 * those two indexes, and it passes other paths on to TelegramBot.
 */
package org.solsalio;

import com.solbevio.gdb.BigFile;

import java.util.Map;

import net.tormevia.servers.model.Post;
import net.tormevia.token.Send;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

import org.solsalio.craft.CraftUtils;
import org.solsalio.craft.RecipeInfo;
import org.solsalio.craft.RecipeList;
import org.solsalio.craft.model.Recipe;

public class Crafting extends TelegramBot {
    static {
        // In debug mode the recipe store directory is wiped before any loaded transaction is
        // indexed.
        if (BigFile.isDebugMode)
            Utils.deleteDirRecursively("db-craft");
        // index craft recipes from loaded contract transactions
        Send.loaderListeners.add(tran -> {
            // Transactions with an empty delegate, or with a delegate outside the craft contract
            // path, are ignored.
            if (Utils.isNotEmpty(tran.delegate) && tran.delegate.startsWith("mfm-contract/craft")) {
                Map<String, String> params = Request.parseQuery(tran.delegate);
                if (params.containsKey("domain")) {
                    // Example: a delegate such as mfm-contract/craft?domain=abc is hashed once,
                    // and that hash keys both indexes, so a search by domain yields the address
                    // under which the Recipe is stored.
                    String hashAddress = Send.hashAddress(tran.delegate);
                    CraftUtils.recipesSearch.put(params.get("domain"), hashAddress);
                    CraftUtils.recipesByAddress.put(hashAddress, new Recipe(tran.delegate));
                }
            }
        });
    }

    public Crafting(String masterNode) throws Exception {
        super(masterNode);
    }

    @Override
    public Post getEndpoint(String path) {
        switch (path) {
            case "mfm-craft/recipe":
                return new RecipeInfo();
            case "mfm-craft/search":
                return new RecipeList();
        }
        return super.getEndpoint(path);
    }
}
