/*
 * Stand-in for the entity store library (com.sleepycat.je / com.sleepycat.persist), which cannot be
 * had here. Written from this project's call sites: only the members the project calls.
 */
package com.sleepycat.persist;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;

import java.util.function.Predicate;

/** The entities of one secondary key value, in primary key order. */
public class EntityIndex<PK, E> {
    private final Table table;
    private final Predicate<Object> filter;

    EntityIndex(Table table, Predicate<Object> filter) {
        this.table = table;
        this.filter = filter;
    }

    public EntityCursor<E> entities() {
        return new EntityCursor<E>(table.snapshot(), filter);
    }

    public EntityCursor<E> entities(Transaction txn, CursorConfig config) {
        return entities();
    }
}
