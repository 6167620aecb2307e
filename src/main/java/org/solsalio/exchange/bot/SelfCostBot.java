/*
 * Trades one domain around a cost price computed from mining difficulty and minting reward. Each
 * tick cancels the bot's orders and compares the market price with that cost. Below cost it buys
 * with a tenth of its usdt; above cost it sells a tenth of its tokens at cost. In both cases it
 * sends the same funds to the domain's liquidity bot.
 */
package org.solsalio.exchange.bot;

import net.tormevia.contract.Mint;
import net.tormevia.token.Send;
import net.tormevia.token.model.Token;
import net.tormevia.utils.InfiniteTimer;
import net.tormevia.utils.Settings;
import net.tormevia.utils.Utils;

import org.solsalio.exchange.CancelAll;
import org.solsalio.exchange.LiquidityBot;
import org.solsalio.exchange.Place;
import org.solsalio.miner.Miner;

public class SelfCostBot implements InfiniteTimer.Callback {

    public static final String SEED = Settings.get("exchange", SelfCostBot.class.getSimpleName() + "_seed");
    public String bot_password;
    public String bot_address;
    private String domain;

    public SelfCostBot(String domain) {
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
        // Earlier orders are cancelled first so that each tick starts with none open.
        CancelAll.request(domain, bot_address);
        double botGasBalance = Send.getBalanceOrZero("usdt", bot_address);
        double botTokenBalance = Send.getBalanceOrZero(domain, bot_address);
        LiquidityBot liquidityBot = LiquidityBot.liquidityBots.get(domain);
        Token token = Send.getToken(domain);
        // Cost of one minting: difficulty scaled per 100k hashes plus fixed gas. Example:
        // difficulty 200000 and 0.5 per 100k hashes, plus 1 gas, give 2.
        double miningCostForToken = token.difficulty.longValue() * Miner.minerFor100kHashes / 100_000.0 + Miner.gasForOneMinting;
        // Dividing by the per-minute mint reward at 20.0 gives a cost per token. Example: a reward
        // of 4 turns 2 into 0.5.
        double tokenCostPrice = Utils.round(miningCostForToken / Mint.calcMintRewardPerMin(domain, 20.0));
        double marketPrice = Place.getMarketPrice(domain);
        // When the market price equals the cost, or the needed balance is zero, nothing is placed.
        if (marketPrice < tokenCostPrice && botGasBalance > 0) {
            // buy token cheaper than own cost
            double gasAmount = Utils.round(botGasBalance / 10);
            Place.buy(domain, tokenCostPrice, gasAmount, bot_address);
            Send.request("usdt", bot_address, liquidityBot.bot_address, gasAmount, Send.tokenPass("usdt", bot_address, bot_password), null);
        } else if (marketPrice > tokenCostPrice && botTokenBalance > 0) {
            // sell token at own cost while market price is higher
            double tokenAmount = Utils.round(botTokenBalance / 10);
            Place.sell(domain, tokenCostPrice, tokenAmount, bot_address);
            Send.request(domain, bot_address, liquidityBot.bot_address, tokenAmount, Send.tokenPass(domain, bot_address, bot_password), null);

        }
    }
}
