/*
 * Builds the ordered list of token send requests for a set of craftable items. A JSON table gives
 * each item's domain, amount and delegate call. getRequests fills in each item's target address,
 * computed from its delegate string, and a start pass. It then puts one coin send at the front
 * whose target and pass depend on BigFile.isDebugMode. main prints the finished list as JSON.
 */
package net.tormevia.tests;

import com.google.gson.reflect.TypeToken;
import com.solbevio.gdb.BigFile;

import java.util.List;
import java.util.Map;

import net.tormevia.NodeInit;
import net.tormevia.contract.Mint;
import net.tormevia.token.Send;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

public class Guns {
	
	public static List<Map<String, Object>> getRequests() {
		// Twenty-seven item rows. Each delegate is a craft call carrying the item's own domain and
		// a coin figure: for example, knife sends 5000000 with coin=10, and minigun sends 1000
		// with coin=2500. Only the ak74_black delegate carries an extra ak74=1 parameter.
		String REQUESTS = "[\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"knife\", \"amount\": \"5000000\", \"delegate\": \"mfm-contract/craft?domain=knife&coin=10\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"axe\", \"amount\": \"1000000\", \"delegate\": \"mfm-contract/craft?domain=axe&coin=50\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"sword\", \"amount\": \"500000\", \"delegate\": \"mfm-contract/craft?domain=sword&coin=100\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"arbalet\", \"amount\": \"250000\", \"delegate\": \"mfm-contract/craft?domain=arbalet&coin=200\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"ruger\", \"amount\": \"200000\", \"delegate\": \"mfm-contract/craft?domain=ruger&coin=250\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"beretta\", \"amount\": \"166000\", \"delegate\": \"mfm-contract/craft?domain=beretta&coin=300\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"revolver\", \"amount\": \"142000\", \"delegate\": \"mfm-contract/craft?domain=revolver&coin=400\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"magnum\", \"amount\": \"125000\", \"delegate\": \"mfm-contract/craft?domain=magnum&coin=500\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"ak74_black\", \"amount\": \"25000\", \"delegate\": \"mfm-contract/craft?domain=ak74_black&coin=600&ak74=1\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"laser\", \"amount\": \"25000\", \"delegate\": \"mfm-contract/craft?domain=laser&coin=650\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"bizon\", \"amount\": \"10000\", \"delegate\": \"mfm-contract/craft?domain=bizon&coin=1000\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"deagle\", \"amount\": \"10000\", \"delegate\": \"mfm-contract/craft?domain=deagle&coin=700\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"famas\", \"amount\": \"9000\", \"delegate\": \"mfm-contract/craft?domain=famas&coin=800\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"galil\", \"amount\": \"9000\", \"delegate\": \"mfm-contract/craft?domain=galil&coin=900\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"xm1014\", \"amount\": \"8000\", \"delegate\": \"mfm-contract/craft?domain=xm1014&coin=1000\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"p90\", \"amount\": \"5000\", \"delegate\": \"mfm-contract/craft?domain=p90&coin=1200\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"uzi\", \"amount\": \"5000\", \"delegate\": \"mfm-contract/craft?domain=uzi&coin=1200\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"mp5\", \"amount\": \"5000\", \"delegate\": \"mfm-contract/craft?domain=mp5&coin=1200\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"scar\", \"amount\": \"3000\", \"delegate\": \"mfm-contract/craft?domain=scar&coin=1300\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"ak74\", \"amount\": \"3000\", \"delegate\": \"mfm-contract/craft?domain=ak74&coin=1400\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"awp_black\", \"amount\": \"2000\", \"delegate\": \"mfm-contract/craft?domain=awp_black&coin=1500\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"m16\", \"amount\": \"2000\", \"delegate\": \"mfm-contract/craft?domain=m16&coin=1600\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"rifle\", \"amount\": \"2000\", \"delegate\": \"mfm-contract/craft?domain=rifle&coin=1700\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"svd\", \"amount\": \"2000\", \"delegate\": \"mfm-contract/craft?domain=svd&coin=1800\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"awp\", \"amount\": \"2000\", \"delegate\": \"mfm-contract/craft?domain=awp&coin=1900\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"granate_launcher\", \"amount\": \"1500\", \"delegate\": \"mfm-contract/craft?domain=granate_launcher&coin=2000\" },\n"
				+ "  { \"path\": \"mfm-token/send\", \"domain\": \"minigun\", \"amount\": \"1000\", \"delegate\": \"mfm-contract/craft?domain=minigun&coin=2500\" }\n"
				+ "]";
		
		// Every value in the table is a JSON string, so the (String) casts in the loop hold for
		// every row.
		List<Map<String, Object>> result = Utils.gson.fromJson(REQUESTS, new TypeToken<List<Map<String, String>>>(){}.getType());
		for (Map<String, Object> request : result) {
			String delegate = (String) request.get("delegate");
			// The target address is computed from the full delegate string, query part included.
			request.put("to", Send.hashAddress(delegate));
			// tokenStartPass reads back the "to" value set just above, so these two puts must stay
			// in this order; every item pass uses the same literal seed string.
			request.put("pass", Send.tokenStartPass((String) request.get("domain"), (String) request.get("to"), "YOUR_SEED_PHRASE"));
		}
		

		// Debug mode funds an address derived from the TG_USER_SEED hash and sets no delegate.
		// Otherwise the coin goes to Mint.MINING_ADDRESS with the mint100 delegate.
		if (BigFile.isDebugMode) {
			String seed = NodeInit.TG_USER_SEED;
			String password = Utils.hash(seed);
			String address = Send.hashAddress(password);
			// Index 0 puts the coin send ahead of all item sends. The password is the hash of the
			// seed, the address is hashAddress of that password, and the same pair is passed to
			// tokenStartPass.
			result.add(0, Request.map("path", "mfm-token/send", "domain", "coin", "amount", "1000000000", "to", address, "pass", Send.tokenStartPass("coin", address, password)));
		} else {
			// Same amount as the debug branch, but the pass comes from Mint.MINING_PASSWORD
			// instead of a seed hash.
			result.add(0, Request.map("path", "mfm-token/send", "domain", "coin", "amount", "1000000000", "to", Mint.MINING_ADDRESS, "delegate", "mfm-contract/mint100", "pass", Send.tokenStartPass("coin", Mint.MINING_ADDRESS, Mint.MINING_PASSWORD)));
		}
		
		return result;
	}
	

	public static void main(String[] args) {
		// The output includes the computed to and pass fields: 28 requests in total, with the coin
		// send first.
		System.out.println(Utils.gson.toJson(getRequests()));
	}
}
