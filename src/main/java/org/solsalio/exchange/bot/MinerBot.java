/*
 * Runs a mining bot for one domain. Its account is derived from the seed and domain as in the
 * other bots. Each tick either enables mining of the domain or takes mined tokens out, posts them
 * for sale and sends them to the domain's liquidity bot. Any usdt it holds is then deposited back
 * into the miner as gas.
 */
package org.solsalio.exchange.bot;

import net.tormevia.token.Send;
import net.tormevia.utils.InfiniteTimer;
import net.tormevia.utils.Settings;
import net.tormevia.utils.Utils;

import org.solsalio.exchange.LiquidityBot;
import org.solsalio.exchange.Place;
import org.solsalio.miner.AccountInfo;
import org.solsalio.miner.MinerSend;
import org.solsalio.miner.MinerUtils;
import org.solsalio.miner.ToggleDomain;
import org.solsalio.miner.Withdrawal;

public class MinerBot implements InfiniteTimer.Callback {

    public static final String SEED = Settings.get("exchange", MinerBot.class.getSimpleName() + "_seed");
    public String bot_password;
    public String bot_address;
    private String domain;

    public MinerBot(String domain) {
        this.domain = domain;
        bot_password = Utils.hash(SEED + " " + domain);
        bot_address = Send.hashAddress(bot_password);
        if (Send.getAccount(domain, bot_address) == null) {
            Send.regAccount("usdt", bot_address, bot_password);
            Send.regAccount(domain, bot_address, bot_password);
        }
    }

    @Override
    public void onTimer() throws Exception {
        // a bot without a miner account yet has none to read: it toggles its domain first
        AccountInfo.Response account = MinerUtils.minerAccountsByAddress.containsKey(bot_address) ? AccountInfo.request(bot_address, domain) : null;
        // A missing token account, or a miner account whose domains lack this one, also leads to
        // the toggle.
        if (account == null || account.token_account == null || !Utils.contains(account.miner_account.domains, domain)) {
            ToggleDomain.request(domain, bot_address);
        } else {
            if (account.token_account.balance > 0.0) {
                // Tokens are withdrawn before being listed and transferred.
                Withdrawal.request(domain, bot_address);
                LiquidityBot liquidityBot = LiquidityBot.liquidityBots.get(domain);
                // Posts a sell order at 0.0001 for the whole balance as read before the
                // withdrawal. The same quantity is then sent to the liquidity bot's address.
                Place.sell(domain, 0.0001, account.token_account.balance, bot_address);
                Send.request(domain, bot_address, liquidityBot.bot_address, account.token_account.balance.doubleValue(), Send.tokenPass(domain, bot_address, bot_password), null);
            }
        }

        // This runs on every tick, on both branches.
        double gas_balance = Send.getBalanceOrZero("usdt", bot_address);
        if (gas_balance > 0) {
            MinerSend.deposit(bot_address, gas_balance, Send.tokenPass("usdt", bot_address, bot_password));
        }
    }
}
