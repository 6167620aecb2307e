/*
 * Stores fixed-size cells back to back in a block file, reading and writing them by index. Parsed
 * cells are cached in memory. Cell size is measured once from a freshly built instance, and index
 * i lives at byte offset i × cellSize. The cache is bounded by a queue of recent accesses whose
 * length adapts every five seconds to the request rate; a cell stays cached while any of its
 * accesses remain queued. get, set and add lock the instance and each records an access.
 */
package com.solbevio.gdb;

import com.solbevio.gdb.model.BigArrayCell;
import com.solbevio.gdb.utils.Bytes;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class BigArray<Type extends BigArrayCell> extends BigFile {

    private final Class<Type> type;
    private final long cellSize;
    private final Map<Long, Type> cache;
    /**
     * Indices in access order, duplicates included; its length is held to maxQueueSize.
     */
    private final Deque<Long> recentRequests;
    /**
     * How many times each index appears in recentRequests.
     */
    private final Map<Long, Integer> requestCounts;
    private int maxQueueSize;

    private final int initialCacheSize;
    private long lastIntervalStart = System.currentTimeMillis();
    private int requestsThisInterval = 0;
    private double requestsPerInterval = 0;
    private final long INTERVAL_MS = 5000;

    public BigArray(String app, String filename, Class<Type> type) {
        this(app, filename, type, Long.MAX_VALUE, 50);
    }

    public BigArray(String app, String filename, Class<Type> type, Long maxBlocks) {
        this(app, filename, type, maxBlocks, 50);
    }

    public BigArray(String app, String filename, Class<Type> type, Long maxBlocks, int initialCacheSize) {
        super(app, filename, maxBlocks);
        this.type = type;
        // Offsets assume every built cell has this length; a zero length is rejected because
        // size() and add divide by it.
        this.cellSize = createValInstance().build().length;
        if (this.cellSize == 0) throw new NullPointerException();
        this.cache = new HashMap<>();
        this.recentRequests = new ArrayDeque<>();
        this.requestCounts = new HashMap<>();
        this.initialCacheSize = initialCacheSize;
        this.maxQueueSize = initialCacheSize;
    }

    public Type createValInstance() {
        try {
            // Needs an accessible no-argument constructor; reflection failures are rethrown
            // unchecked.
            return type.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public Type get(long index) {
        synchronized (this) {
            recordAccess(index);

            Type cached = cache.get(index);
            // Callers get a build/parse copy, so changing the returned cell does not alter the
            // cached one.
            if (cached != null) return cloneCell(cached);

            Type result = createValInstance();
            // readBytes gives null when the cell would end past fileSize, so any index at or
            // beyond size() returns null.
            byte[] data = readBytes(index * cellSize, cellSize);
            if (data != null) {
                result.parse(new Bytes(data));
                cache.put(index, result);
                return cloneCell(result);
            }
            return null;
        }
    }

    private Type cloneCell(Type cell) {
        byte[] bytes = cell.build();
        Type copy = createValInstance();
        copy.parse(new Bytes(bytes));
        return copy;
    }

    public void set(long index, Type obj) {
        synchronized (this) {
            writeBytes(index * cellSize, obj.build());
            cache.put(index, obj);
            recordAccess(index);
        }
    }

    public long add(Type obj) {
        synchronized (this) {
            // addBytes returns the size after appending; with cellSize 16 and an empty file it
            // returns 16, giving index 16/16 − 1 = 0, and the next add gives 32/16 − 1 = 1.
            long idx = super.addBytes(obj.build()) / cellSize - 1;
            cache.put(idx, obj);
            recordAccess(idx);
            return idx;
        }
    }

    public long size() {
        // Integer division counts only whole cells.
        return fileSize / cellSize;
    }

    public long nextId() {
        return size();
    }

    /** Tracks access frequency and adapts the cache size to the request rate of the last interval. */
    private void recordAccess(long index) {
        // The count includes the current access, and rates are recomputed only when an access
        // arrives after the interval has passed.
        requestsThisInterval++;
        long now = System.currentTimeMillis();
        if (now - lastIntervalStart >= INTERVAL_MS) {
            requestsPerInterval = requestsThisInterval;
            requestsThisInterval = 0;
            lastIntervalStart = now;

            // With maxQueueSize 50, 120 requests grow it to 144; a later interval of 30 requests
            // (below 72) shrinks it to max(50, 72) = 72.
            if (requestsPerInterval > maxQueueSize) maxQueueSize = (int) (requestsPerInterval * 1.2);
            else if (requestsPerInterval < maxQueueSize / 2 && maxQueueSize > initialCacheSize)
                maxQueueSize = Math.max(initialCacheSize, maxQueueSize / 2);

            // A shrunk limit evicts at once, before the new access is queued.
            enforceCacheLimit();
        }
        recentRequests.addLast(index);
        Integer count = requestCounts.get(index);
        requestCounts.put(index, count == null ? 1 : count + 1);
        enforceCacheLimit();
    }

    /** Drops the oldest requests; a cell leaves the cache once it has no requests left in the queue. */
    private void enforceCacheLimit() {
        while (recentRequests.size() > maxQueueSize) {
            Long removed = recentRequests.removeFirst();
            Integer count = requestCounts.get(removed);
            if (count != null) {
                // A count of 1 means this was the index's last queued access, so the cell leaves
                // the cache.
                if (count <= 1) {
                    requestCounts.remove(removed);
                    cache.remove(removed);
                } else requestCounts.put(removed, count - 1);
            }
        }
    }
}
