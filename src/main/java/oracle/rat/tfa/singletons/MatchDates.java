package oracle.rat.tfa.singletons;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.util.DateSearchResult;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Finds timestamps in log lines with the date patterns of date_patterns.xml, read once on first
 * use. Patterns sharing a name form a group, tried in file order; a file type's date_format names
 * the group used for its files. The patterns are not changed after loading, so every scan thread
 * may use this object at once.
 */
public class MatchDates {

    static public MatchDates getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final MatchDates instance = new MatchDates();
    }

    private List<DateFormatType> allPatterns = new ArrayList<DateFormatType>();
    private Map<String, List<DateFormatType>> patternsByName = new HashMap<String, List<DateFormatType>>();

    private MatchDates() {
        setup();
    }

    /**
     * Reads Properties.datePatternsXml: date_pattern elements, each with name, regex and format.
     * An entry whose expression or format is not valid is skipped; a missing file leaves no
     * patterns, so no date is ever found.
     */
    private void setup() {
        Vector<DateFormatType> loaded = new Vector<DateFormatType>();
        File file = (Properties.datePatternsXml == null) ? null : new File(Properties.datePatternsXml);

        if (file == null || !file.exists()) {
            Output.printTrace("MatchDates : date patterns file not found : " + Properties.datePatternsXml, 1);
        } else {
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
                doc.getDocumentElement().normalize();

                NodeList nL = doc.getElementsByTagName("date_pattern");
                for (int i = 0; i < nL.getLength(); i++) {
                    Element e = (Element) nL.item(i);
                    String name = getText(e, "name");
                    String regex = getText(e, "regex");
                    String format = getText(e, "format");
                    if (name == null || regex == null || format == null) {
                        Output.printTrace("MatchDates : date pattern " + (i + 1)
                                + " needs name, regex and format; skipped", 2);
                        continue;
                    }
                    try {
                        loaded.add(new DateFormatType(name, regex, format));
                        Output.printTrace("MatchDates : loaded date pattern " + name + " : " + regex
                                + " : " + format, 3);
                    } catch (IllegalArgumentException iae) {
                        Output.printTrace("MatchDates : bad date pattern " + name + " : " + regex
                                + " : " + format + " : " + iae.getMessage(), 1);
                    }
                }
            } catch (Exception ex) {
                Output.printTrace("MatchDates : cannot read " + Properties.datePatternsXml + " : "
                        + ex.getMessage(), 1);
            }
        }

        Map<String, List<DateFormatType>> byName = new HashMap<String, List<DateFormatType>>();
        for (DateFormatType dft : loaded) {
            String key = dft.getName().trim().toUpperCase();
            List<DateFormatType> group = byName.get(key);
            if (group == null) {
                group = new ArrayList<DateFormatType>();
                byName.put(key, group);
            }
            group.add(dft);
        }
        for (Map.Entry<String, List<DateFormatType>> entry : byName.entrySet())
            entry.setValue(Collections.unmodifiableList(entry.getValue()));

        allPatterns = Collections.unmodifiableList(new ArrayList<DateFormatType>(loaded));
        patternsByName = byName;
        Global.setDatePatterns(loaded);
        Global.setupdates = true;
        Output.printTrace("MatchDates : " + allPatterns.size() + " date patterns in " + byName.size()
                + " groups", 3);
    }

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
     * Looks for a date with the group the file's date pattern names, or with every pattern when
     * the file names none (or a name that is not defined). Null when the line has no date.
     */
    public DateSearchResult searchForDate(String line, FileEntity fe) {
        return searchForDate(line, fe, false);
    }

    /**
     * With bruteForce every pattern is tried, whatever the file's date pattern.
     */
    public DateSearchResult searchForDate(String line, FileEntity fe, boolean bruteForce) {
        if (line == null)
            return null;

        List<DateFormatType> candidates = allPatterns;
        if (!bruteForce && fe != null && fe.getDatePattern() != null) {
            List<DateFormatType> group = patternsByName.get(fe.getDatePattern().trim().toUpperCase());
            if (group != null)
                candidates = group;
        }

        for (DateFormatType dft : candidates) {
            DateFormatType bound = dft.isYearless() ? dft.withYear(getFileYear(fe)) : dft;
            DateSearchResult result = searchReuseFormat(line, bound);
            if (result != null)
                return result;
        }
        return null;
    }

    /**
     * Looks for a date with the one pattern that found the previous date of the same file.
     */
    public DateSearchResult searchReuseFormat(String line, DateFormatType dft) {
        if (line == null || dft == null)
            return null;

        Date found = dft.findDate(line);
        if (found == null)
            return null;
        return new DateSearchResult(found, dft);
    }

    /**
     * The year year-less dates of this file take: that of its last modification, else 0 (the
     * current year).
     */
    private static int getFileYear(FileEntity fe) {
        if (fe == null || fe.getLastModified() == null)
            return 0;
        return fe.getFileYear();
    }
}
