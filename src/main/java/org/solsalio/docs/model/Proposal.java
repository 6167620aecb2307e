/*
 * Describes one edit proposal for a document and derives where its text is kept. Only
 * originalFile, originalHash, user and time are serialized; Docs fills proposalData and outdated
 * for each request. The storage id is the proposal file path, made of the original's path and
 * name, a proposal subdirectory, and the user with the original's extension.
 */
package org.solsalio.docs.model;

import com.solbevio.gdb.Top;
import com.solbevio.gdb.model.BigArrayCell;
import com.solbevio.gdb.utils.Bytes;

import net.tormevia.utils.Utils;

import org.solsalio.docs.DocsUtils;

public class Proposal implements BigArrayCell, Top.TopId {
    public String originalFile;
    public String originalHash;
    public String user;
    public Long time;
    public String proposalData;
    public boolean outdated;

    @Override
    public byte[] build() {
        Bytes data = new Bytes();
        data.addString64(originalFile);
        data.addString64(originalHash);
        data.addString64(user);
        data.addLong(time);
        return data.getBytes();
    }

    @Override
    public void parse(Bytes data) {
        originalFile = data.readString64();
        originalHash = data.readString64();
        user = data.readString64();
        time = data.readLong();
    }

    @Override
    public String getId() {
        return getProposalFile();
    }

    public String getProposalFile() {
        // The original's extension is kept, so the proposal has the same file type as the
        // document.
        return getProposalDir() + "/" + user + "." + Utils.extractExtension(originalFile);
    }

    public String getProposalDir() {
        String filepath = Utils.extractFilepath(originalFile);
        String filename = Utils.extractFilename(originalFile);
        return filepath + filename + "/" + DocsUtils.PROPOSAL;
    }
}
