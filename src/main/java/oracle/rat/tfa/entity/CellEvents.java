package oracle.rat.tfa.entity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.util.Output;

/**
 * The XML form the event records dump themselves in, and its reading back from a cell's copy of a
 * dump file, shared by the event entities.
 */
final class CellEvents {
    private CellEvents() {
    }

    static String escape(Object value)
    {
        return value == null ? null : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Reads the records of one element type from a cell's copy of a dump file, named like the local
     * one with "_" and the cell name before ".xml" (as inventory_cell.xml sits beside
     * inventory.xml). Each result holds the event id, the file name, the time parsed from the
     * Date.toString() form and the event type (defaultType when the record has none); records without a readable time are skipped, and a
     * missing file gives none.
     */
    static List<Object[]> read(String dumpFile, String cell, String element, String timeElement, String defaultType)
    {
        List<Object[]> events = new ArrayList<Object[]>();
        if (dumpFile == null) {
            return events;
        }
        File cellFile = new File(dumpFile.replaceFirst("\\.xml$", "") + "_" + cell + ".xml");
        if (!cellFile.exists()) {
            Output.printTrace("No event file for cell " + cell + " : " + cellFile, 3);
            return events;
        }
        try {
            String content = new String(Files.readAllBytes(cellFile.toPath()), StandardCharsets.UTF_8);
            Matcher record = Pattern.compile("<" + element + ">(.*?)</" + element + ">", Pattern.DOTALL).matcher(content);
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            while (record.find()) {
                String body = record.group(1);
                try {
                    Date time = dateFormat.parse(field(body, timeElement));
                    String type = field(body, "event_type");
                    events.add(new Object[] { field(body, "event_id"), field(body, "file_name"), time,
                        type == null ? defaultType : type });
                } catch (Exception e) {
                    Output.printTrace("Skipping " + element + " without a time in " + cellFile, 3);
                }
            }
        } catch (Exception e) {
            Output.print("Cannot read events of cell " + cell + " from " + cellFile + " : " + e.getMessage());
        }
        return events;
    }

    private static String field(String body, String name)
    {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(body);
        if (!m.find()) {
            return null;
        }
        return m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
