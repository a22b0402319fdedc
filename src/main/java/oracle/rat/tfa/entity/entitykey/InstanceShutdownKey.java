package oracle.rat.tfa.entity.entitykey;

import java.util.Date;
import java.util.Objects;

/**
 * Key of an InstanceShutdown: the alert log's file name and the shutdown time. The startup time,
 * type and terminating process are not part of it, so a stored shutdown is found again by these
 * two values and updated. Keys are equal when every value is. They sort by file name, then time,
 * so one file's shutdowns are listed together in ascending time.
 */
public class InstanceShutdownKey implements Comparable<InstanceShutdownKey> {

    private String fileName;
    private Date shutdownTime;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored keys.
     */
    private InstanceShutdownKey() {
    }

    public InstanceShutdownKey(String fileName, Date shutdownTime) {
        this.fileName = fileName;
        this.shutdownTime = shutdownTime;
    }

    public String getFileName() {
        return fileName;
    }

    public Date getShutdownTime() {
        return shutdownTime;
    }

    public int compareTo(InstanceShutdownKey other) {
        int result = compare(fileName, other.fileName);
        return result != 0 ? result : compare(shutdownTime, other.shutdownTime);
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
        InstanceShutdownKey other = (InstanceShutdownKey) o;
        return Objects.equals(fileName, other.fileName)
                && Objects.equals(shutdownTime, other.shutdownTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileName, shutdownTime);
    }
}
