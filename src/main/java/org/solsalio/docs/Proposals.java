/*
 * Lists a page of proposals for one original file, newest first, keeping only those whose file
 * still exists. Unlike Docs, it neither loads the proposed text nor marks outdated ones.
 * originalFile must be given as stored, including the docs directory prefix.
 */
package org.solsalio.docs;

import java.util.List;

import net.tormevia.servers.model.Get;

import org.solsalio.docs.model.Proposal;

public class Proposals extends Get {
    @Override
    public Response get() {
        String originalFile = getRequired("originalFile");
        Long offset = getLong("offset", 0L);
        Long size = getLong("size", 10L);

        Response response = new Response();
        response.proposals = DocsUtils.getProposals(originalFile, offset, size);
        return response;
    }

    public class Response extends Get.Response {
        public List<Proposal> proposals;
    }
}
