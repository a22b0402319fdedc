package oracle.rat.tfa.entity.entitykey;

import java.util.Date;
import java.util.Objects;

/**
 * Key of an InstanceStartup: the alert log's file name and the startup time. A startup is looked
 * up by exactly these two values. Keys are equal when every value is. They sort by file name, then
 * time, so one file's startups are listed together in time order.
 */
public class InstanceStartupKey implements Comparable<InstanceStartupKey> {

    private String fileName;
    private Date startupTime;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored keys.
     */
    private InstanceStartupKey() {
    }

    public InstanceStartupKey(String fileName, Date startupTime) {
        this.fileName = fileName;
        this.startupTime = startupTime;
    }

    public String getFileName() {
        return fileName;
    }

    public Date getStartupTime() {
        return startupTime;
    }

    public int compareTo(InstanceStartupKey other) {
        int result = compare(fileName, other.fileName);
        return result != 0 ? result : compare(startupTime, other.startupTime);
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
        InstanceStartupKey other = (InstanceStartupKey) o;
        return Objects.equals(fileName, other.fileName)
                && Objects.equals(startupTime, other.startupTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileName, startupTime);
    }
}
