/*
 * Opens a Berkeley DB Java Edition environment under Properties.dbHome with a transactional
 * EntityStore named "EntityStore", and reads stored entities from it. Each public lookup and each
 * export routine calls setup(), does one read or scan, then calls shutdown(), so every call opens
 * and closes the whole environment. The envmnt and store fields are shared and replaced on each
 * setup. The export routines walk every FileEntity in primary-key order, writing one XML fragment
 * per file to the inventory file and printing its details. writeToOracle also inserts each file
 * name into a LOG table over JDBC.
 */
package oracle.rat.tfa.db;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.StoreConfig;
import com.sleepycat.persist.evolve.Mutations;
import com.sleepycat.persist.evolve.Renamer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.db.DataAccessor.DatabaseParameterDA;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.InstanceShutdownDA;
import oracle.rat.tfa.db.DataAccessor.InstanceStartupDA;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Instance;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.entitykey.DatabaseParameterKey;
import oracle.rat.tfa.entity.entitykey.InstanceShutdownKey;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

public class DbEnv
{
  /**
   * Set by setup and read by every other method. Null until the first setup, and still holding the
   * closed handles after shutdown.
   */
  private Environment envmnt;
  private EntityStore store;
  private FileEntityDA sda;
  private TFAHostDA hostda;
  private Instance instda;
  private InstanceStartupDA instupda;
  private InstanceShutdownDA instdownda;
  private DatabaseParameterDA dbparamda;

  public void setup()
      throws DatabaseException
  {
    EnvironmentConfig envConfig = new EnvironmentConfig();
    final StoreConfig storeConfig = new StoreConfig();

    // A missing environment or store is created rather than reported as an error.
    envConfig.setAllowCreate(true);
    // A lock wait longer than five seconds makes the operation fail instead of waiting on.
    envConfig.setLockTimeout(5, TimeUnit.SECONDS);
    envConfig.setTransactional(true);
    storeConfig.setAllowCreate(true);
    storeConfig.setTransactional(true);

    // The mutations configures the renames and deletions of attributes between
    // versions.
    Mutations mutations = new Mutations();
    // Stored TFAHost records of class version 0 have their "password" field read as "pass", so
    // records written under the older layout still load.
    mutations.addRenamer(new Renamer("oracle.rat.tfa.entity.TFAHost", 0, "password", "pass"));
    storeConfig.setMutations(mutations);

    // Open the environment and entity store
    envmnt = new Environment(Properties.dbHome, envConfig);
    store = new EntityStore(envmnt, "EntityStore", storeConfig);
  }

  /**
   * Opens the same environment and store, with the field renamer but without the lock timeout.
   */
  public void setup(Properties p)
      throws DatabaseException
  {
    EnvironmentConfig envConfig = new EnvironmentConfig();
    final StoreConfig storeConfig = new StoreConfig();

    envConfig.setAllowCreate(true);
    envConfig.setTransactional(true);
    storeConfig.setAllowCreate(true);
    storeConfig.setTransactional(true);
    Mutations mutations = new Mutations();
    mutations.addRenamer(new Renamer("oracle.rat.tfa.entity.TFAHost", 0, "password", "pass"));
    storeConfig.setMutations(mutations);

    /*
     * Open the environment and entity store
     */
    envmnt = new Environment(Properties.dbHome, envConfig);
    store = new EntityStore(envmnt, "EntityStore", storeConfig);
  }

  public EntityStore getStore()
  {
    return store;
  }

  public Environment getEnvmnt()
  {
    return envmnt;
  }

  public void shutdown()
      throws DatabaseException
  {
    // The store is closed before its environment, as JE requires. Each null check lets shutdown
    // run after a setup that failed partway or never ran.
    if (store != null)
    {
      store.close();
    }
    if (envmnt != null)
    {
      envmnt.close();
    }
  }

