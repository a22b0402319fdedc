/*
 * Persistent Berkeley DB Java Edition entity describing one directory that is collected from,
 * keyed by its path and indexed by component. Along with the path it carries database, instance,
 * cluster, SR number, shared hosts and access settings. getDatabaseMapping copies these into a
 * DirectoryMappingType for callers that work with mappings rather than entities. store writes the
 * object through the shared DbManager store. Equality, hashing and ordering all depend on the path
 * alone, so the three stay consistent with one another.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.Output;

/**
 * The entity version is used by the persistence layer for class evolution, so it must be raised
 * when persistent fields change in an incompatible way.
 */
@Entity(version=5)
public class TFADirectory implements Comparable<TFADirectory> {
  /**
   * Because this is the primary key, putting another object with the same path replaces the stored
   * record instead of adding a second one.
   */
  @PrimaryKey
  private String directoryPath;
  /**
   * MANY_TO_ONE lets many directories share one component value, so records can be looked up by
   * component through the secondary index.
   */
  @SecondaryKey(relate=Relationship.MANY_TO_ONE)
  private String component;
  public String database;
  public String instance;
  public String cluster;
  public String srNumber;
  public List<String> hosts;
  /**
   * These initial values apply to objects built by either constructor, so a directory created with
   * the six-argument constructor starts as public, owned by root, with the "exclusions" policy and
   * collectAll off.
   */
  public String permission = "public"; // Default value of permission - public / private
  public String owner = "root"; // Default value of owner is root
  public String collectionPolicy = "exclusions";
  private boolean collectAll = false;
  public Date lastInventoryTime;
  
  /**
   * The host list starts empty here, and addSharedHost appends to it.
   */
  public TFADirectory(String dPath, String dName, String dInst, String dComp, String dClust, String srNum)
  {
    directoryPath = dPath;
    database = dName;
    instance = dInst;
    component = dComp;
    cluster = dClust;
    srNumber = srNum;
    hosts = new ArrayList<String>();
  }
  
  /**
   * The persistence layer needs a no-argument constructor to rebuild entities when reading them
   * back.
   */
  public TFADirectory() {
  }

  public String getDirectoryPath() {
    return directoryPath;
  }
  
  public String getDatabase()
  {
    return database;
  }

  public String getInstance() {
    return instance;
  }

  public String getCluster() {
    return cluster;
  }
  
  /**
   * Builds a separate value object from the current fields, so later setter calls on this entity
   * do not change a mapping already returned.
   */
  public DirectoryMappingType getDatabaseMapping()
  {
      DirectoryMappingType dirMapping = new DirectoryMappingType (directoryPath, database, instance, component, cluster, 
                                                                  srNumber, permission, owner, collectionPolicy, collectAll);
      return dirMapping;
  }
 
  public void setSrNumber(String srNum) {
    srNumber = srNum;
  }

  public String getSrNumber() {
    return srNumber;
  }
  
  public void addSharedHost(String hName)
  {
      hosts.add(hName);
  }
  
  /**
   * Returns the entity's own list, so a caller that changes it changes this directory's hosts.
   */
  public List<String> getSharedHosts()
  {
      return hosts;
  }
  
  public void setPermission(String permission) {
    this.permission = permission;
  }
    public String getPermission(){
    return this.permission;
  }
    public void setOwner (String owner){
        this.owner = owner;
    }
    public String getOwner (){
        return this.owner;
    }
    public void setComponent(String tfaComponent) {
        this.component = tfaComponent;
    }
     public String getComponent(){
    return this.component;
  }
     public void setCollectionPolicy(String cPolicy){
     this.collectionPolicy = cPolicy;
     }
     public String getCollectionPolicy (){
     return this.collectionPolicy;
     }
     public void setCollectAll (boolean cAll){
     this.collectAll = cAll;
     }
     public boolean isCollectAll (){
     return this.collectAll;
     }
     /**
      * Takes no argument and always stamps the current clock time.
      */
     public void setLastInventoryTime(){
         this.lastInventoryTime = new Date(); 
     }
     public Date getLastInventoryTime(){
         return this.lastInventoryTime;
     }
  /**
   * Begins a transaction, puts this object into the primary index through a new accessor on the
   * shared store, then commits. A lock conflict is logged and the transaction aborted without
   * retrying. No exception reaches the caller, so a failed write is visible only in the log.
   * synchronized only serializes calls made on the same instance.
   */
  public synchronized void store() {
    Transaction mytxn = null;
    try {
      mytxn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
      EntityStore store = DbManager.getInstance().getEntityStore();
      TFADirectoryDA dao = new TFADirectoryDA (store);
       try {
           dao.pIdx.put (this);
           mytxn.commit();
       } catch (LockConflictException le) {
           Output.print("################# " + le.getMessage() + " : caught Lock conflict");
           try {
            if (mytxn != null) {
                mytxn.abort();
            }
        } catch (DatabaseException db) {
            Output.print("txn abort failed: " + db.toString());
        }
     }

    } catch (DatabaseException dbe) {
            // Reached when beginning the transaction or building the accessor fails; mytxn is
            // non-null only if the begin succeeded.
            Output.print("Initial Transaction Try failed: " + dbe.toString());
            dbe.printStackTrace();
            if (mytxn != null) {
                mytxn.abort();
            }
    }


  }
  @Override
  public boolean equals(Object obj) 
  {
    boolean result = false;
    // A subclass instance never equals a TFADirectory, because the classes must match exactly.
    if ((obj == null) || (obj.getClass() != this.getClass())) result = false;
    else {
        TFADirectory dir = (TFADirectory) obj;
        if (this.getDirectoryPath().equals(dir.getDirectoryPath())) result = true;
    }
   return result;
  }
  @Override
  public int hashCode() {
    // With a path whose String hash is h, the result is 31 * 1 + h = 31 + h; a null path gives 31.
    // This matches equals, which also looks only at the path.
    final int prime = 31;
    int result = 1;
    result = prime * result
            + ((null == getDirectoryPath()) ? 0 
                : getDirectoryPath().hashCode());

    return(result);
  }
  
  /**
   * Natural order is lexicographic by path, so "/a/log" sorts before "/b".
   */
  @Override 
  public int compareTo(TFADirectory o)
  {
      String oDir = o.getDirectoryPath();
      return this.getDirectoryPath().compareTo(oDir);
  }
}
