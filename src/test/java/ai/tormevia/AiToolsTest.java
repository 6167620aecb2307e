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
        // the model answers the file part of the prompt, upper-cased
        FakeApi.routes.put("/v1/completions", request -> {
            String prompt = (String) Utils.parseMap(request.substring(request.indexOf(' ') + 1)).get("prompt");
            String file = prompt.substring(prompt.indexOf("без markdown-блоков:") + "без markdown-блоков:".length()).trim();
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
}
