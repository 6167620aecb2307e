/*
 * Manual check of BigMap: one LongCell is put under two keys, changed between the puts, then read
 * back by the first key.
 */
package com.solbevio.gdb.tests;

import com.solbevio.gdb.BigMap;
import com.solbevio.gdb.model.LongCell;

public class BigMapTest {

    public static void main(String[] args) {
        BigMap<LongCell> map = new BigMap<>("tests", "BigMap", LongCell.class);

        LongCell longCell = new LongCell(132L);
        map.put("keyd", longCell);

        longCell.value = 123L;
        map.put("sef3", longCell);

        longCell = map.get("keyd");

        System.out.println(longCell.value);
    }

}
