/*
 * Wraps a string of at most 1024 characters as a cell; parse consumes exactly 1024 bytes, matching
 * the 1024 passed to Bytes.fromString in build.
 */
package com.solbevio.gdb.model;

import com.solbevio.gdb.utils.Bytes;

public class String1024 implements BigArrayCell {
    
    private String value;

    public String1024() { }
    
    public String1024(String value) {
        // Null is accepted here, and a length of exactly 1024 passes.
        if (value == null || value.length() <= 1024) {
            this.value = value;
        } else {
            throw new RuntimeException("String1024 value length must be less than 1024");
        }
    }

    @Override
    public byte[] build() {
        Bytes data = new Bytes();
        data.addBytes(Bytes.fromString(value, 1024));
        return data.getBytes();
    }

    @Override
    public void parse(Bytes data) {
        value = Bytes.toString(data.read(1024));
    }


    @Override
    public String toString() {
        return value;
    }
}
