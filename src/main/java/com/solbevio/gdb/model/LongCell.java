/*
 * Holds a single long and serializes it as exactly eight bytes through Bytes, so build and parse
 * round-trip the value in a fixed-width cell.
 */
package com.solbevio.gdb.model;

import com.solbevio.gdb.utils.Bytes;

public class LongCell implements BigArrayCell {
    public long value;

    public LongCell() {
    }

    public LongCell(long value) {
        this.value = value;
    }

    @Override
    public byte[] build() {
        Bytes data = new Bytes();
        data.addLong(value);
        return data.getBytes();
    }

    @Override
    public void parse(Bytes data) {
        value = data.readLong();
    }

    public long toLong() {
        return value;
    }
}
