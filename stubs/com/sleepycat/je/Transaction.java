/*
 * Stand-in for the entity store library (com.sleepycat.je / com.sleepycat.persist), which cannot be
 * had here. Written from this project's call sites: only the members the project calls.
 */
package com.sleepycat.je;

/**
 * Writes made with or without a transaction are applied when they are made, as the callers that
 * write outside their transaction expect; commit and abort end the transaction.
 */
public class Transaction {
    public void commit() {
    }

    public void abort() {
    }
}
