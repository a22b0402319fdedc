/*
 * Lazily created singleton that loads masking patterns from the file named by
 * Properties.maskStringsXml, but only when that file exists. When at least one pattern loads, it
 * sets Global.maskingOn.
 */
package oracle.rat.tfa.singletons;

import java.io.File;
import java.util.Vector;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.type.MaskString;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.xml.MaskStringsXMLReader;

public class MaskStrings {
    private static MaskStrings instance =  null;
    private boolean setupComplete = false;
    private Vector<MaskString> maskStrings = null;
    
    private MaskStrings() {
        setup();
    }
    
    static public MaskStrings getInstance() {
        if (instance == null) {
            instance = new MaskStrings();
        }
        return instance;
    }

    private void setup()  {
       // When the file is absent, maskStrings stays null and setupComplete stays false. Because
       // the constructor runs only once, getMaskStrings then keeps returning null.
       if (!setupComplete && new File(Properties.maskStringsXml).exists()) {
        maskStrings = new Vector<MaskString>();
        MaskStringsXMLReader.processXML(maskStrings);
        setupComplete = true;
       
       
    // Setting maskingOn to true, only if masking String contains some patterns.
       if (maskStrings.size() > 0) {
           // An existing but empty pattern file leaves masking off.
           Global.maskingOn = true;
           Output.printTrace("Setting String masking to true",3);
       }
      } 
    }
    
    public Vector <MaskString>  getMaskStrings () {
        return maskStrings;
    }
}
