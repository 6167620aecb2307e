/*
 * Specialises the chain to String64ChainCell values, wrapping strings on write and reading them
 * back through toString.
 */
package com.solbevio.gdb;

import com.solbevio.gdb.model.chain.String64ChainCell;

import java.util.ArrayList;
import java.util.List;

public class BigChain64 extends BigChain<String64ChainCell> {

    public BigChain64(String app, String filename) {
        super(app, filename, String64ChainCell.class);
    }

    public void addLast(String key, String value) {
        super.addLast(key, new String64ChainCell(value));
    }

    public String getLastString(String key) {
        return getLastString(key, null);
    }

    public String getLastString(String key, String def) {
        // Reads only the latest value from the map, returning def when the key has none.
        String64ChainCell last = get(key);
        return last == null ? def : last.toString();
    }

    public List<String> getStringsFromEnd(String key, long size) {
        List<String> result = new ArrayList<>();
        // Strings come newest first, at most size of them.
        List<String64ChainCell> lastList = super.getListFromEnd(key, size);
        for (String64ChainCell string64 : lastList) result.add(string64.toString());
        return result;
    }

}
