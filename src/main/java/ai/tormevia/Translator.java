/*
 * Translates landing pages, docs, string files and message templates into every language in
 * LANGUAGES, storing each result in a folder named after the source file. A file is sent for
 * translation only when its localized copy has a different line count from the source. CONTEXT
 * asks for the same line count, so a matching count counts as an existing translation.
 */
package ai.tormevia;

import ai.tormevia.utils.Gpt;

import java.util.List;
import java.util.Map;

import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

public class Translator implements Runnable {
	public static final List<String> CONTEXT = Utils.list("оставляй такое же количество строк");

	/**
	 * Maps the language name used in the prompt to the code used in the output file name, given as
	 * alternating name and code arguments.
	 */
	public static final Map<String, String> LANGUAGES = Request.stringMap("китайский", "zh", "хинди", "hi",
			"испанский", "es", "французский", "fr", "арабский", "ar", "бенгальский", "bn",
			"русский", "ru", "португальский", "pt", "индонезийский", "id", "урду", "ur",
			"немецкий", "de", "японский", "ja", "суахили", "sw", "маратхи", "mr",
			"телугу", "te", "турецкий", "tr", "тамильский", "ta", "вьетнамский", "vi",
			"корейский", "ko", "фарси", "fa", "итальянский", "it", "тайский", "th",
			"гуджарати", "gu", "каннада", "kn", "пенджаби", "pa", "малайский", "ms",
			"ория", "or", "бирманский", "my");

	public static String getLocalizedFile(String file, String languageCode) {
		var path = Utils.extractFilepath(file);
		var name = Utils.extractFilename(file);
		var ext = Utils.extractExtension(file);
		// The result is path + name + "/" + code + "." + ext, so "intro" with ext "md" and code
		// "de" ends in "intro/de.md".
		return path + name + "/" + languageCode + "." + ext;
	}

	public static void translate(String file, String language, String languageCode) {
		try {
			var localizedFile = getLocalizedFile(file, languageCode);
			// An edit that keeps the source's line count does not trigger a new translation.
			if (Utils.readFileLines(file).size() != Utils.readFileLines(localizedFile).size()) {
				System.out.println("Translating: " + file + " -> " + language + " (" + languageCode + ")");
				var response = Gpt.gpt("Переведи на " + language, CONTEXT, file);
				Utils.writeFile(localizedFile, response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void translate(List<String> files) {
		for (var file : files) {
			for (var entry : LANGUAGES.entrySet()) {
				translate(file, entry.getKey(), entry.getValue());
			}
		}
	}

	@Override
	public void run() {
		translate(Utils.list(Gpt.MODULES + "mfm-landing/index.mustache"));
		translate(Utils.getFilesAbsolute(Gpt.MODULES + "mfm-landing/profile", "mustache"));
		translate(Utils.getFilesAbsolute(Gpt.MODULES + "mfm-landing/docs", "md"));
		translate(Utils.getFilesAbsolute(Gpt.MODULES + "mfm-wallet/strings", "js"));
		translate(Utils.getFilesAbsolute(Gpt.MODULES + "mfm-pigeon/strings", "js"));
		translate(Utils.getFilesAbsolute(Gpt.MODULES + "mfm-servers/message", "mustache"));
		translate(Utils.list(Gpt.MODULES + "mfm-pigeon/strings/str.js"));
	}

	public static void main(String[] args) {
		new Translator().run();
	}
}
