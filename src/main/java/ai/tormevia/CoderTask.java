package ai.tormevia;

import ai.tormevia.utils.Gpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tormevia.utils.Utils;

public class CoderTask implements Runnable {
	public static final List<String> JAVA_CONTEXT = Utils.list("пиши только на java 8",
			"не создавай переменные которые используются только в одном месте",
			"без комментариев кроме тех что начинаются с слова todo");

	public static final List<String> JS_CONTEXT = Utils.list("без точек с запятой в конце строк");

	// Task format: "mfm-task <ClassName[,ClassName...]> <task text>"
	public static void processTask(String task) throws Exception {
		if (Utils.isEmpty(task) || !task.startsWith("mfm-task"))
			return;

		// Limit 3 keeps the task text whole, spaces included. Fewer than three parts means there
		// is no text, so the line is ignored.
		var parts = task.split(" ", 3);

		if (parts.length < 3)
			return;

		var classNames = parts[1].split(",");
		Map<String, String> classNameToFilepath = new HashMap<>();
		var taskText = task.substring(task.indexOf(parts[2]));

		for (var filepath : Utils.getFilesRecAbsolute(Gpt.SERVERS, "java")) {
			for (var className : classNames) {
				// The match is the file name equal to the class name, ignoring case, so a file
				// "Task" does not match "CoderTask".
				if (className.equalsIgnoreCase(Utils.extractFilename(filepath))) {
					classNameToFilepath.put(className, filepath);
					break;
				}
			}
		}

		List<String> context = new ArrayList<>();
		context.addAll(JAVA_CONTEXT);
		context.add("Исправь только указанные проблемы");
		context.add("Не меняй функциональность без необходимости");

		// Known classes are rewritten in place. The first name with no file produces one new class,
		// in a file of its name, from the whole task and ends the loop, so later names are not handled.
		for (var className : classNames) {
			var filePath = classNameToFilepath.get(className);
			if (Utils.isNotEmpty(filePath)) {
				Utils.writeFile(filePath, Gpt.gpt("Выполни в этом классе следующую задачу: " + taskText, context, filePath));
			} else {
				Utils.writeFile(Gpt.SERVERS + "src/ai/tormevia/generated/" + className + ".java",
						Gpt.gpt("Создай класс который решает задачу: " + taskText, context, null));
				break;
			}
		}
	}

	@Override
	public void run() {
		// Each trimmed line is one task. A failing line is logged and the remaining lines still
		// run.
		for (var task : Utils.readFileLines(Gpt.MODULES + "mfm-root/todos.txt")) {
			try {
				processTask(task.trim());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
		new CoderTask().run();
	}
}
