package oracle.rat.tfa.entity.entitykey;

import java.util.Date;
import java.util.Objects;

/**
 * Key of an AdrIncident: the file the incident line was found in and the incident time. Keys are
 * equal when both values are, and sort by file name, then time, so one file's incidents are listed
 * together in time order.
 */
public class AdrIncidentKey implements Comparable<AdrIncidentKey> {

    private String traceFileName;
    private Date incidentTime;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored keys.
     */
    private AdrIncidentKey() {
    }

    public AdrIncidentKey(String traceFileName, Date incidentTime) {
        this.traceFileName = traceFileName;
        this.incidentTime = incidentTime;
    }

    public String getTraceFileName() {
        return traceFileName;
    }

    public Date getIncidentTime() {
        return incidentTime;
    }

    public int compareTo(AdrIncidentKey other) {
        int result = compare(traceFileName, other.traceFileName);
        return result != 0 ? result : compare(incidentTime, other.incidentTime);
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
        AdrIncidentKey other = (AdrIncidentKey) o;
        return Objects.equals(traceFileName, other.traceFileName)
                && Objects.equals(incidentTime, other.incidentTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(traceFileName, incidentTime);
    }
}
