package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * The TFA cookie of a host, stored as one record per trimmed host name and read back at startup.
 */
@Entity
public class TFACookie {

    @PrimaryKey
    private String hostname;
    private String cookie;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored instances.
     */
    public TFACookie() {
    }

    public TFACookie(String hostname) {
        this.hostname = hostname;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }
}
