/*
 * Returns the tokens held in Send.topMining, ranked by token difficulty, under the field
 * top_mining.
 */
package net.tormevia.token;

import java.util.List;

import net.tormevia.servers.model.Get;
import net.tormevia.token.model.Token;

public class AirdropTop extends Get {

    class Response extends Get.Response {
        List<Token> top_mining;
    }

    @Override
    public Response get() {

        Response response = new Response();
        response.top_mining = Send.topMining.getTop();

        return response;
    }
}
