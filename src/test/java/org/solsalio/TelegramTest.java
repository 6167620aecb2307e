/*
 * These tests simulate the Telegram Bot API around the server. Updates are posted to
 * mfm-telegram/hook the way Telegram delivers them, and the bot's outgoing calls reach FakeApi
 * routes under the bot token path. getChatMember answers member only for user 7000 and left for
 * any other id, which drives the subscription checks. A user's address derives from
 * Bip39.getRandomSeed of the Telegram id, so tests can recompute seed and address themselves.
 * start is public so other test classes can create Telegram users the same way.
 */
package org.solsalio;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.tormevia.FakeApi;
import net.tormevia.TestServer;
import net.tormevia.token.Send;
import net.tormevia.utils.Bip39;
import net.tormevia.utils.Utils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solsalio.telegram.Messages;
import org.solsalio.telegram.TelegramUtils;
import org.solsalio.telegram.model.TelegramUser;

import static net.tormevia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

public class TelegramTest {

    /**
     * Path prefix of Bot API calls for the token dev-token; the login HMAC key is derived from the
     * same token.
     */
    static final String BOT = "/botdev-token";

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start();
        FakeApi.routes.put(BOT + "/sendMessage", request -> "{\"ok\":true,\"result\":{}}");
        // The member status depends only on the user_id in the JSON body.
        FakeApi.routes.put(BOT + "/getChatMember", request -> "{\"ok\":true,\"result\":{\"status\":\""
                + (request.contains("\"user_id\":7000") ? "member" : "left") + "\"}}");
    }

    /** Posts /start [text] from a Telegram user as Telegram posts its update, and returns the user's address. */
    public static String start(long id, String username, String text) throws Exception {
        ok(post("mfm-telegram/hook", "update_id", id, "message", Map.of("message_id", 1, "text", text,
                "from", Map.of("id", id, "username", username, "first_name", "Name" + id, "language_code", "en"),
                "chat", Map.of("id", id))));
        return Send.hashAddress(Utils.hash(Bip39.getRandomSeed(id, Bip39.ENG)));
    }

    static Map<String, Object> checkSub(long id) throws Exception {
        // A callback_query carrying check_sub, as Telegram sends when the button is pressed; the
        // bot's answer comes back in the hook response.
        return ok(post("mfm-telegram/hook", "update_id", 2, "callback_query", Map.of("id", "q", "data", "check_sub",
                "from", Map.of("id", id), "message", Map.of("message_id", 9, "chat", Map.of("id", id)))));
    }

    @Test
    void startRegistersTheUserAndLoginHandsBackItsSeed() throws Exception {
        Map<String, Object> answer = ok(post("mfm-telegram/hook", "update_id", 1, "message", Map.of("message_id", 1, "text", "/start",
                "from", Map.of("id", 7000, "username", "member7000", "language_code", "en"), "chat", Map.of("id", 7000))));
        // The hook replies in its HTTP response with a Bot API method call, so this answer needs
        // no outgoing request.
        assertEquals("sendMessage", answer.get("method"));
        assertTrue(answer.get("reply_markup").toString().contains("check_sub"));
        String address = Send.hashAddress(Utils.hash(Bip39.getRandomSeed(7000L, Bip39.ENG)));
        assertEquals(address, TelegramUtils.getUserByAddress(address).address);
        // Telegram signs the login parameters with the bot token
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key is the SHA-256 of the bot token. The data is the key=value pairs sorted by key
        // and joined by newlines, as in Telegram's login check.
        mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("dev-token".getBytes()), "HmacSHA256"));
        String hash = HexFormat.of().formatHex(mac.doFinal("auth_date=1\nuser_id=7000".getBytes()));
        assertEquals(Bip39.getRandomSeed(7000L, Bip39.ENG), ok(get("mfm-telegram/login?user_id=7000&auth_date=1&hash=" + hash)).get("seed"));
        // The same hash with user_id 7001 no longer matches the signed data and is refused.
        assertEquals("access denied", error(get("mfm-telegram/login?user_id=7001&auth_date=1&hash=" + hash)));
        assertEquals(12, Bip39.getRandomSeed(7000L, Bip39.ENG).split(" ").length);
    }

    @Test
    void subscriptionIsCheckedAtTelegram() throws Exception {
        start(7000, "member7000", "/start");
        start(7001, "left7001", "/start");
        // A member gets a message starting with the check mark; a user who left gets a cross and a
        // keyboard again.
        assertTrue(((String) checkSub(7000).get("text")).startsWith("✅"));
        Map<String, Object> refused = checkSub(7001);
        assertTrue(((String) refused.get("text")).startsWith("❌"));
        assertNotNull(refused.get("reply_markup"));
        ok(get("mfm-telegram/subscription_check?user_id=7000"));
        assertEquals("user does not subscribed", error(get("mfm-telegram/subscription_check?user_id=7001")));
        // User 1 never posted /start, which gives a different error than a missing subscription.
        assertEquals("user did not enter bot", error(get("mfm-telegram/subscription_check?user_id=1")));
    }

    @Test
    void aTransferToATelegramUserIsAnnouncedToThem() throws Exception {
        String address = start(7002, "receiver7002", "/start");
        // The address needs a usdt account before fundUsdt can credit it.
        Send.regAccount("usdt", address, "unused");
        fundUsdt(address, 1.5);
        FakeApi.awaitCall(BOT + "/sendMessage", "You have received 1.5");
        assertTrue(FakeApi.awaitCall(BOT + "/sendMessage", "You have received 1.5").contains("\"chat_id\":\"7002\""));
    }

    @Test
    void aReferralIsAnnouncedToTheReferrer() throws Exception {
        start(7003, "referrer7003", "/start");
        // The payload names the domain before _with_ and the referrer's username after it.
        start(7004, "friend7004", "/start usdt_with_referrer7003");
        FakeApi.awaitCall(BOT + "/sendMessage", "Name7004 joined with your referral link");
        TelegramUser friend = TelegramUtils.getUserByUserId(7004L);
        assertEquals("referrer7003", friend.referral_username);
        assertEquals("usdt", friend.referral_domain);
        // Only the referrer's count rises; the new user's stays 0.
        assertEquals(1, TelegramUtils.getUserByUserId(7003L).referral_count);
        assertEquals(0, friend.referral_count);
    }

    @Test
    void messagesTimerAlertsAUserWhoseTokenDifficultyJumped() throws Exception {
        String address = start(7005, "miner7005", "/start");
        // a token the user holds all of, with a price and a difficulty that grew fourfold in the hour
        String domain = domain("dif");
        ok(post("mfm-token/send", "domain", domain, "to", address, "amount", "100", "pass",
                Send.tokenStartPass(domain, address, Utils.hash(Bip39.getRandomSeed(7005L, Bip39.ENG)))));
        var token = Send.getToken(domain);
        token.price = 2.0;
        token.difficulty = 8L;
        token.difficulty24 = 700.0;
        // The changed token is put back in the map that the timer reads tokens from.
        Send.tokensByDomain.put(domain, token);
        // the user's day time: noon in their time zone
        TelegramUser user = TelegramUtils.getUserByUserId(7005L);
        // The offset is in minutes and is chosen so that UTC minus offset is noon. At 09 UTC it is
        // -(12 - 9) * 60 = -180.
        user.timezoneOffsetMinutes = -((12 - java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour()) * 60L);
        // At 12 UTC the formula gives 0, so one minute is used instead; the local hour is still
        // noon.
        if (user.timezoneOffsetMinutes == 0) user.timezoneOffsetMinutes = 1;
        // Stores the user under its id as a string, where the timer looks users up.
        TelegramUtils.usersByUserId.put("7005", user);

        new Messages().onTimer();
        // The difficulty alert for this domain must go to chat 7005.
        assertTrue(FakeApi.awaitCall(BOT + "/sendMessage", "The mining difficulty of " + domain.toUpperCase()).contains("7005"));
    }
}
