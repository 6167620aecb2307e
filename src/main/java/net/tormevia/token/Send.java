/*
 * Keeps the token ledger in persistent stores held as static fields: tokens by domain, accounts
 * keyed by domain plus address, transactions by hash, and chains indexing them. A send runs
 * tokenSend, which validates the request and checks the sender's key against its stored hash
 * chain. When the sender is the genesis address it also creates the receiver's account, and the
 * token for a new domain. Changes are queued in per-instance caches. commit writes transactions,
 * accounts and tokens in that order, then the parent commit, then logs the request and notifies
 * listeners. Reads inside a send prefer the cache; other reads go to the stores.
 */
package net.tormevia.token;

import com.solbevio.gdb.BigArray;
import com.solbevio.gdb.BigChain64;
import com.solbevio.gdb.BigMap;
import com.solbevio.gdb.MultiTop;
import com.solbevio.gdb.SearchIndex;
import com.solbevio.gdb.Top;
import com.solbevio.gdb.model.String1024;
import com.solbevio.gdb.model.chain.String64ChainCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.tormevia.Node;
import net.tormevia.servers.WssServer;
import net.tormevia.token.model.Account;
import net.tormevia.token.model.DepositListener;
import net.tormevia.token.model.Token;
import net.tormevia.token.model.Transaction;
import org.bitcoinj.core.Base58;
import net.tormevia.utils.Base64;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

public class Send extends TokenUtils {
    /**
     * Pseudo-address of each domain's owner account; sending from it registers accounts and, for a
     * new domain, the token.
     */
    public static final String GENESIS_ADDRESS = "owner";
    public static final String NUMBER_CHARS = "0123456789";
    public static final String ENG_ALPHABET = "abcdefghijklmnopqrstuvwxyz";
    public static final String DOMAIN_CHARS = NUMBER_CHARS + ENG_ALPHABET + "_";
    public static final String REQUESTS_FILENAME = "requests.json";

    /**
     * JSON of each committed request's parameters, appended in depositSuccess.
     */
    public static final BigArray<String1024> requests = new BigArray<>(APP, "requests", String1024.class);
    public static final BigMap<Transaction> transByHash = new BigMap<>(APP, "transByHash", Transaction.class);
    public static final BigMap<Token> tokensByDomain = new BigMap<>(APP, "tokensByDomain", Token.class);
    /**
     * Keyed by domain and address concatenated, e.g. "usdt" and "Vabc" give "usdtVabc"; reached
     * through getAccount.
     */
    private static final BigMap<Account> accounts = new BigMap<>(APP, "accounts", Account.class);
    /**
     * Per-domain account ranking by balance, refreshed for each account written in commitAccounts.
     */
    public static final MultiTop<Account> topAccounts = new MultiTop<>(APP, "accounts", Account.class, Comparator.comparingDouble(o -> o.balance), 10);
    /**
     * Maps search text to token domains; each token is entered once, when commitTokens first
     * stores it.
     */
    protected static final SearchIndex tokensSearch = new SearchIndex(APP, "tokensSearch");

    /**
     * Domains per address, appended when a non-genesis account is first stored.
     */
    public static final BigChain64 userDomains = new BigChain64(APP, "userDomains");
    /**
     * Transaction hashes per address, appended for both the sender and the receiver.
     */
    public static final BigChain64 userTrans = new BigChain64(APP, "userTrans");
    /**
     * Transaction hashes keyed by domain + from + to, read by getTrans when both domain and to are
     * given.
     */
    private static final BigChain64 fromToTransByDomain = new BigChain64(APP, "fromToTransByDomain");
    /**
     * Tokens ranked by difficulty, refreshed for every token committed.
     */
    public static final Top<Token> topMining = new Top<>(APP, "topMining", Token.class, Comparator.comparingLong(o -> o.difficulty), 10);

    /**
     * Run for each committed transaction, but only while the node is started.
     */
    public static final List<DepositListener> depositListeners = new ArrayList<>();
    /**
     * Run for each committed transaction whether or not the node is started.
     */
    public static final List<DepositListener> loaderListeners = new ArrayList<>();

    //cache to restore updated data from transactionsNew
    public Map<String, Account> accountsNew = new ConcurrentHashMap<>();
    /**
     * Transactions queued by tokenSend; commitTrans stores them and depositSuccess clears them
     * after the listeners run.
     */
    public List<Transaction> transactionsNew = new ArrayList<>();
    public List<Token> tokensNew = new ArrayList<>();

