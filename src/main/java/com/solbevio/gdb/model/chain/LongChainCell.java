/*
 * Chain cell whose payload is one Long appended after the chain fields; toLong turns a null value
 * into 0.
 */
package com.solbevio.gdb.model.chain;

import com.solbevio.gdb.utils.Bytes;

public class LongChainCell extends BigChainCell {

    private Long value;

    public LongChainCell(Long value) {
        this.value = value;
    }

    @Override
    public byte[] build() {
        Bytes data = new Bytes(super.build());
        data.addLong(value);
        return data.getBytes();
    }

    @Override
    public void parse(Bytes data) {
        super.parse(data);
        value = data.readLong();
    }

    public long toLong() {
        return value == null ? 0 : value;
    }
}
