package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.HashMap;
import java.util.Map;

/**
 * A cluster, keyed by its name, with the settings read for it from tfa_setup.txt. Metadata values
 * are Strings, or Lists of Strings for keys that repeat.
 */
@Entity
public class Cluster {

    @PrimaryKey
    private String clusterName;
    private Map<String, Object> clusterMetadata;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored instances.
     */
    public Cluster() {
    }

    /**
     * A new cluster has empty metadata.
     */
    public Cluster(String clusterName) {
        this.clusterName = clusterName;
        this.clusterMetadata = new HashMap<String, Object>();
    }

    public Map<String, Object> getClusterMetadata() {
        return clusterMetadata;
    }

    /**
     * Replaces the whole map; it is stored with the entity.
     */
    public void setClusterMetadata(Map<String, Object> clusterMetadata) {
        this.clusterMetadata = clusterMetadata;
    }
}
