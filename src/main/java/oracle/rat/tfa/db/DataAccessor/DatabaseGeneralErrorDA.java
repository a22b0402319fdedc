/*
 * Gives access to stored general database errors through one public primary index on DbManager's
 * shared entity store; callers reach the index only through pIdx, since the class has no other
 * members.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.entitykey.DatabaseGeneralErrorKey;
import oracle.rat.tfa.singletons.DbManager;

public class DatabaseGeneralErrorDA {
    public PrimaryIndex<DatabaseGeneralErrorKey, DatabaseGeneralError> pIdx;

    /**
     * Opens the primary index keyed by the composite DatabaseGeneralErrorKey on DbManager's entity store.
     */
    public DatabaseGeneralErrorDA() throws DatabaseException {
        pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(DatabaseGeneralErrorKey.class, DatabaseGeneralError.class);
    }
}
