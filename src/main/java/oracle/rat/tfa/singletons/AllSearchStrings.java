/*
 * Lazily created singleton holding the search string patterns read from XML under the "ALL"
 * category. The constructor loads them once, and getSearchStrings returns the same live vector to
 * every caller.
 */
package oracle.rat.tfa.singletons;

import java.util.Vector;

import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.xml.SearchStringPatternXMLReader;

public class AllSearchStrings {
  private static AllSearchStrings instance =  null;
  private Vector<SearchString> allAlertSearchStrings = new Vector<SearchString>();
  private boolean setupComplete = false; 
  
  static public AllSearchStrings getInstance() {
    if ( instance == null ) {
      instance = new AllSearchStrings() ;
    }
    return instance ;
  }

  private AllSearchStrings() {
    setup() ;
  }

  /**
   * The flag stops a second call from appending the patterns to the vector again.
   */
  private void setup() {
    if (!setupComplete ) {
      Output.printTrace("Start Read AllAlert search String patterns XML", 3); 
      SearchStringPatternXMLReader.processXML( allAlertSearchStrings, "ALL" ) ;
      Output.printTrace("End Read All Alert search String patterns XML", 3); 
      setupComplete = true ;
    }
  }

  public Vector<SearchString> getSearchStrings() {
    return allAlertSearchStrings ;
  }
}