    @Override
    public void run() {
        String domain = getRequired("domain");
        String from = getString("from", GENESIS_ADDRESS);
        String to = getRequired("to");
        Double amount = getDouble("amount", 0.0);
        String pass = getRequired("pass");
        String delegate = getString("delegate");

        if (scriptPath == null) time();

        String to_pass = getString("to_pass");
        // With to_pass, a missing receiver is first registered from the genesis address with
        // amount 0 and that pass, so one request can both create and fund an account.
        if (to_pass != null && getAccount(domain, to) == null) tokenSend(scriptPath, domain, GENESIS_ADDRESS, to, 0.0, to_pass, null);

        tokenSend(scriptPath, domain, from, to, amount, pass, delegate);
    }

    public static String hashAddress(String password) {
        return address(Utils.hash(password));
    }

    /**
     * Keeps the last 20 bytes of the decoded hash, Base58-encodes them and prefixes V, the shape
     * validateAddress accepts; input decoding to fewer than 20 bytes fails in arraycopy.
     */
    public static String address(String addressBase64) {
        byte[] base64 = Base64.decode(addressBase64);

        byte[] data = new byte[20];
        System.arraycopy(base64, base64.length - 20, data, 0, 20);

        return "V" + Base58.encode(data);
    }

    /**
     * A null prevKey hashes the same as an empty one.
     */
    public static String tokenKey(String domain, String address, String password, String prevKey) {
        return Utils.hash(domain + address + password + (prevKey == null ? "" : prevKey));
    }

    /**
     * Stored as next_hash, this lets a later send prove knowledge of the key by revealing it.
     */
    public static String tokenNextHash(String domain, String address, String password, String prevKey) {
        return Utils.hash(tokenKey(domain, address, password, prevKey));
    }

    /**
     * A start pass has an empty key part, ":" followed by hash(tokenKey(d, a, p, "")), which
     * tokenSend requires for sends from the genesis address.
     */
    public static String tokenStartPass(String domain, String address, String password) {
        return ":" + tokenNextHash(domain, address, password, "");
    }

    /**
     * Builds the pass key:nextHash. Trace: an account with prev_key k0 holds next_hash =
     * hash(tokenKey(..., k0)). Here key = tokenKey(..., k0), so hash(key) matches that next_hash,
     * and the new nextHash commits to tokenKey(..., key) for the following send.
     */
    public static String tokenPass(String domain, String address, String password, String prevKey) {
        String key = tokenKey(domain, address, password, prevKey);
        String nextHash = tokenNextHash(domain, address, password, key);
        return key + ":" + nextHash;
    }

    public static String tokenPass(String domain, String address, String password) {
        Account account = getAccount(domain, address);
        // An absent account gives null and a missing prev_key gives empty; tokenKey treats both
        // the same.
        return tokenPass(domain, address, password, account == null ? null : account.prev_key == null ? "" : account.prev_key);
    }

    /**
     * Like the static form, but it sees accounts changed earlier in this instance, which is needed
     * to chain several sends before commit.
     */
    protected String tokenPassCached(String domain, String address, String password) {
        Account account = getAccountCached(domain, address);
        return tokenPass(domain, address, password, account == null ? null : account.prev_key == null ? "" : account.prev_key);
    }

    //----------------------- actions --------------------------

    private void setTran(Transaction tran) {
        transactionsNew.add(tran);
    }

    public static Token getToken(String domain) {
        Token token = tokensByDomain.get(domain);
        // Callers get the clone() result rather than the stored instance; null when the domain has
        // no token.
        if (token != null) token = token.clone();
        return token;
    }

    public void setToken(Token token) {
        tokensNew.add(token);
    }

    public static Account getAccount(String domain, String address) {
        // Reads the committed store only; pending changes in accountsNew are not seen.
        return accounts.get(domain + address);
    }

    protected Account getAccountCached(String domain, String address) {
        Account account = accountsNew.get(domain + address);
        // Pending account first, then the store, so consecutive sends in one instance see each
        // other's balances and keys.
        if (account == null) account = getAccount(domain, address);
        return account;
    }

    private void setAccountCached(Account account) {
        accountsNew.put(account.domain + account.address, account);
    }

