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

import oracle.rat.tfa.analysis.Globals.hAlrtDbGenErr;
import oracle.rat.tfa.db.DataAccessor.DatabaseGeneralErrorDA;
import oracle.rat.tfa.db.DbPut;
import oracle.rat.tfa.entity.entitykey.DatabaseGeneralErrorKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SessionIdentifierGenerator;

/**
 * <p>
 * A database error (ORA-) found in an alert log, with the startup it happened after and the trace
 * file named by the "Errors in file" line before it.
 * </p>
 *
 */
@Entity
public class DatabaseGeneralError {

    /**
     * The key joins file name, error time and error code.
     */
    @PrimaryKey
    private DatabaseGeneralErrorKey key;
    private String eventId;
    private Date startupTime;
    private String errorText;
    private String traceFileName;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored instances.
     */
    public DatabaseGeneralError()
    {

    }

    /**
     * Only the trace file name is taken from currentErr; the holder itself is not kept.
     */
    public DatabaseGeneralError(String fileName, Date startupTime, Date errorTime, String errorCode, String errorText,
            hAlrtDbGenErr currentErr)
    {
        this.key = new DatabaseGeneralErrorKey(fileName, errorTime, errorCode);
        this.startupTime = startupTime;
        this.errorText = errorText;
        this.traceFileName = currentErr == null ? null : currentErr.getFileName();

        SessionIdentifierGenerator rand = new SessionIdentifierGenerator();
        Properties.getInstance();
        // Same event id form as AdrIncident: the cluster name followed by a random session id.
        eventId = Properties.getClusterName() + rand.nextSessionId();
    }

    public DatabaseGeneralErrorKey getKey()
    {
        return key;
    }

    public String getFileName()
    {
        return key == null ? null : key.getFileName();
    }

    public String getErrorCode()
    {
        return key == null ? null : key.getErrorCode();
    }

    public String getErrorText()
    {
        return errorText;
    }

    /**
     * The error time in Date.toString() form.
     */
    public String getErrorTime()
    {
        return String.valueOf(getErrorTimeObj());
    }

    public Date getErrorTimeObj()
    {
        return key == null ? null : key.getErrorTime();
    }

    /**
     * Written through the given DbPut's own store handle, which shares its data with DbManager's;
     * without one, through DbManager's. An error with an equal key overwrites the stored one.
     */
    public void store(DbPut dbPut)
    {
        PrimaryIndex<DatabaseGeneralErrorKey, DatabaseGeneralError> idx;
        if (dbPut != null && dbPut.getStore() != null) {
            idx = dbPut.getStore().getPrimaryIndex(DatabaseGeneralErrorKey.class, DatabaseGeneralError.class);
        } else {
            idx = new DatabaseGeneralErrorDA().pIdx;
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
            "++++++ Database Error Start +++++",
            "Event Id     : " + eventId,
            "File Name    : " + getFileName(),
            "Startup Time : " + startupTime,
            "Error Time   : " + getErrorTimeObj(),
            "Error Code   : " + getErrorCode(),
            "Error Text   : " + errorText,
            "Trace File   : " + traceFileName,
            "++++++ Database Error End +++++"
        };
    }

    /**
     * One error element; the dumps put it inside the element of its file.
     */
    public String dumpXml()
    {
        String xml = "<error>" + "\n";
        xml += "<event_id>" + CellEvents.escape(eventId) + "</event_id>" + "\n";
        xml += "<file_name>" + CellEvents.escape(getFileName()) + "</file_name>" + "\n";
        xml += "<startup_time>" + startupTime + "</startup_time>" + "\n";
        xml += "<error_time>" + getErrorTimeObj() + "</error_time>" + "\n";
        xml += "<error_code>" + CellEvents.escape(getErrorCode()) + "</error_code>" + "\n";
        xml += "<error_text>" + CellEvents.escape(errorText) + "</error_text>" + "\n";
        xml += "<trace_file>" + CellEvents.escape(traceFileName) + "</trace_file>" + "\n";
        xml += "</error>" + "\n";
        return xml;
    }

