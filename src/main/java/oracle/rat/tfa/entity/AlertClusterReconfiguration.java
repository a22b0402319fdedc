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

import oracle.rat.tfa.db.DataAccessor.AlertClusterReconfigurationDA;
import oracle.rat.tfa.entity.entitykey.AlertClusterReconfigurationKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SessionIdentifierGenerator;

/**
 * <p>
 * A cluster reconfiguration found in a clusterware alert log (CRS-1601, CRS-1301), with the
 * nodes the message names.
 * </p>
 *
 */
@Entity
public class AlertClusterReconfiguration {

    /**
     * The key joins file name, reconfiguration time and code.
     */
    @PrimaryKey
    private AlertClusterReconfigurationKey key;
    private String eventId;
    private String nodes;
    private String message;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored instances.
     */
    public AlertClusterReconfiguration()
    {

    }

    public AlertClusterReconfiguration(String fileName, Date reconfigTime, String nodes, String code, String message)
    {
        this.key = new AlertClusterReconfigurationKey(fileName, reconfigTime, code);
        this.nodes = nodes;
        this.message = message;

        SessionIdentifierGenerator rand = new SessionIdentifierGenerator();
        Properties.getInstance();
        // Same event id form as AdrIncident: the cluster name followed by a random session id.
        eventId = Properties.getClusterName() + rand.nextSessionId();
    }

    public String getFileName()
    {
        return key == null ? null : key.getFileName();
    }

    public Date getreconfigTime()
    {
        return key == null ? null : key.getReconfigTime();
    }

