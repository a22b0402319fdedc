package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;

import oracle.rat.tfa.db.DataAccessor.Dom0PrivateNetworkDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * An IP address of the Dom0 private network, stored as one record per address. The static
 * methods add, remove and list the stored addresses; add and remove answer "SUCCESS" or "FAILED".
 */
@Entity
public class Dom0PrivateNetwork {

    @PrimaryKey
    private String ip;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored instances.
     */
    public Dom0PrivateNetwork() {
    }

    private Dom0PrivateNetwork(String ip) {
        this.ip = ip;
    }

    public String getIP() {
        return ip;
    }

    /**
     * Stores the trimmed address; adding a stored address again succeeds and changes nothing. An
     * empty or null argument, or a store error, gives "FAILED".
     */
    public static synchronized String addIP(String ip) {
        if (ip == null || ip.trim().equals("")) {
            Output.print("Dom0PrivateNetwork : no IP given to add");
            return "FAILED";
        }

        try {
            new Dom0PrivateNetworkDA().pIdx.put(new Dom0PrivateNetwork(ip.trim()));
            Output.printTrace("Dom0PrivateNetwork : added IP " + ip.trim(), 3);
            return "SUCCESS";
        } catch (Exception e) {
            Output.print("Dom0PrivateNetwork : unable to add IP " + ip.trim() + " : " + e.getMessage());
            return "FAILED";
        }
    }

    /**
     * Deletes the trimmed address. "FAILED" when it was not stored, the argument is empty or null,
     * or the store fails.
     */
    public static synchronized String removeIP(String ip) {
        if (ip == null || ip.trim().equals("")) {
            Output.print("Dom0PrivateNetwork : no IP given to remove");
            return "FAILED";
        }

        try {
            if (new Dom0PrivateNetworkDA().pIdx.delete(ip.trim())) {
                Output.printTrace("Dom0PrivateNetwork : removed IP " + ip.trim(), 3);
                return "SUCCESS";
            }
            Output.printTrace("Dom0PrivateNetwork : IP " + ip.trim() + " is not stored", 3);
            return "FAILED";
        } catch (Exception e) {
            Output.print("Dom0PrivateNetwork : unable to remove IP " + ip.trim() + " : " + e.getMessage());
            return "FAILED";
        }
    }

    /**
     * Prints one line per stored address, in address string order. Errors while iterating close
     * the cursor and abort without output.
     */
    public static synchronized void printAll(PrintWriter out) throws DatabaseException {
        Transaction txn = null;
        EntityCursor<Dom0PrivateNetwork> cursor = null;

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            cursor = new Dom0PrivateNetworkDA().pIdx.entities(txn, cc);

            try {
                for (Dom0PrivateNetwork dom0 : cursor) {
                    out.println("Dom0 IP : " + dom0.getIP());
                }
                cursor.close();
                cursor = null;
                txn.commit();
                txn = null;
            } catch (Exception ex) {
                if (cursor != null) {
                    cursor.close();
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
}