  /**
   * Writes all stored files to the inventory XML file and prints their details
   */
  private void dumpFilesFromStoreToXML()
      throws DatabaseException
  {
    setup();

    long totalFiles = 0;
    sda = new FileEntityDA();

    // Cursor over every FileEntity, keyed by String. The finally block closes it before shutdown
    // closes the store.
    EntityCursor<FileEntity> files = store.getPrimaryIndex(String.class,
                                                              FileEntity.class).entities();
    try
    {
      // FileWriter replaces any existing inventory file, so each export starts the XML afresh.
      FileWriter fstream = new FileWriter(Properties.inventoryXMLFile);
      BufferedWriter out = new BufferedWriter(fstream);
      out.write("<files>\n");
      for (Iterator<FileEntity> fileIt = files.iterator();
           fileIt.hasNext();)
      {
        FileEntity st = fileIt.next();
        // These empty defaults are what print when a file has no first or last time: toString on a
        // null time throws, and the empty catch below swallows it.
        String sFirstTime = "";
        String sLastTime = "";
        out.write(st.dumpXML());
        try
        {
          sFirstTime = st.getFirstTime().toString();
        }
        catch (Exception e)
        {
        }
        try
        {
          sLastTime = st.getLastTime().toString();
        }
        catch (Exception e)
        {
        }
        Output.print(
          "Found File in database: " + st.getFileName());
        Output.print(
          "----> Type: " + st.getType());
        // Host info and last-modified are used without the guard the times get. A null there jumps
        // to the outer catch and ends the export before the closing tag is written.
        Output.print(
          "----> Host: " + st.getHostInfo().getHostname());
        Output.print(
          "----> Public IP: " + st.getHostInfo().getPublicIp());
        Output.print(
          "----> Size: " + st.getFileSize());
        Output.print(
          "----> Last Modified: " + st.getLastModified().toString());
        Output.print(
          "----> Lines: " + st.getNumberOfLines());
        Output.print(
          "----> First Time: " + sFirstTime);
        Output.print(
          "----> Last Time: " + sLastTime);
        Output.print(
          "----> Sampling rows scanned (first time): " + st.getSampleRowsFirst());
        Output.print(
          "----> Sampling rows scanned (last time): " + st.getSampleRowsLast());
        Output.print(
          "----> Sample size: " + st.getSampleSize());
        totalFiles++;
      }
      // Closing the writer flushes the buffered XML to the file.
      out.write("</files>");
      out.close();
      Output.print(
        "Total found File in database: " + totalFiles);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      files.close();
    }

    shutdown();
  }

