/*
 * Chain cell with a string payload of up to 128 characters, written after the chain fields and
 * read back in that same order.
 */
package com.solbevio.gdb.model.chain;

import com.solbevio.gdb.utils.Bytes;

import net.tormevia.utils.Utils;

public class String128ChainCell extends BigChainCell {
    private String value;

    public String128ChainCell(String value) {
        // Over-long values are reported through Utils.error.
        if (value.length() > 128) {
            Utils.error("String128 value length must be less than or equal to 128");
        }

        this.value = value;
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
