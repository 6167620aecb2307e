/*
 * Re-serializes a request log through Gson: the file text is wrapped with a closing {} sentinel,
 * parsed, and the records are written out to a second file.
 */
package net.tormevia.tests;

import net.tormevia.Node;
import net.tormevia.utils.Utils;

public class AddressMigration {
	
	public static void main(String[] args) {
		String responseStr = "{ history: [" + Utils.readFile("c:\\wamp\\www\\node_modules\\test11\\requests.json") +  "{}]}";
		Node.Response response = Utils.gson.fromJson(responseStr, Node.Response.class);
		
		String bigString = Utils.gson.toJson(response.history);
		
		StringBuilder sb = new StringBuilder(bigString);
		// Cuts the opening bracket line. The next two cuts drop the closing bracket line and then
		// the {} sentinel's line, so the text ends with the last record's comma, as the input
		// does.
		sb.delete(0, sb.indexOf("\n") + 1);
		sb.delete(sb.lastIndexOf("\n"), sb.length());
		sb.delete(sb.lastIndexOf("\n"), sb.length());
		
		Utils.writeFile("c:\\wamp\\www\\node_modules\\requests.json", sb.toString());
	}
}
