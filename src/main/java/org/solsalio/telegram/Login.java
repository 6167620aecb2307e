package org.solsalio.telegram;

import net.tormevia.servers.model.Get;
import net.tormevia.utils.Bip39;

import org.solsalio.telegram.model.TelegramUser;

public class Login extends Get {

    @Override
    public Response get() {
        Long user_id = getLongRequired("user_id");

        TelegramUser user = TelegramUtils.getUserByUserId(user_id);

        Response response = new Response();
        response.user = user;
        response.seed = Bip39.getRandomSeed(user.chat_id, Bip39.ENG);

        return response;
    }

    class Response extends net.tormevia.servers.model.Get.Response {
        public TelegramUser user;
        public String seed;
    }
}
