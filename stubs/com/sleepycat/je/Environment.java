/*
 * Stand-in for the entity store library (com.sleepycat.je / com.sleepycat.persist), which cannot be
 * had here. Written from this project's call sites: only the members the project calls.
 */
package com.sleepycat.je;

import java.io.File;

/** Names the directory the entity stores keep their files in; it must exist. */
public class Environment {
    private final File home;

    public Environment(File home, EnvironmentConfig config) {
        if (!home.isDirectory()) {
            throw new DatabaseException("Environment home is not a directory: " + home, null);
        }
        this.home = home;
    }

    public File getHome() {
        return home;
    }

    public Transaction beginTransaction(Transaction parent, TransactionConfig config) {
        return new Transaction();
    }

    public void close() {
    }
}
