/*
 * Adds a string of up to 128 characters to the chain cell fields: build appends it after the
 * BigChainCell fields and parse reads those fields first, so both must keep that order.
 */
package com.solbevio.gdb.model;

import com.solbevio.gdb.model.chain.BigChainCell;
import com.solbevio.gdb.utils.Bytes;

public class String128 extends BigChainCell {
    public String value;

    public String128() { }
    public String128(String value) {
        if (value.length() <= 128) {
            this.value = value;
        } else {
            throw new RuntimeException("String128 value length must be less than 128");
        }
    }

    @Override
    public byte[] build() {
        Bytes data = new Bytes(super.build());
        data.addString128(value);
        return data.getBytes();
    }

    @Override
    public void parse(Bytes data) {
        super.parse(data);
        value = data.readString128();
    }

    @Override
    public String toString() {
        return value;
    }
}
