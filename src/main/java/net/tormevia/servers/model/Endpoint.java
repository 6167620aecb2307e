/*
 * Declares run and commit, which Post.run calls in that order.
 */
package net.tormevia.servers.model;

public interface Endpoint {
    public void run();
    public void commit();
}
