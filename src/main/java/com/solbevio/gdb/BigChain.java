/*
 * Keeps an append-only history of values for each key. The latest value sits in the inherited map,
 * and each earlier one is appended to a BigArray file named filename + ".history". Every value
 * carries prev_index, the 1-based history slot of its predecessor with 0 meaning none, and
 * history_index, its position in the key's sequence. Readers start at the current value and follow
 * prev_index backwards.
 */
package com.solbevio.gdb;

import com.solbevio.gdb.model.chain.BigChainCell;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class BigChain<Type extends BigChainCell> extends BigMap<Type>{

    public BigArray<Type> history;

    public BigChain(String app, String filename, Class<Type> type) {
        super(app, filename, type);
        history = new BigArray<>(app, filename + ".history", type);
    }

    public void addLast(String key, Type value) {
        Type lastItem = get(key);

        // A new key writes nothing to history; its history_index counts on from a fresh instance,
        // and value's prev_index is left as passed.
        if (lastItem == null) lastItem = values.createValInstance();
        else value.prev_index = history.add(lastItem) + 1;

        value.history_index = lastItem.history_index + 1;
        value.key = key;
        put(key, value);
    }

    public List<Type> getPageReverse(String key, Long offsetFromStart, Long sizeFromOffsetToStart) {
        List<Type> result = new ArrayList<>();
        Type current = get(key);
        if (current == null) return result;

        // offsetFromStart is a history_index; null or not above zero means start at the latest
        // value, and anything beyond it returns an empty list.
        if (offsetFromStart == null || offsetFromStart <= 0) offsetFromStart = current.history_index;
        if (offsetFromStart > current.history_index) return result;

        // With the latest at 10, offset 7 and size 3, this skips 10, 9 and 8, and the next loop
        // returns 7, 6 and 5.
        while (current != null && current.history_index > offsetFromStart) {
            if (current.prev_index == 0) {
                current = null;
                continue;
            }
            current = history.get(current.prev_index - 1);
        }

        while (current != null && result.size() < sizeFromOffsetToStart) {
            result.add(current);
            if (current.prev_index == 0) {
                current = null;
                continue;
            }
            current = history.get(current.prev_index - 1);
        }

        return result;
    }

    public long getCount(String key) {
        Type lastItem = get(key);
        // The latest value's history_index serves as the number of values stored for the key.
        return lastItem == null ? 0 : lastItem.history_index;
    }

    public Type getLast(String key) {
        List<Type> last = getListFromEnd(key, 1L);
        return !last.isEmpty() ? last.get(0) : null;
    }

    public List<Type> getListFromEnd(String key, Long size) {
        List<Type> result = new ArrayList<>();
        Type lastValue = get(key);
        if (lastValue == null) return result;
        result.add(lastValue);
        size--;
        try {
            // Stops at the chain's start or when size runs out; a read failure prints and returns
            // what was collected.
            while (lastValue.prev_index != 0 && size > 0) {
                lastValue = history.get(lastValue.prev_index - 1);
                result.add(lastValue);
                size--;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void forEachFromEnd(String key, Consumer<Type> callback) {
        Type current = get(key);
        if (current != null) callback.accept(current);
        else return;

        // Stops at the first failing history read after printing it. A failing callback throws.
        while (current.prev_index != 0) {
            try {
                current = history.get(current.prev_index - 1);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            callback.accept(current);
        }
    }

}
