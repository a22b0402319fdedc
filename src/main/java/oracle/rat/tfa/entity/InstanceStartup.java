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

import oracle.rat.tfa.db.DataAccessor.InstanceStartupDA;
import oracle.rat.tfa.db.DbPut;
import oracle.rat.tfa.entity.entitykey.InstanceStartupKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SessionIdentifierGenerator;

/**
 * <p>
 * A database instance startup found in an alert log. A dummy startup ("TRUE") stands at the
 * file's first timestamp when a shutdown was seen without a startup before it.
 * </p>
 *
 */
@Entity
public class InstanceStartup {

    /**
     * The key joins file name and startup time, so a startup found again at the same time of the
     * same file replaces the stored one; eventId is not part of it.
     */
    @PrimaryKey
    private InstanceStartupKey key;
    private String eventId;
    private String dummyStartup;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored instances. The key
     * stays null, which marks a state holder's startup as not found yet.
     */
    public InstanceStartup()
    {

    }

    public InstanceStartup(String fileName, Date startupTime, String dummyStartup)
    {
        this.key = new InstanceStartupKey(fileName, startupTime);
        this.dummyStartup = dummyStartup;

        SessionIdentifierGenerator rand = new SessionIdentifierGenerator();
        Properties.getInstance();
        // Same event id form as AdrIncident: the cluster name followed by a random session id.
        eventId = Properties.getClusterName() + rand.nextSessionId();
    }

    public InstanceStartupKey getKey()
    {
        return key;
    }

    public String getFileName()
    {
        return key == null ? null : key.getFileName();
    }

    public Date getStartupTime()
    {
        return key == null ? null : key.getStartupTime();
    }

    /**
     * "TRUE" for a dummy startup, "FALSE" for one read from the log.
     */
    public String getDummyStartup()
    {
        return dummyStartup;
    }

