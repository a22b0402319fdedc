package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAHost;

public class TFAHostDA {
    public PrimaryIndex<String, TFAHost> pIdx;

    /**
     * The index keyed by host name is opened on the store the caller passes in, which must already
     * be open.
     */
    public TFAHostDA(EntityStore store) throws DatabaseException {
        pIdx = store.getPrimaryIndex(String.class, TFAHost.class);
    }
}
