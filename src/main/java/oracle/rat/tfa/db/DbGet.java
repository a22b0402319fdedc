/*
 * Opens the same Berkeley DB Java Edition environment and "EntityStore" as DbEnv. Its readers use
 * whatever store the last setup() call left open and never close it. The export routines and
 * lookupHost read the store field directly, and that field is null until setup runs on this
 * instance. The main method is a command-line entry that takes an entity name. For "FileEntity",
 * it opens the store and dumps every stored file to the inventory XML file while printing each
 * one's details.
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

public class DbGet
{
  /**
   * Set only by setup. Every reader dereferences store directly, so each one needs setup to have
   * run on this instance.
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

    envConfig.setAllowCreate(true);
    // A lock wait longer than five seconds makes the operation fail.
    envConfig.setLockTimeout(5, TimeUnit.SECONDS);
    envConfig.setTransactional(true);
    storeConfig.setAllowCreate(true);
    storeConfig.setTransactional(true);

    // The mutations configures the renames and deletions of attributes between
    // versions.
    Mutations mutations = new Mutations();
    // TFAHost records of class version 0 have "password" read as "pass", so older records still
    // load.
    mutations.addRenamer(new Renamer("oracle.rat.tfa.entity.TFAHost", 0, "password", "pass"));
    storeConfig.setMutations(mutations);

    // Open the environment and entity store
    envmnt = new Environment(Properties.dbHome, envConfig);
    // Uses the same home and store name as DbEnv, so both classes see the same entities.
    store = new EntityStore(envmnt, "EntityStore", storeConfig);
  }

  public void setup(Properties p)
      throws DatabaseException
  {
    EnvironmentConfig envConfig = new EnvironmentConfig();
    final StoreConfig storeConfig = new StoreConfig();

    envConfig.setAllowCreate(true);
    envConfig.setTransactional(true);
    storeConfig.setAllowCreate(true);
    storeConfig.setTransactional(true);

    // Version-0 TFAHost records have "password" read as "pass", as in the no-argument setup.
    Mutations mutations = new Mutations();
    mutations.addRenamer(new Renamer("oracle.rat.tfa.entity.TFAHost", 0, "password", "pass"));
    storeConfig.setMutations(mutations);

    /*
     * Open the environment and entity store
     */
    envmnt = new Environment(Properties.dbHome, envConfig);
    // Opens without the lock timeout that the no-argument setup applies.
    store = new EntityStore(envmnt, "EntityStore", storeConfig);
  }

  public EntityStore getStore()
  {
    // Null until setup runs.
    return store;
  }

  public Environment getEnvmnt()
  {
    return envmnt;
  }

  /**
   * Writes all stored files to the inventory XML file and prints their details
   */
  private void dumpFilesFromStoreToXML()
      throws DatabaseException
  {
    // Neither opens nor closes the environment, unlike the DbEnv routine of the same name. main
    // calls setup just before it.
    long totalFiles = 0;
    sda = new FileEntityDA();

    // Uses the store opened by setup(), which must run first.
    EntityCursor<FileEntity> files = store.getPrimaryIndex(String.class,
                                                              FileEntity.class).entities();
    try
    {
      // FileWriter replaces any existing inventory file on each export.
      FileWriter fstream = new FileWriter(Properties.inventoryXMLFile);
      BufferedWriter out = new BufferedWriter(fstream);
      out.write("<files>\n");
      for (Iterator<FileEntity> fileIt = files.iterator();
           fileIt.hasNext();)
      {
        FileEntity st = fileIt.next();
        String sFirstTime = "";
        String sLastTime = "";
        // Each entity supplies its own XML fragment, placed between the <files> and </files> tags.
        out.write(st.dumpXML());
        // A null first or last time makes toString throw. The empty catch keeps the empty-string
        // default, so that line prints blank.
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
        // getHostInfo and getLastModified are not guarded, so a null there ends the export in the
        // outer catch before the closing tag is written.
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
      // The cursor is closed even on failure. The store itself stays open for the caller.
      files.close();
    }
  }

  /**
   * Writes all stored files to the inventory XML file and inserts their names into the LOG table
   */
  private void writeToOracle()
      throws DatabaseException
  {
    // Works like the dump, but also inserts each file name into the LOG table through one reused
    // prepared statement. It needs a store opened by setup.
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
      // The single parameter is bound to each file's name inside the loop.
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
      // One commit after all inserts. An exception in the loop skips it.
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
      // Separate try blocks let the connection close even when the statement is null or its close
      // fails.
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
  }

  public void getInstanceShutdownFromStore(BufferedWriter bi)
      throws DatabaseException
  {
    // Sets up Properties from a fixed "C:" plus "tfa_home" home. Unlike the DbEnv version it does
    // not call setup, so the store must already be open.
    Properties.getInstance("C:" + File.separator + "tfa_home");

    instdownda = new InstanceShutdownDA();
    EntityCursor<InstanceShutdown> shutdowns =
      store.getPrimaryIndex(InstanceShutdownKey.class, InstanceShutdown.class).entities();
    try
    {
      bi.write(new InstanceShutdown().dumpEndXML());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Only the cursor is closed; the store stays open.
      shutdowns.close();
    }
  }

  /**
   * Expects the entity name in args[0]; with no arguments the index read throws before the try.
   * Only the exact string "FileEntity" triggers work. Any other name just prints "All done."
   */
  public static void main(String[] args)
  {

    Properties.getInstance("C:" + File.separator + "tfa_home");
    DbGet dbget = new DbGet();
    String entityName = args[0];
    try
    {
      if ("FileEntity".equals(entityName))
      {
        Output.print(
          "File Entity Get");
        dbget.setup();
        dbget.dumpFilesFromStoreToXML();
      }
    }
    catch (DatabaseException dbe)
    {
      // DatabaseException is caught before the general handler, so store errors get their own
      // stderr message and stack trace.
      System.err.println("SimpleStoreGet: " + dbe.toString());
      dbe.printStackTrace();
    }
    catch (Exception e)
    {
      Output.print("Exception: " + e.toString());
      e.printStackTrace();
    }
    Output.print(
      "All done.");
  }

  /**
   * Reads through the currently open store. An absent key gives null, which getFileName turns into
   * a NullPointerException that is caught to return null.
   */
  public FileEntity lookupFile(String key)
  {
    sda = new FileEntityDA();
    FileEntity file = sda.pIdx.get(key);
    try
    {
      file.getFileName();
    }
    catch (NullPointerException e)
    {
      return null;
    }
    return file;
  }

  public TFAHost lookupHost(String key)
  {
    // TFAHostDA wraps the current store field, which is null unless setup ran.
    hostda = new TFAHostDA(store);
    TFAHost host = hostda.pIdx.get(key);
    try
    {
      host.getHostname();
    }
    catch (NullPointerException e)
    {
      return null;
    }
    return host;
  }

  /**
   * Follows the same pattern, keyed by a DatabaseParameterKey. Returns null when nothing is stored
   * under that key, and leaves the store open.
   */
  public DatabaseParameter lookupKey(DatabaseParameterKey key)
  {
    dbparamda = new DatabaseParameterDA();
    DatabaseParameter param = dbparamda.pIdx.get(key);
    try
    {
      param.getParameterName();
    }
    catch (NullPointerException e)
    {
      return null;
    }
    return param;
  }

}
