/*
 * Returns the top accounts of one domain from Send.topAccounts, which is ranked by balance, and
 * attaches each account's token, read by its domain, before responding.
 */
package net.tormevia.token;

import java.util.List;

import net.tormevia.servers.model.Get;
import net.tormevia.token.model.Account;

public class AccountsTop extends Get {

    public class Response extends Get.Response {
        public List<Account> accounts;
    }

    @Override
    public Get.Response get() {

        String domain = getRequired("domain");

        Response response = new Response();
        response.accounts = Send.topAccounts.getTop(domain);
        for (Account account : response.accounts) {
            account.token = Send.getToken(account.domain);
        }

        return response;
    }
}
