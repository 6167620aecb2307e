/*
 * Serializes one event record to bytes for a BigArrayCell store and reads it back. build and parse
 * must use the same field order, the time first and then the four strings, or stored cells decode
 * into the wrong fields.
 */
package org.solsalio.events.model;

import com.solbevio.gdb.model.BigArrayCell;
import com.solbevio.gdb.utils.Bytes;

public class Event implements BigArrayCell {

    public Long time;
    public String name;
    public String value;
    public String user_id;
    public String session;

    @Override
    public byte[] build() {
        Bytes data = new Bytes();
        data.addLong(time);
        data.addString64(name);
        data.addString64(value);
        data.addString64(user_id);
        data.addString64(session);
        return data.getBytes();
    }

    @Override
    public void parse(Bytes data) {
        time = data.readLong();
        name = data.readString64();
        value = data.readString64();
        user_id = data.readString64();
        session = data.readString64();
    }


}
