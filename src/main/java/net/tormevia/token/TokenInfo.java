/*
 * Returns a token by domain and, when an address is given and has an account in that domain, that
 * account too. An unknown domain is reported as an error; an unknown account just leaves the field
 * unset.
 */
package net.tormevia.token;

import net.tormevia.servers.model.Get;
import net.tormevia.token.model.Account;
import net.tormevia.token.model.Token;
import net.tormevia.utils.Utils;

public class TokenInfo extends Get {

    public class Response extends Get.Response {
        public Token token;
        public Account account;
    }

    @Override
    public Get.Response get() {

        String domain = getRequired("domain");
        String address = getAddressNotRequired("address");

        Token token = Send.getToken(domain);
        if (token == null) Utils.error("Token not found");

        Response response = new Response();
        response.token = token;

        if(address != null) {
            Account account = Send.getAccount(domain, address);
            if(account != null) response.account = account;
        }

        return response;
    }
}
