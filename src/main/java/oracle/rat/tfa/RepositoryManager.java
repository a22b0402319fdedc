/*
 * Keeps a single Repository record in the Berkeley DB store, keyed by its directory, and caches
 * that key in a static field. configureRepository runs setup once while the key is unknown; setup
 * adopts an existing record, or else picks a default directory from the install and node type,
 * caps its size from free space and stores it. Later calls read the record by the cached key.
 * changeRepository moves or resizes it in a transaction, checkRepositoryIsOpen refreshes it and
 * caches the open flag, and checkRepositoryIsOpenInNodes asks other nodes over SSL sockets whether
 * their repositories are closed.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.RepositoryDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.Repository;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.GetFolderSize;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/**
 * This class is responsible to configure the repository database and handle its operations
 *
 */
public class RepositoryManager {

    /**
     * Primary key of the stored Repository, null until setup runs; getRepository looks the record
     * up by it, and configureRepository is the path that sets it.
     */
    private static String repositoryDirectory;
    /**
     * Cached result of the last checkRepositoryIsOpen call; it stays true until the first check
     * runs.
     */
    private static boolean isOpen = true;

    /**
     * Private constructor to initialize directory name and default properties.
     */
    private RepositoryManager() {
        // Failures in setup are only logged, so configureRepository still goes on to call
        // getRepository.
        try {
            setup();
        } catch (Exception e) {
            Output.print("RepositoryManager: Exception while configuring repository");
            e.printStackTrace();
        }
    }

    /**
     * Method to check if the repository instance has been instantiated and currently configured for this TFA server
     * @return
     */
    public static Repository configureRepository() {

        // The constructor is called only to run setup; the instance itself is discarded.
        if (repositoryDirectory == null) {
            new RepositoryManager();
        }
        return getRepository();
    }

    /**
     * Returns the current repository  
     * @return
     */
    public static Repository getRepository() {
        return new RepositoryDA().pIdx.get(repositoryDirectory);
    }

    /**
     * Method to instantiate with required values if the repository is not already configured in the database
     */
    private void setup() {

        /*
         * Read the configured repository, if any.
         */
        CursorConfig cc = new CursorConfig();
        // Uncommitted reads let the scan proceed without waiting on locks held by other
        // transactions.
        cc.setReadUncommitted(true);

        EntityCursor<Repository> reps =
            DbManager.getInstance().getAllEntities(Repository.class).entities(null, cc);

        // If several records exist, the directory of the last one the cursor returns is kept.
        for (Repository rp : reps) {
            repositoryDirectory = rp.getDirectory();
            Output.printTrace("Repository already configured to " +
                              rp.getDirectory() + "", 3);
        }
        reps.close();

        /*
        * if there are no repository entries, create one
        */
        if (repositoryDirectory == null) {
            Output.print("Configuring Repository and setting it to default values...");

            createRepository();

            long maxRepositorySize = 10240; //Megabytes = 10GB
            
            if(Properties.nodeType.equals("ODADom0")) {
              maxRepositorySize=1024L;
            }

            long freeSpace = new GetFolderSize().getAvailableDirSize(repositoryDirectory);

            if (freeSpace != -1) {
                // The integer division happens before Math.round, so the rounding changes nothing;
                // the 2048 divisor is what the trace reports as half the free space in MB. For
                // example, 8388608 from getAvailableDirSize gives 4096, which is below 10240 and
                // becomes the cap.
                long freeSpaceInMb = Math.round(freeSpace / 2048);
                Output.printTrace("50% available space in repository " + freeSpaceInMb +
                                  " MB", 3);
                // This check can only lower the cap below the default, never raise it.
                if (freeSpaceInMb < maxRepositorySize) {
                    Output.printTrace("Updating the max repo size to " +
                                      freeSpaceInMb + "MB", 3);
                    Output.printTrace("Setting the default max repository size to " +
                                      freeSpaceInMb + "MB", 3);

                    maxRepositorySize = freeSpaceInMb;
                }
            } else {
                Output.print("RepositoryManager: Unable to determine free space in " +
                                   repositoryDirectory);
            }

            Repository r =
                new Repository(repositoryDirectory, maxRepositorySize);
            // Stored outside any explicit transaction, keyed by the directory chosen in
            // createRepository.
            new RepositoryDA().pIdx.put(r);
        }

    }

