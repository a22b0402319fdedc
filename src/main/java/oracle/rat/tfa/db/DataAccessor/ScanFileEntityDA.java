package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.singletons.DbManager;

public class ScanFileEntityDA {
    public PrimaryIndex<String, ScanFileEntity> pIdx;

    /**
     * Primary index keyed by the file name, taken from DbManager's entity store.
     */
    public ScanFileEntityDA() throws DatabaseException {
        pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, ScanFileEntity.class);
    }
}
