package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Dom0PrivateNetwork;
import oracle.rat.tfa.singletons.DbManager;

public class Dom0PrivateNetworkDA {
    public PrimaryIndex<String, Dom0PrivateNetwork> pIdx;

    /**
     * Primary index keyed by the Dom0 private IP, taken from DbManager's entity store.
     */
    public Dom0PrivateNetworkDA() throws DatabaseException {
        pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, Dom0PrivateNetwork.class);
    }
}
