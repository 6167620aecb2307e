/*
 * Pairs a subscribe string with an optional unsubscribe string; the one-argument constructor
 * leaves unsubscribe null.
 */
package net.tormevia.servers.model;

public class Subscription {
    public String subscribe;
    public String unsubscribe;

    public Subscription(String subscribe) {
        this.subscribe = subscribe;
    }

    public Subscription(String subscribe, String unsubscribe) {
        this.subscribe = subscribe;
        this.unsubscribe = unsubscribe;
    }
}
