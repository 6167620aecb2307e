/*
 * Lets the admin accept a proposal. The proposal text replaces the original file, then the
 * proposal file is deleted. This drops the proposal from every later listing, while its stored
 * record remains.
 */
package org.solsalio.docs;

import net.tormevia.token.Send;
import net.tormevia.utils.Utils;

import org.solsalio.docs.model.Proposal;
import org.solsalio.telegram.Telegram;

public class ProposalApprove extends DocsUtils {
    @Override
    public void run() {
        String proposalFile = getRequired("proposalFile");
        Proposal proposal = getProposal(proposalFile);
        String address = getRequired("address");

        // Only the admin approves, proving its address with a pass of one of its accounts.
        if (!address.equals(Telegram.ADMIN_ADDRESS)) Utils.error("access denied");
        Send.request(getRequired("domain"), address, address, 0.0, getRequired("pass"), null);

        if (proposal == null) {
            Utils.error("proposalFile is not valid");
            return;
        }

        // The copy must come before the delete, as the proposal file is the only place the text is
        // read from.
        Utils.writeFile(proposal.originalFile, Utils.readFile(proposal.getProposalFile()));

        Utils.deleteFile(proposal.getProposalFile());
    }
}
