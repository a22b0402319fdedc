/*
 * Reads the file named by Properties.inventoryXMLFile and keeps the text of each file element's
 * file_name child as a list of strings. The first getInstance call constructs the single instance,
 * whose constructor runs setup and then processXML. Later calls return that same instance without
 * reading the file again, so changes made to the file after the first call are not seen.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *  The class InventoryXMLReader reads inventory.xml
 *  and collects the file names listed in it.
 */
public class InventoryXMLReader
{
  /** single instance of InventoryXmlReader */
  private static InventoryXMLReader instance;
  
  /** list of file names read from inventory.xml */
  private List<String>  fileNames;
  
  private InventoryXMLReader()
  {
    setup();
  }
  
  public static InventoryXMLReader getInstance()
  {
    if(instance == null)
      instance = new InventoryXMLReader();
    
    return instance;
  }
  
  private void setup()
  {
    processXML();
  }
  
  /**
   * Opens the file and adds the file names to fileNames.
   */
  private void processXML()
  {
    File file = new File(Properties.inventoryXMLFile);
    
    // The list is created before parsing, so getFileNames returns an empty list rather than null
    // when the file cannot be read or parsed.
    fileNames = new ArrayList<String>();
    
    DocumentBuilderFactory docBuilderFactory =
      DocumentBuilderFactory.newInstance();
    docBuilderFactory.setValidating(false);
    // do not resolve external entities or DTDs
    try
    {
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch(ParserConfigurationException pce)
    {
      // parser does not support these features; parse with its defaults
    }
    DocumentBuilder docBuilder;
    // Only parser configuration, XML syntax and I/O errors are caught; each prints a fixed message
    // and leaves the list as built so far.
    try
    {
      docBuilder = docBuilderFactory.newDocumentBuilder();
      Document doc = docBuilder.parse(file);
      doc.getDocumentElement().normalize();
      
      // Matches file elements at any depth in document order, which sets the order of fileNames.
      NodeList nodeList = doc.getElementsByTagName("file");

      for(int i = 0;i < nodeList.getLength();i++)
      {
        Node node = nodeList.item(i);
        
        if(node.getNodeType() == Node.ELEMENT_NODE)
        {
          Element fEle = (Element) node;
          
          NodeList fNLst = fEle.getElementsByTagName("file_name");
          
          Element fNElement = (Element) fNLst.item(0);
          
          NodeList list = fNElement.getChildNodes();
          
          // After normalize the first child is the whole text node; a file element without a
          // file_name, or with an empty one, throws a NullPointerException here, which is not
          // among the caught exceptions.
          String fNameStr = list.item(0).getNodeValue();
          
          fileNames.add(fNameStr);
        }
      }
    }
    catch(ParserConfigurationException pce)
    {
      Output.print("InventoryXMLReader : " +
        "ParserConfigurationException in processing inventory.xml");
    }
    catch(SAXException ex)
    {
      Output.print("InventoryXMLReader : " + 
        "SAXException in processing inventory.xml");
    }
    catch(IOException ie)
    {
      Output.print("InventoryXMLReader : " +
        "IOException in processing inventory.xml");
    }
  }
  
  /**
   * Returns the held list itself, so a change one caller makes to it is seen by every other
   * caller.
   */
  public List<String> getFileNames()
  {
    return fileNames;
  }
  
  public static void main(String[] args)
  {
    InventoryXMLReader inRe = getInstance();
    System.out.println(inRe.getFileNames());
  }
}
