package oracle.rat.tfa.entity.entitykey;

import java.util.Date;
import java.util.Objects;

/**
 * Key of an AlertClusterEviction: the alert log's file name, the time the eviction was first
 * reported and the node. The percentage, times and completion change as the eviction goes on and
 * are not part of it. Keys are equal when every value is. They sort by file name, then time, then
 * node, so one file's records are listed together.
 */
public class AlertClusterEvictionKey implements Comparable<AlertClusterEvictionKey> {

    private String fileName;
    private Date evictStartTime;
    private String node;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored keys.
     */
    private AlertClusterEvictionKey() {
    }

    public AlertClusterEvictionKey(String fileName, Date evictStartTime, String node) {
        this.fileName = fileName;
        this.evictStartTime = evictStartTime;
        this.node = node;
    }

    public String getFileName() {
        return fileName;
    }

    public Date getEvictStartTime() {
        return evictStartTime;
    }

    public String getNode() {
        return node;
    }

    public int compareTo(AlertClusterEvictionKey other) {
        int result = compare(fileName, other.fileName);
        if (result == 0) {
            result = compare(evictStartTime, other.evictStartTime);
        }
        return result != 0 ? result : compare(node, other.node);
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
        AlertClusterEvictionKey other = (AlertClusterEvictionKey) o;
        return Objects.equals(fileName, other.fileName)
                && Objects.equals(evictStartTime, other.evictStartTime)
                && Objects.equals(node, other.node);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileName, evictStartTime, node);
    }
}
