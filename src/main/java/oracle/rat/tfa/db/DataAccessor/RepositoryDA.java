package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Repository;
import oracle.rat.tfa.singletons.DbManager;

public class RepositoryDA {
    public PrimaryIndex<String, Repository> pIdx;

    /**
     * Primary index keyed by the repository directory, taken from DbManager's entity store.
     */
    public RepositoryDA() throws DatabaseException {
        pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, Repository.class);
    }
}
