package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.File;
import java.io.PrintWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;


import oracle.rat.tfa.db.DataAccessor.GenericDA;
import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.db.DbPut;
import oracle.rat.tfa.entity.entitykey.GenericKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SessionIdentifierGenerator;

/**
 * <p>
 * An event of a generic rule: the line that matched the rule and up to the rule's number of
 * lines that follow it.
 * </p>
 *
 */
@Entity
public class Generic {

    /**
     * The key joins file name, time of the matching line, the rule's event id and a sequence number
     * chosen by the handler. Added lines and the last time are not part of it.
     */
    @PrimaryKey
    private GenericKey key;
    private String eventId;
    private String firstLine;
    private Integer linesToProcess;
    private List<String> lines = new ArrayList<String>();
    private Date eventLastTime;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored instances.
     */
    public Generic()
    {

    }

    /**
     * linesToProcess is the rule's limit of lines to add after the first; none is held yet.
     */
    public Generic(String fileName, Date timestamp, String firstLine, String eventTypeId, Integer linesToProcess, int seq)
    {
        this.key = new GenericKey(fileName, timestamp, eventTypeId, seq);
        this.firstLine = firstLine;
        this.linesToProcess = linesToProcess;
        this.eventLastTime = timestamp;

        SessionIdentifierGenerator rand = new SessionIdentifierGenerator();
        Properties.getInstance();
        // Same event id form as AdrIncident: the cluster name followed by a random session id.
        eventId = Properties.getClusterName() + rand.nextSessionId();
    }

    public String getFileName()
    {
        return key == null ? null : key.getFileName();
    }

    public Date getEventTime()
    {
        return key == null ? null : key.getTimestamp();
    }

    /**
     * Appends a line that follows the first one.
     */
    public void addLine(String line)
    {
        lines.add(line);
    }

    /**
     * The number of lines added after the first so far.
     */
    public int getNumberOfLines()
    {
        return lines.size();
    }

    public void setEventLastTime(Date eventLastTime)
    {
        this.eventLastTime = eventLastTime;
    }

    public void print()
    {
        for (String line : describe()) {
            Output.print(line);
        }
    }

    private void print(PrintWriter writer)
    {
        for (String line : describe()) {
            writer.println(line);
        }
    }

    private String[] describe()
    {
        return new String[] {
            "++++++ Generic Event Start +++++",
            "Event Id      : " + eventId,
            "File Name     : " + getFileName(),
            "Event Type Id : " + (key == null ? null : key.getEventTypeId()),
            "Sequence      : " + (key == null ? null : key.getSeq()),
            "Event Time    : " + getEventTime(),
            "Last Time     : " + eventLastTime,
            "Lines Limit   : " + linesToProcess,
            "First Line    : " + firstLine,
            "Lines         : " + String.join("\n                ", lines),
            "++++++ Generic Event End +++++"
        };
    }

    /**
     * One genericevent element, each added line in its own line element.
     */
    public String dumpXml()
    {
        String xml = "<genericevent>" + "\n";
        xml += "<event_id>" + CellEvents.escape(eventId) + "</event_id>" + "\n";
        xml += "<file_name>" + CellEvents.escape(getFileName()) + "</file_name>" + "\n";
        xml += "<event_type>" + CellEvents.escape(key == null ? null : key.getEventTypeId()) + "</event_type>" + "\n";
        xml += "<sequence>" + (key == null ? null : key.getSeq()) + "</sequence>" + "\n";
        xml += "<event_time>" + getEventTime() + "</event_time>" + "\n";
        xml += "<event_last_time>" + eventLastTime + "</event_last_time>" + "\n";
        xml += "<first_line>" + CellEvents.escape(firstLine) + "</first_line>" + "\n";
        xml += "<lines>" + "\n";
        for (String line : lines) {
            xml += "<line>" + CellEvents.escape(line) + "</line>" + "\n";
        }
        xml += "</lines>" + "\n";
        xml += "</genericevent>" + "\n";
        return xml;
    }

    /**
     * Deletes every generic event of one file before it is scanned again from the start: read
     * through dbGet's store and deleted through dbPut's when given (both share DbManager's data),
     * else through DbManager's. The file name is compared ignoring case.
     */
    public static synchronized boolean deleteAllbyFile(String fileName, DbPut dbPut, DbGet dbGet) {
        if (fileName == null) {
            return false;
        }
        boolean success = false;
        EntityCursor<Generic> cursor = null;
        try {
            PrimaryIndex<GenericKey, Generic> writeIdx = (dbPut != null && dbPut.getStore() != null)
                ? dbPut.getStore().getPrimaryIndex(GenericKey.class, Generic.class) : new GenericDA().pIdx;
            PrimaryIndex<GenericKey, Generic> readIdx = (dbGet != null && dbGet.getStore() != null)
                ? dbGet.getStore().getPrimaryIndex(GenericKey.class, Generic.class) : writeIdx;
            cursor = readIdx.entities();
            for (Generic event : cursor) {
                if (fileName.equalsIgnoreCase(event.getFileName())) {
                    writeIdx.delete(event.key);
                    success = true;
                }
            }
            cursor.close();
            cursor = null;
        } catch (Exception ex) {
            Output.print("Exception in deleteAllbyFile: " + ex.getMessage() );
            ex.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        }
        return success;
    }

