/*
 * Gathers three things for one required domain into a single response: its token profile, its
 * recommended next profiles and its airdrop information. Each comes from its source's static
 * request helper, called in turn.
 */
package org.solsalio.docs;

import net.tormevia.servers.model.Get;
import net.tormevia.token.TokenProfile;

import org.solsalio.airdrop.AirdropInfo;
import org.solsalio.events.Recommendations;

public class Profile extends Get {
    @Override
    public Response get() {
        String domain = getRequired("domain");
        Response response = new Response();
        response.profile = TokenProfile.request(domain);
        response.recs = Recommendations.request(domain);
        response.airdrop = AirdropInfo.request(domain);
        response.domain = domain;
        return response;
    }

    @SuppressWarnings("unused")
    class Response extends Get.Response {
        String domain;
        TokenProfile.Response profile;
        Recommendations.Response recs;
        AirdropInfo.Response airdrop;
    }
}
