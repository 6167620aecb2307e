/*
 * Starts the fake API once and registers a completions route that replies with the upper-cased
 * file part of the prompt. Each test can therefore predict a tool's output from its input and
 * check the files written. Some tests also inspect the recorded calls, for example that a call was
 * answered from the cache or that a prompt carried the expected context.
 */
package ai.tormevia;

import ai.tormevia.utils.Gpt;

import java.util.List;

import net.tormevia.FakeApi;
import net.tormevia.utils.Utils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AiToolsTest {

    @BeforeAll
    static void startCompletions() throws Exception {
        FakeApi.start();
        // the model answers the file part of the prompt, or with no file its first line, upper-cased
        FakeApi.routes.put("/v1/completions", request -> {
            // A recorded request is the path, a space, then the JSON body, and the prompt is read
            // from that body.
            String prompt = (String) Utils.parseMap(request.substring(request.indexOf(' ') + 1)).get("prompt");
            // Takes the trimmed text after the marker that ends the instruction part of the
            // prompt.
            String file = prompt.substring(prompt.indexOf("без markdown-блоков:") + "без markdown-блоков:".length()).trim();
            // With no file text, the reply is the prompt's first CRLF-separated line.
            if (file.isEmpty()) file = prompt.split("\r\n")[0];
            // The reply is prefixed with analysis and message tags, but the assertions expect
            // answers without that prefix.
            return Utils.gson.toJson(Utils.parseMap("{\"choices\":[{\"text\":" + Utils.gson.toJson("<|analysis|>x<|message|>" + file.toUpperCase()) + "}]}"));
        });
    }

    @Test
    void gptAnswersAndCachesTheAnswer() throws Exception {
        String file = Gpt.MODULES + "gpt-input-" + System.nanoTime() + ".txt";
        Utils.writeFile(file, "one\ntwo");
        // "one\ntwo" comes back as "ONE\r\nTWO", so line breaks are returned as CRLF.
        assertEquals("ONE\r\nTWO", Gpt.gpt("prompt", List.of("context"), file));
        int calls = FakeApi.calls.size();
        assertEquals("ONE\r\nTWO", Gpt.gpt("prompt", List.of("context"), file));
        // An unchanged call count shows the second identical request was answered from the cache,
        // not the API.
        assertEquals(calls, FakeApi.calls.size());
    }

    @Test
    void translatorWritesEachLanguageBesideTheFile() throws Exception {
        Utils.writeFile(Gpt.MODULES + "mfm-landing/index.mustache", "hello\nworld");
        new Translator().run();
        // Each language is written into a directory named after the template, beside it, and the
        // file count there must equal the number of languages.
        assertEquals("HELLO\r\nWORLD", Utils.readFile(Gpt.MODULES + "mfm-landing/index/ru.mustache"));
        assertEquals(Translator.LANGUAGES.size(), Utils.getFiles(Gpt.MODULES + "mfm-landing/index", "mustache").size());
    }

    @Test
    void codeOptimizerRewritesTheServerSources() throws Exception {
        String source = Gpt.SERVERS + "src/net/Sample.java";
        Utils.writeFile(source, "class sample {}");
        new CodeOptimizer().run();
        // The source is rewritten in place with the model's answer.
        assertEquals("CLASS SAMPLE {}", Utils.readFile(source));
    }

    @Test
    void coderTaskRewritesKnownClassesAndCreatesTheOthers() throws Exception {
        String foo = Gpt.SERVERS + "src/app/Foo.java";
        Utils.writeFile(foo, "class foo {}");
        String brand = Gpt.SERVERS + "src/app/Brand.java";
        Utils.writeFile(brand, "class brand {}");
        // Foo exists and is rewritten. Brandnew does not exist and is created under generated.
        // Brand is left alone because only exact class names match. The note line is not a task,
        // so no prompt may carry its text.
        Utils.writeFile(Gpt.MODULES + "mfm-root/todos.txt", "mfm-task Foo,Brandnew add a method bar\nnote Foo rewrite everything\n");
        String generated = Gpt.SERVERS + "src/ai/tormevia/generated";
        new CoderTask().run();
        assertEquals("CLASS FOO {}", Utils.readFile(foo));
        assertEquals("class brand {}", Utils.readFile(brand));
        // A created class has no file part, so the route answers the prompt's first line: the
        // instruction plus the task text, upper-cased.
        assertEquals("СОЗДАЙ КЛАСС КОТОРЫЙ РЕШАЕТ ЗАДАЧУ: ADD A METHOD BAR", Utils.readFile(generated + "/Brandnew.java"));
        assertTrue(FakeApi.calls.stream().noneMatch(call -> call.contains("rewrite everything")));
    }

    @Test
    void coderTodoSendsTheTodoFileAsATask() throws Exception {
        String source = Gpt.SERVERS + "src/app/Todoable.java";
        Utils.writeFile(source, "class todoable {\n    // todo add a method\n}");
        new CoderTodo().run();
        assertEquals("CLASS TODOABLE {\r\n    // TODO ADD A METHOD\r\n}", Utils.readFile(source));
    }

    @Test
    void templatorGivesTheUtilsSignaturesAsContext() throws Exception {
        Utils.writeFile(Gpt.SERVERS + "src/net/tormevia/utils/Utils.java", "class Utils {\n    public static int one() { return 1; }\n}");
        new Templator().run();
        // Looks through the completion calls for a prompt that begins with the Utils instruction
        // and whose part before the marker contains the method signature from Utils.java.
        assertTrue(FakeApi.calls.stream().filter(call -> call.startsWith("/v1/completions ")).map(call -> (String) Utils.parseMap(call.substring(call.indexOf(' ') + 1)).get("prompt"))
                .anyMatch(prompt -> prompt.startsWith("Используй любые функции из Utils")
                        && prompt.substring(0, prompt.indexOf("без markdown-блоков:")).contains("public static int one() { return 1; }")));
    }

    @Test
    void docsForUtilsDocumentsVersionedFilesOutsideUtils() throws Exception {
        String text = "/**\n * version 1\n */\nclass versioned {}";
        String marked = Gpt.SERVERS + "src/app/Versioned.java";
        String skipped = Gpt.SERVERS + "src/net/tormevia/utils/Versioned.java";
        Utils.writeFile(marked, text);
        Utils.writeFile(skipped, text);
        new DocsForUtils().run();
        // A file carrying a version javadoc outside utils is rewritten, with CRLF line breaks.
        assertEquals(text.toUpperCase().replace("\n", "\r\n"), Utils.readFile(marked));
        // The same file under utils is left untouched.
        assertEquals(text, Utils.readFile(skipped));
    }
}
