/*
 * End-to-end tests of the running node, all sharing the one server from TestServer.start. Each
 * test makes fresh token domains with domain(prefix), so tests do not see each other's accounts.
 * Each test drives the node through its HTTP and WebSocket endpoints and checks balances through
 * Send directly. Node.masterNode is static state shared by all tests, so any test that sets it
 * clears it again in a finally block. FakeApi plays the master node when sends must be forwarded.
 */
package net.tormevia;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.tormevia.token.Send;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static net.tormevia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

class NodeTest {

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    void startWithoutMasterNodeSeedsTokensAndDeposits() throws Exception {
        // The six domains are the ones the node seeds at start-up when no master node is set. The
        // three checks below expect the NodeInit deposits of 20 usdt and 1 ethereum, and a
        // tormevia account.
        List<?> tokens = (List<?>) ok(get("mfm-token/tokens?domains=usdt,bitcoin,ethereum,tron,tormevia,selenium")).get("tokens");
        assertEquals(6, tokens.size());
        assertEquals(20.0, balance("usdt", NodeInit.SEL_ADDRESS));
        assertEquals(1.0, balance("ethereum", NodeInit.USER_ADDRESS));
        assertNotNull(Send.getAccount("tormevia", NodeInit.TG_USER_ADDRESS));
    }

