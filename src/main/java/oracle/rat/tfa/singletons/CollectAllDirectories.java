/*
 * Loads the collect-all directory list once per JVM from the XML file named by
 * Properties.noExclusionsXML and hands it out through getInstance. The holder class builds the
 * instance on the first getInstance call, so the property must be set before then, and later
 * changes to it are not seen. setup parses the file with external entities and DTD loading turned
 * off where the parser allows it. It reads each directory element's path, component and exceptions
 * through getText and appends one CollectAllDirectoryByFile for each complete entry.
 */
package oracle.rat.tfa.singletons;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.rat.tfa.type.CollectAllDirectoryByFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Directories whose files are all collected, whatever their type, read once from
 * collect_all_directories.xml: directory elements, each with a path, a component and any number
 * of exception elements (absolute paths of subdirectories to leave out). An entry without path or
 * component is skipped; a missing file gives no directories.
 */
public class CollectAllDirectories {

    /**
     * The first call loads SingletonHolder, and the JVM's class initialisation runs the
     * constructor only once, even when threads race.
     */
    static public CollectAllDirectories getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final CollectAllDirectories instance = new CollectAllDirectories();
    }

    /**
     * Only setup fills this; it stays empty when the file is missing.
     */
    private Vector<CollectAllDirectoryByFile> directories = new Vector<CollectAllDirectoryByFile>();

    private CollectAllDirectories() {
        setup();
    }

    private void setup() {
        // A null property gives no File, so it gets the same trace as a missing file.
        File file = (Properties.noExclusionsXML == null) ? null : new File(Properties.noExclusionsXML);
        if (file == null || !file.exists()) {
            Output.printTrace("CollectAllDirectories : no file " + Properties.noExclusionsXML, 2);
            return;
        }
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setValidating(false);
            // do not resolve external entities or DTDs
            try {
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException pce) {
                // parser does not support these features; parse with its defaults
            }
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(file);
            // Normalising merges adjacent text nodes, so getTextContent below sees one run of text
            // per element.
            doc.getDocumentElement().normalize();

            // getElementsByTagName searches all descendants, so directory elements are found at
            // any depth.
            NodeList nL = doc.getElementsByTagName("directory");
            for (int i = 0; i < nL.getLength(); i++) {
                Element e = (Element) nL.item(i);
                String path = getText(e, "path");
                String component = getText(e, "component");
                if (path == null || component == null) {
                    // i + 1 gives a one-based position in the trace; for example, the third
                    // directory element reports 3.
                    Output.printTrace("CollectAllDirectories : directory " + (i + 1)
                            + " needs path and component; skipped", 2);
                    continue;
                }
                Vector<String> exceptions = new Vector<String>();
                NodeList exL = e.getElementsByTagName("exception");
                // Each exception's text is trimmed and blank ones are dropped, so "  /u01/tmp " is
                // kept as "/u01/tmp".
                for (int j = 0; j < exL.getLength(); j++) {
                    String ex = exL.item(j).getTextContent();
                    if (ex != null && ex.trim().length() > 0)
                        exceptions.add(ex.trim());
                }
                directories.add(new CollectAllDirectoryByFile(path, component, exceptions));
                Output.printTrace("CollectAllDirectories : " + path + " component " + component
                        + " exceptions " + exceptions, 3);
            }
        } catch (Exception ex) {
            // Entries appended before the failure stay in directories, and the rest are lost.
            Output.printTrace("CollectAllDirectories : cannot read " + Properties.noExclusionsXML + " : "
                    + ex.getMessage(), 1);
        }
    }

    /**
     * Returns the trimmed text of the first matching descendant in document order, or null when
     * there is none or its text is blank.
     */
    private static String getText(Element parent, String tag) {
        NodeList nl = parent.getElementsByTagName(tag);
        if (nl.getLength() == 0)
            return null;
        String text = nl.item(0).getTextContent();
        if (text == null || text.trim().length() == 0)
            return null;
        return text.trim();
    }

    /**
     * Returns the vector that setup filled, not a copy made here.
     */
    public Vector<CollectAllDirectoryByFile> getExclusionDirectories() {
        return directories;
    }
}
