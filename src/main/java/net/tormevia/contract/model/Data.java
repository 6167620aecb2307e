/*
 * Plain holder that pairs a path with its string value.
 */
package net.tormevia.contract.model;

public class Data {
    public String path;
    public String value;
}