    /**
     * Linear scan that returns the first generic event whose eventId matches exactly, or null. A
     * failure during the scan is printed, and whatever was found so far is returned.
     */
    public static synchronized Generic getEvent(String eventIdToFind) throws DatabaseException {
        Generic found = null;
        Transaction txn = null;
        EntityCursor<Generic> cursor = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new GenericDA().pIdx.entities(txn, cursorConfig);
            for (Generic event : cursor) {
                if (event.eventId != null && event.eventId.equals(eventIdToFind)) {
                    found = event;
                    break;
                }
            }
            // The cursor is nulled after closing so the catch block does not close it again.
            cursor.close();
            cursor = null;
            txn.commit();
            txn = null;
        } catch (Exception ex) {
            if (cursor != null) {
                cursor.close();
            }
            if (txn != null) {
                txn.abort();
            }
            ex.printStackTrace();
        }
        return found;
    }

    /**
     * Prints one "!"-separated line per generic event no older than allowableSeconds, then a total.
     * A future time gives a negative age and is always listed.
     */
    public static synchronized void printEvents(PrintWriter writer, long allowableSeconds ) throws DatabaseException {
        Transaction txn = null;
        long totalCount = 0;
        EntityCursor<Generic> cursor = null;
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
        String hostname = new Host().getHostname().trim();

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new GenericDA().pIdx.entities(txn, cursorConfig);
            for (Generic event : cursor) {
                Date time = event.getEventTime();
                if (time == null) {
                    continue;
                }
                long age = (Calendar.getInstance().getTimeInMillis() - time.getTime()) / 1000;
                if (age <= allowableSeconds) {
                    writer.println(event.eventId + "!" + hostname + "!" + (event.key == null ? null : event.key.getEventTypeId()) + "!" +
                        sdf.format(time) + "!" + event.getFileName());
                    totalCount++;
                }
            }
            writer.println("Total Generic Events found in database: " + totalCount );

            cursor.close();
            cursor = null;
            txn.commit();
            txn = null;
        } catch (Exception ex) {
            Output.print("Exception in Generic.printEvents: " + ex.getMessage() );
            if (cursor != null) {
                cursor.close();
            }
            if (txn != null) {
                txn.abort();
            }
        }
    }

    /**
     * Same lines as printEvents for the generic events of each named cell, with the cell as host,
     * read from the cell's copy of the dump file (see CellEvents.read), then a total.
     */
    public static synchronized void printXMLEvents(PrintWriter writer, long allowableSeconds, List cellNames) {
        long totalCount = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
        for (Object cell : cellNames) {
            for (Object[] event : CellEvents.read(Properties.genericXMLFile, String.valueOf(cell), "genericevent", "event_time", "Generic Event")) {
                Date time = (Date) event[2];
                long age = (Calendar.getInstance().getTimeInMillis() - time.getTime()) / 1000;
                if (age <= allowableSeconds) {
                    writer.println(event[0] + "!" + cell + "!" + event[3] + "!" +
                        sdf.format(time) + "!" + event[1]);
                    totalCount++;
                }
            }
        }
        writer.println("Total Generic Events found in cells: " + totalCount );
    }

    /**
     * Prints every stored generic event in block form, followed by the count.
     */
    public static synchronized void printAll(PrintWriter writer) throws DatabaseException {
        Transaction txn = null;
        long totalCount = 0;
        EntityCursor<Generic> cursor = null;

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new GenericDA().pIdx.entities(txn, cursorConfig);
            for (Generic event : cursor) {
                event.print(writer);
                totalCount++;
            }
            writer.println("Total Generic Events found in database: " + totalCount );

            cursor.close();
            cursor = null;
            txn.commit();
            txn = null;
        } catch (Exception ex) {
            Output.print("Exception in Generic.printAll: " + ex.getMessage() );
            if (cursor != null) {
                cursor.close();
            }
            if (txn != null) {
                txn.abort();
            }
        }
    }

    /**
     * Delete all generic event records. True once at least one record was deleted.
     */
    public static synchronized boolean deleteAllGenerics() {
        return deleteRecords(null, "deleteAllGenerics");
    }

    /**
     * Delete every generic event record of one file, its name compared ignoring case.
     */
    public static synchronized boolean deleteGenericEvent(String fileName) {
        if (fileName == null) {
            return false;
        }
        return deleteRecords(fileName, "deleteGenericEvent");
    }

    /**
     * Deletes through the index while the cursor keeps iterating; a null file name deletes all.
     */
    private static boolean deleteRecords(String fileName, String caller) {
        boolean success = false;
        Transaction txn = null;
        EntityCursor<Generic> cursor = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            PrimaryIndex<GenericKey, Generic> idx = new GenericDA().pIdx;
            cursor = idx.entities(txn, cursorConfig);
            for (Generic event : cursor) {
                if (fileName == null || fileName.equalsIgnoreCase(event.getFileName())) {
                    idx.delete(event.key);
                    success = true;
                }
            }

            cursor.close();
            cursor = null;
            txn.commit();
            txn = null;
        } catch (Exception ex) {
            Output.print("Exception in " + caller + ": " + ex.getMessage() );
            ex.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
            if (txn != null) {
                txn.abort();
            }
        }
        return success;
    }
}
