/*
 * Runs the six tasks in sequence, each finishing before the next starts.
 */
package ai.tormevia;

public class Main {
	public static void main(String[] args) {
		new Translator().run();
		new CodeOptimizer().run();
		new Templator().run();
		new CoderTodo().run();
		new CoderTask().run();
		new DocsForUtils().run();
	}
}
