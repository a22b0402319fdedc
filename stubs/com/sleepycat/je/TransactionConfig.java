/*
 * Stand-in for the entity store library (com.sleepycat.je / com.sleepycat.persist), which cannot be
 * had here. Written from this project's call sites: only the members the project calls.
 */
package com.sleepycat.je;

public class TransactionConfig {
    public TransactionConfig setDurability(Durability durability) {
        return this;
    }
}
