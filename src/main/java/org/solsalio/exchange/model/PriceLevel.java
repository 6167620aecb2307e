/*
 * A price with an amount. percent is not set by the constructor and starts at 0.0.
 */
package org.solsalio.exchange.model;

public class PriceLevel {
    public double price;
    public double amount;
    public double percent;

    public PriceLevel(double price, double amount) {
        this.price = price;
        this.amount = amount;
    }
}
