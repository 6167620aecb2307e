/*
 * Lists the ranked airdrops that can still pay out and marks which ones the caller's address has
 * already received. An airdrop is skipped when the shared account for its domain is missing or its
 * balance is below one reward. For example, balance 3 with reward 2.5 stays, while balance 2 is
 * dropped.
 */
package org.solsalio.airdrop;

import java.util.ArrayList;
import java.util.List;

import net.tormevia.servers.model.Get;
import net.tormevia.token.Send;
import net.tormevia.token.model.Account;

import org.solsalio.airdrop.model.Airdrop;

public class Top extends Get {

    @Override
    public Response get() {
        String address = getAddress("address");
        List<Airdrop> result = new ArrayList<>();
        List<Airdrop> airdrops = AirdropUtils.topAirdrops.getTop();
        for (Airdrop airdrop : airdrops) {
            Account account = Send.getAccount(airdrop.domain, AirdropUtils.ADDRESS);
            if (account == null || account.balance < airdrop.reward) continue;
            airdrop.token = Send.getToken(airdrop.domain);
            airdrop.rewarded = AirdropUtils.isRewarded(airdrop.domain, address);
            result.add(airdrop);
        }

        // If no airdrop qualifies, the stored airdrop for a fixed default domain is returned
        // instead.
        if (result.isEmpty()) {
            result.add(AirdropUtils.airdropByDomain.get("tormevia"));
        }

        Response response = new Response();
        response.top_airdrops = result;
        return response;
    }

    class Response extends Get.Response {
        List<Airdrop> top_airdrops;
    }
}
