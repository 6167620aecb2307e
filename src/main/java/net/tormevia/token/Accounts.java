/*
 * Lists the accounts one address holds across token domains, via Send.getSubAccounts, which reads
 * only the last 20 domains recorded for that address.
 */
package net.tormevia.token;

import java.util.List;

import net.tormevia.servers.model.Get;
import net.tormevia.token.model.Account;

public class Accounts extends Get {

    class Response extends Get.Response {
        public List<Account> accounts;
    }

    @Override
    public Get.Response get() {
        String address = getAddress("address");

        Response response = new Response();
        response.accounts = Send.getSubAccounts(address);

        return response;
    }
}
