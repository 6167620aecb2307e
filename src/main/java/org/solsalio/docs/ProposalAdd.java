/*
 * Stores a user's proposed new text for a document. It checks both paths, proves the user through
 * a zero-amount send to itself, and records the hash of the current original. It then writes the
 * text to the proposal file and buffers the proposal for commit.
 */
package org.solsalio.docs;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.tormevia.token.Send;
import net.tormevia.utils.Utils;

import org.solsalio.docs.model.Proposal;

public class ProposalAdd extends DocsUtils {
    @Override
    public void run() {
        String originalFile = getRequired("originalFile");
        String proposalData = getRequired("proposalData");
        String user = getRequired("user");

        Proposal proposal = new Proposal();
        proposal.originalFile = originalFile;
        proposal.user = user;
        proposal.time = time();

        // The second check keeps the user value, which becomes part of the file name, from moving
        // the proposal file out of its proposal directory.
        if (!isInside(DOCS_PATH, originalFile) || !isInside(proposal.getProposalDir(), proposal.getProposalFile())) {
            Utils.error("originalFile is not valid");
            return;
        }
        // The user is an address, proven with a pass of one of its accounts.
        Send.request(getRequired("domain"), user, user, 0.0, getRequired("pass"), null);

        // The hash must be taken from the original as it is now, because Docs later compares it
        // with the original's current hash to mark the proposal outdated.
        proposal.originalHash = Utils.hash(Utils.readFile(originalFile));
        // Posting again for the same user and original overwrites the earlier proposal file.
        Utils.writeFile(proposal.getProposalFile(), proposalData);

        putProposal(proposal);
    }

    private static boolean isInside(String base, String path) {
        Path basePath = Paths.get(base).toAbsolutePath().normalize();
        Path target = Paths.get(path).toAbsolutePath().normalize();
        return !target.equals(basePath) && target.startsWith(basePath);
    }
}
