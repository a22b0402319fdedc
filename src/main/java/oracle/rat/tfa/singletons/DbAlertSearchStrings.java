/*
 * Lazily created singleton that reads the "DBALERT" search string patterns from XML into a vector
 * once, when first requested. It logs the start and end with Output.print, and getSearchStrings
 * returns the same vector each time.
 */
package oracle.rat.tfa.singletons;

import java.util.Vector;

import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.xml.SearchStringPatternXMLReader;

public class DbAlertSearchStrings {
  private static DbAlertSearchStrings instance =  null;
  private Vector<SearchString> dbAlertSearchStrings = new Vector<SearchString>();
  private boolean setupComplete = false; 
  
  static public DbAlertSearchStrings getInstance() {
    if ( instance == null ) {
      instance = new DbAlertSearchStrings() ;
    }
    return instance ;
  }

  private DbAlertSearchStrings() {
    setup() ;
  }

  /**
   * The setupComplete flag ensures the XML is processed at most once, which keeps duplicate
   * patterns out of the vector.
   */
  private void setup() {
    if (!setupComplete ) {
      Output.print("Start Read Database Alert search String patterns XML"); 
      SearchStringPatternXMLReader.processXML( dbAlertSearchStrings, "DBALERT" ) ;
      Output.print("End Read Database Alert search String patterns XML"); 
      setupComplete = true ;
    }
  }

  public Vector<SearchString> getSearchStrings() {
    return dbAlertSearchStrings ;
  }
}
