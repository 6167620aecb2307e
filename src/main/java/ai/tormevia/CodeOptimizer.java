/*
 * Sends each Java file under Gpt.SERVERS, and the js files directly in each Gpt.MODULES directory
 * matched by "mfm-", to Gpt.gpt with a fix-errors instruction and a context list, then overwrites
 * the file with the reply. Each file has its own try block, so a failure is printed and the loop
 * moves on.
 */
package ai.tormevia;

import ai.tormevia.utils.Gpt;

import java.util.ArrayList;
import java.util.List;

import net.tormevia.utils.Utils;

public class CodeOptimizer implements Runnable {
	static List<String> EXCEPTIONS = Utils.list("strings", "utils", "tests");

	static boolean isException(String filepath) {
		for (var exception : EXCEPTIONS) {
			// This is a substring test, so "/src/testsuite/A.java" is skipped too, because it
			// contains "/tests".
			if (filepath.contains("/" + exception)) {
				return true;
			}
		}
		return false;
	}

	public static void optimize(List<String> files, List<String> context) {
		for (var filepath : files) {
			try {
				if (isException(filepath)) {
					continue;
				}
				System.out.println(filepath + " " + Utils.readFileLines(filepath).size());
				var response = Gpt.gpt("Исправь грубые ошибки если они есть", context, filepath);
				Utils.writeFile(filepath, response);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		List<String> context = new ArrayList<>();
		context.addAll(CoderTask.JAVA_CONTEXT);
		context.add("убери импорты которые не используются");
		optimize(Utils.getFilesRecAbsolute(Gpt.SERVERS, "java"), context);
		for (var dir : Utils.getDirectories(Gpt.MODULES, "mfm-")) {
			optimize(Utils.getFilesAbsolute(Gpt.MODULES + dir, "js"), CoderTask.JS_CONTEXT);
		}
	}

	public static void main(String[] args) {
		new CodeOptimizer().run();
	}
}
