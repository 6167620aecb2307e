/*
 * Builds a prefix autocomplete index over two persistent maps: put files a text under each of its
 * prefixes of two or more characters, and get returns the values stored for an exact prefix. A
 * per-value counter in the ".priorities" map supplies the weight.
 */
package com.solbevio.gdb;

import com.solbevio.gdb.model.LongCell;
import com.solbevio.gdb.model.SearchItem;
import com.solbevio.gdb.model.SearchList;

import java.util.ArrayList;
import java.util.List;

public class SearchIndex {

    protected final BigMap<SearchList> listsByPrefix;
    protected final BigMap<LongCell> valueToPriorities;
    
    public SearchIndex(String app, String filename) {
        listsByPrefix = new BigMap<>(app, filename, SearchList.class);
        valueToPriorities = new BigMap<>(app, filename + ".priorities", LongCell.class);
    }

    public void put(String text, String value) {

        LongCell longCell = valueToPriorities.get(value);
        // A null lookup counts as no earlier put, so weights for one value run 1, 2, 3.
        long weight = longCell == null ? 1L : longCell.toLong() + 1L;

        // Starting at i=1 means "abc" is filed under "ab" and "abc" only, and texts shorter than
        // two characters index nothing.
        for (int i = 1; i < text.length(); i++) {
            String substr = text.substring(0, i+1);

            SearchList searchList = listsByPrefix.get(substr);
            if (searchList == null) {
                searchList = new SearchList();
            }
            searchList.put(text, value, weight);
            listsByPrefix.put(substr, searchList);
        }

        valueToPriorities.put(value, new LongCell(weight));
    }

    public List<String> get(String text) {
        List<String> response = new ArrayList<>();
        SearchList searchList = listsByPrefix.get(text);
        if (searchList != null) {
            for (SearchItem item : searchList.getList()) {
                response.add(item.value);
            }
        }
        
        return response;
    }
}
