/*
 * Stand-in for the entity store library (com.sleepycat.je / com.sleepycat.persist), which cannot be
 * had here. Written from this project's call sites: only the members the project calls.
 */
package com.sleepycat.persist;

import com.sleepycat.persist.evolve.Mutations;

public class StoreConfig {
    public StoreConfig setAllowCreate(boolean allowCreate) {
        return this;
    }

    public StoreConfig setTransactional(boolean transactional) {
        return this;
    }

    public StoreConfig setMutations(Mutations mutations) {
        return this;
    }
}
