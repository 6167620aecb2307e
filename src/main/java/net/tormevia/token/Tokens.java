/*
 * Returns the tokens for a comma-separated list of domains, in the order given, e.g. "usdt,abc"
 * yields two tokens. A single unknown domain makes the whole request an error.
 */
package net.tormevia.token;

import java.util.ArrayList;
import java.util.List;

import net.tormevia.servers.model.Get;
import net.tormevia.token.model.Token;
import net.tormevia.utils.Utils;

public class Tokens extends Get {

    public class Response extends Get.Response {
        public List<Token> tokens;
    }

    @Override
    public Get.Response get() {
        String domains = getRequired("domains");

        Response response = new Response();
        response.tokens = new ArrayList<>();

        for(String domain : domains.split(",")) {
            Token token = Send.getToken(domain);
            if (token == null) Utils.error("Token not found");
            response.tokens.add(token);
        }
        return response;
    }
}
