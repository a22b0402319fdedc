package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;

import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * The state of the inventory on one host, stored as one record per host name. The status is
 * RUNNING while an inventory runs, NOTRUNNING when none has run or the last one completed, and
 * "FAILED-" plus a reason when the last one was interrupted or failed.
 */
@Entity
public class InventoryRun {

    @PrimaryKey
    private String hostname;
    private String status;
    /**
     * The components of the current or last run; null or "" means all components.
     */
    private String arguments;

    /**
     * The persistence layer needs a no-argument constructor to rebuild stored instances.
     */
    public InventoryRun() {
    }

    /**
     * A new record is not running.
     */
    public InventoryRun(String hostname) {
        this.hostname = hostname;
        this.status = "NOTRUNNING";
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isRunning() {
        return "RUNNING".equalsIgnoreCase(status);
    }

    /**
     * The run ended normally; the record is no longer running.
     */
    public void setStatusComplete() {
        status = "NOTRUNNING";
    }

    /**
     * Ends the run with a reason, stored as "FAILED-" plus the reason, e.g. "FAILED-INTERRUPTED".
     */
    public void setStatusFailed(String reason) {
        status = "FAILED" + "-" + reason;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    /**
     * Replaces the stored record of this host.
     */
    public void store() {
        new InventoryRunDA().pIdx.put(this);
    }

    /**
     * Prints one "!"-separated line per stored run: host name, status and arguments ("" when the
     * run covers all components). Errors while iterating close the cursor and abort without output.
     */
    public static synchronized void print(PrintWriter out) throws DatabaseException {
        Transaction txn = null;
        EntityCursor<InventoryRun> cursor = null;

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            cursor = new InventoryRunDA().pIdx.entities(txn, cc);

            try {
                for (InventoryRun run : cursor) {
                    String args = run.getArguments() == null ? "" : run.getArguments().trim();
                    out.println(run.hostname.trim() + "!" + run.getStatus() + "!" + args);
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

    /**
     * The status of this host's record; NOTRUNNING when the host has no record yet.
     */
    public static String getInventoryStatus() {
        InventoryRun run = new InventoryRunDA().pIdx.get(new Host().getHostname());

        if (run == null || run.getStatus() == null) {
            return "NOTRUNNING";
        }
        return run.getStatus();
    }
}
