/*
 * Opens the String-keyed primary index for TFADirectory records on whichever EntityStore the
 * caller passes in, rather than taking DbManager's shared store.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import oracle.rat.tfa.entity.TFADirectory;

public class TFADirectoryDA {
    public PrimaryIndex<String, TFADirectory> pIdx;
    public SecondaryIndex<String, String, TFADirectory> sIdx;

    public TFADirectoryDA(EntityStore store) throws DatabaseException {
        pIdx = store.getPrimaryIndex(String.class, TFADirectory.class);
    }
}
