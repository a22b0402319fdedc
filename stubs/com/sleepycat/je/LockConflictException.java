/*
 * Stand-in for the entity store library (com.sleepycat.je / com.sleepycat.persist), which cannot be
 * had here. Written from this project's call sites: only the members the project calls.
 */
package com.sleepycat.je;

/** Never thrown by the stand-in: it takes no locks that can time out. */
public class LockConflictException extends DatabaseException {
    public LockConflictException(String message) {
        super(message, null);
    }
}
