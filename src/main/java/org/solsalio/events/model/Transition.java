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
        Bytes b = new Bytes();
        b.addString64(domain == null ? "" : domain);
        b.addLong(count);
        return b.getBytes();
    }

    @Override
    public void parse(Bytes data) {
        String t = data.readString64();
        domain = t == null || t.isEmpty() ? null : t;
        count = data.readLong();
    }

    @Override
    public String getId() {
        return domain == null ? "" : domain;
    }
}
