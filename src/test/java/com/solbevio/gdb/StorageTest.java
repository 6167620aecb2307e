/*
 * Exercises the storage layer: Bytes field layouts, BigMap, BigChain64, Top and MultiTop,
 * SearchIndex and BigFile. Each test works under app "tests" with a fresh file name. Most tests
 * then reopen the structure to check that the stored state survives reloading.
 */
package com.solbevio.gdb;

import com.solbevio.gdb.model.LongCell;
import com.solbevio.gdb.model.chain.String64ChainCell;
import com.solbevio.gdb.utils.Bytes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.tormevia.token.model.Account;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StorageTest {

    /**
     * The nanoTime suffix keeps each test's files apart from those of other tests and earlier
     * runs.
     */
    static String name(String prefix) {
        return prefix + System.nanoTime();
    }

    @Test
    void bytesRoundTripEveryFieldKind() {
        Bytes bytes = new Bytes();
        bytes.addLong(5L);
        bytes.addLong(null);
        bytes.addDouble(1.5);
        bytes.addDouble(null);
        // Nine ASCII bytes are cut to the first eight, so the value reads back as "12345678".
        bytes.addString8("123456789");
        // An empty string and null are both written as zeros and both read back as null.
        bytes.addString32("");
        bytes.addString64(null);
        // "über" is five UTF-8 bytes, padded to 128.
        bytes.addString128("über");
        // A Bytes built from existing bytes appends after them, because its length starts at their
        // length.
        Bytes extended = new Bytes(bytes.getBytes());
        extended.addLong(7L);
        // 8 + 8 + 8 + 8 + 8 + 32 + 64 + 128 + 8 = 272 bytes: every field has a fixed width
        // whatever its content.
        assertEquals(8 + 8 + 8 + 8 + 8 + 32 + 64 + 128 + 8, extended.getBytes().length);

        Bytes read = new Bytes(extended.getBytes());
        assertEquals(5L, read.readLong());
        // A null long is stored as 0 and reads back as 0, not null.
        assertEquals(0L, read.readLong());
        assertEquals(1.5, read.readDouble());
        assertEquals(0.0, read.readDouble());
        assertEquals("12345678", read.readString8());
        assertNull(read.readString32());
        assertNull(read.readString64());
        assertEquals("über", read.readString128());
        assertEquals(7L, read.readLong());

        Account account = new Account();
        account.domain = "usdt";
        account.address = "Vaddress";
        // An empty delegate and a prev_key that was never set both read back as null.
        account.delegate = "";
        account.balance = 2.5;
        Account parsed = new Account();
        parsed.parse(new Bytes(account.build()));
        assertNull(parsed.delegate);
        assertNull(parsed.prev_key);
        assertEquals(2.5, parsed.balance);
        // An account's record length does not depend on its contents (296 bytes).
        assertEquals(account.build().length, new Account().build().length);
    }

    @Test
    void bigMapKeepsSlotZeroOverwritesAndReopens() {
        String file = name("map");
        // A new map starts with only the reserved slot 0, so a lookup finds nothing.
        BigMap<LongCell> map = new BigMap<>("tests", file, LongCell.class);
        assertNull(map.get("a"));
        map.put("a", new LongCell(1));
        map.put("b", new LongCell(2));
        map.put("a", new LongCell(3));
        // 3 = slot 0 plus "a" and "b": overwriting "a" reuses its slot.
        assertEquals(3, map.size());
        assertEquals(3L, map.get("a").value);
        assertTrue(map.containsKey("b"));
        assertFalse(map.containsKey("c"));
        List<String> keys = new ArrayList<>();
        // Starting at 1 skips the reserved slot. Keys come back in insertion order.
        for (int i = 1; i < map.values.size(); i++) keys.add(map.keys.get(i).key);
        assertEquals(List.of("a", "b"), keys);

        // Reopening rebuilds the index from the keys file.
        BigMap<LongCell> reopened = new BigMap<>("tests", file, LongCell.class);
        assertEquals(3L, reopened.get("a").value);
        assertEquals(2L, reopened.get("b").value);
        reopened.put("c", new LongCell(4));
        // "c" takes slot 3, so the size becomes 4.
        assertEquals(4, reopened.size());
    }

    @Test
    void bigChainPagesHistoryNewestFirstAcrossRestarts() {
        String file = name("chain");
        BigChain64 chain = new BigChain64("tests", file);
        for (int i = 1; i <= 5; i++) chain.addLast("key", "v" + i);
        chain.addLast("other", "x");
        assertEquals("v5", chain.getLastString("key"));
        // Values come newest first, limited to two.
        assertEquals(List.of("v5", "v4"), chain.getStringsFromEnd("key", 2));

        BigChain64 reopened = new BigChain64("tests", file);
        assertEquals(5, reopened.getCount("key"));
        List<String> page = new ArrayList<>();
        // With five entries for "key", the arguments 3 and 2 give v3 then v2.
        for (String64ChainCell cell : reopened.getPageReverse("key", 3L, 2L)) page.add(cell.value);
        assertEquals(List.of("v3", "v2"), page);
        // A start past the five entries gives an empty page.
        assertTrue(reopened.getPageReverse("key", 9L, 2L).isEmpty());
        // A missing key returns the given default.
        assertEquals("d", reopened.getLastString("missing", "d"));
    }

    @Test
    void topKeepsTheGreatestAndMultiTopOnePerId() {
        String file = name("top");
        Top<Account> top = new Top<>("tests", file, Account.class, Comparator.comparingDouble(a -> a.balance), 3);
        for (double balance : new double[]{5, 1, 9, 3}) top.add(account("a" + balance, balance));
        // "a1.0" is re-added with balance 7, replacing its balance of 1. The top three by balance
        // are then 9, 7 and 5, giving a9.0, a1.0, a5.0.
        top.add(account("a1.0", 7));
        assertEquals(List.of("a9.0", "a1.0", "a5.0"), ids(top.getTop()));
        top.add(account("tie", 5));
        // "tie" only equals the lowest balance, 5, and does not displace a5.0. A reopened top
        // shows the same list, so the state was stored.
        assertEquals(List.of("a9.0", "a1.0", "a5.0"), ids(new Top<>("tests", file, Account.class, Comparator.comparingDouble(a -> a.balance), 3).getTop()));

        MultiTop<Account> multi = new MultiTop<>("tests", name("multi"), Account.class, Comparator.comparingDouble(a -> a.balance), 2);
        multi.put("x", account("p", 1));
        multi.put("y", account("q", 2));
        // MultiTop keeps a separate list for each key, so x and y each see only their own account.
        assertEquals(List.of("p"), ids(multi.getTop("x")));
        assertEquals(List.of("q"), ids(multi.getTop("y")));
    }

    @Test
    void searchIndexFindsByPrefixWithTheLatestPutFirst() {
        String file = name("search");
        SearchIndex index = new SearchIndex("tests", file);
        index.put("cat", "cat");
        index.put("car", "car");
        // The latest put comes first: car before cat.
        assertEquals(List.of("car", "cat"), index.get("ca"));
        assertEquals(List.of("cat"), index.get("cat"));
        // A one-character query finds nothing.
        assertTrue(index.get("c").isEmpty());
        // A reopened index gives the same results.
        assertEquals(List.of("car", "cat"), new SearchIndex("tests", file).get("ca"));
    }

    @Test
    void searchListKeepsTheHeaviestWhenFull() {
        SearchIndex index = new SearchIndex("tests", name("full"));
        for (int i = 0; i < 3; i++) index.put("xaheavy", "heavy");
        for (int i = 0; i < 10; i++) index.put("xa" + i, "v" + i);
        // After ten more puts under "xa", the thrice-put "heavy" is still in the list, right after
        // the latest value v9.
        assertEquals(List.of("v9", "heavy"), index.get("xa").subList(0, 2));
    }

    @Test
    void bigFileBlocksKeepTheirSizeAndDataAndAppendsDoNotOverlap() throws Exception {
        String file = name("blocks");
        BigFile full = new BigFile("tests", file);
        full.addBytes(new byte[(int) full.BLOCK_SIZE]);
        // Writing exactly one block, then reopening, reports a file size of one block.
        assertEquals(full.BLOCK_SIZE, new BigFile("tests", file).fileSize);

        BigFile limited = new BigFile("tests", name("limited"), 2L);
        // Appends two blocks plus four bytes, then writes at offset 0 and reads the same three
        // bytes back.
        limited.addBytes(new byte[(int) (2 * limited.BLOCK_SIZE) + 4]);
        limited.writeBytes(0, new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, limited.readBytes(0, 3));

        BigFile shared = new BigFile("tests", name("shared"));
        List<Long> ends = java.util.Collections.synchronizedList(new ArrayList<>());
        // Two threads each append 500 eight-byte chunks to the same file.
        Runnable append = () -> { for (int i = 0; i < 500; i++) ends.add(shared.addBytes(new byte[8])); };
        Thread other = new Thread(append);
        other.start();
        append.run();
        other.join();
        assertEquals(8000L, shared.fileSize);
        // 8000 bytes in total and 1000 distinct results show that no two appends got the same
        // place.
        assertEquals(1000, new java.util.HashSet<>(ends).size());
    }

    /**
     * Builds an account with only an address and a balance, enough for Top ordering by balance.
     */
    static Account account(String address, double balance) {
        Account account = new Account();
        account.address = address;
        account.balance = balance;
        return account;
    }

    /**
     * Maps accounts to their ids, which are their addresses.
     */
    static List<String> ids(List<Account> accounts) {
        List<String> ids = new ArrayList<>();
        for (Account account : accounts) ids.add(account.getId());
        return ids;
    }
}
