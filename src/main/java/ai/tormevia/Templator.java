/*
 * Gives Gpt.gpt the Utils.java lines read with the "public static" argument as context, and asks
 * it to replace repeated code in every Java file under Gpt.SERVERS with those functions. The reply
 * overwrites the file, and a failure on one file does not stop the rest.
 */
package ai.tormevia;

import ai.tormevia.utils.Gpt;

import java.util.ArrayList;

import net.tormevia.utils.Utils;

public class Templator implements Runnable {
	@Override
	public void run() {
		var utils = Utils.readFileLines(Gpt.SERVERS + "src/net/tormevia/utils/Utils.java", "public static");
		for (var filePath : Utils.getFilesRecAbsolute(Gpt.SERVERS, "java")) {
			try {
				var context = new ArrayList<String>();
				context.addAll(utils);
				Utils.writeFile(filePath, Gpt.gpt("Используй любые функции из Utils для замены " +
						"повторяющегося кода." +
						"Не меняй код если не заменяешь на функции из Utils.", context, filePath));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
		new Templator().run();
	}
}
