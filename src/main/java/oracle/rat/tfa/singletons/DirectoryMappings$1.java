package oracle.rat.tfa.singletons;

/**
 * Package-private class with no fields or methods.
 */
class DirectoryMappings$1 {
}
