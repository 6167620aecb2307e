/*
 * Starts the node once for all test classes and gives them a small client for it. start brings up
 * FakeApi first, with a price route, and then the Exchange server. The helpers derive addresses
 * and passes from a seed text, post JSON requests, and turn responses into parsed maps or error
 * messages. The token helpers all post to mfm-token/send. Which fields are present decides whether
 * that send creates a token, registers an account or moves funds.
 */
package net.tormevia;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import net.tormevia.servers.HttpServer;
import net.tormevia.token.Send;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

import org.solsalio.Exchange;

/** The full server, started once for every test, and the calls a client makes to it. */
public class TestServer {
    public static final String URL = "http://localhost:" + HttpServer.PORT + "/";
    private static final HttpClient client = HttpClient.newHttpClient();
    private static Exchange server;

    public static synchronized void start() throws Exception {
        // Each test class calls start in its own @BeforeAll. The null check makes every call after
        // the first do nothing.
        if (server != null) return;
        FakeApi.start();
        // Registered before the Exchange starts, so a price request made at start-up already gets
        // an answer.
        FakeApi.routes.put("/api/v3/simple/price", request -> "{\"bitcoin\":{\"usd\":65000.5}}");
        server = new Exchange(null);
        server.start();
    }

    public static HttpResponse<String> get(String pathAndQuery, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(URL + pathAndQuery));
        // Headers are given as name, value pairs, as HttpRequest.Builder.headers requires.
        if (headers.length > 0) builder.headers(headers);
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> post(String path, Object... keysAndValues) throws Exception {
        return post(path, Request.map(keysAndValues));
    }

    public static HttpResponse<String> post(String path, Map<String, Object> body) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(URL + path))
                .POST(HttpRequest.BodyPublishers.ofString(Utils.gson.toJson(body))).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The JSON answer of a request that must succeed. */
    public static Map<String, Object> ok(HttpResponse<String> response) {
        // Any status other than 200 fails the test, with the status and body in the message.
        if (response.statusCode() != 200) throw new AssertionError(response.statusCode() + " " + response.body());
        return Utils.parseMap(response.body());
    }

    /** The message of a request that must fail. */
    public static String error(HttpResponse<String> response) {
        // The node answers rule violations with 500 and a JSON message field. Any other status
        // fails the test.
        if (response.statusCode() != 500) throw new AssertionError(response.statusCode() + " " + response.body());
        return (String) Utils.parseMap(response.body()).get("message");
    }

    public static String address(String seed) {
        // The same seed always gives the same address, so tests can name accounts by seed text
        // alone.
        return Send.hashAddress(Utils.hash(seed));
    }

    public static String startPass(String domain, String seed) {
        // The pass for the first request of an account, which creates or registers it.
        return Send.tokenStartPass(domain, address(seed), Utils.hash(seed));
    }

    public static String pass(String domain, String seed) {
        // The pass for a request from an existing account, computed at the time of the call.
        return Send.tokenPass(domain, address(seed), Utils.hash(seed));
    }

    /** A new domain for one test. */
    public static String domain(String prefix) {
        // nanoTime modulo 10^9 in base 36 is at most six digits of 0-9 and a-z. "snd" plus that
        // suffix stays within the 32-character domain limit and uses only allowed characters.
        return prefix + Long.toString(System.nanoTime() % 1_000_000_000L, 36);
    }

    /** Creates a token whose whole supply goes to the account of seed. */
    public static void createToken(String domain, String seed, double supply) throws Exception {
        // With no from, a positive amount makes this send create the token.
        ok(post("mfm-token/send", "domain", domain, "to", address(seed), "amount", "" + supply, "pass", startPass(domain, seed)));
    }

    public static void register(String domain, String seed) throws Exception {
        // No amount, so the send only opens the account.
        ok(post("mfm-token/send", "domain", domain, "to", address(seed), "pass", startPass(domain, seed)));
    }

    public static void send(String domain, String fromSeed, String to, double amount) throws Exception {
        // The pass is computed just before posting, from the sender's current state.
        ok(post("mfm-token/send", "domain", domain, "from", address(fromSeed), "to", to, "amount", "" + amount, "pass", pass(domain, fromSeed)));
    }

    /** Sends usdt from the user NodeInit funded. */
    public static void fundUsdt(String to, double amount) {
        // Goes through Send.request directly, not over HTTP. The receiver must already hold a usdt
        // account.
        if (Send.getAccount("usdt", to) == null) Utils.error("register usdt first");
        Send.request("usdt", NodeInit.USER_ADDRESS, to, amount, Send.tokenPass("usdt", NodeInit.USER_ADDRESS, NodeInit.USER_PASSWORD), null);
    }

    public static double balance(String domain, String address) {
        // Gives 0 for an account that does not exist.
        return Send.getBalanceOrZero(domain, address);
    }
}
