/*
 * Serves a GET request for token transfers: it reads the address, domain, to, offset and size
 * parameters, rejects a negative offset or a size over 1000, fetches matching transfers through
 * Send.getTrans, and returns only those with a positive amount, each with its Token attached.
 */
package net.tormevia.token;

import java.util.ArrayList;
import java.util.List;

import net.tormevia.servers.model.Get;
import net.tormevia.token.model.Transaction;
import net.tormevia.utils.Utils;

public class Transactions extends Get {

    @Override
    public Get.Response get() {
        String address = getAddress("address");
        String domain = getString("domain");
        String to = getString("to");
        Long offset = getLong("offset");
        Long size = getLong("size", 20L);

        // Utils.error throws, so a failed check ends the request here; a missing offset passes,
        // and a missing size falls back to 20.
        if (offset != null && offset < 0) {
            Utils.error("offset less than zero");
        }
        if (size != null && size > 1000) {
            Utils.error("size is too big");
        }

        List<Transaction> transactions = Send.getTrans(domain, address, to, offset, size);
        List<Transaction> result = new ArrayList<>();
        for (Transaction transaction : transactions) {
            if (transaction.amount > 0.0) {
                transaction.token = Send.getToken(transaction.domain);
                result.add(transaction);
            }
        }
        Transactions.Response response = new Transactions.Response();
        response.trans = result;
        return response;
    }

    class Response extends Get.Response {
        List<Transaction> trans;
    }
}