    /**
     * Written through the given DbPut's own store handle, which shares its data with DbManager's;
     * without one, through DbManager's. A startup with an equal key overwrites the stored one.
     */
    public void store(DbPut dbPut)
    {
        PrimaryIndex<InstanceStartupKey, InstanceStartup> idx;
        if (dbPut != null && dbPut.getStore() != null) {
            idx = dbPut.getStore().getPrimaryIndex(InstanceStartupKey.class, InstanceStartup.class);
        } else {
            idx = new InstanceStartupDA().pIdx;
        }
        idx.put(this);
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
            "++++++ Instance Startup Start +++++",
            "Event Id      : " + eventId,
            "File Name     : " + getFileName(),
            "Startup Time  : " + getStartupTime(),
            "Dummy Startup : " + dummyStartup,
            "++++++ Instance Startup End +++++"
        };
    }

    /**
     * One startup element; the dumps put it inside the element of its file.
     */
    public String dumpXml()
    {
        String xml = "<startup>" + "\n";
        xml += "<event_id>" + CellEvents.escape(eventId) + "</event_id>" + "\n";
        xml += "<file_name>" + CellEvents.escape(getFileName()) + "</file_name>" + "\n";
        xml += "<startup_time>" + getStartupTime() + "</startup_time>" + "\n";
        xml += "<dummy_startup>" + dummyStartup + "</dummy_startup>" + "\n";
        xml += "</startup>" + "\n";
        return xml;
    }

    /**
     * Returns the file's stored startup with the latest time, or null when the file has none. The
     * file name must match exactly.
     */
    public static synchronized InstanceStartup getLastStartup(String fileName) throws DatabaseException {
        InstanceStartup last = null;
        Transaction txn = null;
        EntityCursor<InstanceStartup> cursor = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new InstanceStartupDA().pIdx.entities(txn, cursorConfig);
            for (InstanceStartup event : cursor) {
                if (event.getFileName() != null && event.getFileName().equals(fileName)
                        && event.getStartupTime() != null
                        && (last == null || event.getStartupTime().after(last.getStartupTime()))) {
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
     * Removes the stored record with this startup's key; true if there was one.
     */
    public static synchronized boolean deleteStartup(InstanceStartup event) {
        if (event == null || event.key == null) {
            return false;
        }
        try {
            return new InstanceStartupDA().pIdx.delete(event.key);
        } catch (Exception e) {
            Output.print("Exception in deleteStartup: " + e.getMessage() );
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Linear scan that returns the first instance startup whose eventId matches exactly, or null. A
     * failure during the scan is printed, and whatever was found so far is returned.
     */
    public static synchronized InstanceStartup getEvent(String eventIdToFind) throws DatabaseException {
        InstanceStartup found = null;
        Transaction txn = null;
        EntityCursor<InstanceStartup> cursor = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new InstanceStartupDA().pIdx.entities(txn, cursorConfig);
            for (InstanceStartup event : cursor) {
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
     * Prints one "!"-separated line per instance startup no older than allowableSeconds, then a
     * total. A future time gives a negative age and is always listed.
     */
    public static synchronized void printEvents(PrintWriter writer, long allowableSeconds ) throws DatabaseException {
        Transaction txn = null;
        long totalCount = 0;
        EntityCursor<InstanceStartup> cursor = null;
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
        String hostname = new Host().getHostname().trim();

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new InstanceStartupDA().pIdx.entities(txn, cursorConfig);
            for (InstanceStartup event : cursor) {
                Date time = event.getStartupTime();
                if (time == null) {
                    continue;
                }
                long age = (Calendar.getInstance().getTimeInMillis() - time.getTime()) / 1000;
                if (age <= allowableSeconds) {
                    writer.println(event.eventId + "!" + hostname + "!" + "Instance Startup" + "!" +
                        sdf.format(time) + "!" + event.getFileName());
                    totalCount++;
                }
            }
            writer.println("Total Instance Startups found in database: " + totalCount );

            cursor.close();
            cursor = null;
            txn.commit();
            txn = null;
        } catch (Exception ex) {
            Output.print("Exception in InstanceStartup.printEvents: " + ex.getMessage() );
            if (cursor != null) {
                cursor.close();
            }
            if (txn != null) {
                txn.abort();
            }
        }
    }

    /**
     * Same lines as printEvents for the instance startups of each named cell, with the cell as
     * host, read from the cell's copy of the dump file (see CellEvents.read), then a total.
     */
    public static synchronized void printXMLEvents(PrintWriter writer, long allowableSeconds, List cellNames) {
        long totalCount = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
        for (Object cell : cellNames) {
            for (Object[] event : CellEvents.read(Properties.alertlogXMLFile, String.valueOf(cell), "startup", "startup_time", "Instance Startup")) {
                Date time = (Date) event[2];
                long age = (Calendar.getInstance().getTimeInMillis() - time.getTime()) / 1000;
                if (age <= allowableSeconds) {
                    writer.println(event[0] + "!" + cell + "!" + event[3] + "!" +
                        sdf.format(time) + "!" + event[1]);
                    totalCount++;
                }
            }
        }
        writer.println("Total Instance Startups found in cells: " + totalCount );
    }

    /**
     * Prints every stored instance startup in block form, followed by the count.
     */
    public static synchronized void printAll(PrintWriter writer) throws DatabaseException {
        Transaction txn = null;
        long totalCount = 0;
        EntityCursor<InstanceStartup> cursor = null;

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new InstanceStartupDA().pIdx.entities(txn, cursorConfig);
            for (InstanceStartup event : cursor) {
                event.print(writer);
                totalCount++;
            }
            writer.println("Total Instance Startups found in database: " + totalCount );

            cursor.close();
            cursor = null;
            txn.commit();
            txn = null;
        } catch (Exception ex) {
            Output.print("Exception in InstanceStartup.printAll: " + ex.getMessage() );
            if (cursor != null) {
                cursor.close();
            }
            if (txn != null) {
                txn.abort();
            }
        }
    }

    /**
     * Delete all instance startup records. True once at least one record was deleted.
     */
    public static synchronized boolean deleteAllStartups() {
        return deleteRecords(null, "deleteAllStartups");
    }

    /**
     * Delete every instance startup record of one file, its name compared ignoring case.
     */
    public static synchronized boolean deleteStartupEvent(String fileName) {
        if (fileName == null) {
            return false;
        }
        return deleteRecords(fileName, "deleteStartupEvent");
    }

    /**
     * Deletes through the index while the cursor keeps iterating; a null file name deletes all.
     */
    private static boolean deleteRecords(String fileName, String caller) {
        boolean success = false;
        Transaction txn = null;
        EntityCursor<InstanceStartup> cursor = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            PrimaryIndex<InstanceStartupKey, InstanceStartup> idx = new InstanceStartupDA().pIdx;
            cursor = idx.entities(txn, cursorConfig);
            for (InstanceStartup event : cursor) {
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
