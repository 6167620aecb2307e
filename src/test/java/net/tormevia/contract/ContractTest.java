/*
 * Tests of the contract endpoints against the shared running node. Mining tests create a token
 * owned by Mint.MINING_ADDRESS and delegated to a mint endpoint. They fund a miner with usdt for
 * gas and find nonces by hashing the stored last hash, as nonce() does. Further tests cover the
 * epoch finish, which pays a reward from the gas address, and craft recipes, which swap item
 * tokens for a product token and back.
 */
package net.tormevia.contract;

import java.math.BigInteger;
import java.util.Map;

import net.tormevia.NodeInit;
import net.tormevia.TestServer;
import net.tormevia.contract.tests.SimpleMiner;
import net.tormevia.token.Send;
import net.tormevia.utils.Utils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static net.tormevia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

class ContractTest {

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start();
    }

    /** A mining token: its supply goes to the mining address under the given mint endpoint. */
    static String miningToken(String prefix, String endpoint, double supply) throws Exception {
        String domain = domain(prefix);
        // The delegate ties the supply to this endpoint, so the only way to take tokens out is to
        // mint through it.
        ok(post("mfm-token/send", "domain", domain, "to", Mint.MINING_ADDRESS, "amount", "" + supply, "delegate", endpoint,
                "pass", Send.tokenStartPass(domain, Mint.MINING_ADDRESS, Mint.MINING_PASSWORD)));
        return domain;
    }

    /** A user with a usdt account funded for gas and an account in domain. */
    static String miner(String seed, String domain) throws Exception {
        register("usdt", seed);
        // The 1.0 usdt pays for gas; the mint test expects 0.0003 per mint.
        fundUsdt(address(seed), 1.0);
        register(domain, seed);
        return address(seed);
    }

    static long nonce(String domain, boolean valid) {
        // A token not yet mined has no difficulty stored and is treated as difficulty 1.
        String lastHash = Contract.dataGet("mining/" + domain + "/last_hash");
        long difficulty = Contract.dataGetLong("mining/" + domain + "/difficulty", 1L);
        for (long n = 0; ; n++) {
            // The hash is read as a hex integer. A nonce fits when that number is divisible by the
            // difficulty. At difficulty 1 every nonce fits, so a valid nonce is 0.
            boolean fits = new BigInteger(Utils.hash(lastHash + domain + n), 16).mod(BigInteger.valueOf(difficulty)).signum() == 0;
            // Returns the first nonce from 0 upward that fits when valid is true, or the first
            // that does not fit when valid is false.
            if (fits == valid) return n;
        }
    }

    static java.net.http.HttpResponse<String> mint(String endpoint, String domain, String seed, long nonce) throws Exception {
        // Gas is paid from the miner's usdt account, so the gas pass is the miner's usdt pass.
        return post(endpoint, "domain", domain, "gas_address", address(seed), "gas_pass", pass("usdt", seed),
                "nonce", nonce, "time", "" + Utils.currentTimeSec());
    }

    @Test
    void mintRewardsTheMinerChargesGasAndRaisesDifficulty() throws Exception {
        String domain = miningToken("mn", "mfm-contract/mint20", 525_600);
        String user = miner("mint user " + domain, domain);
        double gasBefore = balance("usdt", EpochFinish.GAS_ADDRESS);

        ok(mint("mfm-contract/mint20", domain, "mint user " + domain, nonce(domain, true)));
        // One mint20 gives 0.2, and 1.0 usdt minus 0.0003 gas leaves 0.9997.
        assertEquals(0.2, balance(domain, user));
        assertEquals(0.9997, balance("usdt", user));
        // Rounded, so the floating-point sum compares equal.
        assertEquals(Utils.round(gasBefore + 0.0003), balance("usdt", EpochFinish.GAS_ADDRESS));

        ok(mint("mfm-contract/mint20", domain, "mint user " + domain, nonce(domain, true)));
        Map<String, Object> info = ok(get("mfm-contract/mining_info?domain=" + domain + "&address=" + user));
        // The test expects the second mint to raise the difficulty from 1 to 2. An invalid nonce
        // then exists, which nonce(domain, false) needs to end its search.
        assertEquals(2.0, info.get("difficulty"));
        assertEquals(Contract.dataGet("mining/" + domain + "/last_hash"), info.get("last_hash"));
        assertEquals("invalid nonce", error(mint("mfm-contract/mint20", domain, "mint user " + domain, nonce(domain, false))));
        assertEquals("its not mining token", error(get("mfm-contract/mining_info?domain=usdt")));

        String poor = "poor miner " + domain;
        register("usdt", poor);
        register(domain, poor);
        // The poor miner has accounts but no usdt, so the mint is refused for gas.
        assertEquals("Not enough gas", error(mint("mfm-contract/mint20", domain, poor, nonce(domain, true))));

        String big = miningToken("mh", "mfm-contract/mint100", 525_600);
        miner("mint user " + big, big);
        // A fresh token is at difficulty 1, so nonce 1 fits. One mint100 is expected to give 1.0.
        ok(mint("mfm-contract/mint100", big, "mint user " + big, 1));
        assertEquals(1.0, balance(big, address("mint user " + big)));
    }

    @Test
    void simpleMinerMinesTheMiningTokensOfThisNode() throws Exception {
        String domain = miningToken("sm", "mfm-contract/mint100", 1_000_000);
        miner("simple " + domain, domain);
        // One mint first, so the mining state exists before SimpleMiner starts.
        ok(mint("mfm-contract/mint100", domain, "simple " + domain, nonce(domain, true)));
        Thread thread = new Thread(new SimpleMiner("localhost"));
        thread.start();
        Thread.sleep(1500);
        thread.interrupt();
        // The miner is interrupted and given up to ten seconds to stop. The test expects it to
        // have minted for NodeInit.USER_ADDRESS in that time.
        thread.join(10_000);
        assertTrue(balance(domain, NodeInit.USER_ADDRESS) > 0);
    }

    @Test
    void epochFinishFundsTheNextEpoch() throws Exception {
        // No epoch has been finished yet, so there is no reward to show.
        assertNull(ok(get("mfm-contract/epoch")).get("reward"));
        Send.regAccount("usdt", EpochFinish.GAS_ADDRESS, EpochFinish.GAS_PASSWORD);
        fundUsdt(EpochFinish.GAS_ADDRESS, 20.0);
        // Finishing is refused while the stop balance is 5, and refused when domain is missing.
        // Only the third request, with a stop balance of 0, succeeds.
        assertEquals("epoch is not finished", error(post("mfm-contract/epoch_finish", "domain", "tormevia", "epoch_tormevia_stop_balance", "5")));
        assertEquals("domain is empty", error(post("mfm-contract/epoch_finish", "epoch_tormevia_stop_balance", "0")));
        ok(post("mfm-contract/epoch_finish", "domain", "tormevia", "epoch_tormevia_stop_balance", "0"));

        Map<String, Object> epoch = ok(get("mfm-contract/epoch?address=" + NodeInit.USER_ADDRESS));
        Map<?, ?> reward = (Map<?, ?>) epoch.get("reward");
        assertEquals(10.1, reward.get("amount"));
        assertEquals(10.1, balance("usdt", (String) reward.get("to")));
        // The reward receiver gets a tormevia account delegated to epoch_finish.
        assertEquals("mfm-contract/epoch_finish", Send.getAccount("tormevia", (String) reward.get("to")).delegate);
        // nobody has locked tormevia in the running epoch
        assertEquals("epoch tormevia balance is zero", error(post("mfm-contract/epoch_finish", "domain", "tormevia", "epoch_tormevia_stop_balance", "0")));
    }

    @Test
    void craftTakesTheItemsAndDisassemblingGivesThemBack() throws Exception {
        String item = domain("itm"), product = domain("knf");
        String seed = "crafter " + item;
        String user = address(seed);
        createToken(item, seed, 100);
        // The recipe is the request path itself: one product from 10 of the item.
        String recipe = "mfm-contract/craft?domain=" + product + "&" + item + "=10";
        NodeInit.regRecipeToken(recipe, seed);

        // The items pass is sent as the item domain followed by "Pass". Crafting 2 takes 2 × 10 =
        // 20, so 100 becomes 80.
        ok(post(recipe, "is_craft", 1, "address", user, "amount", 2, item + "Pass", pass(item, seed)));
        assertEquals(80.0, balance(item, user));
        assertEquals(2.0, balance(product, user));

        // Taking 1 product apart returns 10 items, so 80 becomes 90 and the product goes from 2 to
        // 1.
        ok(post(recipe, "is_craft", 0, "address", user, "amount", 1, product + "Pass", pass(product, seed)));
        assertEquals(90.0, balance(item, user));
        assertEquals(1.0, balance(product, user));
        // A recipe with another item count was never registered, so the node rejects it as a
        // contract that does not exist.
        assertEquals("this contract does not exist", error(post("mfm-contract/craft?domain=" + product + "&" + item + "=1",
                "is_craft", 1, "address", user, item + "Pass", pass(item, seed))));
    }
}