    /**
     * Method helps to create a repository's directory
     */
    private void createRepository() {
        // The directory choice depends on install type first and then on node type, and these
        // comparisons are case-sensitive.
        if (Properties.installType.equals("GI") ||
            Properties.installType.equals("DB")) {
            if (Properties.getOracleBase() != null) {
                Output.printTrace("Oracle base is not null " + Properties.getOracleBase(),
                                  3);
                String repositoryOracleBaseDir =
                    Properties.getOracleBase() + File.separator + "tfa" +
                    File.separator + "repository";
                repositoryDirectory = repositoryOracleBaseDir;

                // Only the tfa level under the Oracle base is created here, with mkdir; the
                // repository folder below it is created later with mkdirs.
                File oracleBaseTFADirectory =
                    new File(Properties.getOracleBase() + File.separator +
                             "tfa");
                if (oracleBaseTFADirectory.exists() &&
                    oracleBaseTFADirectory.isDirectory()) {
                    Output.printTrace("Directory " +
                                      oracleBaseTFADirectory.getAbsolutePath() +
                                      " already exists", 3);
                } else {
                    boolean isCreated = oracleBaseTFADirectory.mkdir();
                    Output.printTrace("Created : " +
                                      oracleBaseTFADirectory.getAbsolutePath() +
                                      " isCreated " + isCreated, 3);
                }

            } else {
                // Without an Oracle base, the last two path parts of the TFA home are dropped:
                // /u01/app/tfa/node1/tfa_home gives /u01/app/tfa/repository.
                String tfaHome = Properties.tfaHome;
                int repositoryIndex = tfaHome.lastIndexOf(File.separator);
                tfaHome = tfaHome.substring(0, repositoryIndex);
                repositoryIndex = tfaHome.lastIndexOf(File.separator);
                tfaHome = tfaHome.substring(0, repositoryIndex);
                repositoryDirectory =
                        tfaHome + File.separator + "repository";
            }
            LogFile.writeLog("Default TFA Repository for GI Install: " +
                             repositoryDirectory);
        } else if(Properties.nodeType.equals("ODA") || Properties.nodeType.equals("ODADom0") || Properties.nodeType.equals("ODAVMGuest")){
          repositoryDirectory =
            Properties.tfaHome + File.separator + "repository";
        } else {
            String thisHost = new Host().getHostname().trim();
            // When the TFA home path contains this host's name, the same two-level strip applies;
            // otherwise the repository goes directly under the TFA home.
            if (Properties.tfaHome.contains(thisHost)) {
                String tfaHome = Properties.tfaHome;
                int repositoryIndex = tfaHome.lastIndexOf(File.separator);
                String temp = tfaHome.substring(0, repositoryIndex);
                repositoryIndex = temp.lastIndexOf(File.separator);
                repositoryDirectory =
                        temp.substring(0, repositoryIndex) + File.separator +
                        "repository";
            } else {
                repositoryDirectory =
                        Properties.tfaHome + File.separator + "repository";
            }
        }

        File repositoryFolder = new File(repositoryDirectory);

        if (repositoryFolder.exists() && repositoryFolder.isDirectory()) {
            Output.printTrace("Directory " +
                              repositoryFolder.getAbsolutePath() +
                              " already exists", 3);
        } else {
            // mkdirs creates any missing parents; its result is only logged, so a failure does not
            // stop setup.
            boolean isCreated = repositoryFolder.mkdirs();
            Output.printTrace("Creating " + repositoryFolder.getAbsolutePath() +
                              " isCreated : " + isCreated, 3);
        }

        Output.printTrace("Default TFA Repository Location: " +
                          repositoryDirectory, 3);

    }

