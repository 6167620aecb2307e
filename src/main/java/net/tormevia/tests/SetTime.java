/*
 * Stamps every record of a request log with one fixed time. setTime parses the file with a closing
 * {} sentinel, drops the sentinel, writes the time into each record and saves the result back over
 * the same file.
 */
package net.tormevia.tests;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tormevia.Node;
import net.tormevia.utils.Utils;

public class SetTime {
	
	public static void main(String[] args) {
		setTime("c:\\wamp\\www\\node_modules\\db\\requests.json", 1743166235);
	}
	
	public static void setTimeIfEmpty(String fromFile) {
	    String responseStr = "{ history: [" + Utils.readFile(fromFile) +  "{}]}";
	    Node.Response response = Utils.gson.fromJson(responseStr, Node.Response.class);
	    response.history.remove(response.history.size()-1);
	    
	    int time = 1743166235;
	    
	    List<Map<String, String>> result = new ArrayList<>();

		String bigString = Utils.gson.toJson(result);
		
		StringBuilder sb = new StringBuilder(bigString);
		sb.delete(0, sb.indexOf("\n") + 1);
		sb.delete(sb.lastIndexOf("\n"), sb.length());
		
		sb.append(",");
		
		Utils.writeFile(fromFile, sb.toString());
	}
	
	
	public static void setTime(String fromFile, int time) {
	    String responseStr = "{ history: [" + Utils.readFile(fromFile) +  "{}]}";
	    Node.Response response = Utils.gson.fromJson(responseStr, Node.Response.class);
	    // The sentinel is removed before the loop, so it gets no time and is not written back.
	    response.history.remove(response.history.size()-1);
	    
	    List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> params : response.history) {

			// Stored as a decimal string, so a time of 42 becomes "42".
			params.put("time", "" + time);
			
			result.add(params);
		}

		String bigString = Utils.gson.toJson(result);
		
		StringBuilder sb = new StringBuilder(bigString);
		sb.delete(0, sb.indexOf("\n") + 1);
		sb.delete(sb.lastIndexOf("\n"), sb.length());
		
		// Ending with a comma keeps the file readable through the same "{ history: [" + text +
		// "{}]}" wrapping on the next run.
		sb.append(",");
		
		Utils.writeFile(fromFile, sb.toString());
	}
}
