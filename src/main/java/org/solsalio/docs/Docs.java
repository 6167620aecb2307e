/*
 * Serves one document together with a page of edit proposals for it. The requested name is joined
 * to DocsUtils.DOCS_PATH and must stay inside that directory before anything is read. The file's
 * current hash is compared with the hash stored on each proposal to flag proposals made against an
 * older text. The file extension picks a highlighter language name from prismMap, falling back to
 * markup.
 */
package org.solsalio.docs;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import net.tormevia.servers.model.Get;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

import org.solsalio.docs.model.Proposal;

public class Docs extends Get {
    /**
     * Maps a file extension to the highlighter language name sent to the client; for example html
     * and htm both map to markup.
     */
    public static final Map<String, String> prismMap = Utils.toStringMap(
            Request.map("js", "javascript",
                    "ts", "typescript",
                    "py", "python",
                    "java", "java",
                    "c", "c",
                    "cpp", "cpp",
                    "html", "markup",
                    "htm", "markup",
                    "md", "markdown",
                    "json", "json",
                    "css", "css"
            ));

    @Override
    public Get.Response get() {
        String doc = getRequired("doc");
        Long offset = getLong("offset", 0L);
        Long size = getLong("size", 10L);

        // doc may contain separators or dot segments, so the joined path is normalized by isInside
        // before use; a doc of ../x resolves outside the directory and is refused.
        String originalFile = DocsUtils.DOCS_PATH + doc;
        if (!isInside(DocsUtils.DOCS_PATH, originalFile)) {
            Utils.error("doc is not valid");
            return null;
        }
        String originalData = Utils.readFile(originalFile);
        String originalHash = Utils.hash(originalData);

        List<Proposal> proposals = DocsUtils.getProposals(originalFile, offset, size);
        for (Proposal proposal : proposals) {
            proposal.proposalData = Utils.readFile(proposal.getProposalFile());
            // The stored hash was taken from the original when the proposal was made, so a
            // mismatch means the original changed afterwards.
            proposal.outdated = !originalHash.equals(proposal.originalHash);
        }

        String prismLang = prismMap.getOrDefault(Utils.extractExtension(originalFile), "markup");
        Response response = new Response();
        response.prismLang = prismLang;
        response.originalData = originalData;
        response.originalFile = originalFile;
        response.proposals = proposals;
        return response;
    }

    private static boolean isInside(String base, String path) {
        Path basePath = Paths.get(base).toAbsolutePath().normalize();
        Path target = Paths.get(path).toAbsolutePath().normalize();
        // Normalizing first removes dot segments. The base itself is rejected, so only a path
        // beneath it counts. Path.startsWith compares whole name elements, so a sibling such as
        // docs2 does not match docs.
        return !target.equals(basePath) && target.startsWith(basePath);
    }

    class Response extends Get.Response {
        String prismLang;
        String originalData;
        String originalFile;
        List<Proposal> proposals;
    }
}
