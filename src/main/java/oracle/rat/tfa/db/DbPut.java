/*
 * Opens a transactional Berkeley DB environment and entity store and writes single entities
 * through the data-accessor classes. setup() must run before getStore, getEnvmnt,
 * storeTFADirectoryEntity and storeTFAHostEntity, since these use this object's own environment or
 * store fields. storeFileEntity and storeTFADirectoryEntity open their transactions on DbManager's
 * environment instead. The file, cluster and eviction writers build their accessors without a
 * store argument. Each store method builds a fresh accessor and reassigns the matching field.
 */
package oracle.rat.tfa.db;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Durability;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.je.TransactionConfig;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.StoreConfig;
import com.sleepycat.persist.evolve.Mutations;
import com.sleepycat.persist.evolve.Renamer;

import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.db.DataAccessor.AlertClusterEvictionDA;
import oracle.rat.tfa.db.DataAccessor.ClusterDA;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.Cluster;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

public class DbPut
{
    private Environment envmnt;
    private EntityStore store;
    private FileEntityDA sda;
    private TFAHostDA tha;
    private TFADirectoryDA tda;
    private ClusterDA clu;
	private AlertClusterEvictionDA alertevictda;
    
    public void setup() throws DatabaseException
    {
        // Lock waits give up after five seconds, and both the environment and the store are
        // created on first open and are transactional.
        EnvironmentConfig config = new EnvironmentConfig();
        StoreConfig sconfig = new StoreConfig();
        config.setAllowCreate(true);
        config.setLockTimeout(5, TimeUnit.SECONDS);
        config.setTransactional(true);
        sconfig.setAllowCreate(true);
        sconfig.setTransactional(true);
        
        Mutations mutations = new Mutations();
        // Stored TFAHost records written under class version 0 have their password field read back
        // as pass, so data from before the rename stays readable.
        mutations.addRenamer(new Renamer("oracle.rat.tfa.entity.TFAHost", 0, "password", "pass"));
        
        sconfig.setMutations(mutations);
        // The environment directory comes from Properties.dbHome, and the store opened inside it
        // is named EntityStore.
        envmnt = new Environment(Properties.dbHome, config);
        store = new EntityStore(envmnt, "EntityStore", sconfig);
    }
    
    public EntityStore getStore()
    {
        return store;
    }
    
    public Environment getEnvmnt()
    {
        return envmnt;
    }
    
    public void storeFileEntity(FileEntity file)
    {
        TransactionConfig txnConf = new TransactionConfig();
        // NO_SYNC on both master and replica, with no replica acknowledgements, lets commit return
        // without writing or flushing the log, so a crash soon after can lose this put.
        txnConf.setDurability(
                new Durability(Durability.SyncPolicy.NO_SYNC,
                               Durability.SyncPolicy.NO_SYNC,
                               Durability.ReplicaAckPolicy.NONE));
        
        Transaction ptxn = null;
        // beginTransaction sits outside the try, so a failure to start propagates to the caller,
        // while any failure of the put or commit aborts and is dropped without logging.
        ptxn = DbManager.getInstance().getEnvironment().beginTransaction(null, txnConf);
        sda = new FileEntityDA();
        
        try
        {
            sda.pIdx.put(ptxn, file);
            ptxn.commit();
        }
        catch (Exception put_e)
        {
            if (ptxn != null)
            {
                ptxn.abort();
                ptxn = null;
            }
        }
    }
    
    /**
     * Uses a default transaction. A lock conflict is logged and aborted with no retry, so the
     * directory is not written, unlike Action.store, which tries again.
     */
    public void storeTFADirectoryEntity(TFADirectory tfadirectory)
    {
        Transaction ptxn = null;
        
        try
        {
            TransactionConfig txnConf = new TransactionConfig();
            ptxn = DbManager.getInstance().getEnvironment().beginTransaction(null, txnConf);
            tda = new TFADirectoryDA(this.store);

            try
            {
                tda.pIdx.put(ptxn, tfadirectory);
                ptxn.commit();
            }
            catch (LockConflictException lce)
            {
                Output.print("################# " + lce.getMessage() + " : caught Lock conflict");
                
                if (ptxn != null)
                    ptxn.abort();
            }
        }
        catch (DatabaseException dbe)
        {
            // Other database errors, including a failed begin, are logged with a stack trace and
            // any open transaction is aborted.
            Output.print("Initial Transaction Try failed: " + dbe.toString());
            dbe.printStackTrace();
            if (ptxn != null)
                ptxn.abort();
        }
    }
    
    /**
     * The cluster, host and eviction writers call put without a transaction, so on a transactional
     * store each put commits on its own.
     */
    public void storeClusterEntity(Cluster cluster)
    {
        clu = new ClusterDA();
        clu.pIdx.put(cluster);
    }
    
    /**
     * Needs setup() first, because the accessor is opened on this.store.
     */
    public void storeTFAHostEntity(TFAHost thost)
    {
        tha = new TFAHostDA(this.store);
        tha.pIdx.put(thost);
    }
    
    public void storeAlertEvictionEntity(AlertClusterEviction eviction)
    {
    	alertevictda = new AlertClusterEvictionDA();
    	alertevictda.pIdx.put(eviction);
    }
}
