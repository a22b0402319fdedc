/*
 * Persistent host record keyed by hostname, holding user name, password and TFA home directory.
 * getCopy hands out these values as a TFAHostCopy. The two static methods scan every stored host
 * inside a transaction with read-uncommitted cursors. printAll writes one line per host, and
 * getHostsInTFA gathers the trimmed names.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

@Entity(version=1)
public class TFAHost {

    @PrimaryKey
    private String hostname;
    private String username;
    private String pass;
    private String tfaHomeDir;
    /**
     * Marker value meaning "no password"; the constructor compares against it ignoring case.
     */
    private String nullPass = "NONE";
    
    public TFAHost(String hostname,String username,String pass,String tfaHomeDir)
    {
      this.hostname = hostname;
      this.username = username;
      this.tfaHomeDir = tfaHomeDir;
      // A password of "NONE" or "none" leaves pass unset, so getPassword returns null for that
      // host.
      if (!pass.equalsIgnoreCase(nullPass)) this.pass = pass;
    }
    
    public TFAHost() {
    }

    public String getHostname()
    {
      return hostname;
    }
    public String getUsername()
    {
      return username;
    }
    public String getPassword() 
    {
      return pass;
    }
    public String getTfaHomeDir()
    {
      return tfaHomeDir;
    }
    public TFAHostCopy getCopy()
    {
      return new TFAHostCopy(getHostname(),getUsername(),getPassword(),getTfaHomeDir());
    }
    /**
     * Walks all hosts and prints one "Host Name : " line each. If iteration fails, the cursor is
     * closed, the transaction aborted and the exception swallowed. Lines already printed stay in
     * the output.
     */
    public static synchronized void  printAll(PrintWriter out) throws DatabaseException {
      Transaction txn = null;
      long count = 0;
      try
      {
        txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null); 
        CursorConfig cc = new CursorConfig();
        // Reading uncommitted data lets the scan see other transactions' unfinished writes.
        cc.setReadUncommitted(true);
        EntityCursor<TFAHost> eCursor = 
        DbManager.getInstance().getAllEntities(TFAHost.class).entities(txn, cc);
        try {
          for (TFAHost hst: eCursor) {
            out.println("Host Name : " + hst.getHostname());
            count++;
          }
          // The cursor is closed before commit because Berkeley DB requires cursors to be closed
          // before their transaction ends.
          eCursor.close();
          eCursor = null;
          txn.commit();
          txn = null;
        } catch (Exception ex) {
         if (eCursor != null) {
          eCursor.close();
         }
         if (txn != null) {
          txn.abort();
          txn = null;
         }
       }
   } catch (DatabaseException dbe) {
        Output.print(dbe.toString());
   }

    }
    /**
     * Returns the stored hostnames. If the scan fails partway or the transaction cannot start, the
     * list holds only the names gathered so far and is never null.
     */
    public static synchronized List<String> getHostsInTFA() throws DatabaseException {
        List <String> theHosts = new ArrayList<String>();
      Transaction txn = null;
      long count=0;
      try
      {
        txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null); 
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);
        EntityCursor<TFAHost> eCursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(txn, cc);
        try {
          for (TFAHost hst: eCursor) {
              // Trimming strips surrounding whitespace, so " node1 " is returned as "node1".
              theHosts.add (hst.getHostname().trim());
              count++;
          }
          eCursor.close();
          eCursor = null;
          txn.commit();
          txn = null;
        } catch (Exception ex) {
         if (eCursor != null) {
          eCursor.close();
         }
         if (txn != null) {
          txn.abort();
          txn = null;
         }
       }
   } catch (DatabaseException dbe) {
        Output.print(dbe.toString());
   }
   return theHosts;
    }
}
