/*
 * Holds the String-keyed primary index for FileCountInventorySwitch records, obtained from
 * DbManager's getAllEntities each time an instance is constructed.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.FileCountInventorySwitch;
import oracle.rat.tfa.singletons.DbManager;

public class FileCountInventorySwitchDA
{
    public PrimaryIndex<String, FileCountInventorySwitch> pIdx;

    public FileCountInventorySwitchDA() throws DatabaseException 
    {
        pIdx = DbManager.getInstance().getAllEntities(oracle.rat.tfa.entity.FileCountInventorySwitch.class);
    }
}
