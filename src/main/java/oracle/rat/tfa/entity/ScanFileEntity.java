package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.db.DataAccessor.ScanFileEntityDA;

/**
 * A file the real-time scanner tails (an alert log), stored as one record per file name. The
 * inventory creates one the first time it meets such a file.
 */
@Entity
public class ScanFileEntity {

    @PrimaryKey
    private String fileName;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored instances.
     */
    public ScanFileEntity() {
    }

    public ScanFileEntity(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Stores through the caller's accessor; a record with the same file name is replaced.
     */
    public void store(ScanFileEntityDA da) {
        da.pIdx.put(this);
    }
}
