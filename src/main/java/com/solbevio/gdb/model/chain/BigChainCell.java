/*
 * Base cell carrying a key and three long indexes, written in the order key, prev_index,
 * next_index, history_index. Subclasses call super.build first and append their payload, and parse
 * must read the same fields in the same order.
 */
package com.solbevio.gdb.model.chain;

import com.solbevio.gdb.model.BigArrayCell;
import com.solbevio.gdb.utils.Bytes;

public class BigChainCell implements BigArrayCell {
    public String key;
    public long prev_index;
    public long next_index;
    public long history_index;

    @Override
    public byte[] build() {
        Bytes data = new Bytes();
        data.addString128(key);
        data.addLong(prev_index);
        data.addLong(next_index);
        data.addLong(history_index);
        return data.getBytes();
    }

    @Override
    public void parse(Bytes data) {
        key = data.readString128();
        prev_index = data.readLong();
        next_index = data.readLong();
        history_index = data.readLong();
    }
}