    public static List<Account> getSubAccounts(String address) {
        List<Account> result = new ArrayList<>();
        // Only the last 20 domains recorded for the address are read; domains without a stored
        // account are dropped.
        List<String> domains = userDomains.getStringsFromEnd(address, 20L);
        for (String domain : domains) {
            Account account = getAccount(domain, address);
            if (account != null) {
                account.token = getToken(domain);
                result.add(account);
            }
        }

        return result;
    }

    public void validateDomain(String domain) {
        if (domain == null) Utils.error("domain is null");
        // Requires 3 to 32 characters, so "ab" fails on length.
        if (domain.length() < 3 || domain.length() > 32) Utils.error("domain length has to be between 3 and 32");
        if (!Utils.isValidChars(domain, DOMAIN_CHARS)) Utils.error("domain has to contain only english letters, numbers and underscore");
    }

    public boolean validateAddress(String address) {
        if (address == null) Utils.error("address is null");
        if (!address.startsWith("V")) Utils.error("first symbol in address has to be V");
        // Requires V plus a Base58 body decoding to exactly 20 bytes, matching what address()
        // produces.
        if (Base58.decode(address.substring(1)).length != 20) Utils.error("after base58 decode size has to be 20");
        return true;
    }

    private void validateContract(String delegate) {
        // An empty delegate is accepted; one starting with / is rejected.
        if (Utils.isEmpty(delegate)) return;
        if (delegate.startsWith("/")) Utils.error("contract has not be starts from /");
    }

    public static List<Transaction> getTrans(String domain, String from, String to, Long offset, Long size) {
        List<Transaction> result = new ArrayList<>();
        // Clamps size to 1..100, e.g. 500 becomes 100 and 0 becomes 1.
        size = Math.max(Math.min(size, 100), 1);

        List<String64ChainCell> hashes;

        // With domain and to both non-empty, the page comes from the pair chain; otherwise it
        // comes from the sender's chain across all domains.
        if(Utils.isNotEmpty(domain) && Utils.isNotEmpty(to)) hashes = fromToTransByDomain.getPageReverse(domain + from + to, offset, size);
        else hashes = userTrans.getPageReverse(from, offset, size);

        for (String64ChainCell next_hash : hashes) {
            Transaction tran = transByHash.get(next_hash.value);
            result.add(tran);
        }
        return result;
    }

    public static Double getBalance(String domain, String address) {
        Account account = getAccount(domain, address);
        // null when no account exists; getBalanceOrZero maps that case to 0.
        return account != null ? account.balance : null;
    }

    public static double getBalanceOrZero(String domain, String address) {
        Double balance = getBalance(domain, address);
        return balance != null ? balance : 0;
    }

