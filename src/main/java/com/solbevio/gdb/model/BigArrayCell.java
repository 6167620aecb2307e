/*
 * Contract for storable cells: build produces bytes that parse reads back in order from a Bytes
 * reader.
 */
package com.solbevio.gdb.model;

import com.solbevio.gdb.utils.Bytes;

public interface BigArrayCell {
    public byte[] build();

    public void parse(Bytes data);
}
