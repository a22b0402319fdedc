package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.singletons.DbManager;

public class InventoryRunDA {
    public PrimaryIndex<String, InventoryRun> pIdx;

    /**
     * Primary index keyed by the host name, taken from DbManager's entity store.
     */
    public InventoryRunDA() throws DatabaseException {
        pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, InventoryRun.class);
    }
}
