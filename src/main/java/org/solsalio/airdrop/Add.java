/*
 * Starts an airdrop for a token domain from a post request. It reads and checks the parameters,
 * then moves the whole budget from the caller's address into the shared airdrop account. It stores
 * an Airdrop record with a per-participant reward in both the by-domain map and the ranking in
 * AirdropUtils, which AirdropInfo, Top and Reward read later. A Telegram announcement follows, and
 * commit does nothing.
 */
package org.solsalio.airdrop;

import net.tormevia.servers.model.Post;
import net.tormevia.token.Send;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

import org.solsalio.airdrop.model.Airdrop;
import org.solsalio.telegram.Telegram;
import org.solsalio.telegram.utils.Format;

public class Add extends Post {

    @Override
    public void run() {
        String domain = getRequired("domain");
        String address = getAddress("address");
        Double budget = getDoubleRequired("budget");
        String pass = getRequired("pass");

        Double participants = getDoubleRequired("participants");
        String telegram = getRequired("telegram");
        String language = getRequired("language");
        // The channel link prefix is removed, so only the bare channel name is validated and
        // stored.
        telegram = telegram.replace(Telegram.TME, "");
        if (!Utils.isValidChars(telegram, Send.DOMAIN_CHARS))
            Utils.error("telegram channel is not valid");
        // This is a plain substring test, so a channel named mytoken_news passes for the domain
        // mytoken.
        if (!telegram.contains(domain)) Utils.error("telegram channel has to contain domain name");
        String task3 = getString("task3");
        String task4 = getString("task4");
        String task5 = getString("task5");

        // The shared airdrop account is registered for this domain before the budget is sent into
        // it.
        Send.regAccount(domain, AirdropUtils.ADDRESS, AirdropUtils.PASSWORD);
        Send.request(domain, address, AirdropUtils.ADDRESS, budget, pass, null);
        // Reward per participant, for example a budget of 1000 and 400 participants gives 2.5,
        // rounded by Utils.round.
        Double reward = Utils.round(budget / participants);

        Airdrop airdrop = new Airdrop(domain, reward, telegram, language, task3, task4, task5);
        AirdropUtils.airdropByDomain.put(domain, airdrop);
        AirdropUtils.topAirdrops.add(airdrop);

        Telegram.sendToTokenChannel(domain, "airdrop_started", Request.map(
                "domain", Format.formatDomain(domain),
                "amount", Format.formatAmount(budget, domain)
        ));
    }

    @Override
    public void commit() {
    }
}
