/*
 * Compiles main and test sources with javac, runs JUnit's console launcher on a package or on one
 * test class, and parses the captured console text into a map from test class name to its
 * failures. Both run methods compile first, production before tests, so the launcher sees current
 * class files. Every command runs with the servers directory as working directory, which the
 * relative, semicolon-separated classpath entries depend on.
 */
package ai.tormevia.junit;

import ai.tormevia.utils.Gpt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tormevia.utils.Utils;

public class TestRunner {

    public static final String SERVERS = "C:\\Users\\user\\Desktop\\servers";

    /** Parses JUnit console output into a map of test class name to its failed tests and messages. */
    public static Map<String, String> getClassToErrorMap(String consoleOutput) {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        // Group 1 is the test class, group 2 the method, and group 3 the text after the next "=> "
        // up to the end of that line; with DOTALL the lazy ".*?" may cross lines to reach the
        // arrow. For "JUnit Jupiter:BigArrayTest:testGet()\n... => expected 1", this yields
        // BigArrayTest, testGet and "expected 1".
        Pattern pattern = Pattern.compile(
                "JUnit [^:]+:(\\w+):(\\w+)\\(\\)\\n(?:.*?=> )(.+?)(?:\\n|$)",
                Pattern.DOTALL
        );
        Matcher matcher = pattern.matcher(consoleOutput);
        while (matcher.find()) {
            String className = matcher.group(1);
            String testName = matcher.group(2);
            String errorMsg = matcher.group(3).trim();
            // Several failures of one class are kept in order and later joined one per line; the
            // LinkedHashMap keeps classes in order of their first failure.
            errors.computeIfAbsent(className, k -> new ArrayList<>())
                    .add(testName + " => " + errorMsg);
        }
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : errors.entrySet()) {
            result.put(entry.getKey(), String.join("\n", entry.getValue()));
        }
        return result;
    }

    public static void compile() throws IOException {
        // The output directory is also on the classpath, so classes compiled earlier resolve while
        // the sources are recompiled.
        List<String> cmd = Utils.list(
                "javac",
                "-cp", "out/production/servers;lib/*;lib_dev/*",
                "-d", "out/production/servers"
        );
        cmd.addAll(Utils.getFiles(SERVERS, "java"));
        Gpt.executeCommand(SERVERS, cmd);
    }

    public static void compileTests() throws IOException {
        File testDir = new File(SERVERS, "test");
        List<String> cmd = Utils.list(
                "javac",
                "-cp", "out/production/servers;lib/*;lib_dev/*",
                "-d", "out/test/servers"
        );
        // Tests compile against out/production/servers, so compile() has to run first for them to
        // see current main classes.
        cmd.addAll(Utils.getFiles(testDir.getAbsolutePath(), "java"));
        Gpt.executeCommand(SERVERS, cmd);
    }

    public static Map<String, String> getErrors(String packageName) throws IOException {
        // A null or empty package returns an empty map without compiling or running anything.
        if (packageName == null || packageName.isEmpty()) return new LinkedHashMap<>();

        compile();
        compileTests();

        String consoleOutput = Gpt.executeCommand(SERVERS, Utils.list(
                "java",
                "-cp", "out/test/servers;out/production/servers;lib/*;lib_dev/*",
                "org.junit.platform.console.ConsoleLauncher",
                "execute", "--select-package", packageName
        ));
        return getClassToErrorMap(consoleOutput);
    }

    public static Map<String, String> getMapClassToError(String className) throws IOException {
        compile();
        compileTests();

        String consoleOutput = Gpt.executeCommand(SERVERS, Utils.list(
                "java",
                "-cp", "out/test/servers;out/production/servers;lib/*;lib_dev/*",
                "org.junit.platform.console.ConsoleLauncher",
                "execute", "--select-class", className + "Test"
        ));
        return getClassToErrorMap(consoleOutput);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(getMapClassToError("com.solbevio.gdb.BigArray"));
    }

}
