package oracle.rat.tfa.util;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Random printable tokens, used as the unique part of event ids.
 */
public class SessionIdentifierGenerator {

    private final SecureRandom random = new SecureRandom();

    /**
     * 130 random bits written in base 32 (digits and lower-case letters a-v), at most 26
     * characters; leading zero digits are dropped, so the length can be shorter.
     */
    public String nextSessionId() {
        return new BigInteger(130, random).toString(32);
    }
}
