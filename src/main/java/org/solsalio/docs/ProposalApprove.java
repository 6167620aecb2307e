package org.solsalio.docs;

import net.tormevia.utils.Utils;

import org.solsalio.docs.model.Proposal;

public class ProposalApprove extends DocsUtils {
    @Override
    public void run() {
        String proposalFile = getRequired("proposalFile");
        Proposal proposal = getProposal(proposalFile);

        if (proposal == null) {
            Utils.error("proposalFile is not valid");
            return;
        }

        Utils.writeFile(proposal.originalFile, Utils.readFile(proposal.getProposalFile()));

        Utils.deleteDirRecursively(proposal.getProposalDir());
    }
}
