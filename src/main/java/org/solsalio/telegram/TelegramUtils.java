/*
 * Keeps the bot's persistent state in named BigMaps, with static lookups over them. usersByUserId
 * is the primary record, keyed by the user id as a decimal string. userIdByAddress and
 * userIdByUsername map to that id, so getUserByAddress and getUserByUsername take two lookups and
 * return null if either misses. sentMessages and sentTemplates record send times for duplicate
 * checks and frequency limits. Subclasses stage users with putUser, and commit later writes them
 * to usersByUserId.
 */
package org.solsalio.telegram;

import com.solbevio.gdb.BigMap;
import com.solbevio.gdb.model.LongCell;
import com.solbevio.gdb.model.String64;

import java.util.HashMap;
import java.util.Map;

import net.tormevia.servers.model.Post;
import net.tormevia.utils.Utils;

import org.solsalio.telegram.model.TelegramUser;

public abstract class TelegramUtils extends Post {

    public static final String APP = "telegram";
    public static final BigMap<TelegramUser> usersByUserId = new BigMap<>(APP, "usersByUserId", TelegramUser.class);
    protected static final BigMap<String64> userIdByAddress = new BigMap<>(APP, "userIdByAddress", String64.class);
    protected static final BigMap<String64> userIdByUsername = new BigMap<>(APP, "userIdBuUsername", String64.class);
    private static final BigMap<LongCell> sentMessages = new BigMap<>(APP, "sentMessages", LongCell.class);
    /**
     * Keyed as chatId:template, holding the last send time in seconds; Messages reads it for
     * frequency limits.
     */
    public static final BigMap<LongCell> sentTemplates = new BigMap<>(APP, "sentTemplates", LongCell.class); // Для фильтра

    public static final String BOT_NAME = "example_bot";
    public static final String NEWS_CHANNEL = "example_news"; // subscription channel

    /**
     * A per-instance staging map; users are saved only when commit runs, and a repeated id keeps
     * the last user put.
     */
    Map<String, TelegramUser> newUsers = new HashMap<>();

    public static TelegramUser getUserByUserId(Long userId) {
        if (userId != null) {
            return usersByUserId.get("" + userId);
        }
        return null;
    }

    public static TelegramUser getUserByAddress(String address) {
        if (Utils.isEmpty(address)) {
            return null;
        }

        String64 userId = userIdByAddress.get(address);
        if (userId != null) {
            return usersByUserId.get(userId.toString());
        }

        return null;
    }

    public static TelegramUser getUserByUsername(String username) {
        if (Utils.isEmpty(username)) {
            return null;
        }

        String64 userId = userIdByUsername.get(username);
        if (userId != null) {
            return usersByUserId.get(userId.toString());
        }

        return null;
    }

    public void putUser(TelegramUser user) {
        if (user != null) {
            newUsers.put("" + user.id, user);
        }
    }

    public static boolean isMessageSent(String chatId, String template, String message) {
        // The key is a hash of chatId:template=text, so any change in the rendered text gives a
        // new key.
        return sentMessages.get(Utils.hash(chatId + ":" + template + "=" + message)) != null;
    }

    public static boolean isTemplateSent(String chatId, String template) {
        return sentTemplates.get(chatId + ":" + template) != null;
    }

    public static void messageSent(String chatId, String template, String message) {
        // sentTemplates is overwritten on every send, so it holds the most recent time for each
        // chat and template.
        sentMessages.put(Utils.hash(chatId + ":" + template + "=" + message), new LongCell(Utils.currentTimeSec()));
        sentTemplates.put(chatId + ":" + template, new LongCell(Utils.currentTimeSec()));
    }

    @Override
    public void commit() {
        for (TelegramUser user : newUsers.values()) {
            usersByUserId.put("" + user.id, user);
        }
        newUsers.clear();
    }
}
