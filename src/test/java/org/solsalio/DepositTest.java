/*
 * Each test drives one Deposit chain checker against FakeApi routes that answer like that chain's
 * explorer or node. First, lockFor reserves the chain's shared deposit address for a fresh user
 * through the mfm-deposit endpoints. Every checker is then fired twice by calling onTimer
 * directly. The asserted balance therefore shows that a transfer is credited once, not once per
 * poll, and that transfers to other addresses are skipped. The last test feeds HedgeBot a price
 * reply and reads its static rates map.
 */
package org.solsalio;

import java.util.List;
import java.util.Map;

import net.tormevia.FakeApi;
import net.tormevia.TestServer;
import net.tormevia.token.Send;
import net.tormevia.utils.Settings;

import org.bitcoinj.core.Block;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Context;
import org.bitcoinj.core.LegacyAddress;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.params.MainNetParams;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solsalio.exchange.bot.HedgeBot;

import static net.tormevia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

class DepositTest {

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start();
    }

    /** Registers a new user in domain and locks the chain's deposit address for them. */
    static String lockFor(String domain) throws Exception {
        String seed = domain("dep " + domain);
        register(domain, seed);
        // The lock is taken for this user's address, and the response must echo that address back
        // as user_address.
        Map<?, ?> lock = (Map<?, ?>) ok(get("mfm-deposit/deposit_address_block?domain=" + domain + "&address=" + address(seed))).get("lock");
        assertEquals(address(seed), lock.get("user_address"));
        // The plain lock query, given no address, must report the same holder, so the lock is
        // stored per domain.
        assertEquals(address(seed), ((Map<?, ?>) ok(get("mfm-deposit/lock?domain=" + domain)).get("lock")).get("user_address"));
        return address(seed);
    }

    static String depositAddress(String chain) {
        return Settings.get("deposit", chain + "_deposit_address");
    }

    @Test
    void tronUsdtCreditsTheLockedUserOnce() throws Exception {
        String user = lockFor("usdt");
        // While the lock is held, a request for a different address is refused, so the deposit can
        // only be matched to the locked user.
        assertEquals("address is busy", error(get("mfm-deposit/deposit_address_block?domain=usdt&address=" + address("other"))));
        // Newest first: an outgoing transfer to another address, which must not be credited, then
        // a deposit of 2345678. That deposit is expected as 2.3456, i.e. read with six decimals
        // and cut to four; rounding would give 2.3457.
        FakeApi.routes.put("/v1/accounts/" + depositAddress("TronUsdt") + "/transactions/trc20", request ->
                "{\"data\":[{\"transaction_id\":\"usdt-out\",\"value\":\"1000000\",\"block_timestamp\":1700000001000,\"to\":\"Tother\"},"
                        + "{\"transaction_id\":\"usdt-1\",\"value\":\"2345678\",\"block_timestamp\":1700000000000,\"to\":\"" + depositAddress("TronUsdt") + "\"}]}");
        Deposit.tronUsdtChecker.onTimer();
        Deposit.tronUsdtChecker.onTimer();
        assertEquals(2.3456, balance("usdt", user));
    }

    @Test
    void tronTrxCreditsTheLockedUserOnce() throws Exception {
        String user = lockFor("tron");
        // newest first: an outgoing transfer, then two deposits
        FakeApi.routes.put("/v1/accounts/" + depositAddress("TronTrx") + "/transactions", request -> "{\"data\":["
                + trx("trx-out", 7, 1000, "Tother") + "," + trx("trx-2", 6, 300, depositAddress("TronTrx")) + "," + trx("trx-1", 5, 200, depositAddress("TronTrx")) + "]}");
        Deposit.tronTrxChecker.onTimer();
        Deposit.tronTrxChecker.onTimer();
        assertEquals(0.0005, balance("tron", user));
    }

    /**
     * Builds one TRON transaction object holding a single TransferContract that sends the given
     * amount in sun to the given address.
     */
    static String trx(String id, long block, long sun, String to) {
        return "{\"txID\":\"" + id + "\",\"blockNumber\":" + block + ",\"raw_data\":{\"contract\":[{\"type\":\"TransferContract\","
                + "\"parameter\":{\"value\":{\"amount\":" + sun + ",\"to_address\":\"" + to + "\"}}}]}}";
    }

    @Test
    void bitcoinCreditsTheLockedUserFromTheNextBlockOnce() throws Exception {
        String user = lockFor("bitcoin");
        NetworkParameters params = MainNetParams.get();
        // bitcoinj wants its Context bound to the current thread before transactions and blocks
        // are built.
        Context.propagate(new Context(params));
        Transaction tx = new Transaction(params);
        tx.addInput(new TransactionInput(params, tx, new byte[]{1, 2}));
        // Only this 50,000 satoshi output pays the deposit address, giving the asserted 0.0005
        // (50,000 / 100,000,000). The 70,000 output to another address is not credited.
        tx.addOutput(Coin.valueOf(50_000), LegacyAddress.fromBase58(params, depositAddress("Bitcoin")));
        tx.addOutput(Coin.valueOf(70_000), LegacyAddress.fromBase58(params, "1BoatSLRHtKNngkdXEeobR76b53LETtpyT"));
        Block block = new Block(params, 1, Sha256Hash.ZERO_HASH, Sha256Hash.ZERO_HASH, 1_700_000_000L, 0x1d00ffffL, 0, List.of(tx));
        // The checker resolves a block hash by height and then fetches the raw block by that hash,
        // so both routes must answer.
        FakeApi.routes.put("/api/block-height/913909", request -> block.getHashAsString());
        FakeApi.routes.put("/api/block/" + block.getHashAsString() + "/raw", request -> block.bitcoinSerialize());
        Deposit.bitcoinChecker.onTimer();
        Deposit.bitcoinChecker.onTimer();
        assertEquals(0.0005, balance("bitcoin", user));
    }

    @Test
    void ethereumCreditsTheLockedUserOnce() throws Exception {
        String user = lockFor("ethereum");
        FakeApi.routes.put("/", request -> {
            // The regex copies the JSON-RPC id out of the request, so each reply carries the id of
            // the call it answers.
            String id = request.replaceAll("(?s).*\"id\":(\\d+).*", "$1");
            // Only a request naming this block number gets a block; any other gets null. The
            // recipient is upper-cased except its 0x prefix, so the checker must match addresses
            // regardless of case.
            String block = request.contains("\"0x164d012\"") ? "{\"number\":\"0x164d012\",\"transactions\":[{\"hash\":\"0xabc\",\"to\":\""
                    + depositAddress("Ethereum").toUpperCase().replace("0X", "0x") + "\",\"value\":\"0x470de4df820000\"}]}" : "null";
            return "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"result\":" + block + "}";
        });
        Deposit.ethereumChecker.onTimer();
        Deposit.ethereumChecker.onTimer();
        assertEquals(0.02, balance("ethereum", user));
    }

    @Test
    void hedgeBotReadsTheRatesOfTheWrappedTokens() throws Exception {
        // Rates are returned only when ids lists bitcoin, ethereum and tron in that order, with
        // the commas URL-encoded as %2C. Any other query gets an empty object.
        FakeApi.routes.put("/api/v3/simple/price", request -> request.contains("ids=bitcoin%2Cethereum%2Ctron")
                ? "{\"bitcoin\":{\"usd\":65000.5},\"ethereum\":{\"usd\":3000},\"tron\":{\"usd\":0.12}}" : "{}");
        new HedgeBot().onTimer();
        assertEquals(65000.5, HedgeBot.rates.get("bitcoin"));
        assertEquals(0.12, HedgeBot.rates.get("tron"));
        assertTrue(Send.getToken("bitcoin").isWrapped());
    }
}
