/*
 * Sends prompts to a local completions endpoint with a disk cache of answers, and runs external
 * commands while capturing their output. gpt assembles the full prompt from the request, context
 * lines, a fixed instruction line and optionally a file's contents. It then returns a cached
 * answer keyed by the prompt hash, or posts the prompt and stores the extracted reply. All three
 * executeCommand overloads go through execute, which merges stderr into stdout and prints the
 * result before returning it.
 */
package ai.tormevia.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

public class Gpt {

    public static final String MODULES = "c:/wamp/www/node_modules/";
    public static final String SERVERS = "C:/Users/user/Desktop/servers/";
    public static final String GPT_HOST = "http://localhost:1234";

    /**
     * Gson target for the completion reply; only the text of the first choice is read.
     */
    public class LLMResponse {

        public List<Choice> choices;

        public class Choice {
            public String text;
        }
    }

    public static String gpt(String prompt, List<String> context, String inputFilepath) throws Exception {
        List<String> lines = Utils.list();
        lines.add(prompt);
        lines.addAll(context);
        lines.add("Возвращай только итоговый файл, без markdown-блоков:");
        // Lines are joined with CRLF, and the file's contents follow after a single LF, only when
        // the path is non-null and the file exists.
        prompt = String.join("\r\n", lines) + (inputFilepath == null || !Utils.fileExists(inputFilepath) ? "" : "\n" + Utils.readFile(inputFilepath));

        // answers are cached on disk by prompt hash
        String answerFile = MODULES + "db-gpt/" + Utils.hash(prompt);
        // A cached answer is returned as stored, with no further normalising.
        String answer = Utils.readFile(answerFile);

        if (answer != null) return answer;

        String result = Request.post(GPT_HOST + "/v1/completions",
                Request.map(
                        "model", "openai/gpt-oss-20b",
                        "prompt", prompt,
                        "max_tokens", 16000,
                        "temperature", 0
                )
        );

        // A reply that fails to parse is printed and leaves answer null, so the check below throws
        // and nothing is cached.
        try {
            LLMResponse response = Request.gson.fromJson(result, LLMResponse.class);
            if (response.choices.size() > 0) {
                answer = extractMessage(response.choices.get(0).text);
                // Collapsing CRLF to LF first keeps existing CRLF pairs from becoming CR CR LF in
                // the next step.
                answer = answer.replace("\r\n", "\n");
                answer = answer.replace("\n", "\r\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Empty or missing answers throw before the write, so only real replies reach the cache.
        if (Utils.isEmpty(answer)) throw new NullPointerException();

        Utils.writeFile(answerFile, answer);
        return answer;
    }

    /** Returns the text after the last message tag, or the whole text if there is none. */
    private static String extractMessage(String text) {
        // For "<|channel|>final<|message|>Hello" this returns "Hello"; lastIndexOf picks the final
        // tag when there are several.
        String lastTag = "<|message|>";
        int start = text.lastIndexOf(lastTag);
        return start != -1 ? text.substring(start + lastTag.length()).trim() : text.trim();
    }

    public static String executeCommand(String workingDir, String command) throws IOException {
        return execute(new ProcessBuilder("cmd.exe", "/c", command), workingDir);
    }

    public static String executeCommand(String workingDir, List<String> command) throws IOException {
        return execute(new ProcessBuilder(command), workingDir);
    }

    public static String executeCommand(String workingDir) throws IOException {
        return execute(new ProcessBuilder(), workingDir);
    }

    private static String execute(ProcessBuilder builder, String workingDir) throws IOException {
        // A null or empty directory leaves the process in the JVM's current directory.
        if (workingDir != null && !workingDir.isEmpty()) builder.directory(new File(workingDir));
        // With stderr merged, one reader drains both streams, and compiler errors show up in the
        // returned text.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) output.append(line).append("\n");
            // The exit code is not checked, so a failing command still returns its output
            // normally.
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // An interrupt restores the thread's flag and appends a fixed message to the output
            // instead of throwing.
            output.append("Ошибка выполнения команды");
        } catch (IOException e) {
            // A failed read leaves no process behind.
            process.destroy();
            throw e;
        }
        System.out.println(output);
        return output.toString();
    }

}
