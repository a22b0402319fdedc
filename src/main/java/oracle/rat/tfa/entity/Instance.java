package oracle.rat.tfa.entity;

/**
 * A database instance. Only used as the type of an unassigned field in DbGet and DbEnv; it has no
 * state of its own.
 */
public class Instance {
}
