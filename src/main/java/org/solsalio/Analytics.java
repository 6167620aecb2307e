/*
 * Lowest of these node layers. It answers the two analytics paths, track and recommendations, with
 * fresh handlers and leaves every other path to the base node.
 */
package org.solsalio;

import net.tormevia.Node;
import net.tormevia.servers.model.Post;

import org.solsalio.events.Recommendations;
import org.solsalio.events.Track;

public class Analytics extends Node {
    public Analytics(String masterNode) throws Exception {
        super(masterNode);
    }

    @Override
    public Post getEndpoint(String path) {
        switch (path) {
            case "mfm-analytics/track":
                return new Track();
            case "mfm-analytics/recommendations":
                return new Recommendations();
        }
        return super.getEndpoint(path);
    }
}
