/*
 * Builds sitemap entries for the site root, for each markdown document in the docs directory in
 * every translated form, and for the profile page of each token but the first. The root and
 * profile pages get one plain link with priority 1.0 plus one link per language. Document files
 * get only their localized variants. Every link carries today's date and a daily change frequency.
 */
package org.solsalio.docs;

import ai.tormevia.Translator;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import net.tormevia.servers.model.Get;
import net.tormevia.token.Send;
import net.tormevia.token.model.Token;
import net.tormevia.utils.Settings;
import net.tormevia.utils.Utils;

public class SiteMap extends Get {
    /**
     * The domain comes from settings, with a built-in fallback, and the URL ends with a slash so
     * paths can be appended directly.
     */
    public static final String site = "https://" + Settings.get("https", "site_domain", "tormevia.org") + "/";

    @Override
    public Response get() {
        List<Link> links = new ArrayList<>();
        addWithLanguages(links, site);
        for (String filename : Utils.getFiles("mfm-landing/docs", "md")) {
            addLocalizedFiles(links, site + DocsUtils.DOCS_PATH + filename);
        }

        // Starting at index 1 leaves the first token out.
        for (int i = 1; i < Send.tokensByDomain.values.size(); i++) {
            Token token = Send.tokensByDomain.values.get(i);
            String baseUrl = site + Landing.MODULE + "/profile?domain=" + token.domain;
            addWithLanguages(links, baseUrl);
        }

        return new Response(links);
    }

    private void addWithLanguages(List<Link> links, String baseUrl) {
        links.add(new Link(baseUrl, 1.0));

        for (String languageCode : Translator.LANGUAGES.values()) {
            // A base that already has a query gets &lang=, others get ?lang=; for example
            // .../profile?domain=x becomes .../profile?domain=x&lang= followed by the code.
            links.add(new Link(baseUrl + (baseUrl.contains("?") ? "&" : "?") + "lang=" + languageCode));
        }
    }

    private void addLocalizedFiles(List<Link> links, String baseUrl) {
        for (String languageCode : Translator.LANGUAGES.values()) {
            // No plain link is added here, only the per-language file names that Translator
            // derives from the base URL.
            links.add(new Link(Translator.getLocalizedFile(baseUrl, languageCode)));
        }
    }

    class Response extends Get.Response {
        public List<Link> links;

        public Response(List<Link> links) {
            this.links = links;
        }
    }

    @SuppressWarnings("unused")
    class Link {
        String url;
        /**
         * Set when each Link is built, so every page reports the current date.
         */
        String lastmod = LocalDate.now().toString();
        String changefreq = "daily";
        double priority = 0.8;

        public Link(String url) {
            this.url = url;
        }

        public Link(String url, double priority) {
            this.url = url;
            this.priority = priority;
        }
    }
}
