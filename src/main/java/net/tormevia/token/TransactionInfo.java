/*
 * Returns one transaction looked up by its next_hash, the key under which commitTrans stores it.
 */
package net.tormevia.token;

import net.tormevia.servers.model.Get;
import net.tormevia.token.model.Transaction;

public class TransactionInfo extends Get {

    class Response extends Get.Response {
        public Transaction tran;
    }

    @Override
    public Get.Response get() {
        String nextHash = getRequired("next_hash");

        Response response = new Response();
        response.tran = Send.transByHash.get(nextHash);

        return response;
    }
}
