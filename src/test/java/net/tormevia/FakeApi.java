package net.tormevia;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** The outside servers of settings.ini (localhost:1234), answered by each test's own routes. */
public class FakeApi {
    /**
     * Keyed by the exact path, such as "/mfm-token/send". A handler gets the raw query, a space
     * and the body; a request without a query passes the text "null" before the space. It returns
     * a byte array to send as is, any other object to send as its string, or null for a 404.
     */
    public static final Map<String, Function<String, Object>> routes = new ConcurrentHashMap<>();
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    public static synchronized void start() throws Exception {
        // A second call keeps the running server, so any test may call start and share the static
        // routes and calls.
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 1234), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            calls.add(path + " " + body);
            Function<String, Object> route = routes.get(path);
            Object answer = route == null ? null : route.apply(exchange.getRequestURI().getRawQuery() + " " + body);
            byte[] bytes = answer instanceof byte[] ? (byte[]) answer : String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
            // A missing route or a null answer gives 404. The body is still the four bytes "null",
            // because String.valueOf turns a null answer into that text.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    /** Waits up to five seconds for a call to path whose body contains text. */
    public static String awaitCall(String path, String text) throws InterruptedException {
        // Fifty rounds of 100 ms make the five seconds. The path is matched with its trailing
        // space, so "/a" never matches a call to "/ab". The text is searched in the whole logged
        // line, path included.
        for (int i = 0; i < 50; i++) {
            for (String call : calls) if (call.startsWith(path + " ") && call.contains(text)) return call;
            Thread.sleep(100);
        }
        throw new AssertionError("no call to " + path + " with " + text + " in " + calls);
    }
}
