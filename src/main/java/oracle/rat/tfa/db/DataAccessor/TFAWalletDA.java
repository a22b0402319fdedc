package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAWallet;
import oracle.rat.tfa.singletons.DbManager;

public class TFAWalletDA {
    public PrimaryIndex<String, TFAWallet> pIdx;

    /**
     * Primary index keyed by the trimmed host name, taken from DbManager's entity store.
     */
    public TFAWalletDA() throws DatabaseException {
        pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAWallet.class);
    }
}
