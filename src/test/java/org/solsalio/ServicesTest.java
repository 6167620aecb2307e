/*
 * These tests run against the shared TestServer through its HTTP endpoints and also read server
 * stores directly, such as the events BigArray and TelegramUtils users. They cover analytics
 * tracking, airdrops with referrals, craft recipes, landing pages and doc proposals, and the miner
 * farm. Users are created through the Telegram webhook via TelegramTest.start. Their addresses
 * come from a seed derived from the Telegram id, so telegramSeed can rebuild the key needed for
 * passes. Bot messages go to a FakeApi route set once in startServer, and tests wait on its calls
 * with awaitCall.
 */
package org.solsalio;

import com.solbevio.gdb.BigArray;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.tormevia.FakeApi;
import net.tormevia.TestServer;
import net.tormevia.contract.Mint;
import net.tormevia.token.Send;
import net.tormevia.utils.Bip39;
import net.tormevia.utils.Utils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solsalio.airdrop.AirdropUtils;
import org.solsalio.events.model.Event;
import org.solsalio.miner.Miner;
import org.solsalio.miner.MinerUtils;
import org.solsalio.telegram.TelegramUtils;
import org.solsalio.telegram.model.TelegramUser;

import static net.tormevia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

class ServicesTest {

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start();
        // Every sendMessage call is answered with an empty success, so notifications sent by the
        // server never fail in these tests.
        FakeApi.routes.put("/botdev-token/sendMessage", request -> "{\"ok\":true,\"result\":{}}");
    }

    static String telegramUser(long id, String username, String text) throws Exception {
        return TelegramTest.start(id, username, text);
    }

    /**
     * Uses the same Bip39 derivation from the Telegram id as TelegramTest.start. Hashing the
     * result gives the key that the address and token passes are built from.
     */
    static String telegramSeed(long id) {
        return Bip39.getRandomSeed(id, Bip39.ENG);
    }

    @Test
    void trackStoresEventsVisitsAndWindowTransitions() throws Exception {
        String user = telegramUser(8000, "visitor8000", "/start");
        // A raw POST is used so the User-Agent can be set. The stored event value later shows
        // browser, language and system appended to the posted "web".
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(URL + "mfm-analytics/track"))
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120.0 Safari/537.36")
                .POST(HttpRequest.BodyPublishers.ofString(Utils.gson.toJson(Map.of("name", "start", "value", "web", "user_id", user, "session", "s8000"))))
                .build(), HttpResponse.BodyHandlers.ofString());
        ok(response);
        BigArray<Event> events = new BigArray<>("events", "events", Event.class);
        // The newest event is the last element of the BigArray, opened here under the names the
        // server writes to.
        Event last = events.get(events.size() - 1);
        assertEquals("start", last.name);
        assertEquals("web,chrome,en,windows10", last.value);
        TelegramUser visitor = TelegramUtils.getUserByUserId(8000L);
        assertEquals(1, visitor.total_visit_days);
        assertTrue(visitor.last_activity_date > 0);

        // visits 5 and 4 days ago make a streak of 2; today, after the gap, starts a new one
        String returning = telegramUser(8003, "returning8003", "/start");
        long now = Utils.currentTimeSec();
        // Visits at now-5 days and now-4 days are consecutive and set the maximum streak to 2. The
        // gap before the visit at now resets the current streak to 1.
        for (long time : new long[]{now - 5 * 86400, now - 4 * 86400, now})
            ok(post("mfm-analytics/track", "name", "start", "value", "tg", "user_id", returning, "session", "s8003", "time", time));
        assertEquals(1, TelegramUtils.getUserByUserId(8003L).visit_streak);
        assertEquals(2, TelegramUtils.getUserByUserId(8003L).max_visit_streak);

        // a node that follows a master reports each session start to the admin of settings.ini (chat 1000)
        telegramUser(1000, "admin1000", "/start");
        // masterNode is static server state, so it is reset in finally even if the post fails.
        // Otherwise later tests would also report to the admin.
        net.tormevia.Node.masterNode = "localhost";
        try {
            ok(post("mfm-analytics/track", "name", "start", "value", "tg", "user_id", user, "session", "s8002"));
        } finally {
            net.tormevia.Node.masterNode = null;
        }
        // The expected message carries ": start tg," and is addressed to chat 1000.
        assertTrue(FakeApi.awaitCall("/botdev-token/sendMessage", ": start tg,").contains("\"chat_id\":\"1000\""));

        // the windows a, b, a, c, a, b recommend from a the most frequent first: b twice, then c
        String from = domain("win"), to = domain("win"), other = domain("win");
        // This sequence makes the transitions from→to twice and from→other once. So to comes first
        // with count 2.0, a double because JSON numbers are read back as doubles.
        for (String window : List.of(from, to, from, other, from, to))
            ok(post("mfm-analytics/track", "name", "openProfile", "value", window, "session", "s8001"));
        List<?> recommended = (List<?>) ok(get("mfm-analytics/recommendations?from=" + from)).get("recommended");
        assertEquals(to, ((Map<?, ?>) recommended.get(0)).get("domain"));
        assertEquals(2.0, ((Map<?, ?>) recommended.get(0)).get("count"));
        assertEquals(other, ((Map<?, ?>) recommended.get(1)).get("domain"));
    }

    @Test
    void airdropIsAddedListedAndRewardedWithTheReferral() throws Exception {
        String domain = domain("air");
        createToken(domain, "owner " + domain, 1000);
        String referrer = telegramUser(8010, "ref8010", "/start");
        String user = telegramUser(8011, "usr8011", "/start " + domain + "_with_ref8010");
        // Both Telegram users get an account in the new token through mfm-token/send with a start
        // pass from their seed hash, so they can receive airdrop tokens.
        for (long id : new long[]{8010, 8011}) {
            String address = Send.hashAddress(Utils.hash(telegramSeed(id)));
            ok(post("mfm-token/send", "domain", domain, "to", address, "pass", Send.tokenStartPass(domain, address, Utils.hash(telegramSeed(id)))));
        }
        // Claiming before any airdrop exists for the domain is refused.
        assertEquals("airdrop is not found", error(post("mfm-airdrop/reward", "domain", domain, "address", user)));
        // The telegram field must contain the domain: "other" is rejected, and the t.me link with
        // the domain below passes.
        assertEquals("telegram channel has to contain domain name", error(post("mfm-airdrop/add", "domain", domain, "address", address("owner " + domain),
                "budget", "100", "pass", pass(domain, "owner " + domain), "participants", "10", "telegram", "other", "language", "en")));
        ok(post("mfm-airdrop/add", "domain", domain, "address", address("owner " + domain), "budget", "100",
                "pass", pass(domain, "owner " + domain), "participants", "10", "telegram", "https://t.me/" + domain + "_news", "language", "en"));
        // The whole budget of 100 is moved off the owner to the airdrop address.
        assertEquals(100.0, balance(domain, AirdropUtils.ADDRESS));
        FakeApi.awaitCall("/botdev-token/sendMessage", "The airdrop of " + domain.toUpperCase());

        Map<?, ?> airdrop = (Map<?, ?>) ok(get("mfm-airdrop/get?domain=" + domain + "&address=" + user)).get("airdrop");
        // A budget of 100 over 10 participants gives a reward of 10 each.
        assertEquals(10.0, airdrop.get("reward"));
        assertEquals(false, airdrop.get("rewarded"));
        assertTrue(ok(get("mfm-airdrop/list?address=" + user)).get("top_airdrops").toString().contains(domain));

        ok(post("mfm-airdrop/reward", "domain", domain, "address", user));
        assertEquals(10.0, balance(domain, user));
        // The referrer named in the /start payload (domain_with_ref8010) receives the same 10 as
        // the user.
        assertEquals(10.0, balance(domain, referrer));
        FakeApi.awaitCall("/botdev-token/sendMessage", "took the airdrop");
        // A second claim by the same address is refused, so the reward is paid once.
        assertEquals("you received reward", error(post("mfm-airdrop/reward", "domain", domain, "address", user)));
    }

    @Test
    void craftRecipesAreIndexedForRecipeAndSearch() throws Exception {
        String item = domain("cit"), product = domain("cpr");
        createToken(item, "cook " + item, 50);
        // Registers a craft contract, owned by the cook, that makes product from 5 units of item.
        net.tormevia.NodeInit.regRecipeToken("mfm-contract/craft?domain=" + product + "&" + item + "=5", "cook " + item);

        Map<?, ?> recipe = (Map<?, ?>) ok(get("mfm-craft/recipe?domain=" + product + "&address=" + address("cook " + item))).get("recipe");
        assertEquals(5.0, ((Map<?, ?>) recipe.get("items")).get(item));
        // balances shows the asking address's 50 item tokens beside the 5 the recipe needs.
        assertEquals(50.0, ((Map<?, ?>) recipe.get("balances")).get(item));
        // A five-character prefix of the product domain is enough for search to find it.
        assertTrue(ok(get("mfm-craft/search?search_text=" + product.substring(0, 5))).toString().contains(product));
        assertEquals("No recipe found for domain: nothing", error(get("mfm-craft/recipe?domain=nothing")));
    }

    @Test
    void docsPagesSitemapRobotsAndProposals() throws Exception {
        assertTrue(get("mfm-landing/profile?domain=usdt").body().contains("<h1>usdt</h1>"));
        assertTrue(get("mfm-landing/docs/edit?doc=tokens.md").body().contains("# Tokens"));
        String sitemap = get("sitemap.xml").body();
        // The sitemap is passed as the failure message so a miss prints what was generated.
        assertTrue(sitemap.contains("<loc>https://localhost/</loc>"), sitemap);
        assertTrue(sitemap.contains("https://localhost/mfm-landing/docs/tokens/zh.md"));
        // Query separators in sitemap URLs are escaped: = as &#61; and & as &amp;.
        assertTrue(sitemap.contains("https://localhost/mfm-landing/profile?domain&#61;usdt&amp;lang&#61;ru"));
        assertTrue(get("robots.txt").body().startsWith("User-agent: *"));
        // settings.ini is not served, although it sits in the served directory tree.
        assertEquals("Access denied", error(get("settings.ini")));
        // A German template written to disk is picked when Accept-Language is de-DE, with
        // {{domain}} filled from the query.
        Utils.writeFile("mfm-landing/profile/index/de.mustache", "<h1>Profil {{domain}}</h1>");
        assertEquals("<h1>Profil usdt</h1>", get("mfm-landing/profile?domain=usdt", "Accept-Language", "de-DE").body());

        // proposers and the admin (settings.ini's, the Telegram user 1000) prove their addresses with a pass
        String d = domain("doc"), ann = address("ann " + d), bob = address("bob " + d), adminSeed = telegramSeed(1000), admin = address(adminSeed);
        createToken(d, "ann " + d, 1);
        // bob and the admin are registered in d so their passes for d can be checked.
        register(d, "bob " + d);
        register(d, adminSeed);
        String doc = "mfm-landing/docs/" + d + ".md";
        // The original doc must exist before proposals against it are accepted.
        Files.writeString(Path.of(doc), "# Old");
        ok(post("mfm-docs/proposal", "originalFile", doc, "proposalData", "# New", "user", ann, "domain", d, "pass", pass(d, "ann " + d)));
        ok(post("mfm-docs/proposal", "originalFile", doc, "proposalData", "# Bob", "user", bob, "domain", d, "pass", pass(d, "bob " + d)));
        // bob's address with ann's pass is denied: the pass has to match the proposing user.
        assertEquals("access denied", error(post("mfm-docs/proposal", "originalFile", doc, "proposalData", "# Fake", "user", bob, "domain", d, "pass", pass(d, "ann " + d))));
        List<?> proposals = (List<?>) ok(get("mfm-docs/proposals?originalFile=" + doc)).get("proposals");
        // The list comes back as bob then ann, the reverse of posting order.
        assertEquals(List.of(bob, ann), proposals.stream().map(p -> ((Map<?, ?>) p).get("user")).toList());
        // A path outside the docs, here settings.ini, is rejected as originalFile before any user
        // check.
        assertEquals("originalFile is not valid", error(post("mfm-docs/proposal", "originalFile", "settings.ini", "proposalData", "x", "user", ann)));
        // Proposals are stored one file per address, in a proposal folder named after the doc.
        String annFile = doc.replace(".md", "/proposal/" + ann + ".md");
        // ann, the token's creator, cannot approve; the admin's address with the admin's pass can.
        assertEquals("access denied", error(post("mfm-docs/approve", "proposalFile", annFile, "address", ann, "domain", d, "pass", pass(d, "ann " + d))));
        ok(post("mfm-docs/approve", "proposalFile", annFile, "address", admin, "domain", d, "pass", pass(d, adminSeed)));
        // Approval overwrites the doc with ann's text and removes her proposal, while bob's
        // proposal stays and still shows on the edit page.
        assertEquals("# New", Files.readString(Path.of(doc)));
        proposals = (List<?>) ok(get("mfm-docs/proposals?originalFile=" + doc)).get("proposals");
        assertEquals(List.of(bob), proposals.stream().map(p -> ((Map<?, ?>) p).get("user")).toList());
        assertTrue(get("mfm-landing/docs/edit?doc=" + d + ".md").body().contains("# Bob"));
        // A file that is not a stored proposal is rejected.
        assertEquals("proposalFile is not valid", error(post("mfm-docs/approve", "proposalFile", "nothing.md", "address", admin, "domain", d, "pass", pass(d, adminSeed))));
    }

    @Test
    void minerFarmMinesForItsAccountsAndPaysEnergy() throws Exception {
        String domain = domain("fm");
        // Sending to Mint.MINING_ADDRESS with the mint100 delegate and the mining password creates
        // the domain as a minable token.
        ok(post("mfm-token/send", "domain", domain, "to", Mint.MINING_ADDRESS, "amount", "525600", "delegate", "mfm-contract/mint100",
                "pass", Send.tokenStartPass(domain, Mint.MINING_ADDRESS, Mint.MINING_PASSWORD)));
        String user = telegramUser(8020, "farmer8020", "/start");
        String seed = telegramSeed(8020);
        // The user gets a usdt account first, so fundUsdt has an account to credit.
        ok(post("mfm-token/send", "domain", "usdt", "to", user, "pass", Send.tokenStartPass("usdt", user, Utils.hash(seed))));
        fundUsdt(user, 2.0);

        // After toggling, the miner account lists exactly this domain, and the response carries
        // the token's data.
        ok(post("mfm-miner/toggle_domain", "domain", domain, "address", user));
        Map<String, Object> account = ok(get("mfm-miner/account?address=" + user + "&domain=" + domain));
        String minerAddress = (String) ((Map<?, ?>) account.get("miner_account")).get("minerAddress");
        assertEquals(domain, ((Map<?, ?>) account.get("miner_account")).get("domains"));
        assertEquals(domain, ((Map<?, ?>) account.get("token")).get("domain"));

        // usdt sent to the miner address is passed on to the user's miner
        ok(post("mfm-token/send", "domain", "usdt", "from", user, "to", MinerUtils.MINER_ADDRESS, "amount", "1",
                "pass", Send.tokenPass("usdt", user, Utils.hash(seed))));
        assertEquals(1.0, balance("usdt", minerAddress));
        FakeApi.awaitCall("/botdev-token/sendMessage", "You have received 100 energy");
        // The zero amount is reported even though the pass "x:y" is meaningless.
        assertEquals("amount is zero", error(post("mfm-miner/send", "from", user, "to", user, "amount", "0", "pass", "x:y")));

        double energy = balance("usdt", MinerUtils.ENERGY_ADDRESS);
        // One Miner run adds 0.0001 usdt to the energy address and mines some of the domain to
        // minerAddress. Utils.round removes floating point noise from the sum.
        new Miner().onTimer();
        assertEquals(Utils.round(energy + 0.0001), balance("usdt", MinerUtils.ENERGY_ADDRESS));
        assertTrue(balance(domain, minerAddress) > 0);

        // trans lists usdt transfers from the miner address to the user; the first is the
        // forwarded 1 usdt.
        List<?> trans = (List<?>) ok(get("mfm-miner/trans?to=" + user + "&address=" + MinerUtils.MINER_ADDRESS + "&domain=usdt")).get("trans");
        assertEquals(1.0, ((Map<?, ?>) trans.get(0)).get("amount"));

        double mined = balance(domain, minerAddress);
        // The user needs an account in the domain before a withdrawal can pay into it.
        ok(post("mfm-token/send", "domain", domain, "to", user, "pass", Send.tokenStartPass(domain, user, Utils.hash(seed))));
        // Withdrawal moves the whole mined balance to the user, so a second withdrawal finds
        // nothing and fails.
        ok(post("mfm-miner/withdrawal", "domain", domain, "address", user));
        assertEquals(mined, balance(domain, user));
        assertEquals("balance is zero", error(post("mfm-miner/withdrawal", "domain", domain, "address", user)));
    }
}
