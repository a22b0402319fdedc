package oracle.rat.tfa.util;

import java.util.UUID;

/**
 * Unique names for temporary files and collection ids.
 */
public class GenerateUUID {

    /**
     * A new random UUID in its 36-character text form, for example
     * "3f2b8c1e-6a4d-4e0b-9b7a-2c1d5e8f9a10". It holds no ':' or blanks, so it can travel inside
     * ':'-separated requests and as a single argument.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }
}
