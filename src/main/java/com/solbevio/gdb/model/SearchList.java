/*
 * Keeps up to ten search hits for one prefix, with the key just put first and the rest by
 * descending weight. It serializes to a fixed ten-slot record, so every stored list has the same
 * byte layout.
 */
package com.solbevio.gdb.model;

import com.solbevio.gdb.utils.Bytes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.tormevia.utils.Utils;

public class SearchList implements BigArrayCell {

    private List<SearchItem> items = new ArrayList<>();

    public void put(String key, String value, Long weight) {
        if (!Utils.isNotEmpty(key) || !Utils.isNotEmpty(value)) return;

        weight = weight == null ? 1L : weight.longValue();

        boolean isExist = false;
        for (SearchItem item : items) {
            if (item.key.equals(key)) {
                // A repeated key gains only one weight point; the passed weight and the new value
                // are not used.
                item.weight++;
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            items.add(new SearchItem(key, value, weight));
        }

        // exact key match first, then by weight
        Collections.sort(items, (o1, o2) -> {
            // Example: list [a:5, b:3], then putting new key c with weight 1 gives [c:1, a:5,
            // b:3].
            boolean o1Matches = o1.key.equals(key);
            boolean o2Matches = o2.key.equals(key);

            if (o1Matches && !o2Matches) {
                return -1;
            } else if (!o1Matches && o2Matches) {
                return 1;
            } else {
                // Items equal on the key match are ordered by descending weight.
                return Long.compare(o2.weight, o1.weight);
            }
        });

        // remove last item if list is full
        if (items.size() > 10) {
            // Each put adds at most one item, so one removal brings a ten-item list back to ten.
            items.remove(items.size() - 1);
        }  
    }
    
    @Override
    public byte[] build() {
        Bytes bytes = new Bytes();
        for (int i=0; i<10; i++) {
            // Missing slots are written as nulls, so the record always holds ten key, value,
            // weight triples.
            SearchItem searchItem = i < items.size() ? items.get(i) : null;
            bytes.addString32(searchItem != null ? searchItem.key : null);
            bytes.addString32(searchItem != null ? searchItem.value : null);
            bytes.addLong(searchItem != null ? searchItem.weight : null);
        }

        return bytes.getBytes();
    }

    @Override
    public void parse(Bytes data) {
        for (int i=0; i<10; i++) {
            SearchItem item = new SearchItem(data.readString32(), data.readString32(), data.readLong());
            // Slots with an empty key are the padding written by build and are dropped.
            if (Utils.isNotEmpty(item.key)) {
                items.add(item);
            }
        }
    }

    public List<SearchItem> getList() {
        return items;
    }
}
