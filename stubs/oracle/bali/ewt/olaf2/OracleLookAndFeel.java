/*
 * Stand-in for the vendor look-and-feel oracle.bali.ewt.olaf2.OracleLookAndFeel, which cannot be
 * had here: the JDK's Metal look-and-feel under the vendor's class name.
 */
package oracle.bali.ewt.olaf2;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class OracleLookAndFeel extends MetalLookAndFeel {
    @Override
    public String getName() {
        return "Oracle";
    }
}
