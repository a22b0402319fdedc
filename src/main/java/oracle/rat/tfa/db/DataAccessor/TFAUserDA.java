package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAUser;
import oracle.rat.tfa.singletons.DbManager;

public class TFAUserDA {
    public PrimaryIndex<String, TFAUser> pIdx;

    /**
     * Primary index keyed by the user or group name, taken from DbManager's entity store.
     */
    public TFAUserDA() throws DatabaseException {
        pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAUser.class);
    }
}
