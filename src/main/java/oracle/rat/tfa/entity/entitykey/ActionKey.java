package oracle.rat.tfa.entity.entitykey;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Key of an Action: the action name, the requesting host, the requesting client and the time the
 * request was made. The same name, host and client are requested again and again, so every key
 * made here is a new record: it takes the current time, and a sequence number keeps apart two
 * requests made in the same millisecond. Keys are equal when every value is. They sort by request
 * time, then name, host, client and sequence number, so older requests come first.
 */
public class ActionKey implements Comparable<ActionKey> {

    /**
     * Source of the sequence numbers; it is not stored.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private String actionName;
    private String actionRequestHost;
    private String actionRequestClient;
    private Date actionRequestTime;
    private long seq;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored keys.
     */
    private ActionKey() {
    }

    public ActionKey(String actionName, String actionRequestor, String actionRequestClient) {
        this.actionName = actionName;
        this.actionRequestHost = actionRequestor;
        this.actionRequestClient = actionRequestClient;
        this.actionRequestTime = new Date();
        this.seq = SEQUENCE.incrementAndGet();
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * The requestor given to the constructor: the host that asked for the action.
     */
    public String getActionRequestHost() {
        return actionRequestHost;
    }

    public String getActionRequestClient() {
        return actionRequestClient;
    }

    public Date getActionRequestTime() {
        return actionRequestTime;
    }

    public int compareTo(ActionKey other) {
        int result = compare(actionRequestTime, other.actionRequestTime);
        if (result == 0) {
            result = compare(actionName, other.actionName);
        }
        if (result == 0) {
            result = compare(actionRequestHost, other.actionRequestHost);
        }
        if (result == 0) {
            result = compare(actionRequestClient, other.actionRequestClient);
        }
        return result != 0 ? result : Long.compare(seq, other.seq);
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
        ActionKey other = (ActionKey) o;
        return Objects.equals(actionRequestTime, other.actionRequestTime)
                && Objects.equals(actionName, other.actionName)
                && Objects.equals(actionRequestHost, other.actionRequestHost)
                && Objects.equals(actionRequestClient, other.actionRequestClient)
                && seq == other.seq;
    }

    @Override
    public int hashCode() {
        return Objects.hash(actionRequestTime, actionName, actionRequestHost, actionRequestClient, seq);
    }
}
