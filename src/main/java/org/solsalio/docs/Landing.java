/*
 * Returns the landing page figures: the current top mining tokens, plus the transaction and
 * account counts taken from the profile of one fixed token domain.
 */
package org.solsalio.docs;

import java.util.List;

import net.tormevia.servers.model.Get;
import net.tormevia.token.Send;
import net.tormevia.token.TokenProfile;
import net.tormevia.token.model.Token;

public class Landing extends Get {
    /**
     * Path segment of this module, which SiteMap reuses to build profile page links.
     */
    public static final String MODULE = "mfm-landing";

    @Override
    public Response get() {
        TokenProfile.Response profile = TokenProfile.request("tormevia");
        Response response = new Response();
        response.top_mining = Send.topMining.getTop();
        response.trans_count = (long) profile.analytics.trans_count;
        response.accounts_count = (long) profile.analytics.accounts_count;
        return response;
    }

    @SuppressWarnings("unused")
    class Response extends Get.Response {
        public List<Token> top_mining;
        public long trans_count;
        public long accounts_count;
    }
}
