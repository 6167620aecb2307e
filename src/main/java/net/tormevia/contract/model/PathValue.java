/*
 * Extends the chain cell record by appending path, value and next_hash as three 64-byte strings
 * after the parent's own bytes.
 */
package net.tormevia.contract.model;

import com.solbevio.gdb.model.chain.BigChainCell;
import com.solbevio.gdb.utils.Bytes;

public class PathValue extends BigChainCell {
    public String path;
    public String value;
    public String next_hash;

    public PathValue() {
    }

    public PathValue(String path, String value, String next_hash) {
        this.path = path;
        this.value = value;
        this.next_hash = next_hash;
    }

    @Override
    public byte[] build() {
        // Starts from the parent's encoding so the inherited fields stay at the front of the
        // record.
        Bytes data = new Bytes(super.build());
        data.addString64(path);
        data.addString64(value);
        data.addString64(next_hash);
        return data.getBytes();
    }

    @Override
    public void parse(Bytes data) {
        // The parent must consume its prefix first, or the three strings would be read from the
        // wrong offset.
        super.parse(data);
        path = data.readString64();
        value = data.readString64();
        next_hash = data.readString64();
    }
}
