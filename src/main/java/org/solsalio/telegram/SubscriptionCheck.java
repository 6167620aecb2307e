/*
 * Fails the request unless the given user_id has started the bot and the Bot API getChatMember
 * call reports them subscribed to NEWS_CHANNEL. It produces no output of its own, so success is
 * the absence of an error.
 */
package org.solsalio.telegram;

import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

import org.solsalio.telegram.model.SubscriptionCheckResponse;
import org.solsalio.telegram.model.TelegramUser;

public class SubscriptionCheck extends TelegramUtils {

    @Override
    public void run() {
        Long user_id = getLongRequired("user_id");

        TelegramUser user = TelegramUtils.getUserByUserId(user_id);
        if (user == null) {
            Utils.error("user did not enter bot");
        }

        String responseStr;
        try {
            responseStr = Request.post(Telegram.BOT_URL + "/getChatMember", Request.map("chat_id", "@" + NEWS_CHANNEL, "user_id", user.id));
        } catch (Exception e) {
            // Network failures are rethrown unchecked, carrying only the original message.
            throw new RuntimeException(e.getMessage());
        }

        SubscriptionCheckResponse response = Utils.gson.fromJson(responseStr, SubscriptionCheckResponse.class);
        if (!response.isSubscribed()) {
            Utils.error("user does not subscribed");
        }
    }
}
