package oracle.rat.tfa.xml;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 *  GPNPProfileXMLReader is used to obtain the hashkey from the
 *  GPnP profile of the cluster.
 *
 */
public class GPNPProfileXMLReader
{
  /** Single Instance of GPNPProfileXMLReader */
  private static GPNPProfileXMLReader instance;
  
  /** Hash key, CLUSTERUID + CLUSTERNAME*/ 
  private String              hashKey = null;
  
  private GPNPProfileXMLReader()
  {
    setup();
  }
  
  /**
   * The profile is read only on the first call. Later changes to the file are not picked up.
   */
  public static GPNPProfileXMLReader getInstance()
  {
    if(instance == null)
      instance = new GPNPProfileXMLReader();
    
    return instance;
  }
  
  private void setup()
  {
    processXML();
  }
  
  /**
   *  Opens the file, this is $CRS_HOME/gpnp/profiles/peer/profile.xml.
   *  Using the ClusterUId and ClusterName, the hashKey is formed by
   *  concatenating these 2 attributes.
   */
  private void processXML()
  {
    // Without crsHome, hashKey stays null.
    if(Properties.crsHome != null)
    {
      //get the file - $CRS_HOME/gpnp/profiles/peer/profile.xml
      File file = new File(Properties.crsHome + File.separator + "gpnp" + 
                           File.separator + "profiles" +
                           File.separator + "peer" + 
                           File.separator + "profile.xml");
      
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
      try
      {
        docBuilder = docBuilderFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(file);
        doc.getDocumentElement().normalize();
        
        // getAttribute gives an empty string for a missing attribute, so that attribute adds
        // nothing to the key. For example, "abc" and "rac1" give "abcrac1".
        String clusterUId = 
          doc.getDocumentElement().getAttribute("ClusterUId");
        String clusterName =
          doc.getDocumentElement().getAttribute("ClusterName");
        
        hashKey = clusterUId + clusterName;
      }
      catch(ParserConfigurationException pce)
      {
        // On any failure hashKey stays null, and getHashKey returns null.
        Output.print("GPNPProfileXMLReader : " +
          "ParserConfigurationException in processing profile.xml");
      }
      catch(SAXException ex)
      {
        Output.print("GPNPProfileXMLReader : " + 
          "SAXException in processing profile.xml");
      }
      catch(IOException ie)
      {
        Output.print("GPNPProfileXMLReader : " +
          "IOException in processing profile.xml");
      }
    }
    else
    {
      Output.print("GPNPProfileXMLReader : CRSHome is not set. Cannot get hashkey");
    }
  }
  
  public String getHashKey()
  {
    return hashKey;
  }
  
  public static void main(String[] args)
  {
    // This builds a separate instance that getInstance does not keep.
    new GPNPProfileXMLReader();
  }
}