    @Test
    void httpServerAnswersJsonViewsNotFoundAndErrors() throws Exception {
        // A JSON endpoint, the root page, an unknown path and a failing lookup are checked in
        // turn, so each response kind is covered once.
        HttpResponse<String> json = get("mfm-token/token?domain=usdt");
        assertTrue(json.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        assertEquals("usdt", ((Map<?, ?>) ok(json).get("token")).get("domain"));
        HttpResponse<String> page = get("");
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        // The body is passed as the failure message, so a wrong page shows up in the test report.
        assertTrue(page.body().contains("profile?domain=usdt"), page.body());
        assertEquals(404, get("no/such/path").statusCode());
        assertEquals("Token not found", error(get("mfm-token/token?domain=nosuchtoken")));
    }

    @Test
    void sendCreatesRegistersAndMovesWithThePassChain() throws Exception {
        // A send with no from and a positive amount creates the token with the whole supply. A
        // send with no amount only registers the receiver.
        String domain = domain("snd");
        createToken(domain, "alice " + domain, 1000);
        register(domain, "bob " + domain);
        String bob = address("bob " + domain);
        // The pass is taken before the send so it can be offered again afterwards. The later
        // pass(...) calls are made after the send because the test expects the earlier pass to be
        // refused.
        String oldPass = pass(domain, "alice " + domain);
        send(domain, "alice " + domain, bob, 12.5);
        assertEquals(12.5, balance(domain, bob));
        // 1000 supply minus the 12.5 sent to bob leaves 987.5.
        assertEquals(987.5, balance(domain, address("alice " + domain)));
        // a used pass no longer opens the account
        assertEquals("access denied", error(post("mfm-token/send", "domain", domain, "from", address("alice " + domain),
                "to", bob, "amount", "1", "pass", oldPass)));
        // to_pass registers the receiver in the same request
        String carol = address("carol " + domain);
        // carol has no account yet. to_pass is her start pass, and the test expects the single
        // request to open her account and credit her 2.
        ok(post("mfm-token/send", "domain", domain, "from", address("alice " + domain), "to", carol, "amount", "2",
                "pass", pass(domain, "alice " + domain), "to_pass", startPass(domain, "carol " + domain)));
        assertEquals(2.0, balance(domain, carol));
    }

    @Test
    void everySendRuleAnswers500WithItsMessage() throws Exception {
        // Each case must fail with 500 and its own message. No case moves funds, so the cases do
        // not depend on each other, whatever order Map.ofEntries iterates in.
        String domain = domain("rul");
        String alice = address("alice " + domain);
        createToken(domain, "alice " + domain, 100);
        register(domain, "bob " + domain);
        String robotDomain = domain("rob");
        // The robot token is created with a delegate. A plain send from the robot account is then
        // expected to be refused with "only delegated script can use account".
        ok(post("mfm-token/send", "domain", robotDomain, "to", address("robot"), "amount", "5", "delegate", "mfm-contract/other",
                "pass", startPass(robotDomain, "robot")));
        Map<String, Map<String, Object>> cases = Map.ofEntries(
                Map.entry("from address and to address are the same", Request.map("from", alice, "to", alice, "amount", "1")),
                Map.entry("max amount decimals is 4", Request.map("from", alice, "to", address("x"), "amount", "0.00001")),
                Map.entry("amount less than 0", Request.map("from", alice, "to", address("x"), "amount", "-1")),
                Map.entry("first symbol in address has to be V", Request.map("from", alice, "to", "X12345")),
                Map.entry("when you create account key has to be empty", Request.map("to", address("x"), "pass", "key:next")),
                Map.entry("when you create token amount has to be more than 0", Request.map("domain", domain("new"), "to", address("x"))),
                Map.entry("domain length has to be between 3 and 32", Request.map("domain", "ab", "to", address("x"))),
                Map.entry("domain has to contain only english letters, numbers and underscore", Request.map("domain", "Bad-domain", "to", address("x"))),
                Map.entry("contract has not be starts from /", Request.map("domain", domain("new"), "to", address("x"), "amount", "1", "delegate", "/x")),
                Map.entry("account exists", Request.map("to", alice)),
                Map.entry("sender does not exist", Request.map("from", address("nobody"), "to", alice, "amount", "1")),
                Map.entry("balance is not enough", Request.map("from", alice, "to", address("bob " + domain), "amount", "1000")),
                Map.entry("receiver does not exist", Request.map("from", alice, "to", address("nobody"), "amount", "1")),
                Map.entry("only delegated script can use account", Request.map("domain", robotDomain, "from", address("robot"), "to", address("robot"), "amount", "0")),
                Map.entry("pass is empty", Request.map("to", address("x"))));
        for (var entry : cases.entrySet()) {
            // Every case starts from the same base: the test domain and a pass made of an empty
            // key and a hash. A case's own entries then override these keys.
            Map<String, Object> body = Request.map("domain", domain, "pass", ":" + Utils.hash("x"));
            // The pass is taken out before merging, so that case really reaches the node without a
            // pass.
            if (entry.getKey().equals("pass is empty")) body.remove("pass");
            body.putAll(entry.getValue());
            // Cases that name a sender and keep the base pass get alice's current pass instead.
            // This lets the request get past the pass check and reach the rule the case tests.
            if (body.get("from") != null && body.get("pass").equals(":" + Utils.hash("x"))) body.put("pass", pass(domain, "alice " + domain));
            // The body is the assertion message, so a failing case shows exactly what was posted.
            assertEquals(entry.getKey(), error(post("mfm-token/send", body)), body.toString());
        }
    }

    @Test
    void readEndpointsAnswerTokensAccountsAndTransactionPages() throws Exception {
        String domain = domain("rd");
        String alice = address("alice " + domain), bob = address("bob " + domain);
        createToken(domain, "alice " + domain, 1000);
        register(domain, "bob " + domain);
        // Sends of 1, 2 and 3 leave bob with 6 and alice with 994. The accounts_top check below
        // expects alice, the larger balance, first.
        for (int i = 1; i <= 3; i++) send(domain, "alice " + domain, bob, i);

        assertEquals(1000.0, ((Map<?, ?>) ok(get("mfm-token/token?domain=" + domain)).get("token")).get("supply"));
        assertEquals(6.0, ((Map<?, ?>) ok(get("mfm-token/account?domain=" + domain + "&address=" + bob)).get("account")).get("balance"));
        assertEquals("Account not found", error(get("mfm-token/account?domain=" + domain + "&address=" + address("nobody"))));
        assertEquals(domain, ((Map<?, ?>) ((List<?>) ok(get("mfm-token/accounts?address=" + bob)).get("accounts")).get(0)).get("domain"));
        List<?> top = (List<?>) ok(get("mfm-token/accounts_top?domain=" + domain)).get("accounts");
        assertEquals(alice, ((Map<?, ?>) top.get(0)).get("address"));
        assertEquals(bob, ((Map<?, ?>) top.get(1)).get("address"));
        assertNotNull(((Map<?, ?>) ok(get("mfm-token/profile?domain=" + domain)).get("analytics")));
        assertTrue(ok(get("mfm-token/search?search_text=" + domain.substring(0, 4))).get("tokens").toString().contains(domain));
        assertFalse(((List<?>) ok(get("mfm-token/search")).get("tokens")).isEmpty());
        assertFalse(((List<?>) ok(get("mfm-token/top")).get("top_mining")).isEmpty());

        // The test expects bob's three incoming sends, newest first, so index 0 holds the amount
        // 3.
        List<?> trans = (List<?>) ok(get("mfm-token/trans?address=" + bob)).get("trans");
        assertEquals(3, trans.size());
        assertEquals(3.0, ((Map<?, ?>) trans.get(0)).get("amount"));
        // The test expects this one-item page, starting at offset 3, to hold the send of 2. Its
        // next_hash then opens that single transaction through mfm-token/tran.
        List<?> page = (List<?>) ok(get("mfm-token/trans?address=" + bob + "&offset=3&size=1")).get("trans");
        assertEquals(2.0, ((Map<?, ?>) page.get(0)).get("amount"));
        String nextHash = (String) ((Map<?, ?>) page.get(0)).get("next_hash");
        assertEquals(bob, ((Map<?, ?>) ok(get("mfm-token/tran?next_hash=" + nextHash)).get("tran")).get("to"));
        // Both paging limits are checked: a negative offset, and a size just above 1000.
        assertEquals("offset less than zero", error(get("mfm-token/trans?address=" + bob + "&offset=-1")));
        assertEquals("size is too big", error(get("mfm-token/trans?address=" + bob + "&size=1001")));
    }

    @Test
    void chartAnswersCandlesValueAndAccumulate() throws Exception {
        // Creating a token adds at least one transaction and one account. This is why every period
        // is expected to have candles, accumulate values and a positive value.
        createToken(domain("ch"), "chart user", 10);
        for (String period : new String[]{"M", "H", "D"}) {
            Map<String, Object> chart = ok(get("mfm-chart/chart?app=tokens&key=trans_count&period_name=" + period + "&accumulate_key=accounts_count"));
            assertFalse(((List<?>) chart.get("candles")).isEmpty());
            assertFalse(((List<?>) chart.get("accumulate")).isEmpty());
            assertTrue((Double) chart.get("value") > 0);
        }
        // Keys that climb out of the chart directory are refused, whether they climb three levels
        // or two.
        assertEquals("invalid chart name", error(get("mfm-chart/chart?app=tokens&key=../../../x&period_name=M")));
        assertEquals("invalid chart name", error(get("mfm-chart/chart?app=tokens&key=../../x&period_name=M")));
    }

    @Test
    void replayCommitsEverySavedRequestAndSendsAreForwardedToTheMaster() throws Exception {
        // Each saved request is JSON followed by a comma, the form parseRequestsAndCommit reads
        // from requests.json.
        StringBuilder file = new StringBuilder();
        String[] domains = {domain("rpa"), domain("rpb"), domain("rpc")};
        for (String domain : domains) {
            // Each entry creates a token whose 7.0 supply goes to the address seeded by its own
            // domain name, so there is one balance to check per domain.
            file.append(Utils.gson.toJson(Request.map("path", "mfm-token/send", "domain", domain, "to", address(domain),
                    "amount", "7.0", "pass", startPass(domain, domain)))).append(",");
        }
        Files.writeString(Path.of("requests.json"), file);
        try {
            new Node("localhost").parseRequestsAndCommit();
        } finally {
            // Cleared and the file deleted even if the replay throws, so later tests commit
            // locally and the next replay starts without a stale file.
            Node.masterNode = null;
            Files.delete(Path.of("requests.json"));
        }
        for (String domain : domains) assertEquals(7.0, balance(domain, address(domain)), domain);

        // With the master set to FakeApi, a local send is expected to be forwarded there. The
        // route answers "{}" so the forwarded call gets a 200.
        FakeApi.routes.put("/mfm-token/send", request -> "{}");
        Node.masterNode = "http://localhost:1234";
        String forwarded = domain("fwd");
        try {
            createToken(forwarded, forwarded, 3);
            // The forward may happen on another thread, so the test polls for a call whose body
            // names the new domain rather than checking at once.
            FakeApi.awaitCall("/mfm-token/send", forwarded);
        } finally {
            // Reset in finally so that later tests do not forward their sends to the fake master.
            Node.masterNode = null;
        }
    }

    @Test
    void webSocketClientReceivesTheChannelsItSubscribed() throws Exception {
        String domain = domain("ws");
        createToken(domain, "alice " + domain, 10);
        String bob = address("bob " + domain);
        register(domain, "bob " + domain);
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + net.tormevia.servers.HttpServer.PORT + "/ws"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        received.add(data.toString());
                        // Asks for the next message. Without this the listener would receive only
                        // the first frame.
                        webSocket.request(1);
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        socket.sendText("{\"subscribe\": \"account:" + bob + "\"}", true).get();
        // Gives the node time to record the subscription before the send, or the event could be
        // published before bob's channel has a subscriber.
        Thread.sleep(300);
        send(domain, "alice " + domain, bob, 4);
        String message = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(message);
        Map<String, Object> parsed = Utils.parseMap(message);
        assertEquals("account:" + bob, parsed.get("channel"));
        assertEquals(4.0, ((Map<?, ?>) parsed.get("data")).get("amount"));
        // abort closes the socket at once, without a closing handshake, so nothing waits on the
        // server.
        socket.abort();
    }

    @Test
    void storageCopyStaysInsideStorage() throws Exception {
        Utils.writeFile("storage/a.txt", "stored");
        ok(post("mfm-storage/copy", "from", "a.txt", "to", "b.txt"));
        assertEquals("stored", Files.readString(Path.of("storage/b.txt")));
        // The second copy, which points outside storage, still answers 200. The check below is
        // that no file appears beside the storage directory.
        ok(post("mfm-storage/copy", "from", "a.txt", "to", "../outside.txt"));
        assertFalse(Files.exists(Path.of("outside.txt")));
    }
}
