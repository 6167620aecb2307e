/*
 * Pays one airdrop reward to an address that has an account for the domain and no earlier transfer
 * from the shared airdrop account. The payment is sent from that account using its token password.
 * If the recipient's Telegram user was referred for this same domain and the referrer has an
 * address, the referrer gets an equal reward and a Telegram notice.
 */
package org.solsalio.airdrop;

import net.tormevia.token.Send;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

import org.solsalio.airdrop.model.Airdrop;
import org.solsalio.telegram.Telegram;
import org.solsalio.telegram.TelegramUtils;
import org.solsalio.telegram.model.TelegramUser;

public class Reward extends TelegramUtils {

    @Override
    public void run() {
        // check airdrop domain and address
        String domain = getRequired("domain");
        String address = getAddress("address");

        if (Send.getAccount(domain, address) == null) Utils.error("account is not added");
        // Rewarded status comes from transfer history, so a second call for the same address stops
        // here.
        if (AirdropUtils.isRewarded(domain, address)) Utils.error("you received reward");
        Airdrop airdrop = AirdropUtils.airdropByDomain.get(domain);
        if (airdrop == null) Utils.error("airdrop is not found");

        Send.request(domain, AirdropUtils.ADDRESS, address, airdrop.reward,
                Send.tokenPass(domain, AirdropUtils.ADDRESS, AirdropUtils.PASSWORD), null);

        TelegramUser user = getUserByAddress(address);
        if (user != null && Utils.isNotEmpty(user.referral_username)) {
            TelegramUser referral = getUserByUsername(user.referral_username);
            // The referrer is paid only when the stored referral domain matches this airdrop, so a
            // referral made for another token earns nothing here.
            if (referral != null && Utils.isNotEmpty(referral.address) && domain.equals(user.referral_domain)) {
                Send.request(domain, AirdropUtils.ADDRESS, referral.address, airdrop.reward,
                        Send.tokenPass(domain, AirdropUtils.ADDRESS, AirdropUtils.PASSWORD), null);
                Telegram.sendToUser(referral, "your_have_got_referral_reward", Request.map(
                                "username", user.getUsername(),
                                "referral_count", referral.referral_count),
                        true);
            }
        }
    }
}
