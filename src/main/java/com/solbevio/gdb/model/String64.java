/*
 * Stores one string of up to 64 characters as a cell, written with addString64 and read back with
 * readString64.
 */
package com.solbevio.gdb.model;

import com.solbevio.gdb.utils.Bytes;

public class String64 implements BigArrayCell {
    
    private String value;

    public String64() { }
    
    public String64(String value) {
        // Unlike the 1024-character variant, null is rejected here; the no-argument constructor
        // and setValue do not run this check.
        if (value == null || value.length() > 64) {
            throw new RuntimeException("String64 value length must be less than or equal to 64");
        }

        this.value = value;
    }

    @Override
    public byte[] build() {
        Bytes data = new Bytes();
        data.addString64(value);
        return data.getBytes();
    }

    @Override
    public void parse(Bytes data) {
        value = data.readString64();
    }


    @Override
    public String toString() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
