package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Timezone;
import oracle.rat.tfa.singletons.DbManager;

public class TimezoneDA {
    public PrimaryIndex<String, Timezone> pIdx;

    /**
     * Primary index keyed by the timezone string, taken from DbManager's entity store.
     */
    public TimezoneDA() throws DatabaseException {
        pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, Timezone.class);
    }
}
