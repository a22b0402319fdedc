/*
 * Stand-in for the entity store library (com.sleepycat.je / com.sleepycat.persist), which cannot be
 * had here. Written from this project's call sites: only the members the project calls.
 */
package com.sleepycat.persist;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.persist.model.SecondaryKey;

import java.lang.reflect.Field;

/**
 * Entities stored under the environment's directory, one file per entity class. Handles on the same
 * directory and store name share their data.
 */
public class EntityStore {
    private final Environment env;
    private final String name;

    public EntityStore(Environment env, String name, StoreConfig config) {
        this.env = env;
        this.name = name;
    }

    /** The key class only names the key type; records are held per entity class. */
    public <PK, E> PrimaryIndex<PK, E> getPrimaryIndex(Class<PK> keyClass, Class<E> entityClass) {
        return new PrimaryIndex<PK, E>(Table.open(env.getHome(), name, entityClass));
    }

    public <SK, PK, E> SecondaryIndex<SK, PK, E> getSecondaryIndex(PrimaryIndex<PK, E> primary,
            Class<SK> keyClass, String keyName) {
        Field field = Table.findField(primary.table.entityClass(), keyName);
        if (field == null || !field.isAnnotationPresent(SecondaryKey.class)) {
            throw new DatabaseException("No secondary key " + keyName, null);
        }
        return new SecondaryIndex<SK, PK, E>(primary, field);
    }

    public void close() {
    }
}
