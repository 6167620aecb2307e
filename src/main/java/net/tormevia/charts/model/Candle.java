/*
 * Serializes a candle as a fixed 56-byte record: an 8-byte period string, the time, then open,
 * high, low, close and value as doubles. parse must read the fields in the same order build writes
 * them.
 */
package net.tormevia.charts.model;

import com.solbevio.gdb.model.BigArrayCell;
import com.solbevio.gdb.utils.Bytes;

public class Candle implements BigArrayCell {
    public String period;
    public long time;
    public double open, high, low, close, value;

    @Override
    public byte[] build() {
        Bytes data = new Bytes();
        // period is cut or zero-padded to 8 UTF-8 bytes, and an empty or null period reads back as
        // null.
        data.addString8(period);
        data.addLong(time);
        data.addDouble(open);
        data.addDouble(high);
        data.addDouble(low);
        data.addDouble(close);
        data.addDouble(value);
        return data.getBytes();
    }

    @Override
    public void parse(Bytes data) {
        period = data.readString8();
        time = data.readLong();
        open = data.readDouble();
        high = data.readDouble();
        low = data.readDouble();
        close = data.readDouble();
        value = data.readDouble();
    }
}
