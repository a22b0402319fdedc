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

import oracle.rat.tfa.db.DataAccessor.AlertClusterEvictionDA;
import oracle.rat.tfa.entity.entitykey.AlertClusterEvictionKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SessionIdentifierGenerator;

/**
 * <p>
 * A node eviction followed through a clusterware alert log: the heartbeat percentage reached
 * (50, 75, 90, or 100 when only the completion was seen), the seconds left before removal and
 * the completion time.
 * </p>
 *
 */
@Entity
public class AlertClusterEviction {

    /**
     * The key joins file name, first report time and node; the progress fields change as the
     * eviction goes on and the record is stored again under the same key.
     */
    @PrimaryKey
    private AlertClusterEvictionKey key;
    private String eventId;
    private int percentHeartbeat;
    private float timeReached;
    private float timeToEvict;
    private Date evictCompleteTime;
    private String code;
    private String message;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored instances.
     */
    public AlertClusterEviction()
    {

    }

    /**
     * A line without a node name gives the node "", so getNode is never null.
     */
    public AlertClusterEviction(String fileName, Date evictStartTime, String node, int percentHeartbeat, float timeReached,
            float timeToEvict, String code, String message)
    {
        this.key = new AlertClusterEvictionKey(fileName, evictStartTime, node == null ? "" : node);
        this.percentHeartbeat = percentHeartbeat;
        this.timeReached = timeReached;
        this.timeToEvict = timeToEvict;
        this.code = code;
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

    public Date getEvictStartTime()
    {
        return key == null ? null : key.getEvictStartTime();
    }

    public String getNode()
    {
        return key == null || key.getNode() == null ? "" : key.getNode();
    }

    public void setPercentHeartbeat(int percentHeartbeat)
    {
        this.percentHeartbeat = percentHeartbeat;
    }

    public void setTimeToEvict(float timeToEvict)
    {
        this.timeToEvict = timeToEvict;
    }

    public void setEvictCompleteTime(Date evictCompleteTime)
    {
        this.evictCompleteTime = evictCompleteTime;
    }

    /**
     * An eviction with an equal key overwrites the stored one.
     */
    public void store()
    {
        new AlertClusterEvictionDA().pIdx.put(this);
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
            "++++++ Cluster Eviction Start +++++",
            "Event Id         : " + eventId,
            "File Name        : " + getFileName(),
            "Node             : " + getNode(),
            "Start Time       : " + getEvictStartTime(),
            "Heartbeat %      : " + percentHeartbeat,
            "Time Reached (s) : " + timeReached,
            "Time To Evict (s): " + timeToEvict,
            "Complete Time    : " + evictCompleteTime,
            "Code             : " + code,
            "Message          : " + message,
            "++++++ Cluster Eviction End +++++"
        };
    }

    /**
     * One eviction element.
     */
    public String dumpXml()
    {
        String xml = "<eviction>" + "\n";
        xml += "<event_id>" + CellEvents.escape(eventId) + "</event_id>" + "\n";
        xml += "<file_name>" + CellEvents.escape(getFileName()) + "</file_name>" + "\n";
        xml += "<node>" + CellEvents.escape(getNode()) + "</node>" + "\n";
        xml += "<evict_start_time>" + getEvictStartTime() + "</evict_start_time>" + "\n";
        xml += "<percent_heartbeat>" + percentHeartbeat + "</percent_heartbeat>" + "\n";
        xml += "<time_reached>" + timeReached + "</time_reached>" + "\n";
        xml += "<time_to_evict>" + timeToEvict + "</time_to_evict>" + "\n";
        xml += "<evict_complete_time>" + evictCompleteTime + "</evict_complete_time>" + "\n";
        xml += "<code>" + CellEvents.escape(code) + "</code>" + "\n";
        xml += "<message>" + CellEvents.escape(message) + "</message>" + "\n";
        xml += "</eviction>" + "\n";
        return xml;
    }

    /**
     * One timeline event: a span from the first report to the completion, or a point at the first
     * report while the eviction is not complete. It ends with a comma; the caller supplies the
     * surrounding brackets.
     */
    public String dumpSimileData()
    {
        boolean complete = evictCompleteTime != null;
        Date end = complete ? evictCompleteTime : getEvictStartTime();
        String caption = (code + " : " + message).replace("\"", "'");
        return "{\"start\":\"" + getEvictStartTime() + "\", \"end\":\"" + end + "\", \"durationEvent\":" + complete
            + ", \"title\":\"Eviction of " + getNode() + " (" + percentHeartbeat + "%)\", \"caption\":\"" + caption + "\"},";
    }

