/*
 * Rebuilds the gas_pass chain of a request log. Records before the first one whose gas_pass equals
 * a fixed value are kept as they are. From that record to the end, each gas_pass is recomputed
 * with Send.tokenPass, each seeded by the previous result. The output then replaces the original
 * requests file.
 */
package net.tormevia.tests;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tormevia.Node;
import net.tormevia.NodeInit;
import net.tormevia.token.Send;
import net.tormevia.utils.Utils;

public class GasRecalc {
	
	public static void main(String[] args) {
		String user_password = Utils.hash(NodeInit.USER_SEED);
		Send.hashAddress(user_password);
		
		String responseStr = "{ history: [" + Utils.readFile("c:\\wamp\\www\\node_modules\\requests_filtered.json") +  "{}]}";
	    Node.Response response = Utils.gson.fromJson(responseStr, Node.Response.class);
	    
	    List<Map<String, Object>> result = new ArrayList<>();
	    // i advances only in the pass-through branch; the matching branch handles the rest of the
	    // list itself and then breaks.
	    for (int i = 0; i < response.history.size(); ) {
	    	Map<String, Object> request = response.history.get(i);

	    	if (!"7c2fd348d6eebc01f358c110b23b6b3f930fbcea82bb6a9445d47a25b0f5c09b:2a03b14b8123b579d50cb9d88dff89ccd7cffda331dcd8a6663b0680533a4474".equals( request.get("gas_pass"))) {
	    		result.add(request);
	    		i++;
	    		continue;
	    	}else {

				String prev_key = "02d42e8594b40d74ae219e6a2a51201aadac1b41f20beeeffd94b077ea89456a";
				
				// Recompute the gas pass chain from this request onward
				for (int j = i; j < response.history.size(); j++) {
					Map<String, Object> params = response.history.get(j);
					
					String pass = Send.tokenPass("usdt", (String) params.getOrDefault("gas_address", ""), user_password, prev_key);
					// The part before the first ":" becomes the next record's key, so one changed
					// pass changes every later one; this is why the whole remainder is redone.
					prev_key = pass.split(":")[0];
					params.put("gas_pass", pass);
					
					result.add(params);
				}
				
	    		break;
	    	}
		}

		// The {} sentinel, with a gas_pass or without one when nothing matched, is dropped.
		result.remove(result.size() - 1);
		String bigString = Utils.gson.toJson(result);
		
		StringBuilder sb = new StringBuilder(bigString);
		// Strip the bracket lines and end with a comma, matching the input format.
		sb.delete(0, sb.indexOf("\n") + 1);
		sb.delete(sb.lastIndexOf("\n"), sb.length());
		sb.append(",");
		
		Utils.writeFile("c:\\wamp\\www\\node_modules\\requests_filtered2.json", sb.toString());
		// The new file is written before the old one is deleted and then copied over it.
		Utils.deleteFile("c:\\wamp\\www\\node_modules\\requests.json");
		Utils.copyFile("c:\\wamp\\www\\node_modules\\requests_filtered2.json", "c:\\wamp\\www\\node_modules\\requests.json");
	}
}
