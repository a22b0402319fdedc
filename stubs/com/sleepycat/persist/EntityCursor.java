/*
 * Stand-in for the entity store library (com.sleepycat.je / com.sleepycat.persist), which cannot be
 * had here. Written from this project's call sites: only the members the project calls.
 */
package com.sleepycat.persist;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * Runs over the records as they were when it was opened, in key order; writes made while it is
 * open do not disturb it.
 */
public class EntityCursor<V> implements Iterable<V> {
    private final List<byte[]> rows;
    private final Predicate<Object> filter;

    EntityCursor(List<byte[]> rows, Predicate<Object> filter) {
        this.rows = rows;
        this.filter = filter;
    }

    @Override
    public Iterator<V> iterator() {
        return new Iterator<V>() {
            private int next = 0;
            private V ahead;

            @Override
            @SuppressWarnings("unchecked")
            public boolean hasNext() {
                while (ahead == null && next < rows.size()) {
                    Object v = Table.decode(rows.get(next++));
                    if (filter == null || filter.test(v)) {
                        ahead = (V) v;
                    }
                }
                return ahead != null;
            }

            @Override
            public V next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                V v = ahead;
                ahead = null;
                return v;
            }
        };
    }

    public void close() {
    }
}