    /**
     * A reconfiguration with an equal key overwrites the stored one.
     */
    public void store()
    {
        new AlertClusterReconfigurationDA().pIdx.put(this);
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
            "++++++ Cluster Reconfiguration Start +++++",
            "Event Id      : " + eventId,
            "File Name     : " + getFileName(),
            "Reconfig Time : " + getreconfigTime(),
            "Nodes         : " + nodes,
            "Code          : " + (key == null ? null : key.getCode()),
            "Message       : " + message,
            "++++++ Cluster Reconfiguration End +++++"
        };
    }

    /**
     * One reconfiguration element.
     */
    public String dumpXml()
    {
        String xml = "<reconfiguration>" + "\n";
        xml += "<event_id>" + CellEvents.escape(eventId) + "</event_id>" + "\n";
        xml += "<file_name>" + CellEvents.escape(getFileName()) + "</file_name>" + "\n";
        xml += "<reconfig_time>" + getreconfigTime() + "</reconfig_time>" + "\n";
        xml += "<nodes>" + CellEvents.escape(nodes) + "</nodes>" + "\n";
        xml += "<code>" + CellEvents.escape(key == null ? null : key.getCode()) + "</code>" + "\n";
        xml += "<message>" + CellEvents.escape(message) + "</message>" + "\n";
        xml += "</reconfiguration>" + "\n";
        return xml;
    }

    /**
     * One timeline point event at the reconfiguration time. It ends with a comma; the caller
     * supplies the surrounding brackets.
     */
    public String dumpSimileData()
    {
        String code = key == null ? null : key.getCode();
        String caption = (code + " : " + message).replace("\"", "'");
        return "{\"start\":\"" + getreconfigTime() + "\", \"end\":\"" + getreconfigTime() + "\", \"durationEvent\":false"
            + ", \"title\":\"Reconfiguration: " + nodes + "\", \"caption\":\"" + caption + "\"},";
    }

    /**
     * Linear scan that returns the first cluster reconfiguration whose eventId matches exactly, or
     * null. A failure during the scan is printed, and whatever was found so far is returned.
     */
    public static synchronized AlertClusterReconfiguration getEvent(String eventIdToFind) throws DatabaseException {
        AlertClusterReconfiguration found = null;
        Transaction txn = null;
        EntityCursor<AlertClusterReconfiguration> cursor = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new AlertClusterReconfigurationDA().pIdx.entities(txn, cursorConfig);
            for (AlertClusterReconfiguration event : cursor) {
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
     * Prints one "!"-separated line per cluster reconfiguration no older than allowableSeconds,
     * then a total. A future time gives a negative age and is always listed.
     */
    public static synchronized void printEvents(PrintWriter writer, long allowableSeconds ) throws DatabaseException {
        Transaction txn = null;
        long totalCount = 0;
        EntityCursor<AlertClusterReconfiguration> cursor = null;
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
        String hostname = new Host().getHostname().trim();

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new AlertClusterReconfigurationDA().pIdx.entities(txn, cursorConfig);
            for (AlertClusterReconfiguration event : cursor) {
                Date time = event.getreconfigTime();
                if (time == null) {
                    continue;
                }
                long age = (Calendar.getInstance().getTimeInMillis() - time.getTime()) / 1000;
                if (age <= allowableSeconds) {
                    writer.println(event.eventId + "!" + hostname + "!" + "Cluster Reconfiguration" + "!" +
                        sdf.format(time) + "!" + event.getFileName());
                    totalCount++;
                }
            }
            writer.println("Total Cluster Reconfigurations found in database: " + totalCount );

            cursor.close();
            cursor = null;
            txn.commit();
            txn = null;
        } catch (Exception ex) {
            Output.print("Exception in AlertClusterReconfiguration.printEvents: " + ex.getMessage() );
            if (cursor != null) {
                cursor.close();
            }
            if (txn != null) {
                txn.abort();
            }
        }
    }

    /**
     * Same lines as printEvents for the cluster reconfigurations of each named cell, with the cell
     * as host, read from the cell's copy of the dump file (see CellEvents.read), then a total.
     */
    public static synchronized void printXMLEvents(PrintWriter writer, long allowableSeconds, List cellNames) {
        long totalCount = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
        for (Object cell : cellNames) {
            for (Object[] event : CellEvents.read(Properties.alertlogClusterXMLFile, String.valueOf(cell), "reconfiguration", "reconfig_time", "Cluster Reconfiguration")) {
                Date time = (Date) event[2];
                long age = (Calendar.getInstance().getTimeInMillis() - time.getTime()) / 1000;
                if (age <= allowableSeconds) {
                    writer.println(event[0] + "!" + cell + "!" + event[3] + "!" +
                        sdf.format(time) + "!" + event[1]);
                    totalCount++;
                }
            }
        }
        writer.println("Total Cluster Reconfigurations found in cells: " + totalCount );
    }

    /**
     * Prints every stored cluster reconfiguration in block form, followed by the count.
     */
    public static synchronized void printAll(PrintWriter writer) throws DatabaseException {
        Transaction txn = null;
        long totalCount = 0;
        EntityCursor<AlertClusterReconfiguration> cursor = null;

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new AlertClusterReconfigurationDA().pIdx.entities(txn, cursorConfig);
            for (AlertClusterReconfiguration event : cursor) {
                event.print(writer);
                totalCount++;
            }
            writer.println("Total Cluster Reconfigurations found in database: " + totalCount );

            cursor.close();
            cursor = null;
            txn.commit();
            txn = null;
        } catch (Exception ex) {
            Output.print("Exception in AlertClusterReconfiguration.printAll: " + ex.getMessage() );
            if (cursor != null) {
                cursor.close();
            }
            if (txn != null) {
                txn.abort();
            }
        }
    }

    /**
     * Delete all cluster reconfiguration records. True once at least one record was deleted.
     */
    public static synchronized boolean deleteAllClusterReconfigurartions() {
        return deleteRecords(null, "deleteAllClusterReconfigurartions");
    }

    /**
     * Delete every cluster reconfiguration record of one file, its name compared ignoring case.
     */
    public static synchronized boolean deleteClusterReconfigurartionEvent(String fileName) {
        if (fileName == null) {
            return false;
        }
        return deleteRecords(fileName, "deleteClusterReconfigurartionEvent");
    }

    /**
     * Deletes through the index while the cursor keeps iterating; a null file name deletes all.
     */
    private static boolean deleteRecords(String fileName, String caller) {
        boolean success = false;
        Transaction txn = null;
        EntityCursor<AlertClusterReconfiguration> cursor = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            PrimaryIndex<AlertClusterReconfigurationKey, AlertClusterReconfiguration> idx = new AlertClusterReconfigurationDA().pIdx;
            cursor = idx.entities(txn, cursorConfig);
            for (AlertClusterReconfiguration event : cursor) {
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
