/*
 * Holds one double as a cell: build serializes it through Bytes.fromDouble and parse reads it back
 * with readDouble, while setData and the constructor only assign the field.
 */
package com.solbevio.gdb.model;

import com.solbevio.gdb.utils.Bytes;

public class DoubleCell implements BigArrayCell {
    public double value;

    public DoubleCell() {
    }

    public DoubleCell(double value) {
        this.value = value;
    }

    public void setData(double data) {
        this.value = data;
    }

    @Override
    public byte[] build() {
        return Bytes.fromDouble(value);
    }

    @Override
    public void parse(Bytes data) {
        value = data.readDouble();
    }

    public double toDouble() {
        return value;
    }
}