    /**
     * Linear scan that returns the first cluster eviction whose eventId matches exactly, or null. A
     * failure during the scan is printed, and whatever was found so far is returned.
     */
    public static synchronized AlertClusterEviction getEvent(String eventIdToFind) throws DatabaseException {
        AlertClusterEviction found = null;
        Transaction txn = null;
        EntityCursor<AlertClusterEviction> cursor = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new AlertClusterEvictionDA().pIdx.entities(txn, cursorConfig);
            for (AlertClusterEviction event : cursor) {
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
     * Prints one "!"-separated line per cluster eviction no older than allowableSeconds, then a
     * total. A future time gives a negative age and is always listed.
     */
    public static synchronized void printEvents(PrintWriter writer, long allowableSeconds ) throws DatabaseException {
        Transaction txn = null;
        long totalCount = 0;
        EntityCursor<AlertClusterEviction> cursor = null;
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
        String hostname = new Host().getHostname().trim();

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new AlertClusterEvictionDA().pIdx.entities(txn, cursorConfig);
            for (AlertClusterEviction event : cursor) {
                Date time = event.getEvictStartTime();
                if (time == null) {
                    continue;
                }
                long age = (Calendar.getInstance().getTimeInMillis() - time.getTime()) / 1000;
                if (age <= allowableSeconds) {
                    writer.println(event.eventId + "!" + hostname + "!" + "Cluster Eviction" + "!" +
                        sdf.format(time) + "!" + event.getFileName());
                    totalCount++;
                }
            }
            writer.println("Total Cluster Evictions found in database: " + totalCount );

            cursor.close();
            cursor = null;
            txn.commit();
            txn = null;
        } catch (Exception ex) {
            Output.print("Exception in AlertClusterEviction.printEvents: " + ex.getMessage() );
            if (cursor != null) {
                cursor.close();
            }
            if (txn != null) {
                txn.abort();
            }
        }
    }

    /**
     * Same lines as printEvents for the cluster evictions of each named cell, with the cell as
     * host, read from the cell's copy of the dump file (see CellEvents.read), then a total.
     */
    public static synchronized void printXMLEvents(PrintWriter writer, long allowableSeconds, List cellNames) {
        long totalCount = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
        for (Object cell : cellNames) {
            for (Object[] event : CellEvents.read(Properties.alertlogClusterXMLFile, String.valueOf(cell), "eviction", "evict_start_time", "Cluster Eviction")) {
                Date time = (Date) event[2];
                long age = (Calendar.getInstance().getTimeInMillis() - time.getTime()) / 1000;
                if (age <= allowableSeconds) {
                    writer.println(event[0] + "!" + cell + "!" + event[3] + "!" +
                        sdf.format(time) + "!" + event[1]);
                    totalCount++;
                }
            }
        }
        writer.println("Total Cluster Evictions found in cells: " + totalCount );
    }

    /**
     * Prints every stored cluster eviction in block form, followed by the count.
     */
    public static synchronized void printAll(PrintWriter writer) throws DatabaseException {
        Transaction txn = null;
        long totalCount = 0;
        EntityCursor<AlertClusterEviction> cursor = null;

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new AlertClusterEvictionDA().pIdx.entities(txn, cursorConfig);
            for (AlertClusterEviction event : cursor) {
                event.print(writer);
                totalCount++;
            }
            writer.println("Total Cluster Evictions found in database: " + totalCount );

            cursor.close();
            cursor = null;
            txn.commit();
            txn = null;
        } catch (Exception ex) {
            Output.print("Exception in AlertClusterEviction.printAll: " + ex.getMessage() );
            if (cursor != null) {
                cursor.close();
            }
            if (txn != null) {
                txn.abort();
            }
        }
    }

    /**
     * Delete all cluster eviction records. True once at least one record was deleted.
     */
    public static synchronized boolean deleteAllClusterEvictions() {
        return deleteRecords(null, "deleteAllClusterEvictions");
    }

    /**
     * Delete every cluster eviction record of one file, its name compared ignoring case.
     */
    public static synchronized boolean deleteClusterEvictionEvent(String fileName) {
        if (fileName == null) {
            return false;
        }
        return deleteRecords(fileName, "deleteClusterEvictionEvent");
    }

    /**
     * Deletes through the index while the cursor keeps iterating; a null file name deletes all.
     */
    private static boolean deleteRecords(String fileName, String caller) {
        boolean success = false;
        Transaction txn = null;
        EntityCursor<AlertClusterEviction> cursor = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            PrimaryIndex<AlertClusterEvictionKey, AlertClusterEviction> idx = new AlertClusterEvictionDA().pIdx;
            cursor = idx.entities(txn, cursorConfig);
            for (AlertClusterEviction event : cursor) {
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
