/*
 * Singleton that sets up the DbGet and DbPut helpers and shares the entity store and environment
 * taken from DbGet with the entity classes. closeConnections releases both and clears every field,
 * so later getters return null.
 */
package oracle.rat.tfa.singletons;

import com.sleepycat.je.Environment;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.db.DbPut;

public class DbManager {
    private DbGet dbGet = new DbGet(); 
    private DbPut dbPut = new DbPut(); 
    private EntityStore es;
    private Environment env;

    // singleton class
    public DbManager() {
      dbGet.setup(); 
      dbPut.setup(); 
      es = dbGet.getStore();
      env = dbGet.getEnvmnt();
    }
    
    public static DbManager getInstance() {
	return SingletonHolder.instance;
    }
    
    /**
     * The holder class is initialized on the first getInstance call, and class initialization
     * guarantees the manager is built only once.
     */
    private static class SingletonHolder {
	private static final DbManager instance = new DbManager();
    }
     
    public DbGet getDbGet() {
      return dbGet;
    }

    public DbPut getDbPut() {
      return dbPut;
    }

    public void closeConnections() {
	try {
	    // The store is closed before the environment it lives in; any exception is ignored and the
	    // fields are cleared anyway.
	    es.close();
	    env.close();
	}
	catch (Exception e) {
	}
	es = null;
	env = null;
	dbGet = null;
	dbPut = null;
    }
   
    public EntityStore getEntityStore() {
      return es;
    }
   
    public Environment getEnvironment() {
      return env;
    }
 
    /**
     * Keys are typed as String, so this serves only entities with String primary keys, as each
     * entity above has.
     */
    public PrimaryIndex getAllEntities(Class entityClass) {
      return es.getPrimaryIndex(String.class,entityClass);
    }
  }
