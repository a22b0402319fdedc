package oracle.rat.tfa;

/**
 * Empty class; it declares no fields, methods or constructors.
 */
class ZipForDates$1 {}
