package oracle.rat.tfa.util;

/**
 * Thrown only to leave a block early when there is nothing to do (a stop flag at startup, a file
 * without a type or without search strings); callers catch it before their general handler.
 */
public class BogusException extends Exception {

    public BogusException() {
        super();
    }

    public BogusException(String message) {
        super(message);
    }
}
