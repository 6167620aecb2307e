/*
 * Serves token search. A query of at least two characters is looked up in the search index and
 * resolved to stored tokens; a shorter or missing query returns a top list instead.
 */
package net.tormevia.token;

import java.util.ArrayList;
import java.util.List;

import net.tormevia.servers.model.Get;
import net.tormevia.token.model.Token;
import net.tormevia.utils.Utils;

import org.solsalio.exchange.Place;

public class Search extends Get {

    class Response extends Get.Response {
        List<Token> tokens;
    }

    @Override
    public Response get() {
        String search_text = getString("search_text");
        String top = getString("top", "mining");

        Response response = new Response();

        // A one-character query such as "a" is handled like no query at all.
        if (Utils.isEmpty(search_text) || search_text.length() < 2) {
            List<Token> topList = null;

            if (top.equals("volume24")) topList = Place.topVolume24.getTop();

            // A null volume list, or any top value other than volume24, falls back to the mining
            // top.
            if (topList == null) topList = Send.topMining.getTop();

            response.tokens = topList;
        }
        else response.tokens = searchTop(search_text);

        return response;
    }

    /**
     * Domains the index returns without a stored token are skipped, so the result may be shorter
     * than the index hits.
     */
    public static List<Token> searchTop(String searchText) {
        List<Token> response = new ArrayList<>();
        for (String domain : Send.tokensSearch.get(searchText)) {
            Token token = Send.getToken(domain);
            if (token != null) response.add(token);
        }

        return response;
    }
}
