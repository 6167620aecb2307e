/*
 * For Java files under Gpt.SERVERS that have a doc-comment line starting with "version", asks
 * Gpt.gpt for class and method docs without code changes and writes the reply over the file. Paths
 * containing "/utils" or "metagrain" are skipped before the file is read.
 */
package ai.tormevia;

import ai.tormevia.utils.Gpt;

import net.tormevia.utils.Utils;

public class DocsForUtils implements Runnable {
	// True if a doc comment line in the file starts with "version"
	public static boolean isUtils(String filePath) {
		var lines = Utils.readFileLines(filePath);
		for (var line : lines) {
			if (line.trim().startsWith("*")) {
				// Only the leading asterisk is removed, so " * Version 2" matches but " * @version
				// 2" does not.
				var comment = line.trim().substring(1).trim().toLowerCase();
				if (comment.startsWith("version")) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void run() {
		for (var filepath : Utils.getFilesRecAbsolute(Gpt.SERVERS, "java")) {
			if (filepath.contains("/utils") || filepath.contains("metagrain")) {
				continue;
			}
			if (isUtils(filepath)) {
				try {
					Utils.writeFile(filepath, Gpt.gpt("Сделай документацию класса " +
							"и документацию для функций в стиле java doc", Utils.list("не изменяй сам код только комментарии"),
							filepath));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void main(String[] args) {
		new DocsForUtils().run();
	}
}
