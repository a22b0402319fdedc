package oracle.rat.tfa.entity.entitykey;

import java.util.Date;
import java.util.Objects;

/**
 * Key of an AlertClusterReconfiguration: the alert log's file name, the reconfiguration time and
 * the message code. Keys are equal when every value is. They sort by file name, then time, then
 * code, so one file's records are listed together.
 */
public class AlertClusterReconfigurationKey implements Comparable<AlertClusterReconfigurationKey> {

    private String fileName;
    private Date reconfigTime;
    private String code;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored keys.
     */
    private AlertClusterReconfigurationKey() {
    }

    public AlertClusterReconfigurationKey(String fileName, Date reconfigTime, String code) {
        this.fileName = fileName;
        this.reconfigTime = reconfigTime;
        this.code = code;
    }

    public String getFileName() {
        return fileName;
    }

    public Date getReconfigTime() {
        return reconfigTime;
    }

    public String getCode() {
        return code;
    }

    public int compareTo(AlertClusterReconfigurationKey other) {
        int result = compare(fileName, other.fileName);
        if (result == 0) {
            result = compare(reconfigTime, other.reconfigTime);
        }
        return result != 0 ? result : compare(code, other.code);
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
        AlertClusterReconfigurationKey other = (AlertClusterReconfigurationKey) o;
        return Objects.equals(fileName, other.fileName)
                && Objects.equals(reconfigTime, other.reconfigTime)
                && Objects.equals(code, other.code);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileName, reconfigTime, code);
    }
}
