package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DbManager;

public class ZipEntityDA {
    public PrimaryIndex<String, ZipEntity> pIdx;

    /**
     * Primary index keyed by the full zip file name, taken from DbManager's entity store.
     */
    public ZipEntityDA() throws DatabaseException {
        pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, ZipEntity.class);
    }
}
