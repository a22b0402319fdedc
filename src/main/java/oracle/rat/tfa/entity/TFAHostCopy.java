package oracle.rat.tfa.entity;

/**
 * A plain, not persistent copy of a TFAHost's values.
 */
public class TFAHostCopy {

    private String hostname;
    private String username;
    private String password;
    private String tfaHomeDir;

    public TFAHostCopy(String hostname, String username, String password, String tfaHomeDir) {
        this.hostname = hostname;
        this.username = username;
        this.password = password;
        this.tfaHomeDir = tfaHomeDir;
    }
}
