package ai.tormevia;

import ai.tormevia.utils.Gpt;

import java.nio.file.Files;
import java.nio.file.Path;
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
            String prompt = (String) Utils.parseMap(request.substring(request.indexOf(' ') + 1)).get("prompt");
            String file = prompt.substring(prompt.indexOf("без markdown-блоков:") + "без markdown-блоков:".length()).trim();
            if (file.isEmpty()) file = prompt.split("\r\n")[0];
            return Utils.gson.toJson(Utils.parseMap("{\"choices\":[{\"text\":" + Utils.gson.toJson("<|analysis|>x<|message|>" + file.toUpperCase()) + "}]}"));
        });
    }

    @Test
    void gptAnswersAndCachesTheAnswer() throws Exception {
        Path file = Path.of(Gpt.MODULES + "gpt-input-" + System.nanoTime() + ".txt");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "one\ntwo");
        assertEquals("ONE\r\nTWO", Gpt.gpt("prompt", List.of("context"), file.toString()));
        int calls = FakeApi.calls.size();
        assertEquals("ONE\r\nTWO", Gpt.gpt("prompt", List.of("context"), file.toString()));
        assertEquals(calls, FakeApi.calls.size());
    }

    @Test
    void translatorWritesEachLanguageBesideTheFile() throws Exception {
        Path landing = Path.of(Gpt.MODULES + "mfm-landing/index.mustache");
        Files.createDirectories(landing.getParent());
        Files.writeString(landing, "hello\nworld");
        new Translator().run();
        assertEquals("HELLO\r\nWORLD", Files.readString(Path.of(Gpt.MODULES + "mfm-landing/index/ru.mustache")));
        assertEquals(Translator.LANGUAGES.size(), Utils.getFiles(Gpt.MODULES + "mfm-landing/index", "mustache").size());
    }

    @Test
    void codeOptimizerRewritesTheServerSources() throws Exception {
        Path source = Path.of(Gpt.SERVERS + "src/net/Sample.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, "class sample {}");
        new CodeOptimizer().run();
        assertEquals("CLASS SAMPLE {}", Files.readString(source));
    }

    @Test
    void coderTaskRewritesKnownClassesAndCreatesTheOthers() throws Exception {
        Path foo = Path.of(Gpt.SERVERS + "src/app/Foo.java");
        Path todos = Path.of(Gpt.MODULES + "mfm-root/todos.txt");
        Files.createDirectories(foo.getParent());
        Files.createDirectories(todos.getParent());
        Files.writeString(foo, "class foo {}");
        Files.writeString(todos, "mfm-task Foo,Brandnew add a method bar\nnote Foo rewrite everything\n");
        String generated = Gpt.SERVERS + "src/ai/tormevia/generated";
        int before = Utils.getFiles(generated, "java").size();
        new CoderTask().run();
        assertEquals("CLASS FOO {}", Files.readString(foo));
        assertEquals(before + 1, Utils.getFiles(generated, "java").size());
        assertTrue(Utils.getFilesRecToMap(generated).values().contains("СОЗДАЙ КЛАСС КОТОРЫЙ РЕШАЕТ ЗАДАЧУ: ADD A METHOD BAR"));
        assertTrue(FakeApi.calls.stream().noneMatch(call -> call.contains("rewrite everything")));
    }

    @Test
    void coderTodoSendsTheTodoFileAsATask() throws Exception {
        Path source = Path.of(Gpt.SERVERS + "src/app/Todoable.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, "class todoable {\n    // todo add a method\n}");
        new CoderTodo().run();
        assertEquals("CLASS TODOABLE {\r\n    // TODO ADD A METHOD\r\n}", Files.readString(source));
    }

    @Test
    void templatorGivesTheUtilsSignaturesAsContext() throws Exception {
        Path utils = Path.of(Gpt.SERVERS + "src/net/tormevia/utils/Utils.java");
        Files.createDirectories(utils.getParent());
        Files.writeString(utils, "class Utils {\n    public static int one() { return 1; }\n}");
        new Templator().run();
        assertTrue(FakeApi.calls.stream().filter(call -> call.startsWith("/v1/completions ")).map(call -> (String) Utils.parseMap(call.substring(call.indexOf(' ') + 1)).get("prompt"))
                .anyMatch(prompt -> prompt.startsWith("Используй любые функции из Utils")
                        && prompt.substring(0, prompt.indexOf("без markdown-блоков:")).contains("public static int one() { return 1; }")));
    }

    @Test
    void docsForUtilsDocumentsVersionedFilesOutsideUtils() throws Exception {
        String text = "/**\n * version 1\n */\nclass versioned {}";
        Path marked = Path.of(Gpt.SERVERS + "src/app/Versioned.java");
        Path skipped = Path.of(Gpt.SERVERS + "src/net/tormevia/utils/Versioned.java");
        Files.createDirectories(marked.getParent());
        Files.createDirectories(skipped.getParent());
        Files.writeString(marked, text);
        Files.writeString(skipped, text);
        new DocsForUtils().run();
        assertEquals(text.toUpperCase().replace("\n", "\r\n"), Files.readString(marked));
        assertEquals(text, Files.readString(skipped));
    }
}
