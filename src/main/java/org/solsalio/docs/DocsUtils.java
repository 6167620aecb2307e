/*
 * Shared state and helpers for the docs handlers. Proposals are kept in a map keyed by their
 * proposal file path, and in a history chain keyed by the original file path whose values are
 * those same proposal paths. putProposal only buffers a proposal. commit writes the buffer to both
 * stores after the parent commit, then clears it. run records an arriving guest by referer or by
 * campaign source.
 */
package org.solsalio.docs;

import com.solbevio.gdb.BigChain;
import com.solbevio.gdb.BigMap;
import com.solbevio.gdb.model.String128;

import java.util.ArrayList;
import java.util.List;

import net.tormevia.utils.Utils;

import org.solsalio.docs.model.Proposal;
import org.solsalio.events.EventsUtils;
import org.solsalio.telegram.Telegram;

public class DocsUtils extends EventsUtils {
    public static final String APP = "docs";
    public static final String PROPOSAL = "proposal";

    public static final String DOCS_PATH = "mfm-landing/docs/";
    private static final BigMap<Proposal> proposalsByProposalFile = new BigMap<>(APP, "proposalsByFile", Proposal.class);
    private static final BigChain<String128> proposalsHistory = new BigChain<>(APP, "proposalsHistory", String128.class);
    /**
     * Per-instance buffer filled during run and emptied by commit, so a proposal becomes readable
     * only after commit has run.
     */
    List<Proposal> newProposals = new ArrayList<>();

    static Proposal getProposal(String proposalFile) {
        return proposalsByProposalFile.get(proposalFile);
    }

    static List<Proposal> getProposals(String originalFile, long offset, long size) {
        List<Proposal> result = new ArrayList<>();
        // The page is read newest first and filtered after paging, so a page can hold fewer than
        // size entries. Resubmitting for the same file and user reuses the map key but adds
        // another history entry, so the same proposal can be listed more than once.
        for (String128 proposalFile : proposalsHistory.getPageReverse(originalFile, offset, size)) {
            // An approved proposal's file is deleted, and the proposal is no longer listed.
            if (Utils.fileExists(proposalFile.toString())) result.add(getProposal(proposalFile.toString()));
        }
        return result;
    }

    void putProposal(Proposal proposal) {
        newProposals.add(proposal);
    }

    @Override
    public void commit() {
        super.commit();

        if (newProposals.size() > 0) {
            for (Proposal proposal : newProposals) {
                proposalsByProposalFile.put(proposal.getId(), proposal);
                // History is appended under the original file path, which is why getProposals can
                // page through one document's proposals by that same path.
                proposalsHistory.addLast(proposal.originalFile, new String128(proposal.getId()));
            }
            newProposals.clear();
        }
    }

    @Override
    public void run() {
        // Tries the Referer key and falls back to referer, covering either spelling.
        String referer = headers.getOrDefault("Referer", headers.get("referer"));
        if (referer != null) {
            // The client ip is passed as both the user and the session of the event.
            trackEvent("new_guest", referer, meta.get("ip"), meta.get("ip"));

            Telegram.sendToAdmin(referer, "new_guest", scriptPath, "" + time());
        }
        String utm_source = getString("utm_source");
        // A request can carry both a referer and utm_source; in that case two guest events are
        // tracked and two messages are sent.
        if (utm_source != null) {
            String utm_campaign = getString("utm_campaign");

            trackEvent("new_guest", utm_source, meta.get("ip"), meta.get("ip"));

            Telegram.sendToAdmin(utm_source, "new_guest", utm_campaign, "" + time());
        }
    }
}
