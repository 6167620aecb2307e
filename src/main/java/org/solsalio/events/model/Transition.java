/*
 * Holds a domain with a count as a storable cell that Top can rank through its id. A null domain
 * is written as the empty string and read back as null, so null and "" round-trip to the same
 * value.
 */
package org.solsalio.events.model;

import com.solbevio.gdb.Top;
import com.solbevio.gdb.model.BigArrayCell;
import com.solbevio.gdb.utils.Bytes;

public class Transition implements Top.TopId, BigArrayCell {

    public String domain;
    public long count;

    public Transition() {
    }

    public Transition(String to, long count) {
        this.domain = to;
        this.count = count;
    }

    @Override
    public byte[] build() {
        Bytes data = new Bytes();
        data.addString64(domain == null ? "" : domain);
        data.addLong(count);
        return data.getBytes();
    }

    @Override
    public void parse(Bytes data) {
        String value = data.readString64();
        domain = value == null || value.isEmpty() ? null : value;
        count = data.readLong();
    }

    /**
     * Returns "" for a null domain, the same form build writes, so every entry without a domain
     * shares one id.
     */
    @Override
    public String getId() {
        return domain == null ? "" : domain;
    }
}