    /**
     * Validates one transfer, applies it to cached accounts, queues the transaction and returns
     * the new next_hash; the stores are written only at commit.
     */
    protected String tokenSend(String scriptPath, String domain, String from_address, String to_address, Double amount, String pass, String delegate) {
        // A self-send is allowed only with amount 0, which rotates the key without moving balance.
        if (from_address.equals(to_address) && amount != 0) Utils.error("from address and to address are the same");
        // Amounts that Utils.round would change are rejected, so balances stay at the rounded
        // precision.
        if (amount - Utils.round(amount) != 0) Utils.error("max amount decimals is 4");
        if (amount < 0) Utils.error("amount less than 0");
        if (scriptPath == null) Utils.error("script path null");
        validateAddress(to_address);

        // pass is key:next_hash; a start pass ":h" splits into "" and "h".
        String key = pass != null ? pass.split(":")[0] : null;
        String next_hash = pass != null ? pass.split(":")[1] : null;
        if (from_address.equals(GENESIS_ADDRESS) && Utils.isNotEmpty(key)) Utils.error("when you create account key has to be empty");

        // Genesis path, e.g. regToken for a new domain with 1000: the owner is created at 1000 and
        // the receiver at 0, then the transfer below leaves the owner at 0 and the receiver at
        // 1000.
        if (from_address.equals(GENESIS_ADDRESS)) {
            validateDomain(domain);
            validateContract(delegate);

            //send create Account or Token
            if (getAccount(domain, GENESIS_ADDRESS) == null) {
                // A new domain needs a positive amount, which becomes the owner's starting balance
                // and is passed to the new Token.
                if (amount == 0.0) Utils.error("when you create token amount has to be more than 0");

                Account owner = new Account();
                owner.domain = domain;
                owner.address = GENESIS_ADDRESS;
                owner.prev_key = "";
                owner.next_hash = "";
                owner.balance = amount;
                // Because the owner carries a delegate, its later sends skip the key check.
                owner.delegate = "mfm-token/send";
                setAccountCached(owner);

                if (amount > 0) {
                    setToken(new Token(domain, amount, delegate, to_address));
                    trackAccumulate(APP, "tokens_count");
                }
            }

            // The receiver starts at 0 with next_hash from the pass, so its first own send must
            // reveal the key hashing to it; an address already registered in the domain is an
            // error.
            if (getAccount(domain, to_address) == null) {
                Account to = new Account();
                to.domain = domain;
                to.address = to_address;
                to.prev_key = "";
                to.next_hash = next_hash;
                to.balance = 0.0;
                to.delegate = delegate;
                setAccountCached(to);
            } else {
                Utils.error("account exists");
            }
        }

        if (!from_address.equals(GENESIS_ADDRESS)) {
            validateAddress(from_address);
        }

        //changed in cache;
        Account from = getAccountCached(domain, from_address);
        Account to = getAccountCached(domain, to_address);

        // The sender must exist before its balance is compared with amount.
        if (from == null) Utils.error("sender does not exist");
        if (from.balance < amount) Utils.error("balance is not enough");
        if (to == null) Utils.error("receiver does not exist");

        // A delegated sender skips the key check, but a non-genesis one must be called from
        // exactly the delegate script path; an undelegated sender must reveal the key whose hash
        // is its next_hash.
        if (from.delegate != null) {
            //from == GENESIS_ADDRESS can use any delegate when update balanceOf
            if (!from.address.equals(GENESIS_ADDRESS) && !from.delegate.equals(scriptPath)) Utils.error("only delegated script can use account");
        }
        else if (!from.next_hash.equals(Utils.hash(key))) Utils.error("access denied");

        //change data and set cache
        String prev_hash = from.next_hash;

        // The revealed key becomes prev_key and the pass's hash becomes next_hash, moving the
        // chain one step; prev_hash above keeps the old value for the transaction.
        from.prev_key = key;
        from.next_hash = next_hash;
        from.balance = Utils.round(from.balance - amount);
        setAccountCached(from);

        // A self-send moves no balance; only the sender record with its new key pair is queued.
        if (!from_address.equals(to_address)) {
            to.balance = Utils.round(to.balance + amount);
            setAccountCached(to);
        }

        setTran(new Transaction(domain, from_address, to_address, amount, key, next_hash, prev_hash, delegate, time()));

        return next_hash;
    }

    public void regAccount(String scriptPath, String domain, String address, String password, String delegate) {
        // Uses the start pass, so the account's first real send is built by tokenPass with an
        // empty prev_key.
        if (getAccount(domain, address) == null) tokenSend(scriptPath, domain, GENESIS_ADDRESS, address, 0.0, tokenStartPass(domain, address, password), delegate);
    }

    public void changePass(String scriptPath, String domain, String address, String pass) {
        // Self-send of 0 with a fresh pass: only prev_key and next_hash change.
        tokenSend(scriptPath, domain, address, address, 0.0, pass, null);
    }

    @Override
    public void commit() {
        // Transactions are written first, then accounts and tokens, then the parent commit;
        // request logging and listeners run only after all of these.
        commitTrans();
        commitAccounts();
        commitTokens();

        super.commit();

        depositSuccess();
    }

    public void commitTokens() {
        for (Token token : tokensNew) {
            // created == 0 marks a token not yet stored: it gets its creation time and a search
            // entry, and usdt a fixed price of 1. Every queued token is stored and re-ranked in
            // topMining.
            if (token.created == 0) {
                token.created = time();

                if (token.domain.equals("usdt")) {
                    token.price = 1.0;
                    token.price24 = 0.0;
                }

                tokensSearch.put(token.domain, token.domain);

                System.out.println("token created " + token.domain);
            }

            tokensByDomain.put(token.domain, token);

            //change token Top
            topMining.add(token);
        }
        tokensNew.clear();
    }

