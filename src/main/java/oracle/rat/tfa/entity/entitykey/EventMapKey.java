package oracle.rat.tfa.entity.entitykey;

import java.util.Date;
import java.util.Objects;

/**
 * Key of an EventMapEntity: the time of the critical line, the file it was read from, the line
 * itself and the rule text that matched it. Keys are equal when all four values are, so a line
 * replayed after a restart finds its stored event. They sort by file name, then time, then line,
 * then rule text.
 */
public class EventMapKey implements Comparable<EventMapKey> {

    private Date timestamp;
    private String fileName;
    private String str;
    private String searchString;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored keys.
     */
    private EventMapKey() {
    }

    public EventMapKey(Date timestamp, String fileName, String str, String searchString) {
        this.timestamp = timestamp;
        this.fileName = fileName;
        this.str = str;
        this.searchString = searchString;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getFileName() {
        return fileName;
    }

    public String getStr() {
        return str;
    }

    public String getSearchString() {
        return searchString;
    }

    public int compareTo(EventMapKey other) {
        int result = compare(fileName, other.fileName);
        if (result == 0) {
            result = compare(timestamp, other.timestamp);
        }
        if (result == 0) {
            result = compare(str, other.str);
        }
        return result != 0 ? result : compare(searchString, other.searchString);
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
        EventMapKey other = (EventMapKey) o;
        return Objects.equals(timestamp, other.timestamp)
                && Objects.equals(fileName, other.fileName)
                && Objects.equals(str, other.str)
                && Objects.equals(searchString, other.searchString);
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestamp, fileName, str, searchString);
    }
}
