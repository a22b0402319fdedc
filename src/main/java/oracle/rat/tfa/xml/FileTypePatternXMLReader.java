/*
 * Builds FileType objects from file_type_patterns.xml. processXML parses the file into a DOM and
 * walks every file_type element. For each one it copies the name, the optional settings and the
 * pattern list into a new FileType, then appends it to the caller's vector. testFileType runs
 * processXML over the configured file and tries each type's name patterns on a sample string,
 * while main with listFileTypes prints what was read. Nothing is cached: every call parses the
 * file again and only appends to the vector it is given.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  FileTypePatternXMLReader is used to read file_type_patterns.xml
 *  and make an XML DOM. This DOM is used to create new
 *  FileType objects and store the filters in these objects.
 */
public class FileTypePatternXMLReader
{
	/**
	 *  The main workhorse function. Reads file_type_patterns.xml.
	 *  Creates FileType objects based on the information it
	 *  reads from the XML file.
	 * 
	 * @param fileTypes  - hold all the FileType objects created.
	 * @param xmlFile    - path to file_type_patterns.xml
	 */
  public static void processXML (Vector<FileType> fileTypes, String xmlFile)
  {
 	  // Every error inside, from a missing file to a malformed element or number, reaches the
 	  // catch at the end, which prints the stack trace and ends the loop; FileType objects already
 	  // appended stay in the vector and later ones are not read.
 	  try
		{
 	  	
 	  	// load configuration from xml file
 	  	
 	  	File file = new File(xmlFile);
 	
 	  	DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
 	  	// With validation off, no DTD or schema checks the structure, so the element lookups below
 	  	// rely on the document's shape alone.
 	  	docBuilderFactory.setValidating(false);
 	  	// do not resolve external entities or DTDs
 	  	try
 	  	{
 	  		// These features stop the parser from reading external entities or an external DTD; if
 	  		// the parser rejects them, the catch lets parsing go ahead with its defaults.
 	  		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
 	  		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
 	  		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
 	  	}
 	  	catch(ParserConfigurationException pce)
 	  	{
 	  		// parser does not support these features; parse with its defaults
 	  	}
 	  	DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
 	  	
 	  	// The normalize call after parsing merges adjacent text nodes, so each
 	  	// item(0).getNodeValue() below gets an element's whole text rather than a fragment.
 	  	Document doc = docBuilder.parse (file);
 	  	
 	  	// normalize text representation
 	  	
 	  	doc.getDocumentElement().normalize ();
 	  	Output.printTrace("Root element " +
 	  	                  doc.getDocumentElement().getNodeName(),
                      3);
 	  	
 	  	// getElementsByTagName searches all descendants in document order, so file_type elements
 	  	// are found at any depth and FileTypes are appended in that order.
 	  	NodeList fileTypeList = doc.getElementsByTagName("file_type");
 	  	Output.printTrace("Information of all file type patterns",
 	  	                  3);
 	  	Output.printTrace("Length: " + fileTypeList.getLength(),
 	  	                  3);
 	  	
 	  	for(int i = 0;i < fileTypeList.getLength();i++)
 	  	{
 	  		FileType ft = new FileType();
 	  		
 	  		Node fp = fileTypeList.item(i);
 	  		
 	  		if(fp.getNodeType() == Node.ELEMENT_NODE)
 	  		{	
 	  			Element fpE = (Element)fp;
 	  			
 	  			NodeList fpNL = fpE.getElementsByTagName("name");
 	  			// Only the first name descendant is used; if there is none, item(0) is null and
 	  			// the getChildNodes call throws, which ends processing through the outer catch.
 	  			Element name = (Element)fpNL.item(0);
 	  			
 	  			NodeList ch = name.getChildNodes();
 	  			
 	  			String nameStr =
            ch.item(0).getNodeValue();
 	  			Output.printTrace("Name : " + nameStr,
 	  			                  3);
 	  			ft.setName(nameStr);
 	  			
 	  			NodeList inventoryNL =
            fpE.getElementsByTagName("inventory_action");
 	  			if(inventoryNL != null)
 	  			{
 	  				// item(0) returns null when the element is absent, so a file_type without
 	  				// inventory_action leaves the action unset; category and component below
 	  				// follow the same rule.
 	  				Element inventory = (Element)inventoryNL.item(0);
 	  				if(inventory != null)
 	  				{
 	  					NodeList checkNull = inventory.getChildNodes();
 	  					if(checkNull != null) {
 	  						String inventoryAction = checkNull.item(0).getNodeValue();
 	  						Output.printTrace("Inventory Action : " + inventoryAction,
 	  						                  3);
 	  						ft.setInventoryAction(inventoryAction);
 	  					}
 	  				}
 	  			}
 	  			
 	  			NodeList dpNL = fpE.getElementsByTagName("date_format");
 	  			if(dpNL != null)
 	  			{
 	  				Element datePattern = (Element)dpNL.item(0);
 	  				if(datePattern != null)
 	  				{
 	  					NodeList checkNull = datePattern.getChildNodes();
 	  					if(checkNull != null) {
 	  						// An empty element such as <date_format/> has no child, so the date
 	  						// pattern is set to null explicitly, while a missing element leaves
 	  						// setDatePattern uncalled.
 	  						if(checkNull.item(0) != null) {
 	  							String dateStr = checkNull.item(0).getNodeValue();
 	  							Output.printTrace("Date Pattern Value : " + dateStr,
 	  							                  3);
 	  							ft.setDatePattern(dateStr);
 	  						}
 	  						else
 	  							ft.setDatePattern(null);
 	  					}
 	  				}
 	  			}

 	  			NodeList categoryNL = fpE.getElementsByTagName("category");
 	  			if(categoryNL != null)
 	  			{
 	  				Element category = (Element)categoryNL.item(0);
 	  				if(category != null)
 	  				{
 	  					NodeList checkNull = category.getChildNodes();
 	  					if(checkNull != null) {
 	  						String catStr = checkNull.item(0).getNodeValue();
 	  						Output.printTrace("Category Value : " + catStr,
 	  						                  3);
 	  						ft.setCategory(catStr);
 	  					}
 	  				}
 	  			}

 	  			NodeList componentNL = fpE.getElementsByTagName("component");
 	  			if(componentNL != null)
 	  			{
 	  				Element component = (Element)componentNL.item(0);

 	  				if(component != null)
 	  				{
 	  					NodeList checkNull = component.getChildNodes();
 	  					if(checkNull != null) {
 	  						String compStr = checkNull.item(0).getNodeValue();
 	  						Output.printTrace("Component Value : " + compStr,
 	  						                  3);
 	  						ft.setComponent(compStr);
 	  					}
 	  				}
 	  			}
 	  			
 	  			NodeList alsoCollectForNL = fpE.getElementsByTagName("also_collect_for");
 	  			if(alsoCollectForNL != null)
 	  			{
 	  				Element alsoCollectFor = (Element)alsoCollectForNL.item(0);

 	  				if(alsoCollectFor != null)
 	  				{
 	  					NodeList checkNull = alsoCollectFor.getChildNodes();
 	  					// Both an absent and an empty also_collect_for leave the value unset.
 	  					if((checkNull != null) && (checkNull.item(0) != null)) {
 	  						String alsoCollectForStr = checkNull.item(0).getNodeValue();
 	  						Output.printTrace("Also collect for Value : ",
 	  						                  3);
 	  						ft.setAlsoCollectFor(alsoCollectForStr);
 	  					}
 	  				}
 	  			}
 	  			
 	  			NodeList ufdoNL = fpE.getElementsByTagName("use_df_only");
 	  			// useDfOnly starts false and is always passed to setUseDfOnly, so only the text 1
 	  			// gives true: <use_df_only>1</use_df_only> gives true, while 0, 2 or no element
 	  			// gives false.
 	  			boolean useDfOnly = false;
 	  			if(ufdoNL != null) {
	  			Element ufdo = (Element)ufdoNL.item(0);
	  				if(ufdo != null) {
	  					NodeList checkNull = ufdo.getChildNodes();
	  					// The text must parse as an int; a non-number or empty element throws and
	  					// stops processing through the outer catch.
	  					int ufdoInt = Integer.valueOf(checkNull.item(0).getNodeValue());
	  					if(ufdoInt == 1) {
	  						useDfOnly = true;
	  					}
	  					Output.printTrace("use df only: " + useDfOnly,
	  					                  3);
	  				}	
	  			}
	  			ft.setUseDfOnly(useDfOnly);
 	  			
	  			NodeList hlNL = fpE.getElementsByTagName("keep_header_lines");
	  			// headerLine stays 0 when the element is missing or has no children;
	  			// <keep_header_lines>25</keep_header_lines> stores 25, and text that is not a long
	  			// throws NumberFormatException.
	  			long headerLine = 0;
	  			if(hlNL != null) {
	  				Element hl = (Element)hlNL.item(0);
	  				if(hl != null) {
	  					NodeList checkNull = hl.getChildNodes();
	  					if((checkNull != null) && (checkNull.getLength() > 0)) {
	  						headerLine = Long.valueOf(checkNull.item(0).getNodeValue());
	  						Output.printTrace("Keep Header Lines : " + headerLine,
	  						                  3);
	  					}
	  				}
	  			}
	  			ft.setKeepHeaderLines(headerLine);
	  			
 	  			// A patterns element is required: without one item(0) is null and the lookup on it
 	  			// throws; its pattern children are searched at any depth.
 	  			NodeList lstP = fpE.getElementsByTagName("patterns");
 	  			Element patterns = (Element)lstP.item(0);
 	  			NodeList lstPattern = patterns.getElementsByTagName("pattern");
 	  			
 	  			Output.printTrace("Pattern Elements Found: " + lstPattern.getLength(),
 	  			                  3);
 	  			for(int j = 0;j < lstPattern.getLength();j++)
 	  			{
 	  				Element pattern = (Element)lstPattern.item(j);
 	  				
 	  				// Each pattern needs both a type and a pattern_text element with text; only
 	  				// the first of each is read.
 	  				NodeList listType = pattern.getElementsByTagName("type");
 	  				Element type = (Element)listType.item(0);
 	  				
 	  				NodeList chType = type.getChildNodes();
 	  				
 	  				String typeStr =
              chType.item(0).getNodeValue();
 	  				Output.printTrace("Type : " + typeStr,
 	  				                  3);
 	  				
 	  				NodeList listPt = pattern.getElementsByTagName("pattern_text");
 	  				Element pt = (Element)listPt.item(0);
 	  				
 	  				NodeList chPt = pt.getChildNodes();
 	  				
 	  				String ptStr =
              chPt.item(0).getNodeValue();
 	  				Output.printTrace("Pattern Text : " + ptStr,
 	  				                  3);
 	  				
 	  				// The type match ignores case, so name_pattern and NAME_PATTERN both add a
 	  				// name pattern; any other type string is traced but its pattern is dropped.
 	  				if(typeStr.equalsIgnoreCase("NAME_PATTERN"))
 	  				{
 	  					ft.addNamePattern(ptStr);
 	  					Output.printTrace("Added Name Pattern",
 	  					                  3);
 	  				}
 	  				else if(typeStr.equalsIgnoreCase("CONTENTS_PATTERN"))
 	  				{
 	  					ft.addContentPattern(ptStr);
 	  					Output.printTrace("Added Content Pattern",
 	  					                  3);
 	  				}
 	  				else if(typeStr.equalsIgnoreCase("DIRECTORY_PATTERN"))
 	  				{
 	  					ft.addDirPathPattern(ptStr);
 	  					Output.printTrace("Added Directory Pattern",
 	  					                  3);
 	  				}
 	  			}

 	  			// The FileType is appended only after all its patterns are read, so one that fails
 	  			// part-way is left out of the vector.
 	  			fileTypes.add(ft);
 	  		}
 	  	}
 	  }
 	  catch(Exception e)
 	  {
 	  	e.printStackTrace();
 	  }
  }
  
