/*
 * Stand-in for the entity store library (com.sleepycat.je / com.sleepycat.persist), which cannot be
 * had here. Written from this project's call sites: only the members the project calls.
 */
package com.sleepycat.je;

/** Cursors of the stand-in never wait on writers, so read-uncommitted is how they always read. */
public class CursorConfig {
    public CursorConfig setReadUncommitted(boolean readUncommitted) {
        return this;
    }
}
