/*
 * Stand-in for the entity store library (com.sleepycat.je / com.sleepycat.persist), which cannot be
 * had here. Written from this project's call sites: only the members the project calls.
 */
package com.sleepycat.je;

/** Every write of the stand-in reaches its file before it returns, whatever is asked here. */
public class Durability {
    public enum SyncPolicy { SYNC, NO_SYNC, WRITE_NO_SYNC }

    public enum ReplicaAckPolicy { ALL, NONE, SIMPLE_MAJORITY }

    public Durability(SyncPolicy localSync, SyncPolicy replicaSync, ReplicaAckPolicy replicaAck) {
    }
}
