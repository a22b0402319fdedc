/*
 * Stand-in for the entity store library (com.sleepycat.je / com.sleepycat.persist), which cannot be
 * had here. Written from this project's call sites: only the members the project calls.
 */
package com.sleepycat.persist.evolve;

/** Class evolution is not needed: the stand-in stores each field under its current name. */
public class Mutations {
    public void addRenamer(Renamer renamer) {
    }
}