    /**
     * Method to change the result location for TFA tool
     * @param repositoryDirectory
     * @param repositoryMaxSizeInMB
     */
    public static void changeRepository(String repositoryDirectory,
                                        long repositoryMaxSizeInMB) {
        try {
            // The record is fetched by the old cached key before the transaction begins.
            Repository rep = getRepository();
            Transaction txn =
                DbManager.getInstance().getEnvironment().beginTransaction(null,
                                                                          null);
            try {

                // The put overwrites, so just update it.
                Output.printTrace("RepositoryManager: Trying to update repository in changeRepository...", 3);

                // With an unchanged directory the put replaces the existing record; with a
                // different one it writes a record under the new key, and the old one is deleted
                // below.
                rep.setDirectory(repositoryDirectory);
                rep.setMaxSizeMegabytes(repositoryMaxSizeInMB);
                // overwrites the old repository object with the new one
                new RepositoryDA().pIdx.put(txn, rep);

                //We dont need to delete the old repository with same name
                if (!RepositoryManager.repositoryDirectory.equals(repositoryDirectory)) {
                    // The old record is removed only when the directories differ.
                    // Only then does the cached key follow the new directory.
                    boolean success =
                        new RepositoryDA().pIdx.delete(txn, RepositoryManager.repositoryDirectory);
                    Output.printTrace("RepositoryManager: Trying to remove old repository in changeRepository: " + success, 3);

                    RepositoryManager.repositoryDirectory =
                            rep.getDirectory();
                }

                // The put and the delete take effect together at this commit.
                txn.commit();
                Output.print("RepositoryManager: Updated Repository to " +
                                   RepositoryManager.repositoryDirectory +
                                   " and Size to " + repositoryMaxSizeInMB);
            } catch (LockConflictException e) {
                // On a lock conflict the whole change is aborted and not retried; any other
                // failure goes to the outer catch.
                Output.printTrace("RepositoryManager: Lock Conflict Exception in changeRepository : " +
                                  e.getMessage(), 1);
                e.printStackTrace();

                try {
                    if (txn != null) {
                        txn.abort();
                        txn = null;
                    }
                } catch (DatabaseException e1) {
                    Output.printTrace("RepositoryManager: Transaction abort failed in changeRepository : " +
                                      e1.getMessage(), 1);
                    e1.printStackTrace();
                }
            }

        } catch (Exception e) {
            Output.printTrace("RepositoryManager: Exception in changeRepository : " +
                              e.getMessage(), 1);
            e.printStackTrace();
        }
    }

    /**
     * Prints all the settings of the TFA tool for repository
     * @param pw
     */
    public static void printRepository(PrintWriter pw) {
        getRepository().printRepository(pw);
    }

    /**
     * Returns true if the repository directory has available space, false if not 
     * @return
     */
    public static boolean isRepositoryOpen() {
        // Returns the cached flag without touching the database; the flag changes only when
        // checkRepositoryIsOpen runs.
        return isOpen;
    }

    /**
     * Returns true or false based on available space in the configured TFA repository location 
     * @return
     */
    public static boolean checkRepositoryIsOpen() {
        // The record is read before the transaction starts, and the refresh below works on that
        // copy.
        Repository rep = getRepository();
        /*
        * Refresh the current size and status of the repository and store it
        */
        try {
            Transaction txn =
                DbManager.getInstance().getEnvironment().beginTransaction(null,
                                                                          null);
            try {
                rep.updateCurrentSize();
                Output.printTrace("Updating status of repository : " +
                                  rep.isOpen(), 3);
                new RepositoryDA().pIdx.put(txn, rep);
                txn.commit();
                Output.printTrace("RepositoryManager: Directory: " +
                                  rep.getDirectory() + ", Size: " +
                                  rep.getCurrentSizeMegabytes() +
                                  " MB, Status: " + rep.isOpen(), 3);
            } catch (LockConflictException e) {
                Output.printTrace("RepositoryManager: Exception in checkRepositoryIsOpen " +
                                  e.getMessage() +
                                  " : caught Lock conflict", 1);
                e.printStackTrace();
                try {
                    if (txn != null) {
                        txn.abort();
                        txn = null;
                    }
                } catch (DatabaseException e1) {
                    Output.printTrace("txn abort failed: " + e1.toString(), 3);
                    e1.printStackTrace();
                }
            }
        } catch (DatabaseException e) {
            Output.printTrace("RepositoryManager: Exception in checkRepositoryIsOpen " +
                              e.getMessage(), 1);
            e.printStackTrace();
        }

        // The cached flag is taken from the in-memory record even if storing it failed, so
        // isRepositoryOpen reflects the latest refresh.
        RepositoryManager.isOpen = rep.isOpen();

        return RepositoryManager.isOpen;
    }

    /**
     * Method to check the availability of space in every node associated with this TFA server
     * @param options
     * @return the first node whose repository is full and closed, or null
     */
    public static String checkRepositoryIsOpenInNodes(String options) {
        // The local hostname is used both to skip this node in the host list and as the prefix of
        // the request sent to other nodes.
        String origHost = new Host().getHostname().trim();
        String result = null;
        String host = "";
        String nodeOptions = "";
        String node = null;
        List<String> hosts = new ArrayList<String>();
        EntityCursor<TFAHost> ec = null;
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);

