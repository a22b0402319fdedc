package oracle.rat.tfa.entity.entitykey;

import java.util.Date;
import java.util.Objects;

/**
 * Key of a DatabaseParameter: the alert log's file name, the startup time the parameters were
 * listed at and the parameter name. All parameters of one startup share file and time, so the name
 * tells them apart. Keys are equal when every value is. They sort by file name, then time, then
 * parameter name, so one file's records are listed together.
 */
public class DatabaseParameterKey implements Comparable<DatabaseParameterKey> {

    private String fileName;
    private Date setTime;
    private String parameterName;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored keys.
     */
    private DatabaseParameterKey() {
    }

    public DatabaseParameterKey(String fileName, Date setTime, String parameterName) {
        this.fileName = fileName;
        this.setTime = setTime;
        this.parameterName = parameterName;
    }

    public String getFileName() {
        return fileName;
    }

    public Date getSetTime() {
        return setTime;
    }

    public String getParameterName() {
        return parameterName;
    }

    public int compareTo(DatabaseParameterKey other) {
        int result = compare(fileName, other.fileName);
        if (result == 0) {
            result = compare(setTime, other.setTime);
        }
        return result != 0 ? result : compare(parameterName, other.parameterName);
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
        DatabaseParameterKey other = (DatabaseParameterKey) o;
        return Objects.equals(fileName, other.fileName)
                && Objects.equals(setTime, other.setTime)
                && Objects.equals(parameterName, other.parameterName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileName, setTime, parameterName);
    }
}
