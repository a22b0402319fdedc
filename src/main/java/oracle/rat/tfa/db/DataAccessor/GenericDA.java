package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.entitykey.GenericKey;
import oracle.rat.tfa.singletons.DbManager;

public class GenericDA {
    public PrimaryIndex<GenericKey, Generic> pIdx;

    /**
     * Opens the primary index keyed by the composite GenericKey on DbManager's entity store.
     */
    public GenericDA() throws DatabaseException {
        pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(GenericKey.class, Generic.class);
    }
}
