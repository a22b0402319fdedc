package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * An entry of the TFA access list: a user or a group, keyed by its name, and whether it may use
 * TFA. Storing an entry with the same name replaces the old one.
 */
@Entity
public class TFAUser {

    @PrimaryKey
    private String userName;
    /**
     * "USER" or "GROUP".
     */
    private String userType;
    private boolean allowed;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored instances.
     */
    public TFAUser() {
    }

    public TFAUser(String userName, String userType, boolean allowed) {
        this.userName = userName;
        this.userType = userType;
        this.allowed = allowed;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserType() {
        return userType;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }
}
