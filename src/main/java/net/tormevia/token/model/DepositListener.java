/*
 * Callback that receives a single Transaction through run.
 */
package net.tormevia.token.model;

public interface DepositListener {
    public void run(Transaction obj);
}
