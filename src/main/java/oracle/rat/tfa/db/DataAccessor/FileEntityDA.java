package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.DbManager;

public class FileEntityDA {
    public PrimaryIndex<String, FileEntity> pIdx;

    /**
     * Primary index keyed by the absolute file name, always taken from DbManager's entity store, so
     * it works on a DbGet or DbPut that was never set up.
     */
    public FileEntityDA() throws DatabaseException {
        pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, FileEntity.class);
    }
}
