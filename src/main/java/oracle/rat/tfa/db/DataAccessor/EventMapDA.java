package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.singletons.DbManager;

public class EventMapDA {
    public PrimaryIndex<EventMapKey, EventMapEntity> pIdx;

    /**
     * Opens the primary index keyed by the composite EventMapKey on DbManager's entity store.
     */
    public EventMapDA() throws DatabaseException {
        pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(EventMapKey.class, EventMapEntity.class);
    }
}
