/*
 * Holds one user's miner binding as a fixed-layout binary cell: build writes user address, miner
 * address, the comma-separated domain list and tariff in that order, and parse must read the same
 * fields in the same order and widths. toggleDomain and getDomainList keep up and split that
 * domain string.
 */
package org.solsalio.miner.model;

import com.solbevio.gdb.model.BigArrayCell;
import com.solbevio.gdb.utils.Bytes;

import net.tormevia.utils.Utils;

public class MinerAccount implements BigArrayCell {
    public String userAddress;
    public String minerAddress;
    public String domains;
    public Double tariff;

    public MinerAccount() {
    }

    public MinerAccount(String userAddress, String minerAddress, String domains, Double tariff) {
        this.userAddress = userAddress;
        this.minerAddress = minerAddress;
        this.domains = domains;
        this.tariff = tariff;
    }

    @Override
    public byte[] build() {
        Bytes data = new Bytes();
        data.addString64(userAddress);
        data.addString64(minerAddress);
        data.addString128(domains);
        data.addDouble(tariff);
        return data.getBytes();
    }

    @Override
    public void parse(Bytes data) {
        userAddress = data.readString64();
        minerAddress = data.readString64();
        domains = data.readString128();
        tariff = data.readDouble();
    }

    public boolean toggleDomain(String domain) {
        String newDomains = Utils.toggle(domains, domain);
        // A null or empty list before the toggle always counts as an addition; otherwise a longer
        // result is read as the domain having been added.
        boolean isAdded = Utils.isEmpty(domains) || newDomains.length() > domains.length();
        domains = newDomains;
        return isAdded;
    }

    public String[] getDomainList() {
        // Without this guard, splitting an empty string would give one empty element instead of an
        // empty array.
        if (Utils.isEmpty(domains)) {
            return new String[0];
        }
        return domains.split(",");
    }
}
