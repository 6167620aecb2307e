/*
 * Runs the token node as an HTTP server that maps request paths to handler objects, and prepares
 * its state at startup. main takes an optional master node address, builds a Node, starts it and
 * then waits on standard input. Without a master node, the constructor runs NodeInit to register
 * the first tokens and accounts, and start briefly runs a local miner. With one, the constructor
 * may replay the requests saved in requests.json through commitRequests, which finds each
 * request's handler with getEndpoint and runs it.
 */
package net.tormevia;

import com.solbevio.gdb.BigFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import net.tormevia.charts.GetChart;
import net.tormevia.contract.Craft;
import net.tormevia.contract.Epoch;
import net.tormevia.contract.EpochFinish;
import net.tormevia.contract.MiningInfo;
import net.tormevia.contract.Mint10;
import net.tormevia.contract.Mint100;
import net.tormevia.contract.Mint20;
import net.tormevia.contract.tests.SimpleMiner;
import net.tormevia.servers.HttpServer;
import net.tormevia.servers.model.Post;
import net.tormevia.storage.Copy;
import net.tormevia.token.AccountInfo;
import net.tormevia.token.Accounts;
import net.tormevia.token.AccountsTop;
import net.tormevia.token.AirdropTop;
import net.tormevia.token.Search;
import net.tormevia.token.Send;
import net.tormevia.token.TokenInfo;
import net.tormevia.token.TokenProfile;
import net.tormevia.token.Tokens;
import net.tormevia.token.TransactionInfo;
import net.tormevia.token.Transactions;
import net.tormevia.utils.Utils;

public class Node extends HttpServer {

	/**
	 * Static copy of the constructor argument. start reads it to choose between running the local
	 * miner and the master node branch.
	 */
	public static String masterNode;
	public static boolean isStarted = false;

	static {
		// In debug mode the db-tokens directory is deleted when the class loads, before any Node
		// is built, so a debug run does not see that directory's contents from earlier runs.
		if (BigFile.isDebugMode) {
			Utils.deleteDirRecursively("db-tokens");
		}
	}

	public static void main(String[] args) throws Exception {
		String masterNode = null;

		if (args.length >= 1) {
			masterNode = args[0];
		}

		new Node(masterNode).start();

		// Blocks the main thread until a token is available on standard input or the stream
		// closes.
		new Scanner(System.in).hasNext();
	}

	protected static boolean isNeedRecalc() {
		// Replay is wanted only when the in-memory Send.requests collection is empty and a
		// requests.json file is present.
		return Send.requests.size() == 0 && new File("requests.json").exists();
	}

	public Node(String masterNode) throws Exception {
		Node.masterNode = masterNode;

		// A null master node means this node seeds the ledger itself with NodeInit. Otherwise
		// saved requests are replayed, and only when isNeedRecalc holds.
		if (masterNode == null) {
			new NodeInit();
    	} else {
    		if (isNeedRecalc()) {
    			parseRequestsAndCommit();
    		}
    	}
	}

	void parseRequestsAndCommit() {
		File f = new File("requests.json");
		if (!f.exists()) return;
		
		try (BufferedReader br = new BufferedReader(new FileReader(f))) {
			StringBuilder sb = new StringBuilder();
			String line;
			// Requests are separated by lines that are exactly "},{". That line closes the current
			// object with "}", and the next chunk gets its missing "{" from the empty-buffer
			// check. For the lines "{", "a:1", "},{", "b:2", "}," the first object is "{a:1}", and
			// the leftover "{b:2}," loses its trailing comma after the loop.
			while ((line = br.readLine()) != null) {
				if (sb.length() == 0 && !line.startsWith("{")) {
					sb.append("{");
				}
				if (line.equals("},{")) {
					sb.append("}");
					processRequestJson(sb.toString());
					sb.setLength(0);
				} else {
					sb.append(line);
				}
			}
			// The file ends with the line "}," after the last request, which is replayed too.
			if (sb.toString().trim().length() > 1) processRequestJson(sb.toString().replaceAll(",\\s*$", ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void processRequestJson(String json) {
		try {
			// Parse failures are reported and swallowed outside debug mode, so one bad entry does
			// not stop the replay. Null or empty maps are not committed.
			Map<String, Object> obj = Utils.parseMap(json);
			if (obj != null && !obj.isEmpty()) {
				commitRequests(Collections.singletonList(obj));
			}
		} catch (Exception e) {
			System.err.println("Ошибка парсинга JSON: " + json);
			e.printStackTrace();
			if (BigFile.isDebugMode) throw new RuntimeException(e);
		}
	}

	void commitRequests(List<Map<String, Object>> requests) {
		// Each request is dispatched on its own. The "path" entry, which defaults to the send
		// endpoint, selects a fresh handler through getEndpointByQuery, and the whole map is
		// passed to run. An unknown path yields a null handler, so the call fails and is logged
		// like any other failure, and outside debug mode the loop goes on.
		for (var params : requests) {
			try {
				if (params.isEmpty()) continue;
				var path = (String) params.getOrDefault("path", "mfm-token/send");
				var post = getEndpointByQuery(path);
				post.run(path, params);
			} catch (Exception e) {
				System.err.println(Utils.gson.toJson(params));
				e.printStackTrace();
				if (BigFile.isDebugMode) {
					throw new NullPointerException();
				}
			}
		}
	}

	public static class Response {
		public List<Map<String, Object>> history;
	}

	@Override
	public void start() throws Exception {
		super.start();

		// With no master node, a SimpleMiner against localhost runs on its own thread for about
		// one second and is then interrupted. isStarted is set only after this, once the server
		// has started.
		if (Utils.isEmpty(masterNode)) {
			// run the local miner briefly, then stop it
			Thread miner = new Thread(new SimpleMiner("localhost"));
			miner.start();
			Thread.sleep(1000);
			miner.interrupt();
		} else {
			if (!masterNode.equals("localhost")) {
			}
		}

		isStarted = true;
	}

	@Override
	public Post getEndpoint(String uri) {
		// Each call builds a new handler, so state a handler gathers during one request is not
		// shared with another. Paths not listed return null.
		switch (uri) {
			case "mfm-chart/chart":				return new GetChart();
			case "mfm-token/token":				return new TokenInfo();
			case "mfm-token/tokens": 			return new Tokens();
			case "mfm-token/profile":			return new TokenProfile();
			case "mfm-token/send":				return new Send();
			case "mfm-token/account":			return new AccountInfo();
			case "mfm-token/accounts":			return new Accounts();
			case "mfm-token/accounts_top":		return new AccountsTop();
			case "mfm-token/search":			return new Search();
			case "mfm-token/top":				return new AirdropTop();
			case "mfm-token/tran":				return new TransactionInfo();
			case "mfm-token/trans":				return new Transactions();
			case "mfm-contract/mint10":			return new Mint10();
			case "mfm-contract/mint20":			return new Mint20();
			case "mfm-contract/mint100":		return new Mint100();
			case "mfm-contract/mining_info":	return new MiningInfo();
			case "mfm-contract/epoch_finish":	return new EpochFinish();
			case "mfm-contract/epoch":			return new Epoch();
			case "mfm-contract/craft":			return new Craft();
			case "mfm-storage/copy":			return new Copy();
			default: return null;
		}
	}

	Post getEndpointByQuery(String url) {
		// The URL goes through Utils.extractUrlPath before the lookup, so the switch in
		// getEndpoint sees only that result.
		String path = Utils.extractUrlPath(url);
		return getEndpoint(path);
	}

}
