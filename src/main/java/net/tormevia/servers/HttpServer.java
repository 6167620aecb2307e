package net.tormevia.servers;

import net.tormevia.servers.handlers.ApiHandler;
import net.tormevia.servers.model.Subscription;
import net.tormevia.utils.Settings;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

/**
 * One Jetty server on the https port of settings.ini: WebSocket clients at /ws, every other path
 * answered by ApiHandler through getEndpoint.
 */
public abstract class HttpServer implements ApiHandler.EndpointServer {

    public static final int PORT = Integer.parseInt(Settings.get("https", "port"));

    public void start() throws Exception {
        Server server = new Server(PORT);
        WebSocketUpgradeHandler webSocket = WebSocketUpgradeHandler.from(server,
                container -> container.addMapping("/ws", (request, response, callback) -> new WssServer(this)));
        webSocket.setHandler(new ApiHandler(this));
        server.setHandler(webSocket);
        server.start();
    }

    /** Called when a WebSocket client subscribes to a channel. */
    public void onMessage(Subscription subscription) {
    }
}
