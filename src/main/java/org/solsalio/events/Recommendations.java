/*
 * Counts how often users move from one profile window to another, and keeps for each starting
 * window the ten most frequent next windows. addTransition updates a per-pair counter, then hands
 * the updated entry to the per-window ranking. get and request read that ranking back.
 */
package org.solsalio.events;

import com.solbevio.gdb.BigMap;
import com.solbevio.gdb.MultiTop;

import java.util.List;

import net.tormevia.servers.model.Get;
import net.tormevia.utils.Request;

import org.solsalio.events.model.Transition;

public class Recommendations extends Get {
    public static final String MODULE = "recs";
    public static final BigMap<Transition> countsByWindow = new BigMap<>(EventsUtils.APP + "/" + MODULE, "countsByWindow", Transition.class);
    /**
     * Ranks entries by count and keeps at most 10 per from key.
     */
    public static final MultiTop<Transition> topByWindow = new MultiTop<>(EventsUtils.APP + "/" + MODULE, MODULE, Transition.class,
            (a, b) -> Long.compare(a.count, b.count), 10);

    public static void addTransition(String from, String to) {
        // Null ends and moves to the same window are not counted.
        if(from == null) return;
        if(to == null) return;
        if(from.equals(to)) return;

        // Pair key, for example A:B; the second move from A to B reads count 1 back and stores 2.
        String key = from + ":" + to;
        Transition transition = countsByWindow.get(key);
        if (transition == null) {
            // A Transition holds only the destination, since the from side is already in the key
            // of both stores.
            transition = new Transition(to, 0L);
        }
        transition.count += 1;
        countsByWindow.put(key, transition);

        // The ranking gets the updated entry on each move, so its position follows the new count.
        topByWindow.put(from, transition);
    }

    @Override
    public Response get() {
        String from = getRequired("from");

        Response response = new Response();
        response.recommended = topByWindow.getTop(from);
        return response;
    }

    public static Response request(String from) {
        // Runs the handler directly with no request context, passing from as its only parameter.
        return (Response) new Recommendations().run(null, Request.map("from", from));
    }

    @SuppressWarnings("unused")
    public class Response extends Get.Response {
        public List<Transition> recommended;
    }
}
