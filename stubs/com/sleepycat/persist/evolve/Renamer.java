/*
 * Stand-in for the entity store library (com.sleepycat.je / com.sleepycat.persist), which cannot be
 * had here. Written from this project's call sites: only the members the project calls.
 */
package com.sleepycat.persist.evolve;

public class Renamer {
    public Renamer(String fromClass, int fromVersion, String fromField, String toName) {
    }
}
