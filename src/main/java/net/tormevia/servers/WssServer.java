/*
 * Keeps every open connection in one static set and gives each connection its own set of channels.
 * Incoming text is parsed as a Subscription that adds or removes channels. broadcast walks the
 * shared set and sends a single JSON text to each open client subscribed to the channel.
 */
package net.tormevia.servers;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.tormevia.servers.model.Message;
import net.tormevia.servers.model.Subscription;
import net.tormevia.utils.Utils;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

/**
 * One connected WebSocket client. It sends {"subscribe": channel} or {"unsubscribe": channel} and
 * receives {"channel": ..., "data": ...} for every broadcast to a channel it is subscribed to.
 */
public class WssServer extends Session.Listener.AbstractAutoDemanding {

    /**
     * Shared by all connections: a client joins on open and leaves on close. A concurrent set lets
     * broadcast iterate while other connections open or close.
     */
    private static final Set<WssServer> clients = ConcurrentHashMap.newKeySet();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public WssServer(HttpServer server) {
        this.server = server;
    }

    @Override
    public void onWebSocketOpen(Session session) {
        super.onWebSocketOpen(session);
        clients.add(this);
    }

    @Override
    public void onWebSocketText(String text) {
        Subscription subscription = Utils.gson.fromJson(text, Subscription.class);
        // The unsubscribe is applied before the subscribe, so a message that names the same
        // channel in both fields leaves that channel subscribed.
        if (subscription.unsubscribe != null) channels.remove(subscription.unsubscribe);
        if (subscription.subscribe != null) {
            channels.add(subscription.subscribe);
            // The server is told only about subscribes, never about unsubscribes.
            server.onMessage(subscription);
        }
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        clients.remove(this);
    }

    public static void broadcast(String channel, Object data) {
        String message = null;
        for (WssServer client : clients) {
            if (!client.channels.contains(channel) || !client.isOpen()) continue;
            // The JSON is built lazily, once per broadcast, and reused for every recipient.
            // Nothing is serialized when no client matches.
            if (message == null) message = Utils.gson.toJson(new Message(channel, Utils.toMap(data)));
            // Callback.NOOP means the result of each send is ignored.
            client.getSession().sendText(message, Callback.NOOP);
        }
    }
}
