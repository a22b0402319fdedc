/*
 * Gives access to stored cluster reconfigurations, keyed by file name, reconfiguration time and
 * code; AlertClusterReconfiguration creates a new accessor for each store, lookup, listing or
 * delete.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.entitykey.AlertClusterReconfigurationKey;
import oracle.rat.tfa.singletons.DbManager;

public class AlertClusterReconfigurationDA {
    /**
     * Callers read and write through this field directly, since the class offers no other methods.
     */
    public PrimaryIndex<AlertClusterReconfigurationKey, AlertClusterReconfiguration> pIdx;

    /**
     * Opens the primary index keyed by the composite AlertClusterReconfigurationKey on DbManager's entity store.
     */
    public AlertClusterReconfigurationDA() throws DatabaseException {
        pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(AlertClusterReconfigurationKey.class, AlertClusterReconfiguration.class);
    }
}
