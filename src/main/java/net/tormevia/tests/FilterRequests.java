/*
 * Copies from a request log only the records whose domain is "paris" and whose path is
 * "mfm-contract/mint20" into a separate file, in the log's comma-terminated format.
 */
package net.tormevia.tests;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tormevia.Node;
import net.tormevia.utils.Utils;

public class FilterRequests {
	
	public static void main(String[] args) {
		String responseStr = "{ history: [" + Utils.readFile("c:\\wamp\\www\\node_modules\\requests22.json") +  "{}]}";
	    Node.Response response = Utils.gson.fromJson(responseStr, Node.Response.class);
	    
	    List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> params : response.history) {
			
			// The {} sentinel has no domain, so the "" default makes it fail here and it never
			// reaches the output.
			if (!params.getOrDefault("domain", "").equals("paris")) continue;
			if (!"mfm-contract/mint20".equals(params.get("path"))) continue;

			result.add(params);
		}

		// With no match the output file is empty.
		if (result.isEmpty()) {
			// Returning before the cuts matters: an empty list serializes as [] with no newline,
			// so lastIndexOf would give -1 and the delete below would throw.
			Utils.writeFile("c:\\wamp\\www\\node_modules\\requests_paris.json", "");
			return;
		}
		String bigString = Utils.gson.toJson(result);
		
		StringBuilder sb = new StringBuilder(bigString);
		sb.delete(0, sb.indexOf("\n") + 1);
		sb.delete(sb.lastIndexOf("\n"), sb.length());
		
		sb.append(",");
		
		Utils.writeFile("c:\\wamp\\www\\node_modules\\requests_paris.json", sb.toString());
	}
}
