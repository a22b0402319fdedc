/*
 * Stores one event found in a file, keyed by its timestamp, file name, matched line and search
 * string, together with start and end trim buffers, a processed flag and time, and optional extra
 * components. Entities order by timestamp through compareTo, while equals and hashCode use all
 * four key parts. store() writes the entity inside its own transaction and reports failures
 * instead of throwing them. The entity version is 3.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Date;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * <p>
 * This class represents a block of time between start and stop events
 * It is used to trim diagcolls to only collect the files that cover the event plus a little buffer
 * </p>
 *
 */
@Entity(version = 3)
public class EventMapEntity implements Comparable {

    /**
     * The key holds timestamp, file name, line and search string; records differing in any of
     * these are stored separately.
     */
    @PrimaryKey
    private EventMapKey key;
    private long eventStartTrimBuffer;
    private long eventEndTrimBuffer;
    /**
     * New entities start unprocessed; a change made through the setter is saved only when store()
     * is called again.
     */
    private boolean processStatus = false;
    private Date processTime = null;
    /**
     * The list passed to the constructor is kept and returned as the same reference, so changing
     * it outside this class changes this entity.
     */
    private List<String> extraComponents = null;

    public EventMapEntity() {

    }

    /**
     * Constructor
     *
     * @param eventTimestamp
     * @param line
     * @param searchString
     * @param eventStartTrimBuffer
     * @param eventEndTrimBuffer
     * @param fileName
     * @param iExtraComponents
     */
    public EventMapEntity(Date eventTimestamp, String line, String searchString, long eventStartTrimBuffer, long eventEndTrimBuffer, String fileName, List<String> iExtraComponents) {
        // The key takes fileName second, which is not the order of this constructor's
        // parameters.
        this.key = new EventMapKey(eventTimestamp, fileName, line, searchString);
        this.eventStartTrimBuffer = eventStartTrimBuffer;
        this.eventEndTrimBuffer = eventEndTrimBuffer;
        this.extraComponents = iExtraComponents;
    }

    /**
     * Compares by timestamp only, so two entities with the same time but different files compare
     * as 0 even though equals returns false. An argument that is not an EventMapEntity throws
     * ClassCastException.
     */
    public int compareTo(Object o) {
        return this.getTimestamp().compareTo(((EventMapEntity) o).getTimestamp());
    }

    public EventMapKey getKey() {
        return this.key;
    }

    /**
     * Timestamp
     *
     * @return
     */
    public Date getTimestamp() {
        return this.key.getTimestamp();
    }

    public String getStr() {
        return this.key.getStr();
    }

    public String getSearchString() {
        return this.key.getSearchString();
    }

    public String getFileName() {
        return this.key.getFileName();
    }


    public void setProcessStatus(boolean iStatus) {
        this.processStatus = iStatus;
    }

    public boolean isProcessStatus() {
        return this.processStatus;
    }

    public long getEventStartTrimBuffer() {
        return eventStartTrimBuffer;
    }

    public long getEventEndTrimBuffer() {
        return eventEndTrimBuffer;
    }


    public void setProcessTime(Date processTime) {
        this.processTime = processTime;
    }

    public Date getProcessTime() {
        return processTime;
    }

    public List<String> getExtraComponents() {
        return this.extraComponents;
    }


    /**
     * The lock is on this instance only, so different instances can run store() at the same time.
     */
    public synchronized void store() {
        Transaction txn = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            EventMapDA eventMapDA = new EventMapDA();
            eventMapDA.pIdx.put(this);
            try {
                txn.commit();
            } catch (LockConflictException lce) {
                Output.print("################# " + lce.getMessage() + " : caught Lock conflict");

                try {
                    if (txn != null) {
                        txn.abort();
                    }
                } catch (DatabaseException e) {
                    Output.print("txn abort failed: " + e.toString());
                }
            }

        } catch (DatabaseException e) {
            Output.print("Initial Transaction Try failed: " + e.toString());
            e.printStackTrace();
            if (txn != null) {
                txn.abort();
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Comparing exact classes means an instance of a subclass is never equal to this one.
        if (o == null || o.getClass() != this.getClass()) {
            return false;
        } else {
            EventMapEntity other = (EventMapEntity) o;
            // Unlike hashCode, this throws if this entity's timestamp, line, search string or file
            // name is null.
            if (this.getTimestamp().equals(other.getTimestamp()) &&
                    this.getStr().equals(other.getStr()) &&
                    this.getSearchString().equals(other.getSearchString()) &&
                    this.getFileName().equals(other.getFileName())) {
                return true;
            }
            return false;
        }
    }

    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        // Evaluates to 31 plus the sum of the four part hashes, so all-null parts give 31. Equal
        // entities always get equal hashes, while swapping values between fields does not change
        // the result.
        result = PRIME * result + (this.getTimestamp() == null ? 0 : this.getTimestamp().hashCode())
                + (this.getStr() == null ? 0 : this.getStr().hashCode())
                + (this.getSearchString() == null ? 0 : this.getSearchString().hashCode())
                + (this.getFileName() == null ? 0 : this.getFileName().hashCode());
        return result;
    }
}
