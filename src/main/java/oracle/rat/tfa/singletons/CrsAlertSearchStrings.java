/*
 * Lazily created singleton that reads the "CRSALERT" search string patterns from XML into a vector
 * once, when first requested. It logs the start and end with Output.print, and getSearchStrings
 * returns the same vector each time.
 */
package oracle.rat.tfa.singletons;

import java.util.Vector;

import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.xml.SearchStringPatternXMLReader;

public class CrsAlertSearchStrings {
  private static CrsAlertSearchStrings instance =  null;
  private Vector<SearchString> crsAlertSearchStrings = new Vector<SearchString>();
  private boolean setupComplete = false; 
  
  static public CrsAlertSearchStrings getInstance() {
    if ( instance == null ) {
      instance = new CrsAlertSearchStrings() ;
    }
    return instance ;
  }

  private CrsAlertSearchStrings() {
    setup() ;
  }

  /**
   * The setupComplete flag ensures the XML is processed at most once, which keeps duplicate
   * patterns out of the vector.
   */
  private void setup() {
    if (!setupComplete ) {
      Output.print("Start Read CRS Alert search String patterns XML"); 
      SearchStringPatternXMLReader.processXML( crsAlertSearchStrings, "CRSALERT" ) ;
      Output.print("End Read CRS Alert search String patterns XML"); 
      setupComplete = true ;
    }
  }

  public Vector<SearchString> getSearchStrings() {
    return crsAlertSearchStrings ;
  }
}
