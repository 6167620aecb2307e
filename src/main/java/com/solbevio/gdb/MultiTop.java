/*
 * Keeps one Top per id, created on first use and stored under app + "/mtop_" + dir with the id as
 * its name. All of them share one type, comparator and max. Instances stay in a HashMap for this
 * object's lifetime, so each id builds its Top once.
 */
package com.solbevio.gdb;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiTop<T extends Top.TopId> {

    private final Map<String, Top<T>> cache = new HashMap<>();
    private final Comparator<T> comparator;
    private final int max;
    private final Class<T> type;
    private final String app;
    private final String dir;

    public MultiTop(String app, String dir, Class<T> type, Comparator<T> comparator, int max) {
        this.app = app;
        this.dir = dir;
        this.type = type;
        this.comparator = comparator;
        this.max = max;
    }

    /**
     * getTop and clearTop also go through here, so even reading an unknown id creates its Top.
     */
    private Top<T> getOrCreateTop(String id) {
        return cache.computeIfAbsent(id, topId -> new Top<>(app + "/mtop_" + dir, topId, type, comparator, max));
    }

    public void put(String id, T item) {
        Top<T> top = getOrCreateTop(id);
        top.add(item);
    }

    public List<T> getTop(String id) {
        return getOrCreateTop(id).getTop();
    }

    public void clearTop(String id) {
        getOrCreateTop(id).clearTop();
    }

}
