package com.solbevio.gdb;

import com.solbevio.gdb.model.BigArrayCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps at most maxSize items, greatest first by the comparator, with items told apart by getId().
 */
public class Top<Type extends Top.TopId> {
    public interface TopId extends BigArrayCell {
        public String getId();
    }

    private final BigArray<Type> topStorage;
    private final Comparator<Type> comparator;
    private final int maxSize;

    public Top(String app, String filename, Class<Type> typeClass, Comparator<Type> comparator, int maxSize) {
        topStorage = new BigArray<>(app, filename, typeClass);
        this.comparator = comparator;
        this.maxSize = maxSize;
    }

    public void add(Type item) {
        // Check if item already exists and update it
        for (long i = 0; i < topStorage.size(); i++) {
            Type existing = topStorage.get(i);
            // Null slots are skipped. A matching id is overwritten in place and the list is
            // re-sorted, so size does not grow.
            if (existing != null && existing.getId().equals(item.getId())) {
                topStorage.set(i, item);
                sortTop();
                return;
            }
        }

        // If the storage is not full, add the item
        if (topStorage.size() < maxSize) {
            topStorage.add(item);
        } else {
            // If the storage is full, check if the new item is better than the last (lowest) item
            Type last = topStorage.get(topStorage.size() - 1);
            // The new item must beat the current lowest. A tie with it is rejected, so an equal
            // item never displaces one already held.
            if (comparator.compare(item, last) <= 0) {
                return; // New item is not better, do not add
            }

            // Replace the last (lowest) item with the new item
            topStorage.set(topStorage.size() - 1, item);
        }

        sortTop(); // Sort to maintain the order
    }

    public List<Type> getTop() {
        List<Type> result = new ArrayList<>();
        // Capped at maxSize, and null slots are left out of the result.
        for (long i = 0; i < Math.min(topStorage.size(), maxSize); i++) {
            Type item = topStorage.get(i);
            if (item != null) {
                result.add(item);
            }
        }
        
        return result;
    }

    /**
     * Reads every slot, sorts ascending and reverses to give descending order, then writes back to
     * the same indices, so the count never changes.
     */
    private void sortTop() {
        // Extract items from BigArray to ArrayList for sorting
        List<Type> items = new ArrayList<>();
        for (long i = 0; i < topStorage.size(); i++) {
            items.add(topStorage.get(i));
        }

        // Sort in descending order
        try {
            items.sort(comparator);
            Collections.reverse(items);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Write back sorted items to BigArray
        for (int i = 0; i < items.size(); i++) {
            topStorage.set(i, items.get(i));
        }
    }

    protected void clearTop() {
        topStorage.clear();
    }

}
