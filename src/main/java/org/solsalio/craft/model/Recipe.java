/*
 * Crafting recipe stored as a query string plus a crafted counter. Parse derives the domain,
 * prefix and ingredient amounts from that string, and getId uses the whole string as the key.
 */
package org.solsalio.craft.model;

import com.solbevio.gdb.Top;
import com.solbevio.gdb.model.BigArrayCell;
import com.solbevio.gdb.utils.Bytes;

import java.util.HashMap;
import java.util.Map;

import net.tormevia.utils.Request;

public class Recipe implements BigArrayCell, Top.TopId {

    public String domain;
    public String prefix;
    public String recipe;
    public Map<String, Double> items = new HashMap<>();
    public Map<String, Double> balances = new HashMap<>();
    public long crafted; // amount of crafted items

    public Recipe() {
    }

    public Recipe(String recipe) {
        this.recipe = recipe;
    }

    /**
     * Only the raw string and counter are saved; the other fields are rebuilt by parse or filled
     * per request.
     */
    @Override
    public byte[] build() {
        Bytes data = new Bytes();
        data.addString64(recipe);
        data.addLong(crafted);
        return data.getBytes();
    }

    @Override
    public void parse(Bytes data) {
        recipe = data.readString64();
        crafted = data.readLong();

        Map<String, String> map = Request.parseQuery(recipe);
        for (String key : map.keySet()) {
            if (key.equals("domain")) {
                domain = map.get(key);
                // The prefix is the text before the first underscore, for example gold_bar gives
                // gold; with no underscore it is null.
                prefix = domain.contains("_") ? domain.substring(0, domain.indexOf("_")) : null;
            } else {
                // Every other key is an ingredient domain with its amount, for example wood=2
                // stores wood with 2.0.
                items.put(key, Double.valueOf(map.get(key)));
            }
        }
    }

    @Override
    public String getId() {
        return recipe;
    }
}
