/*
 * Serializes an account as a fixed 296-byte record: a 32-byte domain, four 64-byte strings and an
 * 8-byte balance (32 + 256 + 8). getId exposes the address as the account's identity in a Top.
 */
package net.tormevia.token.model;

import com.solbevio.gdb.Top;
import com.solbevio.gdb.model.BigArrayCell;
import com.solbevio.gdb.utils.Bytes;

/**
 * A token account. token is filled in at runtime and is not stored.
 */
public class Account implements BigArrayCell, Top.TopId {
    public String domain;
    public String address;
    public String prev_key;
    public String next_hash;
    public String delegate;
    public Double balance;

    /**
     * Neither build nor parse touches this field, so a parsed account has it null until it is set.
     */
    public Token token;

    @Override
    public String getId() {
        return address;
    }

    @Override
    public byte[] build() {
        Bytes data = new Bytes();
        data.addString32(domain);
        data.addString64(address);
        data.addString64(prev_key);
        data.addString64(next_hash);
        data.addString64(delegate);
        // A null balance is written as 0.0 and reads back as 0.0, not null.
        data.addDouble(balance);
        return data.getBytes();
    }

    @Override
    public void parse(Bytes data) {
        domain = data.readString32();
        address = data.readString64();
        prev_key = data.readString64();
        next_hash = data.readString64();
        delegate = data.readString64();
        balance = data.readDouble();
    }
}