  /**
   *  For each fileType, call listPatterns to list the filters.
   *  Used for debugging.
   * 
   * @param ft - array of FileType object.
   */
  private static void listFileTypes (Vector<FileType> ft)
  {
  	// Prints a separator and the name for each type, then lets FileType.listPatterns print its
  	// filters; an empty vector prints nothing.
  	for(FileType f : ft)
  	{
  		Output.print("-------------------------------------");
  		Output.print("NAME: " + f.getName());
  		f.listPatterns();
  	}
  }

  /** Simple test driver. */
  public static void main (String[] args)
  {
    Vector<FileType> fileTypes = new Vector<FileType>();
    // If the file at this fixed path cannot be read, processXML prints the stack trace and the
    // listing below prints nothing.
    processXML(fileTypes, "C:\\Users\\tfauser\\TFA\\file_type_patterns.xml");
    listFileTypes(fileTypes);
  }
  
  /**
   *  Checks the name patterns of every FileType in file_type_patterns.xml
   *  against a sample string.
   *  @return name of the first FileType whose check throws an exception,
   *          or an empty string if none does
   */
  public static String testFileType()
  {
  	// file_type_patterns.xml is read again on every call.
  	Vector<FileType> fileTypes = new Vector<FileType>();
    // A fresh vector per call keeps types from earlier calls out; if parsing fails part-way, only
    // the types read so far are checked.
    processXML(fileTypes, Properties.fileTypesXml);
    String str = "blah";
    for(FileType f : fileTypes) {
    	try {
	    	// Types with no name patterns are skipped, since there is nothing to check.
	    	if(f.getNumberNamePatterns() > 0) {
	    		f.checkNamePatterns(str);
	    	}
    	}
    	catch(PatternSyntaxException pse)
    	{
        Output.print("FileTypePatternXMLReader : PatternSyntaxException in checking file type");
    		// The first type whose check throws ends the scan, so types after it are not checked.
    		return f.getName();
    	} catch(Exception e)
    	{
        Output.print("FileTypePatternXMLReader : Exception in checking file type");
    		return f.getName();
    	}
    }
    // The empty string means every type with name patterns was checked without an exception, which
    // includes the case where no types were read.
    return "";
  }
}
