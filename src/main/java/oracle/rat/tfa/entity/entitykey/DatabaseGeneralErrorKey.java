package oracle.rat.tfa.entity.entitykey;

import java.util.Date;
import java.util.Objects;

/**
 * Key of a DatabaseGeneralError: the alert log's file name, the error time and the error code,
 * since several codes can be logged at one time. Keys are equal when every value is. They sort by
 * file name, then time, then code, so one file's records are listed together.
 */
public class DatabaseGeneralErrorKey implements Comparable<DatabaseGeneralErrorKey> {

    private String fileName;
    private Date errorTime;
    private String errorCode;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored keys.
     */
    private DatabaseGeneralErrorKey() {
    }

    public DatabaseGeneralErrorKey(String fileName, Date errorTime, String errorCode) {
        this.fileName = fileName;
        this.errorTime = errorTime;
        this.errorCode = errorCode;
    }

    public String getFileName() {
        return fileName;
    }

    public Date getErrorTime() {
        return errorTime;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public int compareTo(DatabaseGeneralErrorKey other) {
        int result = compare(fileName, other.fileName);
        if (result == 0) {
            result = compare(errorTime, other.errorTime);
        }
        return result != 0 ? result : compare(errorCode, other.errorCode);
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
        DatabaseGeneralErrorKey other = (DatabaseGeneralErrorKey) o;
        return Objects.equals(fileName, other.fileName)
                && Objects.equals(errorTime, other.errorTime)
                && Objects.equals(errorCode, other.errorCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileName, errorTime, errorCode);
    }
}
