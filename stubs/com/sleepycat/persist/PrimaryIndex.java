/*
 * Stand-in for the entity store library (com.sleepycat.je / com.sleepycat.persist), which cannot be
 * had here. Written from this project's call sites: only the members the project calls.
 */
package com.sleepycat.persist;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;

public class PrimaryIndex<PK, E> {
    final Table table;

    PrimaryIndex(Table table) {
        this.table = table;
    }

    @SuppressWarnings("unchecked")
    public E get(PK key) {
        return key == null ? null : (E) table.get(key);
    }

    public E get(Transaction txn, PK key, Object lockMode) {
        return get(key);
    }

    /** Inserts the entity or replaces the one stored under its key; returns the replaced one. */
    @SuppressWarnings("unchecked")
    public E put(E entity) {
        return (E) table.put(entity);
    }

    public E put(Transaction txn, E entity) {
        return put(entity);
    }

    public boolean delete(PK key) {
        return key != null && table.delete(key);
    }

    public boolean delete(Transaction txn, PK key) {
        return delete(key);
    }

    public EntityCursor<E> entities() {
        return new EntityCursor<E>(table.snapshot(), null);
    }

    public EntityCursor<E> entities(Transaction txn, CursorConfig config) {
        return entities();
    }

    public long count() {
        return table.count();
    }
}
