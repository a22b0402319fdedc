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

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.InstanceShutdownDA;
import oracle.rat.tfa.entity.entitykey.InstanceShutdownKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SessionIdentifierGenerator;

/**
 * <p>
 * A database instance shutdown or termination found in an alert log, with the time of the
 * startup it ends. Types: crash, immediate, abort, normal, termination.
 * </p>
 *
 */
@Entity
public class InstanceShutdown {

    /**
     * The key joins file name and shutdown time. The terminating process is learnt after the
     * shutdown line and stored again under the same key.
     */
    @PrimaryKey
    private InstanceShutdownKey key;
    private String eventId;
    private Date startupTime;
    private String shutdownType;
    private String terminatingProcessName;
    private Integer terminatingProcessID;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored instances.
     */
    public InstanceShutdown()
    {

    }

    public InstanceShutdown(String fileName, Date shutdownTime, Date startupTime, String shutdownType,
            String terminatingProcessName, Integer terminatingProcessID)
    {
        this.key = new InstanceShutdownKey(fileName, shutdownTime);
        this.startupTime = startupTime;
        this.shutdownType = shutdownType;
        this.terminatingProcessName = terminatingProcessName;
        this.terminatingProcessID = terminatingProcessID;

        SessionIdentifierGenerator rand = new SessionIdentifierGenerator();
        Properties.getInstance();
        // Same event id form as AdrIncident: the cluster name followed by a random session id.
        eventId = Properties.getClusterName() + rand.nextSessionId();
    }

    public InstanceShutdownKey getKey()
    {
        return key;
    }

    public String getFileName()
    {
        return key == null ? null : key.getFileName();
    }

    public Date getShutdownTime()
    {
        return key == null ? null : key.getShutdownTime();
    }

    public Date getStartupTime()
    {
        return startupTime;
    }

    public void setTerminatingProcessID(Integer terminatingProcessID)
    {
        this.terminatingProcessID = terminatingProcessID;
    }

    public void setTerminatingProcessName(String terminatingProcessName)
    {
        this.terminatingProcessName = terminatingProcessName;
    }

