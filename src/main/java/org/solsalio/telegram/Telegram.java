/*
 * Sends templated bot messages. Every public entry point resolves a chat id and a data list and
 * passes them to send. send picks a Mustache template by language, renders it, skips text already
 * recorded for that chat, and posts sendMessage asynchronously. The message is recorded in
 * TelegramUtils only from the response callback. Nothing is sent until Node.isStarted is true, and
 * in debug mode every message goes to the admin chat.
 */
package org.solsalio.telegram;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.solbevio.gdb.BigFile;

import java.io.File;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import net.tormevia.Node;
import net.tormevia.utils.Request;
import net.tormevia.utils.Settings;
import net.tormevia.utils.Utils;

import org.solsalio.airdrop.AirdropUtils;
import org.solsalio.airdrop.model.Airdrop;
import org.solsalio.telegram.model.TelegramUser;

public class Telegram {

    public static final String TOKEN = Settings.get("telegram", "token");
    public static final String BOT_URL = Settings.get("telegram", "api_url", "https://api.telegram.org") + "/bot" + TOKEN;
    public static final String TME = "https://t.me/";
    private static final String ADMIN_CHAT_ID = "000000000"; // for debug
    public static final String ADMIN_ADDRESS = Settings.get("telegram", "admin_address");

    private static void send(String chatId, String template, String language, List<Object> data, boolean withNotification) {
        try {
            // Returns quietly for a missing chat id or template, or before the node has started;
            // exceptions are printed, never thrown.
            if (!Utils.isNotEmpty(chatId) || !Utils.isNotEmpty(template) || !Node.isStarted) {
                return;
            }

            // The language-specific file comes first, e.g.
            // mfm-servers/message/welcome/en.mustache, then mfm-servers/message/welcome.mustache;
            // if neither exists nothing is sent.
            File templateFile = new File("mfm-servers/message/" + template + "/" + language + ".mustache");
            if (!templateFile.exists()) {
                templateFile = new File("mfm-servers/message/" + template + ".mustache");
            }

            if (templateFile.exists()) {
                Mustache mustache = new DefaultMustacheFactory(templateFile.getParentFile()).compile(templateFile.getName());
                StringWriter writer = new StringWriter();
                // The data list is passed as the Mustache scope list, so template names can
                // resolve against any of its elements.
                String rendered = mustache.execute(writer, data).toString();
                if (BigFile.isDebugMode) {
                    chatId = ADMIN_CHAT_ID;
                }
                // The duplicate check keys on chat, template and rendered text, so identical text
                // isn't resent to a chat while changed text goes through; in debug mode it checks
                // against the admin chat.
                if (TelegramUtils.isMessageSent(chatId, template, rendered)) {
                    return;
                }

                Map<String, Object> params = Request.map("chat_id", chatId, "text", rendered, "disable_notification", (withNotification ? "false" : "true"));
                // The lambda needs an effectively final copy, because chatId may have been
                // reassigned above.
                String finalChatId = chatId;
                Request.postAsync(BOT_URL + "/sendMessage", params, (responseStr) -> {
                    TelegramUtils.messageSent(finalChatId, template, rendered);
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendToTokenChannel(String domain, String template, Object data) {
        if (!Utils.isNotEmpty(domain) || !Utils.isNotEmpty(template) || !Node.isStarted) {
            return;
        }

        Airdrop airdrop = AirdropUtils.airdropByDomain.get(domain);
        if (airdrop == null || !Utils.isNotEmpty(airdrop.telegram)) {
            return;
        }
        // Token channels are addressed as @ plus the airdrop's telegram field and use the
        // airdrop's language.
        send("@" + airdrop.telegram, template, airdrop.language, Utils.objectList(data), true);
    }

    public static void sendToUser(TelegramUser user, String template, Object data, boolean withNotification) {
        if (user == null) {
            return;
        }

        // The user is the first element of the data list, so templates can use the user's fields
        // alongside data.
        send("" + user.chat_id, template, user.language_code, Utils.objectList(user, data), withNotification);
    }

    public static void sendToAddress(String address, String template, Object data, boolean withNotification) {
        sendToUser(TelegramUtils.getUserByAddress(address), template, data, withNotification);
    }

    public static void sendToAddress(String address, String template, Object data) {
        sendToAddress(address, template, data, true);
    }

    public static void sendToAdmin(String address, String name, String value, String session) {
        sendToAdmin(address, name, value, session, true);
    }

    public static void sendToAdmin(String address, String name, String value, String session, boolean withNotification) {
        // Admin messages go to the user registered at ADMIN_ADDRESS using the session_analytics
        // template; if no user is found there, sendToUser drops the message.
        sendToAddress(ADMIN_ADDRESS, "session_analytics", Request.map("address", address, "name", name, "value", value, "session", session), withNotification);
    }

    public static String getChannelLanguage(String domain) {
        Airdrop airdrop = AirdropUtils.airdropByDomain.get(domain);
        if (airdrop == null) {
            return null;
        }
        return airdrop.language;
    }
}