        // A leading -c part before the first colon is dropped, so "-c:-node n1,n2" leaves "-node
        // n1,n2"; other options are used whole, and null options leave an empty string that yields
        // no hosts.
        if (options != null) {
            if (options.split(":").length > 1) {
                if (options.split(":")[0].trim().equalsIgnoreCase("-c")) {
                    nodeOptions = options.substring(options.indexOf(":") + 1);
                } else {
                    nodeOptions = options;
                }
            } else {
                nodeOptions = options;
            }
        }

        // "-node all" takes every TFAHost stored in the database; "-node local" leaves the list
        // empty, so no connection is made and null is returned.
        if (nodeOptions.contains("-node all")) {
            ec =
                    DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,
                                                                                   cc);
            for (TFAHost h : ec) {
                host = h.getHostname().trim();
                hosts.add(host);
            }
        } else if (nodeOptions.contains("-node local")) {
            //Local only: no remote nodes to check
        } else {
            // Otherwise the token after -node is split on commas, so "-node n1,n2" gives n1 and
            // n2; only the first -node token is used.
            String[] split = nodeOptions.split(" ");
            host = null;
            for (int i = 0; i < split.length; i++) {
                if (split[i].trim().equalsIgnoreCase("-node")) {
                    hosts = new ArrayList<String>();
                    String nodes = split[i + 1];

                    String[] nodeList = nodes.split(",");

                    for (String nodeName : nodeList) {
                        hosts.add(nodeName.trim());
                    }
                    break;
                }
            }
        }

        Output.printTrace("List of nodes for diagcollect : " + hosts, 3);

        String connectionMessage = null;
        SSLSocket sock = null;
        BufferedReader reader = null;
        PrintWriter out = null;
        String trustStore =
            Properties.getInstance().trustStore;
        String trustStorePassword =
            Properties.getInstance().trustStorePassword;
        // Each remote node receives one line of the form thisHost:checkrepositoryisopen and
        // answers with lines ending in DONE.
        String checkIsOpen = origHost + ":checkrepositoryisopen";
        try {

            Iterator<String> it = hosts.iterator();
            while (it.hasNext()) {

                node = it.next();
                if (node.equalsIgnoreCase(origHost)) {
                    continue;
                }

                // Execute remote command over TCP
                Output.printTrace("Making Socket connection to :" + node, 3);
                sock =
                        SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(),
                                                                trustStore,
                                                                trustStorePassword);

                // A node that cannot be reached is skipped, not treated as full.
                if (sock == null) {
                    Output.printTrace("Connection refused!" + node, 3);
                    continue;
                }

                // Get the output stream for sending data to server
                out = new PrintWriter(sock.getOutputStream(), true);
                out.println(checkIsOpen);

                // Get the input stream from server for reading data from server
                reader =
                        new BufferedReader(new InputStreamReader(sock.getInputStream()));
                // Read from server received data
                while ((connectionMessage = reader.readLine()) !=
                       null && !connectionMessage.equals("DONE")) {
                    // Any reply line containing this phrase marks the node, and reading still
                    // continues until DONE or the end of the stream.
                    if (connectionMessage.contains("Repository is full and closed")) {
                        result = node;
                    }
                }

                reader.close();
                if (!sock.isClosed()) {
                    sock.close();
                }
                // The search stops at the first full node, so later nodes are not asked.
                if (result != null) {
                    break;
                }
            }
        } catch (UnknownHostException e) {
            // An exception from any node ends the scan for all remaining nodes.
            Output.printTrace("Don't know about host: " + node, 1);
        } catch (IOException e) {
            Output.printTrace("Couldn't get I/O for the connection to Host : " +
                              node, 1);
            Output.print("RepositoryManager : IOException in checkRepositoryIsOpenInNodes");
        } finally {
            try {
                // The cursor is opened only in the "-node all" case and is closed here, after all
                // sockets are finished.
                if (ec != null) {
                    ec.close();
                }
            } catch (Exception e) {

            }
        }

        // null means no contacted node reported its repository as full and closed, including when
        // no node was asked at all.
        return result;
    }
}
