/*
 * Fills a caller's vector with MaskString pairs read from the file at Properties.maskStringsXml,
 * one per mask_string element, each pairing an original string with its replacement. Entries whose
 * original is dummy1 or dummy2 are skipped. A file that held only such entries is deleted once
 * they are read. Nothing is kept between calls: each call parses the file again and appends to the
 * vector.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.rat.tfa.type.MaskString;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  MaskStringsXMLReader reads mask_strings.xml to obtain the list of strings
 *  to mask off and their replacements.
 */
public class MaskStringsXMLReader
{
  public static void processXML (Vector<MaskString> mStrings)
  {
    // Any failure, including a mask_string missing its original or replacement, is caught below;
    // pairs added before it stay in the vector and the file is not deleted.
    try
    {
      boolean isDummyPresent = false;
      
      File file = new File(Properties.maskStringsXml);
      
      // A missing file is not an error: the method returns with the vector unchanged.
      if(file.exists())
      {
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
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        
        Document doc = docBuilder.parse(file);
        doc.getDocumentElement().normalize();
        
        Output.printTrace("Root element " +
                   doc.getDocumentElement().getNodeName(),
                   3);
        
        NodeList nL = doc.getElementsByTagName("mask_string");
        
        Output.printTrace("Information of all Mask Strings",
                   3);
        Output.printTrace("Length: " + nL.getLength(),
                   3);
        
        for(int i = 0;i < nL.getLength();i++)
        {
          MaskString mS;
          
          Node node = nL.item(i);
          Output.printTrace("---------------------------------------",
                     3);
          
          if(node.getNodeType() == Node.ELEMENT_NODE)
          {
            Element fpE = (Element) node;
            
            NodeList origL = fpE.getElementsByTagName("original");
            Element orig = (Element) origL.item(0);
            NodeList chOrig = orig.getChildNodes();
            
            // Both texts are read before the dummy check, so a dummy entry also needs a
            // replacement element with text, or the read throws.
            String origStr = chOrig.item(0).getNodeValue();
            
            NodeList replL = fpE.getElementsByTagName("replacement");
            Element repl = (Element) replL.item(0);
            NodeList chRepl = repl.getChildNodes();
            
            String replStr = chRepl.item(0).getNodeValue();
            
            // The check ignores case, so DUMMY1 is skipped too; a file with only dummy1 and dummy2
            // entries adds nothing and sets isDummyPresent, while dummy1 plus one real pair adds
            // that pair.
            if(! (origStr.equalsIgnoreCase("dummy1")) &&
               ! (origStr.equalsIgnoreCase("dummy2")))
            {
              mS = new MaskString();
              mS.setOriginal(origStr);
              mS.setReplacement(replStr);
              
              Output.printTrace("Added Mask String",
                         3);
              
              // mStrings.size() also counts what the caller already had in the vector, so the file
              // is deleted only when the vector is still empty after all entries are read.
              mStrings.add(mS);
            }
            else
              isDummyPresent = true;
          }
        }
        
        //the file holds only dummy entries, so it is removed
        if(isDummyPresent && mStrings.size() == 0)
          file.delete();
      }
    }
    catch(Exception e)
    {
      // The exception itself is not printed, so a failure shows only as this fixed message.
      Output.print("MaskStringsXMLReader : Exception in processing mask strings");
    }
  }
  
  public static void main(String[] args)
  {
    Vector<MaskString> mStrings = new Vector<MaskString>();
    processXML(mStrings);
    // Prints the vector as a whole, then each pair's original and replacement on separate lines.
    System.out.println(mStrings);
    
    for(MaskString mS : mStrings)
    {
      System.out.println("original : " + mS.getOriginal());
      System.out.println("replacement : " + mS.getReplacement());
    }
  }
}
