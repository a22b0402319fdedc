/*
 * Holds the String-keyed primary index for InventoryThreadPoolSize records, obtained from
 * DbManager's getAllEntities each time an instance is constructed.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.InventoryThreadPoolSize;
import oracle.rat.tfa.singletons.DbManager;

public class InventoryThreadPoolSizeDA
{
    public PrimaryIndex<String, InventoryThreadPoolSize> pIdx;

    public InventoryThreadPoolSizeDA() throws DatabaseException 
    {
        pIdx = DbManager.getInstance().getAllEntities(oracle.rat.tfa.entity.InventoryThreadPoolSize.class);
    }
}
