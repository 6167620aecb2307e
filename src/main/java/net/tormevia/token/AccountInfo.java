/*
 * Returns one account looked up by domain and address. The static request runs the same lookup
 * in-process from a parameter map, with null as the first run argument.
 */
package net.tormevia.token;

import net.tormevia.servers.model.Get;
import net.tormevia.token.model.Account;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

public class AccountInfo extends Get {

    public class Response extends Get.Response {
        public Account account;
    }

    @Override
    public Response get() {

        String domain = getRequired("domain");
        String address = getAddress("address");

        Account account = Send.getAccount(domain, address);
        // When no account exists for the pair, the request is reported through Utils.error instead
        // of getting an empty account field.
        if (account == null) Utils.error("Account not found");

        Response response = new Response();
        response.account = account;
        return response;
    }

    public static Response request(String domain, String address) {
        return (Response) new AccountInfo().run(null,
            Request.map("domain", domain,
                        "address", address)
        );
    }
}
