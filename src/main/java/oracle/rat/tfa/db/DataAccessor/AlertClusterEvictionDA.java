/*
 * Gives access to stored cluster evictions through one public primary index; AlertClusterEviction
 * creates a new accessor for each store, lookup, listing or delete and works on pIdx directly.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.entitykey.AlertClusterEvictionKey;
import oracle.rat.tfa.singletons.DbManager;

public class AlertClusterEvictionDA {
    /**
     * Set only by the constructor; a put whose key is already stored replaces that record.
     */
    public PrimaryIndex<AlertClusterEvictionKey, AlertClusterEviction> pIdx;

    /**
     * Opens the primary index keyed by the composite AlertClusterEvictionKey on DbManager's entity store.
     */
    public AlertClusterEvictionDA() throws DatabaseException {
        pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(AlertClusterEvictionKey.class, AlertClusterEviction.class);
    }
}
