/*
 * Gives callers the primary index of stored Action records, keyed by ActionKey, taken from the
 * shared DbManager entity store when an instance is constructed.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.entitykey.ActionKey;
import oracle.rat.tfa.singletons.DbManager;

public class ActionDA {
    public PrimaryIndex<ActionKey, Action> pIdx;

    public ActionDA() throws DatabaseException {
        pIdx =  DbManager.getInstance().getEntityStore().getPrimaryIndex(ActionKey.class, Action.class);
    }
}