    /**
     * Linear scan that returns the first database error whose eventId matches exactly, or null. A
     * failure during the scan is printed, and whatever was found so far is returned.
     */
    public static synchronized DatabaseGeneralError getEvent(String eventIdToFind) throws DatabaseException {
        DatabaseGeneralError found = null;
        Transaction txn = null;
        EntityCursor<DatabaseGeneralError> cursor = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new DatabaseGeneralErrorDA().pIdx.entities(txn, cursorConfig);
            for (DatabaseGeneralError event : cursor) {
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
     * Prints one "!"-separated line per database error no older than allowableSeconds, then a
     * total. A future time gives a negative age and is always listed.
     */
    public static synchronized void printEvents(PrintWriter writer, long allowableSeconds ) throws DatabaseException {
        Transaction txn = null;
        long totalCount = 0;
        EntityCursor<DatabaseGeneralError> cursor = null;
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
        String hostname = new Host().getHostname().trim();

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new DatabaseGeneralErrorDA().pIdx.entities(txn, cursorConfig);
            for (DatabaseGeneralError event : cursor) {
                Date time = event.getErrorTimeObj();
                if (time == null) {
                    continue;
                }
                long age = (Calendar.getInstance().getTimeInMillis() - time.getTime()) / 1000;
                if (age <= allowableSeconds) {
                    writer.println(event.eventId + "!" + hostname + "!" + "Database Error" + "!" +
                        sdf.format(time) + "!" + event.getFileName());
                    totalCount++;
                }
            }
            writer.println("Total Database Errors found in database: " + totalCount );

            cursor.close();
            cursor = null;
            txn.commit();
            txn = null;
        } catch (Exception ex) {
            Output.print("Exception in DatabaseGeneralError.printEvents: " + ex.getMessage() );
            if (cursor != null) {
                cursor.close();
            }
            if (txn != null) {
                txn.abort();
            }
        }
    }

    /**
     * Same lines as printEvents for the database errors of each named cell, with the cell as host,
     * read from the cell's copy of the dump file (see CellEvents.read), then a total.
     */
    public static synchronized void printXMLEvents(PrintWriter writer, long allowableSeconds, List cellNames) {
        long totalCount = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
        for (Object cell : cellNames) {
            for (Object[] event : CellEvents.read(Properties.alertlogXMLFile, String.valueOf(cell), "error", "error_time", "Database Error")) {
                Date time = (Date) event[2];
                long age = (Calendar.getInstance().getTimeInMillis() - time.getTime()) / 1000;
                if (age <= allowableSeconds) {
                    writer.println(event[0] + "!" + cell + "!" + event[3] + "!" +
                        sdf.format(time) + "!" + event[1]);
                    totalCount++;
                }
            }
        }
        writer.println("Total Database Errors found in cells: " + totalCount );
    }

    /**
     * Prints every stored database error in block form, followed by the count.
     */
    public static synchronized void printAll(PrintWriter writer) throws DatabaseException {
        Transaction txn = null;
        long totalCount = 0;
        EntityCursor<DatabaseGeneralError> cursor = null;

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = new DatabaseGeneralErrorDA().pIdx.entities(txn, cursorConfig);
            for (DatabaseGeneralError event : cursor) {
                event.print(writer);
                totalCount++;
            }
            writer.println("Total Database Errors found in database: " + totalCount );

            cursor.close();
            cursor = null;
            txn.commit();
            txn = null;
        } catch (Exception ex) {
            Output.print("Exception in DatabaseGeneralError.printAll: " + ex.getMessage() );
            if (cursor != null) {
                cursor.close();
            }
            if (txn != null) {
                txn.abort();
            }
        }
    }

    /**
     * Delete all database error records. True once at least one record was deleted.
     */
    public static synchronized boolean deleteAllDatabaseErrors() {
        return deleteRecords(null, "deleteAllDatabaseErrors");
    }

    /**
     * Delete every database error record of one file, its name compared ignoring case.
     */
    public static synchronized boolean deleteDatabaseErrorEvent(String fileName) {
        if (fileName == null) {
            return false;
        }
        return deleteRecords(fileName, "deleteDatabaseErrorEvent");
    }

    /**
     * Deletes through the index while the cursor keeps iterating; a null file name deletes all.
     */
    private static boolean deleteRecords(String fileName, String caller) {
        boolean success = false;
        Transaction txn = null;
        EntityCursor<DatabaseGeneralError> cursor = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            PrimaryIndex<DatabaseGeneralErrorKey, DatabaseGeneralError> idx = new DatabaseGeneralErrorDA().pIdx;
            cursor = idx.entities(txn, cursorConfig);
            for (DatabaseGeneralError event : cursor) {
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
