package ai.tormevia;

import ai.tormevia.utils.Gpt;

import net.tormevia.utils.Utils;

public class CoderTodo implements Runnable {

	@Override
	public void run() {
		for (var filePath : Utils.getFilesRecAbsolute(Gpt.SERVERS, "java")) {
			var lines = Utils.readFileLines(filePath);
			var className = Utils.extractFilename(filePath);
			for (var line : lines) {
				if (line.trim().startsWith("//")) {
					var comment = line.trim().substring(2).trim().toLowerCase();
					if (comment.startsWith("todo")) {
						try {
							// The file name is passed as the class name, so files whose names it
							// contains are rewritten too.
							CoderTask.processTask("mfm-task " + className
									+ " комментарии которые начинаются с todo это задачи которые нужно выполнить");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	public static void main(String[] args) {
		new CoderTodo().run();
	}
}
