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

import oracle.rat.tfa.db.DataAccessor.DatabaseParameterDA;
import oracle.rat.tfa.db.DbPut;
import oracle.rat.tfa.entity.entitykey.DatabaseParameterKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SessionIdentifierGenerator;

/**
 * <p>
 * A non-default database parameter listed in an alert log at an instance startup. The set time
 * is that startup's time.
 * </p>
 *
 */
@Entity
public class DatabaseParameter {

    /**
     * The key joins file name, set time and parameter name, so a startup listed again replaces its
     * stored parameters one by one.
     */
    @PrimaryKey
    private DatabaseParameterKey key;
    private String eventId;
    private String parameterValue;
    private String flag;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored instances.
     */
    public DatabaseParameter()
    {

    }

    public DatabaseParameter(String fileName, Date setTime, String parameterName, String parameterValue, String flag)
    {
        this.key = new DatabaseParameterKey(fileName, setTime, parameterName);
        this.parameterValue = parameterValue;
        this.flag = flag;

        SessionIdentifierGenerator rand = new SessionIdentifierGenerator();
        Properties.getInstance();
        // Same event id form as AdrIncident: the cluster name followed by a random session id.
        eventId = Properties.getClusterName() + rand.nextSessionId();
    }

    public String getFileName()
    {
        return key == null ? null : key.getFileName();
    }

    public Date getSetTime()
    {
        return key == null ? null : key.getSetTime();
    }

    public String getParameterName()
    {
        return key == null ? null : key.getParameterName();
    }

    public String getParameterValue()
    {
        return parameterValue;
    }

    /**
     * Written through the given DbPut's own store handle, which shares its data with DbManager's;
     * without one, through DbManager's. A parameter with an equal key overwrites the stored one.
     */
    public void store(DbPut dbPut)
    {
        PrimaryIndex<DatabaseParameterKey, DatabaseParameter> idx;
        if (dbPut != null && dbPut.getStore() != null) {
            idx = dbPut.getStore().getPrimaryIndex(DatabaseParameterKey.class, DatabaseParameter.class);
        } else {
            idx = new DatabaseParameterDA().pIdx;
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
            "++++++ Database Parameter Start +++++",
            "Event Id        : " + eventId,
            "File Name       : " + getFileName(),
            "Set Time        : " + getSetTime(),
            "Parameter Name  : " + getParameterName(),
            "Parameter Value : " + parameterValue,
            "Flag            : " + flag,
            "++++++ Database Parameter End +++++"
        };
    }

    /**
     * One parameter element; the dumps put it inside the element of its file.
     */
    public String dumpXml()
    {
        String xml = "<parameter>" + "\n";
        xml += "<event_id>" + CellEvents.escape(eventId) + "</event_id>" + "\n";
        xml += "<file_name>" + CellEvents.escape(getFileName()) + "</file_name>" + "\n";
        xml += "<set_time>" + getSetTime() + "</set_time>" + "\n";
        xml += "<parameter_name>" + CellEvents.escape(getParameterName()) + "</parameter_name>" + "\n";
        xml += "<parameter_value>" + CellEvents.escape(parameterValue) + "</parameter_value>" + "\n";
        xml += "<flag>" + flag + "</flag>" + "\n";
        xml += "</parameter>" + "\n";
        return xml;
    }

    /**
     * Linear scan that returns the first database parameter whose eventId matches exactly, or null.
     * A failure during the scan is printed, and whatever was found so far is returned.
     */
    public static synchronized DatabaseParameter getEvent(String eventIdToFind) throws DatabaseException {
        DatabaseParameter found = null;
        Transaction txn = null;
        EntityCursor<DatabaseParameter> cursor = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new DatabaseParameterDA().pIdx.entities(txn, cursorConfig);
            for (DatabaseParameter event : cursor) {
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
     * Prints one "!"-separated line per stored database parameter, whatever its age, then a total.
     */
    public static synchronized void printEvents(PrintWriter writer) throws DatabaseException {
        Transaction txn = null;
        long totalCount = 0;
        EntityCursor<DatabaseParameter> cursor = null;
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
        String hostname = new Host().getHostname().trim();

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new DatabaseParameterDA().pIdx.entities(txn, cursorConfig);
            for (DatabaseParameter event : cursor) {
                Date time = event.getSetTime();
                writer.println(event.eventId + "!" + hostname + "!" + "Database Parameter" + "!" +
                    (time == null ? "" : sdf.format(time)) + "!" + event.getFileName());
                totalCount++;
            }
            writer.println("Total Database Parameters found in database: " + totalCount );

            cursor.close();
            cursor = null;
            txn.commit();
            txn = null;
        } catch (Exception ex) {
            Output.print("Exception in DatabaseParameter.printEvents: " + ex.getMessage() );
            if (cursor != null) {
                cursor.close();
            }
            if (txn != null) {
                txn.abort();
            }
        }
    }

    /**
     * Same lines as printEvents for the database parameters of each named cell, with the cell as
     * host, read from the cell's copy of the dump file (see CellEvents.read), then a total.
     */
    public static synchronized void printXMLEvents(PrintWriter writer, List cellNames) {
        long totalCount = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
        for (Object cell : cellNames) {
            for (Object[] event : CellEvents.read(Properties.alertlogXMLFile, String.valueOf(cell), "parameter", "set_time", "Database Parameter")) {
                writer.println(event[0] + "!" + cell + "!" + event[3] + "!" +
                    sdf.format((Date) event[2]) + "!" + event[1]);
                totalCount++;
            }
        }
        writer.println("Total Database Parameters found in cells: " + totalCount );
    }

    /**
     * Prints every stored database parameter in block form, followed by the count.
     */
    public static synchronized void printAll(PrintWriter writer) throws DatabaseException {
        Transaction txn = null;
        long totalCount = 0;
        EntityCursor<DatabaseParameter> cursor = null;

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new DatabaseParameterDA().pIdx.entities(txn, cursorConfig);
            for (DatabaseParameter event : cursor) {
                event.print(writer);
                totalCount++;
            }
            writer.println("Total Database Parameters found in database: " + totalCount );

            cursor.close();
            cursor = null;
            txn.commit();
            txn = null;
        } catch (Exception ex) {
            Output.print("Exception in DatabaseParameter.printAll: " + ex.getMessage() );
            if (cursor != null) {
                cursor.close();
            }
            if (txn != null) {
                txn.abort();
            }
        }
    }

    /**
     * Delete all database parameter records. True once at least one record was deleted.
     */
    public static synchronized boolean deleteAllDatabaseParameters() {
        return deleteRecords(null, "deleteAllDatabaseParameters");
    }

    /**
     * Delete every database parameter record of one file, its name compared ignoring case.
     */
    public static synchronized boolean deleteDatabaseParameterEvent(String fileName) {
        if (fileName == null) {
            return false;
        }
        return deleteRecords(fileName, "deleteDatabaseParameterEvent");
    }

    /**
     * Deletes through the index while the cursor keeps iterating; a null file name deletes all.
     */
    private static boolean deleteRecords(String fileName, String caller) {
        boolean success = false;
        Transaction txn = null;
        EntityCursor<DatabaseParameter> cursor = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            PrimaryIndex<DatabaseParameterKey, DatabaseParameter> idx = new DatabaseParameterDA().pIdx;
            cursor = idx.entities(txn, cursorConfig);
            for (DatabaseParameter event : cursor) {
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
