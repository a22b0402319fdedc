package oracle.rat.tfa.util;

/**
 * Empty package-private class; it declares no fields or methods.
 */
class RandomFileReader$1 {}
