/*
 * Manual check of BigChain64: adds three values under one key, then prints the key and value
 * arrays, the history array and the last two strings for that key.
 */
package com.solbevio.gdb.tests;

import com.solbevio.gdb.BigChain64;

public class BigChainTest {

    public static void main(String[] args) {
        // The timestamp makes the filename differ on each run.
        BigChain64 bigChain = new BigChain64("tests", "test" + System.currentTimeMillis());

        for (int i = 0; i < 3; i++) {
            bigChain.addLast("key", "value" + i);
        }

        for (int i=1; i<bigChain.size(); i++) {
            System.out.println(bigChain.keys.get(i).key + " " + bigChain.values.get(i).toString());
        }
        for (int i=0; i<bigChain.history.size(); i++) {
            System.out.println(bigChain.history.get(i).key + " " + bigChain.history.get(i).toString());
        }

        System.out.println(bigChain.getStringsFromEnd("key", 2L));
    }
}
