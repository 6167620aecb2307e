/*
 * Seeds a fresh ledger with its starting tokens, accounts and balances. Every key set here is
 * derived the same way: a seed is hashed with Utils.hash into a password, and Mint.hashAddress of
 * that password gives the address. The constructor runs when Node has no master node. It creates
 * the deposit tokens and the two minted tokens, then sends the first deposits and registers extra
 * accounts. Order matters, because a transfer needs its accounts to be registered and funded
 * first.
 */
package net.tormevia;

import com.solbevio.gdb.utils.Bytes;

import net.tormevia.contract.Craft;
import net.tormevia.contract.Mint;
import net.tormevia.token.AccountInfo;
import net.tormevia.token.Send;
import net.tormevia.utils.Settings;
import net.tormevia.utils.Utils;

import org.solsalio.craft.model.Recipe;
import org.solsalio.deposit.Bitcoin;
import org.solsalio.deposit.Ethereum;
import org.solsalio.deposit.TronTrx;
import org.solsalio.deposit.TronUsdt;

public class NodeInit {

	/**
	 * Looks up the account's current prev_key with AccountInfo.request. tokenPass passes that key
	 * and the password to the four-argument Send.tokenPass.
	 */
	public String getPrevKey(String domain, String address) {
		var ret = AccountInfo.request(domain, address);
		return ret.account.prev_key;
	}

	public String tokenPass(String domain, String address, String password) {
		String prev_key = getPrevKey(domain, address);
		return Send.tokenPass(domain, address, password, prev_key);
	}

	/**
	 * Registers a token owned by the user's own address with no delegate, then gives that address
	 * accounts in usdt and in the new token.
	 */
	public static void regSimpleToken(String domain, Double supply, String user_seed) {
		String user_password = Utils.hash(user_seed);
		String user_address = Mint.hashAddress(user_password);

		Send.regToken(domain, user_address, user_password, supply, null);
		Send.regAccount("usdt", user_address, user_password);
		Send.regAccount(domain, user_address, user_password);
	}

	/**
	 * Unlike regSimpleToken, the token belongs to an address derived from contract_seed and
	 * carries delegate. The user only gets accounts in usdt and in the token.
	 */
	public static void regContractToken(String domain, Double supply, String contract_seed, String delegate, String user_seed) {
		String contract_password = Utils.hash(contract_seed);
		String contract_address = Mint.hashAddress(contract_password);

		Send.regToken(domain, contract_address, contract_password, supply, delegate);

		String user_password = Utils.hash(user_seed);
		String user_address = Mint.hashAddress(user_password);

		Send.regAccount("usdt", user_address, user_password);
		Send.regAccount(domain, user_address, user_password);
	}

	public static void regRecipeToken(String delegate, String user_seed) {
		Recipe recipe = new Recipe(delegate);
		recipe.parse(new Bytes(recipe.build())); //recalc items
		String user_password = Utils.hash(user_seed);
		String user_address = Mint.hashAddress(user_password);
		// The contract address hashes delegate directly rather than a password derived from a
		// seed, and its item accounts use Craft.PASSWORD.
		String contract_address = Mint.hashAddress(delegate);

		// all items and register delegate
		for (var it : recipe.items.keySet()) {
			Send.regAccount(it, contract_address, Craft.PASSWORD);
			Send.regAccount(it, user_address, user_password);
		}

		// The recipe token is owned by the contract address, with a fixed supply of one million
		// and the delegate attached.
		Double supply = 1_000_000.0;
		Send.regToken(recipe.domain, contract_address, "CRAFT_SEED_PLACEHOLDER", supply, delegate);
		Send.regAccount(recipe.domain, user_address , user_password);
	}

	/**
	 * Static keys are derived at class load from seeds in the tokens settings, each stored under a
	 * name prefixed with this class's simple name, such as NodeInit_user_seed.
	 */
	public static final String TG_USER_SEED = Settings.get("tokens", NodeInit.class.getSimpleName() + "_tg_user_seed");
	public static final String TG_USER_PASSWORD = Utils.hash(TG_USER_SEED);
	public static final String TG_USER_ADDRESS = Mint.hashAddress(TG_USER_PASSWORD);
	/** My web keys */
	public static final String USER_SEED = Settings.get("tokens", NodeInit.class.getSimpleName() + "_user_seed");
	public static final String USER_PASSWORD = Utils.hash(USER_SEED);
	public static final String USER_ADDRESS = Mint.hashAddress(USER_PASSWORD);
	/** Selenium web keys */
	public static final String SEL_SEED = Settings.get("tokens", NodeInit.class.getSimpleName() + "_sel_seed");
	public static final String SEL_PASSWORD = Utils.hash(SEL_SEED);
	public static final String SEL_ADDRESS = Mint.hashAddress(SEL_PASSWORD);

	NodeInit() {
		String root_seed = "ROOT_SEED_PLACEHOLDER";

		//deposit contracts
		regContractToken("usdt", 100_000_000d, TronUsdt.SEED, TronUsdt.CONTRACT, USER_SEED);
		regContractToken("bitcoin", 21_000_000d, Bitcoin.SEED, Bitcoin.CONTRACT, USER_SEED);
		regContractToken("ethereum", 120_000_000d, Ethereum.SEED, Ethereum.CONTRACT, USER_SEED);
		regContractToken("tron", 100_000_000_000d, TronTrx.SEED, TronTrx.CONTRACT, USER_SEED);

		// Both minted tokens use the same root seed, so one contract address owns both. Their
		// delegates are the mint20 and mint100 paths served by Node.getEndpoint. The selenium call
		// also registers the usdt account of the selenium key set, which the later 20 usdt
		// transfer needs.
		regContractToken("tormevia", 10_000d, root_seed, "mfm-contract/mint20", USER_SEED);
		regContractToken("selenium", 1_000_000d, root_seed, "mfm-contract/mint100", SEL_SEED);

		//send deposits
		double sendTron = 10_000;
		// The usdt contract first credits the user with 10,000 usdt. Only after that can the user
		// pass 20 of it to the selenium address, signed with a pass built from the user's own
		// password.
		Send.request(TronUsdt.CONTRACT, "usdt", TronUsdt.ADDRESS, USER_ADDRESS, sendTron, Send.tokenPass("usdt", TronUsdt.ADDRESS, TronUsdt.PASSWORD), null);
		Send.request("usdt", USER_ADDRESS, SEL_ADDRESS, 20.0, Send.tokenPass("usdt", USER_ADDRESS, USER_PASSWORD), null);
		Send.request(Bitcoin.CONTRACT, "bitcoin", Bitcoin.ADDRESS, USER_ADDRESS, 1.0, Send.tokenPass("bitcoin", Bitcoin.ADDRESS, Bitcoin.PASSWORD), null);
		Send.request(Ethereum.CONTRACT, "ethereum", Ethereum.ADDRESS, USER_ADDRESS, 1.0, Send.tokenPass("ethereum", Ethereum.ADDRESS, Ethereum.PASSWORD), null);

		// register own accounts
		Mint.regAccount("usdt", TG_USER_ADDRESS, TG_USER_PASSWORD);
		Mint.regAccount("tormevia", TG_USER_ADDRESS, TG_USER_PASSWORD);

		System.out.println("init finished");
	}

}