    /**
     * A shutdown with an equal key overwrites the stored one.
     */
    public void store()
    {
        new InstanceShutdownDA().pIdx.put(this);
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
            "++++++ Instance Shutdown Start +++++",
            "Event Id         : " + eventId,
            "File Name        : " + getFileName(),
            "Shutdown Time    : " + getShutdownTime(),
            "Startup Time     : " + startupTime,
            "Shutdown Type    : " + shutdownType,
            "Terminated By    : " + terminatingProcessName,
            "Terminating PID  : " + terminatingProcessID,
            "++++++ Instance Shutdown End +++++"
        };
    }

    /**
     * One shutdown element; the dumps put it inside the element of its file.
     */
    public String dumpXml()
    {
        String xml = "<shutdown>" + "\n";
        xml += "<event_id>" + CellEvents.escape(eventId) + "</event_id>" + "\n";
        xml += "<file_name>" + CellEvents.escape(getFileName()) + "</file_name>" + "\n";
        xml += "<shutdown_time>" + getShutdownTime() + "</shutdown_time>" + "\n";
        xml += "<startup_time>" + startupTime + "</startup_time>" + "\n";
        xml += "<shutdown_type>" + shutdownType + "</shutdown_type>" + "\n";
        xml += "<terminating_process_name>" + CellEvents.escape(terminatingProcessName) + "</terminating_process_name>" + "\n";
        xml += "<terminating_process_id>" + terminatingProcessID + "</terminating_process_id>" + "\n";
        xml += "</shutdown>" + "\n";
        return xml;
    }

    /**
     * The closing tags of the shutdown dump, after its last file element.
     */
    public String dumpEndXML()
    {
        return "</shutdowns>" + "\n" + "</shutdb>" + "\n";
    }

    /**
     * One timeline event for the span this shutdown ends, from its startup (or the shutdown itself
     * when no startup time is known) to the shutdown, on the file's track and colour. Like the
     * other timeline writers it ends with a comma; the caller supplies the surrounding brackets.
     */
    public String dumpSimileData(String trackId, String fileName, String color)
    {
        Date start = startupTime != null ? startupTime : getShutdownTime();
        String caption = shutdownType + " shutdown";
        if (terminatingProcessName != null && terminatingProcessName.length() > 0) {
            caption += " by " + terminatingProcessName;
        }
        return "{\"start\":\"" + start + "\", \"end\":\"" + getShutdownTime() + "\", \"durationEvent\":true, \"trackNum\":\"" + trackId
            + "\", \"color\":\"" + color + "\", \"title\":\"" + fileName + "\", \"caption\":\"" + caption + "\"},";
    }

    /**
     * Returns the file's stored shutdown with the latest time, or null when the file has none. The
     * file name must match exactly.
     */
    public static synchronized InstanceShutdown getLastShutdown(String fileName) throws DatabaseException {
        InstanceShutdown last = null;
        Transaction txn = null;
        EntityCursor<InstanceShutdown> cursor = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new InstanceShutdownDA().pIdx.entities(txn, cursorConfig);
            for (InstanceShutdown event : cursor) {
                if (event.getFileName() != null && event.getFileName().equals(fileName)
                        && event.getShutdownTime() != null
                        && (last == null || event.getShutdownTime().after(last.getShutdownTime()))) {
                    last = event;
                }
            }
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
        return last;
    }

    /**
     * Removes the stored record with this shutdown's key; true if there was one.
     */
    public static synchronized boolean deleteShutdown(InstanceShutdown event) {
        if (event == null || event.key == null) {
            return false;
        }
        try {
            return new InstanceShutdownDA().pIdx.delete(event.key);
        } catch (Exception e) {
            Output.print("Exception in deleteShutdown: " + e.getMessage() );
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Linear scan that returns the first instance shutdown whose eventId matches exactly, or null.
     * A failure during the scan is printed, and whatever was found so far is returned.
     */
    public static synchronized InstanceShutdown getEvent(String eventIdToFind) throws DatabaseException {
        InstanceShutdown found = null;
        Transaction txn = null;
        EntityCursor<InstanceShutdown> cursor = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new InstanceShutdownDA().pIdx.entities(txn, cursorConfig);
            for (InstanceShutdown event : cursor) {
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
     * Prints one "!"-separated line per instance shutdown no older than allowableSeconds, then a
     * total. A future time gives a negative age and is always listed.
     */
    public static synchronized void printEvents(PrintWriter writer, long allowableSeconds ) throws DatabaseException {
        Transaction txn = null;
        long totalCount = 0;
        EntityCursor<InstanceShutdown> cursor = null;
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
        String hostname = new Host().getHostname().trim();

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new InstanceShutdownDA().pIdx.entities(txn, cursorConfig);
            for (InstanceShutdown event : cursor) {
                Date time = event.getShutdownTime();
                if (time == null) {
                    continue;
                }
                long age = (Calendar.getInstance().getTimeInMillis() - time.getTime()) / 1000;
                if (age <= allowableSeconds) {
                    writer.println(event.eventId + "!" + hostname + "!" + "Instance Shutdown" + "!" +
                        sdf.format(time) + "!" + event.getFileName());
                    totalCount++;
                }
            }
            writer.println("Total Instance Shutdowns found in database: " + totalCount );

            cursor.close();
            cursor = null;
            txn.commit();
            txn = null;
        } catch (Exception ex) {
            Output.print("Exception in InstanceShutdown.printEvents: " + ex.getMessage() );
            if (cursor != null) {
                cursor.close();
            }
            if (txn != null) {
                txn.abort();
            }
        }
    }

    /**
     * Same lines as printEvents for the instance shutdowns of each named cell, with the cell as
     * host, read from the cell's copy of the dump file (see CellEvents.read), then a total.
     */
    public static synchronized void printXMLEvents(PrintWriter writer, long allowableSeconds, List cellNames) {
        long totalCount = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
        for (Object cell : cellNames) {
            for (Object[] event : CellEvents.read(Properties.alertlogXMLFile, String.valueOf(cell), "shutdown", "shutdown_time", "Instance Shutdown")) {
                Date time = (Date) event[2];
                long age = (Calendar.getInstance().getTimeInMillis() - time.getTime()) / 1000;
                if (age <= allowableSeconds) {
                    writer.println(event[0] + "!" + cell + "!" + event[3] + "!" +
                        sdf.format(time) + "!" + event[1]);
                    totalCount++;
                }
            }
        }
        writer.println("Total Instance Shutdowns found in cells: " + totalCount );
    }

    /**
     * Prints every stored instance shutdown in block form, followed by the count.
     */
    public static synchronized void printAll(PrintWriter writer) throws DatabaseException {
        Transaction txn = null;
        long totalCount = 0;
        EntityCursor<InstanceShutdown> cursor = null;

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new InstanceShutdownDA().pIdx.entities(txn, cursorConfig);
            for (InstanceShutdown event : cursor) {
                event.print(writer);
                totalCount++;
            }
            writer.println("Total Instance Shutdowns found in database: " + totalCount );

            cursor.close();
            cursor = null;
            txn.commit();
            txn = null;
        } catch (Exception ex) {
            Output.print("Exception in InstanceShutdown.printAll: " + ex.getMessage() );
            if (cursor != null) {
                cursor.close();
            }
            if (txn != null) {
                txn.abort();
            }
        }
    }

    /**
     * Delete all instance shutdown records. True once at least one record was deleted.
     */
    public static synchronized boolean deleteAllShutdowns() {
        return deleteRecords(null, "deleteAllShutdowns");
    }

    /**
     * Delete every instance shutdown record of one file, its name compared ignoring case.
     */
    public static synchronized boolean deleteShutdownEvent(String fileName) {
        if (fileName == null) {
            return false;
        }
        return deleteRecords(fileName, "deleteShutdownEvent");
    }

    /**
     * Deletes through the index while the cursor keeps iterating; a null file name deletes all.
     */
    private static boolean deleteRecords(String fileName, String caller) {
        boolean success = false;
        Transaction txn = null;
        EntityCursor<InstanceShutdown> cursor = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            PrimaryIndex<InstanceShutdownKey, InstanceShutdown> idx = new InstanceShutdownDA().pIdx;
            cursor = idx.entities(txn, cursorConfig);
            for (InstanceShutdown event : cursor) {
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
