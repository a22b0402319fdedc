/*
 * Loads search-string definitions from the XML file named by Properties.searchStringsXml and turns
 * each search_string element into a SearchString appended to a caller-supplied Vector. processXML
 * parses with DOM and reads required child text (search, entityclass, globalclass, eventid,
 * linestoprocess, searchend) and optional parts (file, trim buffers, generate_trim, actions, extra
 * files). It keeps an entry only when its file type matches the requested type or the type is
 * "ALL". listSearchStrings traces what was collected, and main runs both steps for the CRSALERT
 * type. The caller owns the vector, so repeated calls append to the same collection.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML Reader class for collecting information about strings and patterns
 */

public class SearchStringPatternXMLReader 
{
	/**
	 * Any exception, such as a missing file, a parse error, an absent required element or
	 * non-numeric trim text, is caught at the end. The method then returns normally, and the
	 * vector keeps only the entries added before the failure.
	 */
	public static void processXML(Vector<SearchString> searchStrings, String searchType) 
	{
		try 
		{
			Output.printTrace ("Starting Search String XML Reader",3);
			
			File    inputFile  = new File (Properties.searchStringsXml);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setValidating(false);
			// do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This feature name is specific to the Apache parser. If the parser in use rejects any
			// of these setFeature calls, the exception falls to the catch block and no entries are
			// read.
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder   dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(inputFile);
			
			// Normalizing merges adjacent text nodes. That lets each later item(0) on an element's
			// child nodes hold the element's whole text instead of a fragment.
			doc.getDocumentElement().normalize();
			Output.printTrace ("Root element "  + doc.getDocumentElement().getNodeName(),3);
			
			// Matches search_string elements at any depth, in document order, so entries are
			// appended in the order they appear in the file.
			NodeList nList = doc.getElementsByTagName("search_string");
			
			Output.printTrace ("Information of all Search Strings",3);
			Output.printTrace ("Length: "  + nList.getLength(),3);
			 
			for (int i = 0; i < nList.getLength(); i++) 
			{
				// A fresh object is built for every matched element and is only added to the
				// vector after the type filter at the bottom of the loop.
				SearchString nextSearchString = new SearchString();
				Node nNode = nList.item(i);
				Output.printTrace ("---------------------------------------",3);
			 
				if (nNode.getNodeType() == Node.ELEMENT_NODE) 
				{
					Element eElement = (Element) nNode;
					
					// The search element is required: if it is absent or empty, item(0) yields
					// null, the resulting NullPointerException aborts the whole loop, and later
					// entries are not read.
					String searchString = ((Element)eElement.getElementsByTagName("search").item(0)).getChildNodes().item(0).getNodeValue();
					Output.printTrace ("Search : " + searchString,3);
					nextSearchString.setSearchString(searchString);
					
					NodeList fileNode = eElement.getElementsByTagName("file");
					String fileType;
					// The file element is optional; when it is absent or empty, setSearchFile is
					// never called for this entry.
					if (fileNode != null && fileNode.getLength() > 0) 
                    {
						Element fileNodeElement = (Element) fileNode.item(0);
					    
					    if (fileNodeElement != null)
                        {
                            NodeList fileNodeElementChild = fileNodeElement.getChildNodes();
                            if (fileNodeElementChild != null && fileNodeElementChild.getLength() > 0)
                            {
                                fileType = fileNodeElementChild.item(0).getNodeValue();
					    
					            Output.printTrace ("FileType : " + fileType,3);
				                nextSearchString.setSearchFile(fileType);
				            }
				        }
                    }
				
					// The next five values are required in the same way as search. Because
					// getElementsByTagName searches all descendants, the first match anywhere
					// inside this search_string is used.
					String entityClass = ((Element)eElement.getElementsByTagName("entityclass").item(0)).getChildNodes().item(0).getNodeValue();
					Output.printTrace ("Class : " + entityClass,3); 
					
					String global = ((Element)eElement.getElementsByTagName("globalclass").item(0)).getChildNodes().item(0).getNodeValue();
					Output.printTrace ("Global Class Text : " + global,3); 
					
					String eventId = ((Element)eElement.getElementsByTagName("eventid").item(0)).getChildNodes().item(0).getNodeValue();
					Output.printTrace ("Event ID Text : " + eventId,3); 
					
					String linesToProcess = ((Element)eElement.getElementsByTagName("linestoprocess").item(0)).getChildNodes().item(0).getNodeValue();
					Output.printTrace ("Lines To Process Text : " + linesToProcess,3); 					
					
					String searchEndString = ((Element)eElement.getElementsByTagName("searchend").item(0)).getChildNodes().item(0).getNodeValue();
					Output.printTrace ("Search End Text : " + searchEndString,3); 
					
					
					NodeList eventStartTrimNode = eElement.getElementsByTagName("event_start_trim_buffer");
					// Defaults to 0 when the element is absent or empty. For example, text 250
					// gives 250, while text with surrounding spaces or letters makes Long.valueOf
					// throw and ends the whole parse.
					long eventStartTrimBuffer = 0;
				    if (eventStartTrimNode != null)
				    {
					    // The tag lookup returns a list, and item(0) on an empty list is null, so
					    // the null check below is what detects a missing element.
					    Element eventStartTrimElement = (Element) eventStartTrimNode.item(0);
					    if (eventStartTrimElement != null)
					    {
					        NodeList eventStartTrimElementChild = eventStartTrimElement.getChildNodes();
					        if (eventStartTrimElementChild != null && eventStartTrimElementChild.getLength() > 0)
					        {
					            eventStartTrimBuffer = Long.valueOf(eventStartTrimElementChild.item(0).getNodeValue());
						    
						        Output.printTrace ("Event Start Trim Buffer : " + eventStartTrimBuffer,3);					
					        }
					    }
				    }
				    
					NodeList eventEndTrimNode = eElement.getElementsByTagName("event_end_trim_buffer");
					long eventEndTrimBuffer = 0;
				    if (eventEndTrimNode != null)
				    {
					    Element eventEndTrimElement = (Element) eventEndTrimNode.item(0);
					    if (eventEndTrimElement != null)
					    {
					        NodeList eventEndTrimElementChild = eventEndTrimElement.getChildNodes();
					        if (eventEndTrimElementChild != null && eventEndTrimElementChild.getLength() > 0)
					        {
					            eventEndTrimBuffer = Long.valueOf(eventEndTrimElementChild.item(0).getNodeValue());
						    
						        Output.printTrace ("Event End Trim Buffer : " + eventEndTrimBuffer,3);
					        }
					    }
				    }
					
					// Only the value 1 enables trimming. Any other integer, or an empty element,
					// leaves it false.
					NodeList generateTrimNode = eElement.getElementsByTagName("generate_trim");
					boolean generateTrim = false;
				    if (generateTrimNode != null)
				    {
					    Element generateTrimElement = (Element) generateTrimNode.item(0);
					    if (generateTrimElement != null && generateTrimElement.getChildNodes().getLength() > 0)
					    {
					        // Text such as "true" is not an integer, so Integer.valueOf throws and
					        // stops all further parsing rather than just leaving the flag false.
					        int generateTrimInt = Integer.valueOf(generateTrimElement.getChildNodes().item(0).getNodeValue());
						    if (generateTrimInt == 1) generateTrim = true;
					
						    Output.printTrace ("Generate Trim : " + generateTrim,3);			
                        }
				    }
				    
				    NodeList actionsNode = eElement.getElementsByTagName("actions");
				    
				    // Without an actions element the entry gets exactly one action, "NONE". An
				    // actions element with no actionstring children adds no action at all.
				    if (actionsNode.getLength() > 0)
				    {
					    // expect a loop to get all the actions
					    
					    NodeList actionsStringsNode = ((Element) (actionsNode.item(0))).getElementsByTagName("actionstring");
					    
					    Output.printTrace ("Length ActionStrings: "  + actionsStringsNode.getLength(),3);
					    
					    String nextActionString = null;
					    Element nextActionStringElement;
					    
					    for (int s = 0; s < actionsStringsNode.getLength(); s++)
					    {
					    	nextActionStringElement = (Element)actionsStringsNode.item(s);
					    	
					    	if (nextActionStringElement == null) 
					    	{
					    		nextActionString = "NONE";
					    	} else {
					    		// Takes the first text child; an empty actionstring element gives
					    		// a null item and a NullPointerException.
					    		nextActionString = nextActionStringElement.getChildNodes().item(0).getNodeValue();
					    	}
					    	
					    	Output.printTrace ("Action String : " + nextActionString,3);
					    	nextSearchString.addActionString(nextActionString);	
					    }
			    	} else {
			    		nextSearchString.addActionString("NONE");
			    	}
			    	
			    	NodeList extraFilesToCollect = eElement.getElementsByTagName("extra_files_to_collect");
				    
				    // setExtraFilesToCollect is called only when extra_files_to_collect exists.
				    // Each file_component must have text, and the values are kept in document
				    // order.
				    if (extraFilesToCollect.getLength() > 0)
				    {
					    // expect a loop to get all the file components
					    
					    NodeList extraFilesList = ((Element) (extraFilesToCollect.item(0))).getElementsByTagName("file_component");
					    
					    String nextExtraFile = null;
					    
					    List<String> filePathList = new ArrayList<String>();
					    
					    for (int s = 0; s < extraFilesList.getLength(); s++)
					    {
					         nextExtraFile = ((Element)extraFilesList.item(s)).getChildNodes().item(0).getNodeValue();
					    
					         filePathList.add(nextExtraFile);
					    }
					    nextSearchString.setExtraFilesToCollect(filePathList);
				    }	
					
					// The required values are stored only here, after all optional parsing, so an
					// exception earlier leaves the entry incomplete and never added.
					nextSearchString.setClass(entityClass);
					nextSearchString.setGlobalClass(global);
					nextSearchString.setEventId(eventId);
					nextSearchString.setLinesToProcess(linesToProcess);
					nextSearchString.setSearchEndString(searchEndString);
					nextSearchString.setEventStartTrimBuffer(eventStartTrimBuffer);
					nextSearchString.setEventEndTrimBuffer(eventEndTrimBuffer);
					nextSearchString.setGenerateTrim(generateTrim);
					
					Output.printTrace ("Added Search String Pattern",3); 
				}
				
				Output.printTrace ("Required TYPE is    : " + searchType,3);
				Output.printTrace ("This String TYPE is : " + nextSearchString.getSearchFile(),3);
				// Both checks ignore case. For example, searchType "crsalert" keeps an entry whose
				// file is "CRSALERT", and "all" keeps every entry regardless of file type.
				if (!searchType.equalsIgnoreCase("ALL"))
				{
				    if (nextSearchString.getSearchFile().equalsIgnoreCase(searchType))
				    {
						Output.printTrace ("TYPE is : " + searchType,3);
				    	searchStrings.add(nextSearchString);
				    }
				} else {
					searchStrings.add(nextSearchString);
				}
			} 
		} catch (Exception e) {
			// The trace goes to standard error through printStackTrace rather than through Output,
			// so it appears whatever the trace level.
			e.printStackTrace();
		}
	}

	/**
	 * For each entry, traces the pattern and its file type at level 3, then leaves the listing of
	 * its classes to SearchString.listClasses.
	 */
	public static void listSearchStrings(Vector<SearchString> searchStrings)
	{
		for (SearchString nextSearchString : searchStrings)
		{
			Output.printTrace ("-------------------------------------",3);
			Output.printTrace ("SEARCH: " + nextSearchString.getSearchString(),3);
			Output.printTrace ("Search File: " + nextSearchString.getSearchFile(),3);
			nextSearchString.listClasses();
		}
	}
	
	/**
	 * Runs the reader by hand for the configured XML file, keeping only CRSALERT entries, then
	 * traces them.
	 */
	public static void main(String[] args) 
	{
		Vector<SearchString> searchStrings = new Vector<SearchString>();
		processXML(searchStrings, "CRSALERT");
		listSearchStrings(searchStrings);
	}
}
