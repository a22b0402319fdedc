package oracle.rat.tfa.entity.entitykey;

import java.util.Date;
import java.util.Objects;

/**
 * Key of a Generic event: the file name, the time of the matching line, the rule's event id and a
 * sequence number, so events that share the first three values are kept apart. Keys are equal when
 * every value is. They sort by file name, then time, then event id, then sequence number, so one
 * file's records are listed together.
 */
public class GenericKey implements Comparable<GenericKey> {

    private String fileName;
    private Date timestamp;
    private String eventTypeId;
    private int seq;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored keys.
     */
    private GenericKey() {
    }

    public GenericKey(String fileName, Date timestamp, String eventTypeId, int seq) {
        this.fileName = fileName;
        this.timestamp = timestamp;
        this.eventTypeId = eventTypeId;
        this.seq = seq;
    }

    public String getFileName() {
        return fileName;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getEventTypeId() {
        return eventTypeId;
    }

    public int getSeq() {
        return seq;
    }

    public int compareTo(GenericKey other) {
        int result = compare(fileName, other.fileName);
        if (result == 0) {
            result = compare(timestamp, other.timestamp);
        }
        if (result == 0) {
            result = compare(eventTypeId, other.eventTypeId);
        }
        return result != 0 ? result : Integer.compare(seq, other.seq);
    }

    /**
     * A null value sorts before any other.
     */
    private static <T extends Comparable<? super T>> int compare(T a, T b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != this.getClass()) {
            return false;
        }
        GenericKey other = (GenericKey) o;
        return Objects.equals(fileName, other.fileName)
                && Objects.equals(timestamp, other.timestamp)
                && Objects.equals(eventTypeId, other.eventTypeId)
                && seq == other.seq;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileName, timestamp, eventTypeId, seq);
    }
}
