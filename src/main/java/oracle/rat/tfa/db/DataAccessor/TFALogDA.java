/*
 * Exposes the String-keyed primary index of TFALog records from the shared DbManager entity store,
 * opened when an instance is constructed.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFALog;
import oracle.rat.tfa.singletons.DbManager;

public class TFALogDA {
    public PrimaryIndex<String, TFALog> pIdx;
    
    public TFALogDA() throws DatabaseException {
        pIdx =  DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFALog.class);
    }
}
