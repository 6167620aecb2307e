/*
 * Returns one airdrop's details for a domain. When an address is given, it adds whether that
 * address was already rewarded. If the address has a linked Telegram user with a username, it also
 * adds a personal referral link and referral count. The shared account and token data are attached
 * last. The static request helper runs the same handler internally and returns null instead of
 * throwing on any failure, including a finished airdrop.
 */
package org.solsalio.airdrop;

import net.tormevia.servers.model.Get;
import net.tormevia.token.Send;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

import org.solsalio.airdrop.model.Airdrop;
import org.solsalio.telegram.TelegramUtils;
import org.solsalio.telegram.model.TelegramUser;

public class AirdropInfo extends Get {

    @Override
    public Get.Response get() {
        // check airdrop
        String domain = getRequired("domain");
        String address = getAddressNotRequired("address");

        Airdrop airdrop = AirdropUtils.airdropByDomain.get(domain);
        if (airdrop == null) Utils.error("airdrop is finished");
        airdrop.referral_link = "https://t.me/tormevia_org_bot?start=" + domain;

        if (Utils.isNotEmpty(address)) {
            airdrop.rewarded = AirdropUtils.isRewarded(airdrop.domain, address);

            TelegramUser user = TelegramUtils.getUserByAddress(address);
            if (user != null && Utils.isNotEmpty(user.username)) {
                // The username follows the delimiter after the domain, so the link carries both
                // the token and the referrer.
                airdrop.referral_link += AirdropUtils.REFERRAL_DELIMITER + user.username;
                airdrop.referral_count = user.referral_count;
            }
        }

        airdrop.account = Send.getAccount(domain, AirdropUtils.ADDRESS);
        airdrop.token = Send.getToken(airdrop.domain);

        Response response = new Response();
        response.airdrop = airdrop;
        return response;
    }

    public static Response request(String domain) {
        try {
            return (Response) new AirdropInfo().run(null, Request.map("domain", domain));
        } catch (Exception e) {
            return null;
        }
    }

    public class Response extends Get.Response {
        public Airdrop airdrop;
    }
}
