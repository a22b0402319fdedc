package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * The wallet password of a host, stored as one record per trimmed host name.
 */
@Entity
public class TFAWallet {

    @PrimaryKey
    private String hostname;
    private String walletPass;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored instances.
     */
    public TFAWallet() {
    }

    public TFAWallet(String hostname) {
        this.hostname = hostname;
    }

    public String getWalletPass() {
        return walletPass;
    }

    public void setWalletPass(String walletPass) {
        this.walletPass = walletPass;
    }
}
