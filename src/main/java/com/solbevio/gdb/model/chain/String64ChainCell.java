/*
 * Chain cell with a string payload of up to 64 characters, appended after the chain fields and
 * parsed after them.
 */
package com.solbevio.gdb.model.chain;

import com.solbevio.gdb.utils.Bytes;

import net.tormevia.utils.Utils;

public class String64ChainCell extends BigChainCell {
    public String value;

    /**
     * Leaves value null until parse sets it.
     */
    public String64ChainCell() {}

    public String64ChainCell(String v) {
        if (v.length() > 64) {
            Utils.error("String64 value length must be less than or equal to 64");
        }

        value = v;
    }

    @Override
    public byte[] build() {
        Bytes data = new Bytes(super.build());
        data.addString64(value);
        return data.getBytes();
    }

    @Override
    public void parse(Bytes data) {
        super.parse(data);
        value = data.readString64();
    }

    @Override
    public String toString() {
        return value;
    }
}
