package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.singletons.DbManager;

public class TFACookieDA {
    public PrimaryIndex<String, TFACookie> pIdx;

    /**
     * Primary index keyed by the trimmed host name, taken from DbManager's entity store.
     */
    public TFACookieDA() throws DatabaseException {
        pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFACookie.class);
    }
}
