/*
 * Parses the request log, drops the {} sentinel, and re-serializes the records in their original
 * order to a separate file; no sorting happens here.
 */
package net.tormevia.tests;

import net.tormevia.Node;
import net.tormevia.utils.Utils;

public class SortRequests {
	
	public static void main(String[] args) {
		String responseStr = "{ history: [" + Utils.readFile("c:\\wamp\\www\\node_modules\\db\\requests.json") +  "{}]}";
	    Node.Response response = Utils.gson.fromJson(responseStr, Node.Response.class);
		// Drops the trailing {} sentinel by its index.
		response.history.remove(response.history.size() - 1);
		
		String bigString = Utils.gson.toJson(response.history);
		
		StringBuilder sb = new StringBuilder(bigString);
		sb.delete(0, sb.indexOf("\n") + 1);
		sb.delete(sb.lastIndexOf("\n"), sb.length());
		// The comma keeps the output in the input's format, ready for the same sentinel wrapping.
		sb.append(",");
		
		Utils.writeFile("c:\\wamp\\www\\node_modules\\requests_sorted.json", sb.toString());
	}
}
