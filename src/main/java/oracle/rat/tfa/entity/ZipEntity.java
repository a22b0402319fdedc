package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.ZipEntityDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.GenerateUUID;
import oracle.rat.tfa.util.Output;

/**
 * One collection zip: a zip built here (full path) or a zip a remote host builds for a request
 * made here (registered under its short name). Keyed by the full file name. The uuid names the
 * request a remote host answers; local zips take the uuid of the request that asked for them.
 */
@Entity
public class ZipEntity {

    @PrimaryKey
    private String fileNameFull;
    private String fileNameShort;
    private String hostname;
    private Date startDate;
    private Date endDate;
    private Date dateCreated;
    private String uuid;
    private boolean isRemote;
    /**
     * The calling action's metadata: one map per event that triggered the collection, or a single
     * map with "collectionType" for a manual one.
     */
    private List events;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored instances.
     */
    public ZipEntity() {
    }

    /**
     * Records the creation time and gives the zip a fresh uuid. Start and end dates may be null.
     */
    public ZipEntity(String fileNameFull, String fileNameShort, String hostname, Date startDate, Date endDate) {
        this.fileNameFull = fileNameFull;
        this.fileNameShort = fileNameShort;
        this.hostname = hostname;
        this.startDate = startDate;
        this.endDate = endDate;
        this.dateCreated = new Date();
        this.uuid = GenerateUUID.getUUID();
        this.isRemote = false;
    }

    public String getFileNameFull() {
        return fileNameFull;
    }

    public String getFileNameShort() {
        return fileNameShort;
    }

    public String getHostname() {
        return hostname;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Replaces the uuid, e.g. with the one a requesting host sent; the key does not change.
     */
    public void changeUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setIsRemote(boolean isRemote) {
        this.isRemote = isRemote;
    }

    public void setEvents(List events) {
        this.events = events;
    }

    public List getEvents() {
        return events;
    }

    /**
     * Linear scan for the zip whose uuid equals the given one exactly; null when none does.
     */
    public static synchronized ZipEntity getZipForUUID(String uuid) {
        ZipEntity found = null;
        Transaction txn = null;
        EntityCursor<ZipEntity> cursor = null;

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            cursor = new ZipEntityDA().pIdx.entities(txn, cc);

            try {
                for (ZipEntity zip : cursor) {
                    if (zip.uuid != null && zip.uuid.equals(uuid)) {
                        found = zip;
                        break;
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
                    txn = null;
                }
                ex.printStackTrace();
            }
        } catch (DatabaseException dbe) {
            Output.print(dbe.toString());
        }
        return found;
    }

    /**
     * Prints one "!"-separated line per zip: host name, short name, full name, creation date,
     * start date and end date (a single space when a date is not set). Returns the total line,
     * which the caller prints after them.
     */
    public static synchronized String printCollections(PrintWriter out) throws DatabaseException {
        Transaction txn = null;
        EntityCursor<ZipEntity> cursor = null;
        long totalCount = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd HH:mm:ss zzz");

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            cursor = new ZipEntityDA().pIdx.entities(txn, cc);

            try {
                for (ZipEntity zip : cursor) {
                    out.println(zip.getHostname() + "!" + zip.getFileNameShort() + "!" + zip.getFileNameFull() + "!"
                            + format(dateFormat, zip.getDateCreated()) + "!" + format(dateFormat, zip.getStartDate()) + "!"
                            + format(dateFormat, zip.getEndDate()));
                    totalCount++;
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
                    txn = null;
                }
            }
        } catch (DatabaseException dbe) {
            Output.print(dbe.toString());
        }
        return "Total collections found in database: " + totalCount;
    }

    private static String format(SimpleDateFormat sdf, Date date) {
        return date == null ? " " : sdf.format(date);
    }
}
