/*
 * Record that ties a deposit address to a user address until a deadline, stored as a cell whose
 * bytes are the two addresses written with addString64 followed by the deadline as a long.
 */
package org.solsalio.deposit.model;

import com.solbevio.gdb.model.BigArrayCell;
import com.solbevio.gdb.utils.Bytes;

public class AddressLock implements BigArrayCell {

    public String deposit_address;
    public String user_address;
    public long deadline;

    public AddressLock() {
    }

    public AddressLock(String deposit_address, String user_address, long deadline) {
        this.deposit_address = deposit_address;
        this.user_address = user_address;
        this.deadline = deadline;
    }

    /**
     * Fields are written in the same order parse reads them, because the bytes carry no field
     * tags; changing the order on one side only makes stored cells read back wrong.
     */
    @Override
    public byte[] build() {
        Bytes data = new Bytes();
        data.addString64(deposit_address);
        data.addString64(user_address);
        data.addLong(deadline);
        return data.getBytes();
    }

    @Override
    public void parse(Bytes data) {
        deposit_address = data.readString64();
        user_address = data.readString64();
        deadline = data.readLong();
    }
}
