/*
 * Plain holder for one search hit: the full indexed text, the value returned for it and its
 * weight.
 */
package com.solbevio.gdb.model;

public class SearchItem {
    public String key;

    public String value;

    public Long weight;

    public SearchItem(String key, String value, Long weight) {
        this.key = key;
        this.value = value;
        this.weight = weight;
    }
}