    public void commitTrans() {
        try {
            if (transactionsNew.size() > 0) {
                getRequired("domain");
            }

            Collections.reverse(transactionsNew);

            //update list of transactions
            for (Transaction tran : transactionsNew) {
                // Each transaction is stored under its next_hash, the key TransactionInfo looks
                // up.
                transByHash.put(tran.next_hash, tran);
            }

            //update users trans
            for (Transaction tran : transactionsNew) {
                // Each transaction is appended to the pair chain and to both parties' chains, then
                // broadcast on each party's channel and the global one.
                fromToTransByDomain.addLast(tran.domain + tran.from + tran.to, tran.next_hash);
                userTrans.addLast(tran.from, tran.next_hash);
                userTrans.addLast(tran.to, tran.next_hash);

                WssServer.broadcast("account:" + tran.from, tran);
                WssServer.broadcast("account:" + tran.to, tran);
                WssServer.broadcast("transactions", tran);

                // Genesis sends are left out of the per-domain transaction counter, which
                // TokenProfile reads as domain_trans.
                if (!tran.from.equals(GENESIS_ADDRESS)) trackAccumulate(APP, tran.domain + "_trans");
            }
            // trans_count counts every transaction, genesis ones included.
            trackAccumulate(APP, "trans_count", transactionsNew.size());
        } catch (Exception e) {
            // The accounts are not committed without their transactions.
            e.printStackTrace();
            throw e;
        }
    }

    public void commitAccounts() {
        //update users with balance general
        for (Account account : accountsNew.values()) {
            // Must run before put: it detects first-time non-genesis accounts, counts them and
            // records the domain under the address.
            if (!accounts.containsKey(account.domain + account.address) && !account.address.equals(GENESIS_ADDRESS)) {
                trackAccumulate(APP, account.domain + "_accounts"); // skip genesis
                trackAccumulate(APP, "accounts_count");

                userDomains.addLast(account.address, account.domain);
            }

            accounts.put(account.domain + account.address, account);

            //update Tops
            topAccounts.put(account.domain, account);
        }
        accountsNew.clear();
    }

    private void depositSuccess() {
        // Nothing happens when no transaction was queued.
        if (transactionsNew.size() > 0) {
            Map<String, Object> fullParams = getBodyAndQueryParams();
            String paramsJson = Utils.gson.toJson(fullParams);
            requests.add(new String1024(paramsJson));
            // APP is "tokens", so each request's JSON is appended to db-tokens/requests.json
            // followed by a comma.
            Utils.appendFile("db-" + APP + "/" + REQUESTS_FILENAME, paramsJson + ",");

            if(Node.isStarted) {
                WssServer.broadcast("requests", fullParams);
                // Forwarded to the master node's script path unless the master is unset or
                // localhost.
                if(Utils.isNotEmpty(Node.masterNode) && !Node.masterNode.equals("localhost")) Request.postAsync(Node.masterNode + "/" + scriptPath, fullParams);

                for (Transaction tran : transactionsNew) {
                    for (DepositListener depositListener : depositListeners) {
                        try {
                            depositListener.run(tran);
                        } catch (Exception e) {
                            // A failing listener is printed and the remaining listeners and
                            // transactions still run.
                            e.printStackTrace();
                        }
                    }
                }
            }

            for (Transaction tran : transactionsNew) {
                for (DepositListener depositListener : loaderListeners) {
                    try {
                        depositListener.run(tran);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Cleared here rather than in commitTrans because the listeners above still need the
            // list.
            transactionsNew.clear();
        }
    }

    //------------------------ request ---------------------------------

    public static void request(String domain, String from, String to, double amount, String pass, String delegate) {
        // Uses mfm-token/send as the script path, the same delegate the owner account is given.
        request("mfm-token/send", domain, from, to, amount, pass, delegate);
    }

    public static void request(String contract, String domain, String from, String to, double amount, String pass, String delegate) {
        // Runs a Send in-process with contract as the script path; amount is sent as text, e.g.
        // 2.5 becomes "2.5", and a null delegate as "".
        new Send().run(contract, Request.map(
            "domain", domain,
            "from", from,
            "to", to,
            "pass", pass,
            "amount", "" + amount,
            "delegate", delegate == null ? "" : delegate)
        );
    }

    public static void regAccount(String domain, String address, String password) { regAccount(domain, address, password, null); };

    public static void regAccount(String domain, String address, String password, String delegate) {
        // Skips existing accounts, since a second genesis send to the same address is rejected.
        if (getAccount(domain, address) == null) request(domain, GENESIS_ADDRESS, address, 0.0, tokenStartPass(domain, address, password), delegate);
    }

    public static void regToken(String domain, String address, String password, double amount, String delegate) {
        // No existence check: for a new domain this creates the token and funds the address with
        // amount; for an existing domain it needs an unregistered address.
        request(domain, GENESIS_ADDRESS, address, amount, tokenStartPass(domain, address, password), delegate);
    }
}
