/*
 * Stand-in for the entity store library (com.sleepycat.je / com.sleepycat.persist), which cannot be
 * had here. Written from this project's call sites: only the members the project calls.
 */
package com.sleepycat.persist;

import com.sleepycat.je.DatabaseException;

import java.lang.reflect.Field;
import java.util.Objects;

/** Finds the entities of a primary index whose secondary key field holds a given value. */
public class SecondaryIndex<SK, PK, E> {
    private final PrimaryIndex<PK, E> primary;
    private final Field field;

    SecondaryIndex(PrimaryIndex<PK, E> primary, Field field) {
        this.primary = primary;
        this.field = field;
    }

    public EntityIndex<PK, E> subIndex(SK key) {
        return new EntityIndex<PK, E>(primary.table, entity -> {
            try {
                return Objects.equals(field.get(entity), key);
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Cannot read " + field, e);
            }
        });
    }
}
