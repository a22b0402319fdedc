/*
 * Stand-in for the entity store library (com.sleepycat.je / com.sleepycat.persist), which cannot be
 * had here. Written from this project's call sites: only the members the project calls.
 */
package com.sleepycat.je;

import java.util.concurrent.TimeUnit;

/** The stand-in always creates its files and needs no locking settings. */
public class EnvironmentConfig {
    public EnvironmentConfig setAllowCreate(boolean allowCreate) {
        return this;
    }

    public EnvironmentConfig setTransactional(boolean transactional) {
        return this;
    }

    public EnvironmentConfig setLockTimeout(long timeout, TimeUnit unit) {
        return this;
    }
}
