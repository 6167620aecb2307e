package com.solbevio.gdb.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Fixed-layout buffer: fields are appended at the end and read back in the same order from the
 * start. Strings take exactly their width, zero-padded; an empty field reads back as null.
 */
public class Bytes {

    private byte[] data;
    private int length;
    private int position = 0;

    public Bytes() {
        this(new byte[0]);
    }

    public Bytes(byte[] bytes) {
        data = Arrays.copyOf(bytes, Math.max(bytes.length, 64));
        length = bytes.length;
    }

    public void addBytes(byte[] bytes) {
        if (length + bytes.length > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, length + bytes.length));
        System.arraycopy(bytes, 0, data, length, bytes.length);
        length += bytes.length;
    }

    public byte[] read(int size) {
        byte[] result = Arrays.copyOfRange(data, position, position + size);
        position += size;
        return result;
    }

    public byte[] getBytes() {
        return Arrays.copyOf(data, length);
    }

    public void addLong(Long value) {
        addBytes(ByteBuffer.allocate(8).putLong(value == null ? 0L : value).array());
    }

    public Long readLong() {
        return ByteBuffer.wrap(read(8)).getLong();
    }

    public void addDouble(Double value) {
        addBytes(fromDouble(value == null ? 0.0 : value));
    }

    public Double readDouble() {
        return ByteBuffer.wrap(read(8)).getDouble();
    }

    public void addString8(String value) { addBytes(fromString(value, 8)); }
    public void addString32(String value) { addBytes(fromString(value, 32)); }
    public void addString64(String value) { addBytes(fromString(value, 64)); }
    public void addString128(String value) { addBytes(fromString(value, 128)); }

    public String readString8() { return toString(read(8)); }
    public String readString32() { return toString(read(32)); }
    public String readString64() { return toString(read(64)); }
    public String readString128() { return toString(read(128)); }

    public static byte[] fromDouble(double value) {
        return ByteBuffer.allocate(8).putDouble(value).array();
    }

    /** UTF-8 bytes of value cut or zero-padded to exactly length bytes; null gives zeros. */
    public static byte[] fromString(String value, int length) {
        byte[] utf8 = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(utf8, length);
    }

    /** Text up to the first zero byte; an empty field gives null. */
    public static String toString(byte[] bytes) {
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) end++;
        return end == 0 ? null : new String(bytes, 0, end, StandardCharsets.UTF_8);
    }

    public static byte[] concat(byte[]... arrays) {
        Bytes result = new Bytes();
        for (byte[] array : arrays) result.addBytes(array);
        return result.getBytes();
    }
}
