package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.entitykey.DatabaseParameterKey;
import oracle.rat.tfa.singletons.DbManager;

public class DatabaseParameterDA {
    public PrimaryIndex<DatabaseParameterKey, DatabaseParameter> pIdx;

    /**
     * Opens the primary index keyed by the composite DatabaseParameterKey on DbManager's entity store.
     */
    public DatabaseParameterDA() throws DatabaseException {
        pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(DatabaseParameterKey.class, DatabaseParameter.class);
    }
}
