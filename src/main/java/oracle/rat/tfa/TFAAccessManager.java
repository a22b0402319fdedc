/*
 * Maintains the TFA access list, TFAUser records keyed by user or group name in the JE entity
 * store, and relays access requests to other cluster hosts over SSL sockets. Local methods read
 * and write through the TFAUserDA primary index or DbManager's store; checkUserAccess looks up the
 * user entry and falls back to the group. resetTFAUsers clears every entry and then re-seeds owner
 * and group entries from the CRS install parameters. The remote methods send one colon-separated
 * request line per host on Global.getSocketPort() and read replies until a status line arrives.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAUserDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAUser;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class TFAAccessManager
{
  /**
   * Writes one line per entry as "name!type!allowed", e.g. "oracle!USER!true"; a failed store read
   * yields an empty list, so nothing is written.
   */
  public static void listTFAUsers(PrintWriter pw)
    throws DatabaseException
  {
    List<TFAUser> tfaUsersList = getAllUsers();

    if (tfaUsersList != null)
      try {
        for (TFAUser tfaUser : tfaUsersList) {

          pw.println(tfaUser.getUserName() + "!" + tfaUser.getUserType() + "!" + tfaUser.isAllowed());
        }
      } catch (Exception e) {
        Output.print("TFAAccessManager: Exception in listTFAUsers: " + e.getMessage());

        e.printStackTrace();
      }
  }

  /**
   * put inserts or replaces by primary key (the name), which lets unblockTFAUser overwrite an
   * existing record in place.
   */
  private static void addTFAUser(TFAUser user)
  {
    TFAUserDA tfaUserDA = new TFAUserDA();
    tfaUserDA.pIdx.put(user);
  }

  /**
   * Returns true when the put did not throw; an existing entry with the same name is overwritten,
   * not duplicated.
   */
  public static boolean addTFAUser(String userName, String userType, boolean allowed)
  {
    TFAUser user = new TFAUser(userName, userType, allowed);
    boolean status = false;

    try
    {
      addTFAUser(user);
      LogFile.writeLog("TFAAccessManager: Added access to user '" + user.getUserName() + "'");
      status = true;
    }
    catch (Exception e) {
      Output.print("TFAAccessManager: Unable to add User '" + user.getUserName() + "'");
    }

    return status;
  }

  /**
   * The name is trimmed before lookup; an unknown name returns false without touching the store.
   */
  public static boolean removeTFAUser(String userName)
  {
    TFAUser user = getTFAUser(userName.trim());
    boolean status = false;

    if (user != null)
    {
      status = removeTFAUser(user);
      LogFile.writeLog("TFAAccessManager: Removing access for '" + user.getUserName() + "', Status : " + status);
    }

    return status;
  }

  private static boolean removeTFAUser(TFAUser user)
  {
    TFAUserDA tfaUserDA = new TFAUserDA();

    // delete reports whether a record with that key existed.
    return tfaUserDA.pIdx.delete(user.getUserName());
  }

  /**
   * Only an existing, blocked entry changes; an unknown or already-allowed name returns false and
   * writes nothing.
   */
  public static boolean unblockTFAUser(String userName)
  {
    TFAUser user = getTFAUser(userName.trim());
    boolean status = false;

    if ((user != null) && 
      (!user.isAllowed())) {
      user.setAllowed(true);
      addTFAUser(user);

      status = true;
      LogFile.writeLog("TFAAccessManager: Access unblocked for '" + user.getUserName() + "', Status : " + status);
    }

    return status;
  }

  private static TFAUser getTFAUser(String userName)
  {
    TFAUserDA tfaUserDA = new TFAUserDA();

    return tfaUserDA.pIdx.get(userName.trim());
  }

  /**
   * Collects every TFAUser through a non-transactional cursor; on an exception it returns whatever
   * was gathered before it, so the result is never null.
   */
  public static List<TFAUser> getAllUsers()
  {
    List list = new ArrayList();
    try
    {
      EntityCursor cursor = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAUser.class).entities();
      Iterator cIt = cursor.iterator();

      while (cIt.hasNext()) {
        list.add((TFAUser)cIt.next());
      }

      cursor.close();
    }
    catch (Exception e)
    {
      Output.print("TFAAccessManager: Exception in getAllUsers: " + e.getMessage());
      e.printStackTrace();
    }

    return list;
  }

  public static boolean removeAllTFAUsers()
  {
    boolean status = false;
    Transaction txn = null;

    EntityCursor cursor = null;
    try
    {
      // All deletions share one transaction: they commit together, or on any error in the loop the
      // transaction is aborted and no entry is removed.
      txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
      CursorConfig cc = new CursorConfig();
      cc.setReadUncommitted(true);
      PrimaryIndex dbIndex = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAUser.class);
      cursor = dbIndex.entities(txn, cc);

      TFAUser user = null;
      try
      {
        Iterator txnIterator = cursor.iterator();

        while (txnIterator.hasNext()) {
          user = (TFAUser)txnIterator.next();
          LogFile.writeLog("TFAAccessManager: Removing Access for '" + user.getUserName() + "'");
          dbIndex.delete(user.getUserName());
        }

        // The cursor is closed before commit because JE requires a transaction's cursors to be
        // closed before it commits.
        cursor.close(); cursor = null;
        txn.commit(); txn = null;
        status = true;
      }
      catch (Exception e) {
        Output.print("TFAAccessManager: Exception in removeAllTFAUsers: " + e.getMessage());
        e.printStackTrace();

        if (cursor != null) cursor.close();
        if (txn != null) txn.abort(); txn = null;
      }
    }
    catch (Exception e)
    {
      Output.print("TFAAccessManager: Exception in outer removeAllTFAUsers: " + e.getMessage());
      e.printStackTrace();
    }

    return status;
  }

  public static boolean addDefaultTFAUsers()
  {
    // Reads <crsHome>/crs/install/crsconfig_params.
    File crsParamFile = new File(Properties.crsHome + File.separator + "crs" + File.separator + "install" + File.separator + "crsconfig_params");
    boolean status = false;

    if (crsParamFile.exists())
    {
      BufferedReader in = null;
      try {
        String str;
        in = new BufferedReader(new FileReader(crsParamFile.getAbsolutePath()));
        // ORACLE_OWNER adds a USER entry; ORA_DBA_GROUP and ORA_ASM_GROUP add GROUP entries, all
        // allowed; e.g. "ORA_DBA_GROUP=dba" adds group "dba".
        while ((str = in.readLine()) != null) {
          if (str.startsWith("ORACLE_OWNER="))
          {
            str = str.substring(str.indexOf("=") + 1);
            addTFAUser(str.trim(), "USER", true);
          } else if (str.startsWith("ORA_DBA_GROUP="))
          {
            str = str.substring(str.indexOf("=") + 1);
            addTFAUser(str.trim(), "GROUP", true);
          } else if (str.startsWith("ORA_ASM_GROUP="))
          {
            str = str.substring(str.indexOf("=") + 1);
            addTFAUser(str.trim(), "GROUP", true);
          }

          // Set on any line read, matching or not, so only an empty file leaves status false.
          status = true;
        }
        in.close();
      } catch (FileNotFoundException e) {
        Output.print("TFAAccessManager : FileNotFoundException for " + crsParamFile.getAbsolutePath()); } catch (IOException e) {
        Output.print("TFAAccessManager : IOException in getting default users and groups");
      }
    }
    else {
      Output.print("TFAAccessManager: Unable to add default Users and Groups to TFA as file " + crsParamFile.getAbsolutePath() + " not exist");
    }

    return status;
  }

  /**
   * A user entry takes precedence: a blocked user is denied even if their group is allowed, and
   * the group is checked only when the user has no entry.
   */
  public static boolean checkUserAccess(String userName, String group)
  {
    boolean status = false;
    TFAUser tfaUser = getTFAUser(userName);
    if (tfaUser != null)
    {
      if (tfaUser.isAllowed()) status = true;
    } else {
      TFAUser tfaGroup = getTFAUser(group);
      if ((tfaGroup != null) && (tfaGroup.isAllowed())) status = true;
    }
    Output.printTrace("TFAAccessManager: Checking access for '" + userName + "' : '" + group + "',  Access Status :" + status, 3);

    return status;
  }

  /**
   * Sends "<remoteHost>:checktfaaccess:<user>:<group>" and returns true only on a SUCCESS line;
   * FAILED, end of stream, a refused connection or an I/O error give false. A remoteHost equal to
   * this host's name (case-sensitive) sends nothing and returns false.
   */
  public static boolean checkUserAccessOnRemote(String remoteHost, String userName, String primaryGroup)
  {
    SSLSocket socket = null;
    PrintWriter out = null;
    BufferedReader in = null;

    Host host = new Host();
    String myHost = host.getHostname().trim();

    Properties.getInstance();
    String trustStore = Properties.trustStore;
    Properties.getInstance();
    String trustStorePwd = Properties.trustStorePassword;
    boolean allowed = false;
    try
    {
      String localRequest = remoteHost + ":checktfaaccess:" + userName + ":" + primaryGroup;

      if (!remoteHost.equals(myHost))
      {
        Output.printTrace("Making Socket connection to :" + remoteHost, 3);
        socket = SocketManager.getSecureSocketConnection(remoteHost.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
        if (socket != null) {
          out = new PrintWriter(socket.getOutputStream(), true);
          out.println(localRequest);

          in = new BufferedReader(new InputStreamReader(
            socket.getInputStream()));

          String line = null;
          // Lines other than SUCCESS and FAILED are traced and skipped.
          while ((line = in.readLine()) != null) {
            Output.printTrace("checkUserAccessOnRemote: From " + remoteHost + " : " + line, 3);

            if (line.equals("SUCCESS"))
            {
              allowed = true;
              break;
            }
            if (line.equals("FAILED"))
            {
              allowed = false;
              break;
            }
          }

          in.close();

          if (!socket.isClosed())
            socket.close();
        }
        else {
          Output.print("Connection refused! " + remoteHost);
        }
      }
    } catch (UnknownHostException e) {
      Output.printTrace("Unknown Host: " + remoteHost, 1);
      allowed = false;
    } catch (IOException e) {
      Output.printTrace("Unable to communicate with Host : " + remoteHost, 1);
      Output.print("TFAAccessManager : IOException in checkUserAccessOnRemote");
      allowed = false;
    }

    return allowed;
  }

  public static boolean resetTFAUsers()
  {
    boolean status = false;

    try
    {
      status = removeAllTFAUsers();
      if (status)
        status = addDefaultTFAUsers();
    }
    catch (Exception e) {
      Output.print("TFAAccessManager: Unable to restore TFA Users");
    }

    return status;
  }

  /**
   * Sends the request to every stored host except this one (name matched ignoring case) and reads
   * each reply until a status line. A refused connection is reported to target; unknown-host and
   * I/O errors are logged, and the loop moves on to the next host.
   */
  public static void performActionsInRemoteNodes(String localRequest, PrintWriter target, String actionName, String status, String errormsg)
  {
    SSLSocket socket = null;
    PrintWriter out = null;

    BufferedReader in = null;
    String remoteHost = null;
    Host host = new Host();
    String myHost = host.getHostname().trim();
    EntityCursor cursor = null;
    String trustStore = Properties.trustStore;
    String trustStorePwd = Properties.trustStorePassword;

    CursorConfig cc = new CursorConfig();
    cc.setReadUncommitted(true);
    try
    {
      // Read-uncommitted host scan outside any transaction.
      cursor = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class).entities(null, cc);
      // Line sent to each host is "<myHost>:<actionName>:<localRequest>".
      localRequest = myHost + ":" + actionName.trim() + ":" + localRequest;

      for (Iterator iterator = cursor.iterator(); iterator.hasNext(); ) { TFAHost mem = (TFAHost)iterator.next();
        remoteHost = mem.getHostname();

        if (remoteHost.equalsIgnoreCase(myHost))
          continue;
        try
        {
          Output.printTrace("Making Socket connection to :" + remoteHost, 3);
          socket = SocketManager.getSecureSocketConnection(remoteHost.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
          if (socket == null)
          {
            // Moves on to the next host instead of reading from a missing socket.
            target.println("TFAAccessManager : Connection refused!" + remoteHost); continue;
          }

          out = new PrintWriter(socket.getOutputStream(), true);
          out.println(localRequest);

          in = new BufferedReader(new InputStreamReader(
            socket.getInputStream()));

          String line = null;

          // stop reading at the first status line
          while ((line = in.readLine()) != null) {
            // status and errormsg must be non-null; both match as prefixes.
            if ((line.equals("DONE")) || (line.startsWith(status.trim())) || (line.startsWith(errormsg.trim())))
            {
              Output.printTrace("TFAAccessManager: Status from " + remoteHost + " : " + line, 3);
              break;
            }
          }

          in.close();

          if (!socket.isClosed()) socket.close(); 
        }
        catch (UnknownHostException e) {
          Output.printTrace("TFAAccessManager : Don't know about host: " + remoteHost, 1);
        } catch (IOException e) {
          Output.printTrace("TFAAccessManager : Couldn't get I/O for the connection to Host : " + remoteHost, 1);

          Output.print("TFAAccessManager : IOException in performActionsInRemoteNodes");
        }
      }
    }
    finally {
      try {
        // If opening the cursor threw, cursor is null and the failure to close is printed.
        cursor.close();
      } catch (Exception e) {
        Output.print("TFAAccessManager : Exception while closing the cursor in performActionsInRemoteNodes");
      }
    }
  }
}
