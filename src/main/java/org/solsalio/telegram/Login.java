/*
 * Serves a Telegram login request. get first checks the hash parameter against the other request
 * parameters. It then loads the user saved by the bot's /start handler and returns that user
 * together with a Bip39 seed built from their chat id. A user who never sent /start gets an error.
 */
package org.solsalio.telegram;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.tormevia.servers.model.Get;
import net.tormevia.utils.Bip39;
import net.tormevia.utils.Utils;

import org.solsalio.telegram.model.TelegramUser;

public class Login extends Get {

    @Override
    public Response get() {
        Long user_id = getLongRequired("user_id");
        if (!isSignedByTelegram(getRequired("hash"))) Utils.error("access denied");

        TelegramUser user = TelegramUtils.getUserByUserId(user_id);
        if (user == null) Utils.error("user did not enter bot");

        Response response = new Response();
        response.user = user;
        response.seed = Bip39.getRandomSeed(user.chat_id, Bip39.ENG);

        return response;
    }

    /**
     * Telegram's login check: the hash is the hex HMAC-SHA256 of the other query parameters as
     * sorted key=value lines, keyed with the SHA-256 of the bot token.
     */
    private boolean isSignedByTelegram(String hash) {
        StringBuilder check = new StringBuilder();
        new TreeMap<>(params).forEach((key, value) -> {
            // The newline goes only before the second and later pairs, so the string has no
            // leading or trailing newline; either would change the HMAC.
            if (!key.equals("hash")) check.append(check.length() > 0 ? "\n" : "").append(key).append("=").append(value);
        });
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(Telegram.TOKEN.getBytes(StandardCharsets.UTF_8)), "HmacSHA256"));
            byte[] expected = HexFormat.of().formatHex(mac.doFinal(check.toString().getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
            // MessageDigest.isEqual compares the whole byte arrays; HexFormat.of() emits lowercase
            // hex, so an uppercase hash never matches.
            return MessageDigest.isEqual(expected, hash.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    class Response extends Get.Response {
        public TelegramUser user;
        public String seed;
    }
}