  /**
   * Writes all stored files to the inventory XML file and inserts their names into the LOG table
   */
  private void writeToOracle()
      throws DatabaseException
  {
    setup();

    long totalFiles = 0;
    sda = new FileEntityDA();

    EntityCursor<FileEntity> files = store.getPrimaryIndex(String.class,
                                                              FileEntity.class).entities();
    Connection conn = null;
    PreparedStatement pstmt = null;
    try
    {
      FileWriter fstream = new FileWriter(Properties.inventoryXMLFile);
      BufferedWriter out = new BufferedWriter(fstream);
      out.write("<files>\n");
      conn = OracleJdbc.getConnection();
      // One prepared statement is reused. Each file binds its name as the single parameter and
      // executes one insert.
      pstmt = conn.prepareStatement("INSERT INTO LOG (LOG_TEXT) values (?)");
      for (Iterator<FileEntity> fileIt = files.iterator();
           fileIt.hasNext();)
      {
        FileEntity st = fileIt.next();
        String sFirstTime = "";
        String sLastTime = "";
        out.write(st.dumpXML());
        try
        {
          sFirstTime = st.getFirstTime().toString();
        }
        catch (Exception e)
        {
        }
        try
        {
          sLastTime = st.getLastTime().toString();
        }
        catch (Exception e)
        {
        }
        Output.print(
          "Found File in database: " + st.getFileName());
        Output.print(
          "----> Type: " + st.getType());
        Output.print(
          "----> Host: " + st.getHostInfo().getHostname());
        Output.print(
          "----> Public IP: " + st.getHostInfo().getPublicIp());
        Output.print(
          "----> Size: " + st.getFileSize());
        Output.print(
          "----> Last Modified: " + st.getLastModified().toString());
        Output.print(
          "----> Lines: " + st.getNumberOfLines());
        Output.print(
          "----> First Time: " + sFirstTime);
        Output.print(
          "----> Last Time: " + sLastTime);
        Output.print(
          "----> Sampling rows scanned (first time): " + st.getSampleRowsFirst());
        Output.print(
          "----> Sampling rows scanned (last time): " + st.getSampleRowsLast());
        Output.print(
          "----> Sample size: " + st.getSampleSize());
        pstmt.setString(1, st.getFileName());
        pstmt.execute();
        totalFiles++;
      }
      // A single commit after the loop covers all inserts. An exception earlier skips it and goes
      // to the catch.
      conn.commit();
      out.write("</files>");
      out.close();
      Output.print(
        "Total found File in database: " + totalFiles);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      files.close();
      // Each close has its own try. A null statement or connection, left when getConnection or
      // prepareStatement failed, therefore cannot stop the other from closing.
      try
      {
        pstmt.close();
      }
      catch (Exception e)
      {
      }
      try
      {
        conn.close();
      }
      catch (Exception e)
      {
      }
    }

    shutdown();
  }

  public void getInstanceShutdownFromStore(BufferedWriter bi)
      throws DatabaseException
  {
    // Initializes Properties with a fixed home built from "C:", the platform separator and
    // "tfa_home", before setup reads Properties.dbHome.
    Properties.getInstance("C:" + File.separator + "tfa_home");

    setup();

    instdownda = new InstanceShutdownDA();
    EntityCursor<InstanceShutdown> shutdowns =
      store.getPrimaryIndex(InstanceShutdownKey.class, InstanceShutdown.class).entities();
    try
    {

      // Writes the end-of-document XML that a new, empty InstanceShutdown produces.
      bi.write(new InstanceShutdown().dumpEndXML());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Closed before shutdown() below closes the store.
      shutdowns.close();
    }
    shutdown();
  }

  /**
   * Opens and closes the environment around one primary-key read. Both the found and the not-found
   * paths shut down before returning.
   */
  public FileEntity lookupFile(String key)
  {
    // Setup the environment.
    setup();
    sda = new FileEntityDA();
    // A primary-key get returns null for an absent key. Calling getFileName on that null raises
    // the NullPointerException caught below, which closes the environment and returns null.
    FileEntity file = sda.pIdx.get(key);
    try
    {
      file.getFileName();
    }
    catch (NullPointerException e)
    {
      shutdown();
      return null;
    }
    shutdown();
    return file;
  }

  public TFAHost lookupHost(String key)
  {
    // Setup the environment.
    setup();
    // TFAHostDA is handed the store just opened. The lookup then follows the same
    // null-to-NullPointerException pattern as lookupFile.
    hostda = new TFAHostDA(store);
    TFAHost host = hostda.pIdx.get(key);
    try
    {
      host.getHostname();
    }
    catch (NullPointerException e)
    {
      shutdown();
      return null;
    }
    shutdown();
    return host;
  }

  /**
   * Follows the same open, read, close pattern, keyed by a DatabaseParameterKey. Returns null when
   * no parameter is stored under that key.
   */
  public DatabaseParameter lookupKey(DatabaseParameterKey key)
  {
    // Setup the environment.
    setup();
    dbparamda = new DatabaseParameterDA();
    DatabaseParameter param = dbparamda.pIdx.get(key);
    try
    {
      param.getParameterName();
    }
    catch (NullPointerException e)
    {
      shutdown();
      return null;
    }
    shutdown();
    return param;
  }

}
