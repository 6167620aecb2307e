/*
 * Handles Telegram webhook updates. get parses the update JSON and routes button presses to
 * handleCallbackQuery and text messages to handleMessage. It returns a reply whose method,
 * chat_id, text and reply_markup fields mirror a Bot API call. /start registers or refreshes the
 * sender in the TelegramUtils maps, credits a referrer and derives a wallet address. The check_sub
 * button asks getChatMember whether the user joined the news channel and edits the message to
 * match. A null return means no reply.
 */
package org.solsalio.telegram;

import com.solbevio.gdb.model.String64;

import java.util.ArrayList;
import java.util.List;

import net.tormevia.servers.model.Get;
import net.tormevia.token.Send;
import net.tormevia.utils.Bip39;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

import org.solsalio.telegram.model.SubscriptionCheckResponse;
import org.solsalio.telegram.model.TelegramRequest;
import org.solsalio.telegram.model.TelegramUser;

public class Hook extends Get {

    @Override
    public Response get() {
        // The update may arrive as a raw string under a body key, or as already-parsed fields;
        // those fields are turned back into JSON so both shapes go through one Gson parse.
        String body = this.body.containsKey("body") ? getRequired("body") : Utils.gson.toJson(this.body);
        System.out.println(body);

        TelegramRequest request = Utils.gson.fromJson(body, TelegramRequest.class);

        // Callback queries are checked before messages; any failure there, including the
        // getChatMember request, is printed and yields no reply instead of an error.
        if (request.callback_query != null) {
            try {
                return handleCallbackQuery(request.callback_query);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else if (request.message != null) { // Для обычных сообщений
            // Messages without text get no reply.
            if (request.message.text == null) {
                return null;
            }
            return handleMessage(request);
        }

        return null;
    }

    class ResponseHook extends Response {
        String method; // sendMessage, editMessageText
        Long chat_id;
        String text;
        ReplyMarkup reply_markup;
    }

    private Response handleMessage(TelegramRequest request) {
        TelegramRequest.Message message = request.message;

        // Splitting on spaces gives the command and an optional payload, e.g. "/start
        // abc_with_xyz" becomes ["/start", "abc_with_xyz"].
        String[] message_parts = request.message.text.split(" ");
        ResponseHook response = new ResponseHook();

        // Any text other than /start returns an empty ResponseHook with no method set.
        if (message_parts[0].equals("/start")) {
            response.method = "sendMessage";
            response.chat_id = message.chat.id;
            response.text = "Добро пожаловать! Для доступа к боту подпишитесь на наш канал.";
            response.reply_markup = startButtons();

            Long userId = message.from.id;

            TelegramUser user = TelegramUtils.getUserByUserId(userId);
            if (user == null) {
                user = new TelegramUser();
            }
            // registration_date is kept from the first /start, while the profile fields below are
            // overwritten on every /start.
            if (user.registration_date == null) {
                user.registration_date = time();
            }

            user.id = userId;
            user.username = message.from.username;
            user.chat_id = message.chat.id;
            user.language_code = message.from.language_code;
            user.first_name = message.from.first_name;
            user.last_name = message.from.last_name;

            if (message_parts.length > 1) {
                // The payload is <domain>_with_<referrer username>; the domain is recorded only if
                // Send.getToken finds a token for it.
                String[] referral_parts = message_parts[1].split("_with_");

                if (Send.getToken(referral_parts[0]) != null) {
                    user.referral_domain = referral_parts[0];
                    String referral_username = referral_parts.length > 1 ? referral_parts[1] : "";
                    // A referrer is credited at most once per user: only when none is stored yet,
                    // the name isn't the user's own, and that username is registered. Its
                    // referral_count is then incremented and saved straight to usersByUserId.
                    if (Utils.isNotEmpty(referral_username) && Utils.isEmpty(user.referral_username) && !referral_username.equals(user.username)) {
                        TelegramUser referral = TelegramUtils.getUserByUsername(referral_username);
                        if (referral != null) {
                            user.referral_username = referral_username;
                            referral.referral_count++;
                            TelegramUtils.usersByUserId.put("" + referral.id, referral);
                            Telegram.sendToUser(referral, "your_referral_logged_in", Utils.toMap(user), true);
                        }
                    }
                }
            }

            // The address comes from a seed built from the chat id: the seed is hashed into a
            // password, and the password is hashed into the address.
            String seed = Bip39.getRandomSeed(message.chat.id, Bip39.ENG);
            String password = Utils.hash(seed);
            String address = Send.hashAddress(password);
            user.address = address;
            // Writes the user record and the address-to-id index; the username-to-id index is
            // written only when the user has a username.
            TelegramUtils.usersByUserId.put("" + userId, user);
            TelegramUtils.userIdByAddress.put(address, new String64("" + userId));
            if (Utils.isNotEmpty(user.username)) {
                TelegramUtils.userIdByUsername.put(user.username, new String64("" + userId));
            }
        }

        return response;
    }

    /**
     * Two rows of one button each: a link to the news channel and a check_sub callback that
     * handleCallbackQuery answers.
     */
    ReplyMarkup startButtons() {
        ReplyMarkup markup = new ReplyMarkup();
        markup.addButton(new TgButton("1. Подписаться на канал", Telegram.TME + TelegramUtils.NEWS_CHANNEL, "url"));
        markup.addButton(new TgButton("2. Проверить подписку","check_sub", "callback_data"));
        return markup;
    }

    class ResponseCallback extends Response {
        String method; // sendMessage, editMessageText
        Long chat_id;
        Long message_id;
        String text;
        ReplyMarkup reply_markup;
    }

    private Response handleCallbackQuery(TelegramRequest.CallbackQuery callback_query) throws Exception {
        ResponseCallback response = new ResponseCallback();

        // Only check_sub is handled; any other callback data returns an empty ResponseCallback.
        if (callback_query.data.equals("check_sub")) {
            // Изменяем текущее сообщение
            response.method = "editMessageText";
            response.chat_id = callback_query.message.chat.id;
            response.message_id = callback_query.message.message_id;

            String responseStr = Request.post(Telegram.BOT_URL + "/getChatMember", Request.map("chat_id", "@" + TelegramUtils.NEWS_CHANNEL, "user_id", callback_query.from.id));
            SubscriptionCheckResponse subscription = Utils.gson.fromJson(responseStr, SubscriptionCheckResponse.class);

            // On success the message is edited to the thank-you text with no buttons; otherwise
            // the start buttons are attached again so the user can retry.
            if (subscription.isSubscribed()) {
                response.text = "✅Спасибо за подписку !Нажмите кнопку PLAY для входа в кошелек.";
            } else {
                response.text = "❌Вы еще не подписаны на канал @ example_news.Пожалуйста, подпишитесь и попробуйте снова.";
                response.reply_markup = startButtons();
            }
        }

        return response;
    }

    class ReplyMarkup {
        /**
         * Each inner list is one keyboard row, so addButton puts every button on its own row.
         */
        List<List<TgButton>> inline_keyboard = new ArrayList<>();

        void addButton(TgButton button) {
            List<TgButton> lineButton = new ArrayList<>();
            lineButton.add(button);
            inline_keyboard.add(lineButton);
        }
    }

    class TgButton {
        String text;
        String callback_data;
        String url;

        public TgButton(String text, String data, String type) {
            this.text = text;

            // Only the field named by type is set; any other type leaves both callback_data and
            // url null.
            if (type.equals("callback_data")) {
                this.callback_data = data;
            } else if (type.equals("url")) {
                this.url = data;
            }
        }
    }
}
