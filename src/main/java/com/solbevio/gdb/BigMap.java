package com.solbevio.gdb;

import com.solbevio.gdb.model.BigArrayCell;
import com.solbevio.gdb.model.chain.BigChainCell;

import java.util.HashMap;
import java.util.Map;

/**
 * String-keyed map over two arrays side by side: keys[i] names values[i]. Slot 0 is reserved, so
 * entries live at 1..size()-1. The key index is rebuilt from the keys file on open.
 */
public class BigMap<Type extends BigArrayCell> {

    public final BigArray<BigChainCell> keys;
    public final BigArray<Type> values;
    private final Map<String, Long> index = new HashMap<>();

    public BigMap(String app, String filename, Class<Type> type) {
        keys = new BigArray<>(app, filename + ".keys", BigChainCell.class);
        values = new BigArray<>(app, filename + ".values", type);
        if (keys.size() == 0) {
            keys.add(new BigChainCell());
            values.add(values.createValInstance());
        }
        for (long i = 1; i < keys.size(); i++) index.put(keys.get(i).key, i);
    }

    public synchronized Type get(String key) {
        Long i = index.get(key);
        return i == null ? null : values.get(i);
    }

    public synchronized void put(String key, Type value) {
        Long i = index.get(key);
        if (i != null) {
            values.set(i, value);
            return;
        }
        BigChainCell keyCell = new BigChainCell();
        keyCell.key = key;
        index.put(key, keys.add(keyCell));
        values.add(value);
    }

    public synchronized boolean containsKey(String key) {
        return index.containsKey(key);
    }

    public long size() {
        return keys.size();
    }
}
