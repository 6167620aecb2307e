/*
 * Documentation and landing layer above Crafting. It maps nine paths to new handlers: the docs
 * editor; proposal add, list and approve; the landing page and profile; and the sitemap, robots
 * and settings files. Everything else goes to Crafting.
 */
package org.solsalio;

import net.tormevia.servers.model.Post;

import org.solsalio.docs.Landing;
import org.solsalio.docs.Profile;
import org.solsalio.docs.ProposalAdd;
import org.solsalio.docs.ProposalApprove;
import org.solsalio.docs.Proposals;
import org.solsalio.docs.Robots;
import org.solsalio.docs.SettingsInfo;
import org.solsalio.docs.SiteMap;

public class Docs extends Crafting {
    public Docs(String masterNode) throws Exception {
        super(masterNode);
    }

    @Override
    public Post getEndpoint(String path) {
        switch (path) {
            case "mfm-landing/docs/edit":
                // The name is fully qualified because this class is itself named Docs and would
                // otherwise shadow the handler.
                return new org.solsalio.docs.Docs();
            case "mfm-docs/proposal":
                return new ProposalAdd();
            case "mfm-docs/proposals":
                return new Proposals();
            case "mfm-docs/approve":
                return new ProposalApprove();
            // This path, robots.txt and settings.ini are matched bare, without the mfm- prefix
            // that the other paths use.
            case "sitemap.xml":
                return new SiteMap();
            case "mfm-landing":
                return new Landing();
            case "robots.txt":
                return new Robots();
            case "settings.ini":
                return new SettingsInfo();
            case "mfm-landing/profile":
                return new Profile();
        }
        return super.getEndpoint(path);
    }
}
