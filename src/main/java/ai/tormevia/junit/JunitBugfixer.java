/*
 * Runs one class's JUnit tests. If any fail, it sends the failure messages and the test source to
 * a language model and writes the returned text over the class source. It then reruns the tests
 * and puts the previous source back if they still fail.
 */
package ai.tormevia.junit;

import ai.tormevia.utils.Gpt;

import java.util.Map;

import net.tormevia.utils.Utils;

public class JunitBugfixer {

    private static void fixOnce(String projectPath, String packageName, String className) throws Exception {
        // projectPath is joined without a separator, so it must end with one; the class is looked
        // for under "src/" and its test under "test/" with the same package folders.
        String classPath = projectPath + "src/"
                + packageName.replace(".", "/") + "/"
                + className + ".java";

        String original = Utils.readFile(classPath);
        Map<String, String> errors = TestRunner.getMapClassToError(packageName + "." + className);
        // A class whose test run reports no failures is left untouched and never sent to the
        // model.
        if (errors.isEmpty()) return;

        StringBuilder prompt = new StringBuilder("Исправь ошибки:\n");
        for (String error : errors.values()) {
            prompt.append(error).append("\n");
        }
        prompt.append(Utils.readFile(projectPath + "test/" + packageName.replace(".", "/") + "/" + className + "Test.java"));

        // The class file path makes the current source part of the prompt; the empty list adds no
        // further context lines.
        String fixed = Gpt.gpt(prompt.toString(), Utils.list(), classPath);
        if (Utils.isNotEmpty(fixed)) {
            Utils.writeFile(classPath, fixed);
            // roll back if the tests still fail after the fix
            Map<String, String> postErrors = TestRunner.getMapClassToError(packageName + "." + className);
            if (!postErrors.isEmpty()) {
                Utils.writeFile(classPath, original);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        fixOnce(Gpt.SERVERS, "com.solbevio.gdb", "BigArray");
    }

}
