/*
 * Loops until the thread is interrupted. Each pass walks the tokens of Send.topMining and skips
 * any that are not mining tokens. For each remaining token it registers the NodeInit user's
 * account, searches for a nonce at tariff 0.0001, and sends that nonce to the user. A pass with no
 * successful send sleeps 100 ms before the next one.
 */
package net.tormevia.contract.tests;

import net.tormevia.NodeInit;
import net.tormevia.contract.MiningInfo;
import net.tormevia.token.Send;
import net.tormevia.token.model.Token;

import org.solsalio.miner.Miner;

/**
 * Mines this node's mining tokens until interrupted. The user of NodeInit pays the gas and takes
 * the reward. masterNode "localhost" is this node, the only one it mines on.
 */
public class SimpleMiner implements Runnable {

    final String masterNode;

    public SimpleMiner(String masterNode) {
        this.masterNode = masterNode;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            boolean mined = false;
            for (Token token : Send.topMining.getTop()) {
                if (!token.getIsMiningToken()) continue;
                try {
                    // If this call throws, the token is skipped for this pass without any log
                    // line.
                    MiningInfo.request(token.domain);
                } catch (Exception e) {
                    continue;
                }
                try {
                    Send.regAccount(token.domain, NodeInit.USER_ADDRESS, NodeInit.USER_PASSWORD);
                    Long nonce = Miner.calcNonceByTariff(token.domain, 0.0001);
                    // Checked right after the nonce search, so an interrupt that arrives during
                    // the search stops the loop before anything is sent.
                    if (Thread.currentThread().isInterrupted()) return;
                    // A null nonce skips the token and leaves mined unchanged.
                    if (nonce == null) continue;
                    Miner.sendToUser(token.domain, NodeInit.USER_ADDRESS, NodeInit.USER_PASSWORD, nonce);
                    mined = true;
                } catch (Exception e) {
                    // Failures in registration, the nonce search or the send are printed, and the
                    // loop moves on to the next token.
                    System.out.println("nonce rejected for " + token.domain + ": " + e.getMessage());
                }
            }
            // The sleep runs only after a pass that sent nothing, so an empty or failing top list
            // does not spin. An interrupt during the sleep ends run.
            if (!mined) try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
