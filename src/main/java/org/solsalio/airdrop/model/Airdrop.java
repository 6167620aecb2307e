/*
 * Airdrop record kept in the database map and ranking, identified by its domain. Only the first
 * seven fields are persisted: build writes them and parse reads them back in the same order, so
 * the two methods must change together. The remaining fields are filled per request by the
 * handlers and are never saved.
 */
package org.solsalio.airdrop.model;

import com.solbevio.gdb.Top;
import com.solbevio.gdb.model.BigArrayCell;
import com.solbevio.gdb.utils.Bytes;

import net.tormevia.token.model.Account;
import net.tormevia.token.model.Token;

public class Airdrop implements BigArrayCell, Top.TopId {

    /**
     * The domain is also the id, so the map holds one airdrop per domain.
     */
    public String domain;
    public Double reward;
    public String telegram;
    public String language;
    public String task3;
    public String task4;
    public String task5;

    /**
     * The fields from here down are response-only values set by AirdropInfo and Top.
     */
    public Token token;
    public boolean rewarded;
    public String referral_link;
    public Account account;
    public long referral_count;

    @Override
    public String getId() {
        return domain;
    }

    public Airdrop() {
    }

    /**
     * Used by Add, where reward is already the per-participant amount.
     */
    public Airdrop(String domain, Double reward, String telegram, String language,
                   String task3, String task4, String task5) {
        this.domain = domain;
        this.reward = reward;
        this.telegram = telegram;
        this.language = language;
        this.task3 = task3;
        this.task4 = task4;
        this.task5 = task5;
    }

    @Override
    public byte[] build() {
        Bytes data = new Bytes();
        data.addString64(domain);
        data.addDouble(reward);
        data.addString64(telegram);
        data.addString64(language);
        data.addString64(task3);
        data.addString64(task4);
        data.addString64(task5);
        return data.getBytes();
    }

    @Override
    public void parse(Bytes data) {
        domain = data.readString64();
        reward = data.readDouble();
        telegram = data.readString64();
        language = data.readString64();
        task3 = data.readString64();
        task4 = data.readString64();
        task5 = data.readString64();
    }

    public Account getAccount() {
        return account;
    }
}
