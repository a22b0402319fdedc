/*
 * Keeps the registry of monitored directories, stored as TFADirectory records keyed by path, and
 * handles adding, removing, re-permissioning and listing them. Adding looks the path up with
 * getTFADirectory, which tolerates a trailing separator. It then either stores one record directly
 * or walks the whole subtree through setValidDirs and getDirectoryInformation, keeping only
 * directories that hold a file of a known file type and that map through getDirectoryMapping. Most
 * record stores and deletes are followed by DirectoryMappings.resetMappings so later lookups see
 * the change. Non-manual removals append host%path lines that addFromFileLine reads back to skip
 * re-adding, and then updateInventory drops file entities whose base directory is gone.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Environment;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.singletons.MatchFileTypes;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.FileList;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;

/**
 * Every member is static; the only shared state is the validDirs set, which addDirectory clears
 * and setValidDirs fills.
 */
public class TFADirectoryManager {

    /**
     * Runs a directory-specific inventory for the single path in dirPath and blocks until it
     * finishes.
     */
    public static void runInventoryThread(String dirPath) {
        // The inventory manager gets a one-element set, so together with the "dirSpecific" action
        // its run is limited to this one path.
        Set<String> set = new HashSet<String>();
        set.add(dirPath);
        String hostId = new Host().getHostname().trim();
        Action actionRunInventory = new Action("runinventory", hostId, "AddDirectoryThread", "dirSpecific");
        TFAInventoryManager inventoryManager = new TFAInventoryManager(actionRunInventory, set);
        // The inventory runs on its own thread but is joined straight away, so the caller blocks
        // until it ends; an interrupt only prints a message and falls through to the abort check.
        Thread inventorythread = new Thread(inventoryManager, "TFAInventoryManager");
        inventorythread.start();
        try {
            inventorythread.join();
        } catch (InterruptedException e) {
            Output.print("TFADirectoryManager : InterruptedException in waiting for inventory thread to complete");
        }
        // When Global.inventoryAborted is true after the directory run, a general inventory with
        // no directory set is started and registered in the Global thread fields. The flag is
        // cleared before start, and this thread is not joined, so the method returns while it
        // runs.
        if (Global.inventoryAborted) {
            Action actionRunInventoryAgain = new Action("runinventory", new Host().getHostname().trim(), "AddDirectoryThread", "");
            TFAInventoryManager inventoryManager1 = new TFAInventoryManager(actionRunInventoryAgain);
            Thread inventorythread1 = new Thread(inventoryManager1, "InventoryThread");
            Global.inventoryManagerThread = inventoryManager1;
            Global.inventoryThread = inventorythread1;
            Global.inventoryAborted = false;
            Output.printTrace("Inventory Thread resuming on Host : " + new Host().getHostname(), 3);
            inventorythread1.start();
        }
    }

    /**
     * Convenience overload that passes a null PrintWriter, so none of the user-facing lines in the
     * full version are printed; only the return string and trace output report the outcome.
     */
    public static String addDirectory(String dirPath, String database, String instance, String component, String host,
                                      String srNum, boolean manual, boolean permission, String owner, String collectionPolicy, boolean collectAll) {
        return addDirectory(dirPath, database, instance, component, host, srNum, null, manual, permission, owner, collectionPolicy, collectAll);
    }

    /**
     * Returns "SUCCESS" when at least one record was stored, plain "FAILED" when the path is
     * missing or nothing new was added, and a "FAILED..." string with a reason for an unmappable
     * or already registered path. The manual flag is accepted but not read by this body.
     */
    public static String addDirectory(String dirPath, String database, String instance, String component, String host,
                                      String srNum, PrintWriter printWriter, boolean manual, boolean permission,
                                      String owner, String collectionPolicy, boolean collectAll) {

        String eventResponse = "FAILED";
        // validDirs accumulates across setValidDirs calls, so it is cleared here to make the
        // subtree scan below start from this dirPath alone.
        validDirs = null;
        dirPath = dirPath.trim();
        File dir = new File(dirPath);

        // A missing path ends here with only a log line; printWriter is not written to in this
        // case.
        if (!dir.exists()) {
            LogFile.writeLog("Directory " + dirPath + " does not exist.");
            return eventResponse;
        }

        TFADirectory directory = null;

        EntityStore store = DbManager.getInstance().getEntityStore();
        TFADirectoryDA da = new TFADirectoryDA(store);
        // Yields the key actually stored (with or without trailing separator) or null; the null
        // branch adds, the else branch treats the path as already registered.
        String tfaDirPath = getTFADirectory(dirPath, da.pIdx);
        Output.printTrace("tfaDirPath : " + tfaDirPath, 3);
        if (tfaDirPath == null) {
            // Directory is not found in BDB so we need to
            // check directory and its subdirectories for
            // mapping
            Output.printTrace("Directory is not found in bdb : " + dirPath, 3);
            // If only one of database and instance is given, use it for both
            if (!instance.equals("tfa_dummy_myinstance") && database.equals("tfa_dummy_mydb")) {
                // "tfa_dummy_mydb" and "tfa_dummy_myinstance" act as not-supplied markers. If only
                // one side is real it is copied to the other, e.g. database "tfa_dummy_mydb" with
                // instance "inst1" becomes database "inst1", instance "inst1".
                database = instance;
            } else if (!database.equals("tfa_dummy_mydb") && instance.equals("tfa_dummy_myinstance")) {
                instance = database;
            }

            // Exception for offline scan.. TFA directly adds the directory
            if (Global.offlineMode && (!instance.equals("tfa_dummy_myinstance") || !database.equals("tfa_dummy_mydb"))) {
                host = new Host().getHostname();
                directory = new TFADirectory(dirPath, database, instance, component, host, srNum);
                directory.setCollectionPolicy(collectionPolicy);
                DbManager.getInstance().getDbPut().storeTFADirectoryEntity(directory);
                // Reset DirectoryMappings to make sure Directory Mappings cache
                // is updated after adding a new directory
                DirectoryMappings.getInstance().resetMappings();
                Output.printTrace("Successfully added directory : " + dirPath, 3);
                eventResponse = "SUCCESS";
                return eventResponse;
            }

            // One map per directory in the subtree (dirPath included) that holds a matching file
            // and has a known path mapping; directories with a match but no mapping are recorded
            // in Global instead.
            List<Map<String, String>> dirInfos = getDirectoryInformation(dirPath);
            Output.printTrace("dirInfos : " + dirInfos, 4);
            if (dirInfos.size() == 0) {
                // With no mapping to infer names from, the caller must have supplied both a real
                // database and instance; otherwise nothing is stored and the reason is returned.
                if (instance == null || database == null || instance.equals("tfa_dummy_myinstance") || database.equals("tfa_dummy_mydb")) {
                    return "FAILED. Unable to determine database and instance parameters from directory : " + dirPath;
                }
                host = new Host().getHostname();
                directory = new TFADirectory(dirPath, database, instance, component, host, srNum);
                // The permission flag only ever sets "private"; when false the entity keeps
                // whatever permission its constructor gives it.
                if (permission) {
                    directory.setPermission("private");
                }
                // Set the owner
                directory.setOwner(owner);
                directory.setCollectionPolicy(collectionPolicy);
                directory.setCollectAll(collectAll);
                // Store directory entity
                DbManager.getInstance().getDbPut().storeTFADirectoryEntity(directory);
                // Reset DirectoryMappings to make sure Directory Mappings cache
                // is updated after adding a new directory
                DirectoryMappings.getInstance().resetMappings();
                Output.printTrace("Successfully added directory : " + dirPath, 3);
                eventResponse = "SUCCESS";
                return eventResponse;
            } else {
                // listPrintWriter gathers the paths actually stored so they can be reported;
                // directoryPresent notes that at least one mapped path was already registered.
                List<String> listPrintWriter = new ArrayList<String>();
                boolean directoryPresent = false;
                for (Iterator<Map<String, String>> it = dirInfos.iterator(); it.hasNext(); ) {
                    Map<String, String> info = it.next();
                    // Empty maps are skipped so the "directory" lookup below is not done on a map
                    // without that key.
                    if (info.size() == 0) {
                        continue;
                    }
                    // Values carry over between iterations: a key absent from one map keeps the
                    // value set by an earlier map or the caller. For example, if the first map
                    // sets database "A" and the second has no "database", the second record is
                    // stored with "A".
                    if (info.containsKey("database")) {
                        database = info.get("database");
                    }
                    if (info.containsKey("instance")) {
                        instance = info.get("instance");
                    }
                    if (info.containsKey("component")) {
                        component = info.get("component");
                    }
                    if (info.containsKey("host")) {
                        host = info.get("host");
                    }
                    // Each mapped subdirectory is checked on its own with the separator-tolerant
                    // lookup, so registered ones are skipped while new siblings are still added.
                    String directoryPath = info.get("directory").trim();
                    if (getTFADirectory(directoryPath, da.pIdx) == null) {
                        directory = new TFADirectory(directoryPath, database, instance, component, host, srNum);
                        if (permission) {
                            directory.setPermission("private");
                        }
                        // Set the owner
                        directory.setOwner(owner);
                        directory.setCollectionPolicy(collectionPolicy);
                        directory.setCollectAll(collectAll);
                        // Store directory entity
                        DbManager.getInstance().getDbPut().storeTFADirectoryEntity(directory);
                        // Reset DirectoryMappings to make sure Directory Mappings cache
                        // is updated after adding a new directory
                        DirectoryMappings.getInstance().resetMappings();
                        Output.printTrace("Successfully added directory : " + directoryPath, 3);
                        listPrintWriter.add(directoryPath);
                        eventResponse = "SUCCESS";
                    } else {
                        Output.printTrace("Directory is already present in TFA : " + directoryPath, 2);
                        directoryPresent = true;
                    }
                }

                // The result is "FAILED" when nothing new was stored, even if every mapped
                // directory was already registered; with one or more additions eventResponse keeps
                // the "SUCCESS" set in the loop.
                if (listPrintWriter.size() == 0) {
                    if (directoryPresent) {
                        if (printWriter != null)
                            printWriter.println("Directory or sub directories already present in TFA");
                    }
                    if (printWriter != null) {
                        printWriter.println("No directories were added to TFA");
                    }
                    eventResponse = "FAILED";
                } else {
                    if (printWriter != null) {
                        printWriter.println("The following directories were added to TFA: ");
                        for (String path : listPrintWriter) {
                            printWriter.println(path);
                        }
                    }
                }
            }

        } else {
            // For an already registered path only a null component or a null collection policy is
            // filled in, each with its own store and mappings reset, and the call still reports
            // that the directory was already present.
            directory = da.pIdx.get(tfaDirPath);

            if (directory.getComponent() == null) {
                LogFile.writeLog("Setting component of " + directory.getDirectoryPath() + " to : " + component);
                directory.setComponent(component);
                DbManager.getInstance().getDbPut().storeTFADirectoryEntity(directory);
                // Reset DirectoryMappings to make sure Directory Mappings cache
                // is updated after updating a directory
                DirectoryMappings.getInstance().resetMappings();
            }
            if (directory.getCollectionPolicy() == null) {
                LogFile.writeLog("Setting collectionPolicy of " + directory.getDirectoryPath() + " to : " + collectionPolicy);
                directory.setCollectionPolicy(collectionPolicy);
                DbManager.getInstance().getDbPut().storeTFADirectoryEntity(directory);
                // Reset DirectoryMappings to make sure Directory Mappings cache
                // is updated after updating a directory
                DirectoryMappings.getInstance().resetMappings();
            }
            Output.printTrace("Directory is already present in TFA : " + dirPath, 2);
            if (printWriter != null)
                printWriter.println("Directory is already present in TFA : " + dirPath);
            eventResponse = "FAILED : Directory is already present in TFA : " + dirPath;
            return eventResponse;
        }

        // Reached only from the subtree-mapping branch; every other branch returns earlier.
        return eventResponse;

    }

    /* Use manual == false -> We want to write to removedDirectories File and check for subdirectories
     * Use manual == true -> We don't want to write to removedDirectories File
     */
    public static String removeDirectory(String dirPath, PrintWriter printWriter, boolean manual) {

        // Returns "SUCCESS" after a delete, a "FAILED : ..." reason when the path is unknown, the
        // delete fails or registered subdirectories remain, and stays "DONE" if an exception hits
        // before the lookup finishes.
        boolean directoryMappingsUpdated = false;
        String host = new Host().getHostname().trim();

        // Make sure removedDirectories file exists
        File removedFile = new File(Properties.removedDirectoriesFile);
        // The removed-directories file is only appended to in non-manual mode, so it is only
        // created then.
        if (!manual && !removedFile.exists()) {
            try {
                removedFile.createNewFile();
            } catch (IOException e) {
                Output.printTrace("Error while creating " + Properties.removedDirectoriesFile, 3);
            }
        }

        Transaction txn = null;
        String eventResponse = "DONE";
        try {
            Environment environment = DbManager.getInstance().getEnvironment();
            // A transaction is opened before the lookup and delete, committed after them, and
            // aborted when a non-I/O exception is caught.
            txn = environment.beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);

            PrimaryIndex<String, TFADirectory> pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class,
                    TFADirectory.class);

            dirPath = dirPath.trim();

            try {
                String tfaDirPath = getTFADirectory(dirPath, pIdx);
                if (tfaDirPath != null) {
                    Output.printTrace("Removing Directory: " + tfaDirPath, 3);
                    // The delete uses the stored key, while the removed-file line uses dirPath as
                    // given. Called with "/u01/log" when "/u01/log/" is stored, the record
                    // "/u01/log/" goes and "host%/u01/log" is written.
                    if (pIdx.delete(tfaDirPath)) {
                        Output.printTrace("Directory: " + dirPath + " deleted", 3);
                        eventResponse = "SUCCESS";
                        if (!manual) {
                            // Write to removedDirectories file
                            BufferedWriter bw = new BufferedWriter(new FileWriter(removedFile, true));
                            bw.write(host + "%" + dirPath + "\n");
                            bw.close();
                            // Only set in the non-manual branch after a successful delete and a
                            // written removed-file line; it gates the inventory update at the end.
                            directoryMappingsUpdated = true;
                        }
                        // Reset DirectoryMappings to make sure Directory Mappings cache
                        // is updated after removing a directory
                        DirectoryMappings.getInstance().resetMappings();
                    } else {
                        eventResponse = "FAILED : Directory: " + dirPath + " *NOT* deleted";
                    }
                } else {
                    eventResponse = "FAILED : Directory not found in TFA";
                }
                txn.commit();
                txn = null;
            } catch (IOException e) {
                Output.print("TFADirectoryManager : IOException encountered while writing to removed directory file in removeDirectory");
            } catch (Exception e) {
                Output.print("TFADirectoryManager : Exception encountered in remove directory for " + dirPath);
                e.printStackTrace();
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }
            }

            // Go through entity store to check subdirectories. They are only
            // listed here, not removed.
            if (manual) {
                // Manual removals stop here: no subdirectory check and no inventory update.
                return eventResponse;
            } else {
                // Check for subdirectories
                EntityCursor<TFADirectory> cursor = pIdx.entities(); // remember to close
                // Registered subdirectories are found with isChild, which walks parent paths, so
                // "/a/b/c" is listed under "/a". The removed directory itself is not its own child
                // and is already gone from the index.
                File dir = new File(dirPath);
                List<String> listPrintWriter = new ArrayList<String>();
                for (Iterator<TFADirectory> it = cursor.iterator(); it.hasNext(); ) {
                    TFADirectory dirEntity = it.next();
                    File dirEntityFile = new File(dirEntity.getDirectoryPath());
                    if (isChild(dir, dirEntityFile)) {
                        listPrintWriter.add(dirEntity.getDirectoryPath());
                    }
                }
                cursor.close();

                // Any registered subdirectory makes the call report failure and return before
                // updateInventory, although the parent record was already deleted and written to
                // the removed file above.
                if (listPrintWriter.size() > 0) {
                    if (printWriter != null) {
                        printWriter.println();
                        printWriter.println("The following directories will be removed from TFA: ");
                        for (String path : listPrintWriter) {
                            printWriter.println(path);
                        }
                        printWriter.println();
                    }
                    return "FAILED : Subdirectories found in TFA";
                }
            }

            // Update inventory if directory was successfully removed
            if (directoryMappingsUpdated) {
                // Reached only for a non-manual delete that succeeded and left no registered
                // subdirectories.
                updateInventory();
            }

        } catch (Exception e) {
            Output.print("TFADirectoryManager : Exception encountered in delete directory for " + dirPath);
            e.printStackTrace();
        }

        return eventResponse;
    }

    /**
     * Applies a new permission, a new collection policy, or both, then optionally forces
     * collectall. A null or empty permission and a null policy mean "not requested"; each case
     * stores the entity once and resets the mapping cache.
     */
    public static String modifyDirectoryPermission(String dirPath, String modifiedPermission, String collectionPolicy, boolean collectAll) {
        PrimaryIndex<String, TFADirectory> pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFADirectory.class);
        dirPath = dirPath.trim();

        // A leading dash marks a value; replace removes every "-" in the string, not only the
        // first, so "-private" becomes "private" and "-a-b" becomes "ab". An empty permission
        // becomes null, meaning not requested.
        if (modifiedPermission.startsWith("-")) {
            modifiedPermission = modifiedPermission.replace("-", "").trim();
        } else if (modifiedPermission.equals("")) {
            modifiedPermission = null;
        }

        // Unlike the permission, an empty policy is not turned into null, so "" counts as a
        // requested policy.
        if (collectionPolicy != null) {
            if (collectionPolicy.startsWith("-")) {
                collectionPolicy = collectionPolicy.replace("-", "").trim();
            }
        }

        String eventResponse = "DONE";
        LogFile.writeLog("Inside TFADirectoryManager : " + modifiedPermission + " " + collectionPolicy + " " + collectAll);
        try {
            Output.printTrace("Inside modify dir permission : " + dirPath + " ... " + modifiedPermission, 3);

            // Separator-tolerant lookup returning the entity itself rather than its key.
            TFADirectory directory = getTFADirectoryEntity(dirPath, pIdx);
            Output.printTrace("directory entity : " + directory, 3);
            Output.printTrace("directory path : " + getTFADirectory(dirPath, pIdx), 3);
            // The comparisons below call equals on the stored permission and policy, so they rely
            // on both being non-null; an exception is caught at the end and the response stays
            // "DONE".
            if (directory != null) {
                // Both the inputs are not null. Begin Main Logic
                if (modifiedPermission != null && collectionPolicy != null) {
                    // Case 1: If directory has same permissions and collection policy requested
                    if (directory.getPermission().equals(modifiedPermission) && directory.getCollectionPolicy().equals(collectionPolicy)) {
                        eventResponse = "FAILED. TRYING TO SET PERMISSION AND COLLECTION POLICY TO SAME VALUES";
                    } else if (directory.getPermission().equals(modifiedPermission)) {
                        // Case 2: If directory has same permission but a different collection policy. Just change collection policy and
                        // update entity
                        directory.setCollectionPolicy(collectionPolicy);
                        // Giving a directory a new policy takes it out of collectall mode; the
                        // same reset is done in the other policy-changing cases.
                        directory.setCollectAll(false);
                        DbManager.getInstance().getDbPut().storeTFADirectoryEntity(directory);
                        // Reset DirectoryMappings to make sure Directory Mappings cache
                        // is updated after updating a directory
                        DirectoryMappings.getInstance().resetMappings();
                        eventResponse = "SUCCESS. UPDATED COLLECTION POLICY";
                    } else if (directory.getCollectionPolicy().equals(collectionPolicy)) {
                        // Case 3: If directory has same collection policy but a different permission. Just change permission and
                        // update entity
                        directory.setPermission(modifiedPermission);
                        DbManager.getInstance().getDbPut().storeTFADirectoryEntity(directory);
                        // Reset DirectoryMappings to make sure Directory Mappings cache
                        // is updated after updating a directory
                        DirectoryMappings.getInstance().resetMappings();
                        eventResponse = "SUCCESS. UPDATED PERMISSION";
                    } else {
                        // Case 4: If directory has a different collection policy and a different permission. Just change permission and
                        // collection policy and update entity
                        directory.setCollectionPolicy(collectionPolicy);
                        directory.setPermission(modifiedPermission);
                        directory.setCollectAll(false);
                        DbManager.getInstance().getDbPut().storeTFADirectoryEntity(directory);
                        // Reset DirectoryMappings to make sure Directory Mappings cache
                        // is updated after updating a directory
                        DirectoryMappings.getInstance().resetMappings();
                        eventResponse = "SUCCESS. UPDATED PERMISSION AND COLLECTION POLICY";
                    }
                } else if (modifiedPermission != null) {
                    // Case 5: Only a permission is requested
                    if (directory.getPermission().equals(modifiedPermission)) {
                        eventResponse = "FAILED. TRYING TO SET PERMISSION TO SAME VALUE";
                    } else {
                        directory.setPermission(modifiedPermission);
                        DbManager.getInstance().getDbPut().storeTFADirectoryEntity(directory);
                        // Reset DirectoryMappings to make sure Directory Mappings cache
                        // is updated after updating a directory
                        DirectoryMappings.getInstance().resetMappings();
                        eventResponse = "SUCCESS. UPDATED PERMISSION";
                    }
                } else if (collectionPolicy != null) {
                    // Case 6: Only a collection policy is requested
                    if (directory.getCollectionPolicy().equals(collectionPolicy)) {
                        eventResponse = "FAILED. TRYING TO SET COLLECTION POLICY TO SAME VALUE";
                    } else {
                        directory.setCollectionPolicy(collectionPolicy);
                        directory.setCollectAll(false);
                        DbManager.getInstance().getDbPut().storeTFADirectoryEntity(directory);
                        // Reset DirectoryMappings to make sure Directory Mappings cache
                        // is updated after updating a directory
                        DirectoryMappings.getInstance().resetMappings();
                        eventResponse = "SUCCESS. UPDATED COLLECTION POLICY";
                    }
                }
                // Applied after any earlier case, even one that reported FAILED. For example,
                // requesting the current permission with collectAll true first yields "FAILED.
                // TRYING TO SET PERMISSION TO SAME VALUE", then this block sets policy
                // "collectall", stores, and returns "SUCCESS. UPDATED COLLECTALL TRUE".
                if (collectAll) {
                    directory.setCollectAll(collectAll);
                    // When setting collectall, set the collection policy to collectall as well.
                    directory.setCollectionPolicy("collectall");
                    eventResponse = "SUCCESS. UPDATED COLLECTALL TRUE";
                    DbManager.getInstance().getDbPut().storeTFADirectoryEntity(directory);
                    // Reset DirectoryMappings to make sure Directory Mappings cache
                    // is updated after updating a directory
                    DirectoryMappings.getInstance().resetMappings();
                }
            } else {
                // Unknown paths return at once, before any store or reset.
                eventResponse = "FAILED. DIRECTORY DOES NOT EXIST IN TFA.";
                return eventResponse;
            }
        } catch (Exception e) {
            // The stack trace is printed and the last response reached is returned, "DONE" if no
            // case had set one.
            e.printStackTrace();
        }
        return eventResponse;
    }

    /**
     * Drops file entities whose base directory DirectoryMappings now reports as deleted. Callers
     * reset the mapping cache before calling, so the check sees the removal. Names are gathered
     * first and deleted only after the cursor is closed, so the index is not changed while the
     * cursor walks it.
     */
    private static void updateInventory() {
        Output.printTrace("Updating inventory after directory removal...", 3);
        // Delete all files in fileentity collection which are
        // parented by directories no longer in TFA
        Vector<String> deletedFileVector = new Vector<String>();
        PrimaryIndex<String, FileEntity> filePI = DbManager.getInstance().getAllEntities(FileEntity.class);
        EntityCursor<FileEntity> cursor = filePI.entities();
        for (Iterator<FileEntity> it = cursor.iterator(); it.hasNext(); ) {
            FileEntity fileEntity = it.next();
            String baseDirectory = fileEntity.getBaseDirectory();
            // File entities without a base directory are never removed here.
            if (baseDirectory != null) {
                if (DirectoryMappings.getInstance().lookForDeletedDirectory(baseDirectory)) {
                    deletedFileVector.add(fileEntity.getFileName());
                }
            }
        }
        cursor.close();
        for (String fileName : deletedFileVector) {
            if (filePI.delete(fileName)) {
                Output.printTrace("Successfully deleted file : " + fileName, 3);
            }
        }
    }

    /* Remove all subdirectories present in TFA */
    public static String removeSubDirectories(String dirPath, PrintWriter printWriter) {
        // Deletes every registered directory strictly below dirPath, leaving dirPath's own record
        // in place, and always returns "DONE". printWriter is written to whenever something was or
        // was not removed, so it must be non-null then.
        boolean shouldWeUpdateInventory = false;
        PrimaryIndex<String, TFADirectory> pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class,
                TFADirectory.class);

        dirPath = dirPath.trim();

        String eventResponse = "DONE";
        //Go through entity store
        EntityCursor<TFADirectory> cursor = pIdx.entities(); // remember to close
        // Matching paths are collected first and deleted only after the cursor is closed, so the
        // index is not modified during iteration.
        File dir = new File(dirPath);
        List<String> listPrintWriter = new ArrayList<String>();
        for (Iterator<TFADirectory> it = cursor.iterator(); it.hasNext(); ) {
            TFADirectory dirEntity = it.next();
            File dirEntityFile = new File(dirEntity.getDirectoryPath());
            if (isChild(dir, dirEntityFile)) {
                listPrintWriter.add(dirEntity.getDirectoryPath());
            }
        }
        cursor.close();

        List<String> listDirectoriesRemoved = new ArrayList<String>();
        List<String> listDirectoriesNotRemoved = new ArrayList<String>();
        // Write to removedDirectories file
        String host = new Host().getHostname().trim();
        // Go through list and delete directories
        for (String path : listPrintWriter) {
            // Each deleted path gets its own "host%path" line in the removed-directories file,
            // opened in append mode per path, so addFromFileLine will later refuse to re-add it; a
            // write error is printed but the delete stands.
            if (pIdx.delete(path)) {
                Output.printTrace("Directory: " + path + " deleted", 3);
                listDirectoriesRemoved.add(path);
                try {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(Properties.removedDirectoriesFile), true));
                    bw.write(host + "%" + path + "\n");
                    bw.close();
                } catch (IOException e) {
                    Output.print("TFADirectoryManager : IOException encountered while writing to removed directories file");
                }
                // Reset DirectoryMappings to make sure Directory Mappings cache
                // is updated after removing a directory
                DirectoryMappings.getInstance().resetMappings();
                shouldWeUpdateInventory = true;
            } else {
                listDirectoriesNotRemoved.add(path);
            }
        }
        if (listDirectoriesRemoved.size() > 0) {
            printWriter.println("The following directories were successfully removed from TFA:");
            for (String path : listDirectoriesRemoved) {
                printWriter.println(path);
            }
        }
        if (listDirectoriesNotRemoved.size() > 0) {
            printWriter.println("Failed to remove the following directories from TFA:");
            for (String path : listDirectoriesNotRemoved) {
                printWriter.println(path);
            }
        }

        // Inventory pruning runs once, after all deletions, and only if at least one record was
        // removed.
        if (shouldWeUpdateInventory) {
            updateInventory();
        }
        return eventResponse;
    }

    // Check whether possibleChild is a subdirectory of dir
    public static boolean isChild(File dir, File possibleChild) {
        // Climbs parent paths of possibleChild comparing them to dir with File.equals, which
        // compares path strings, not canonical paths. For dir "/u01" and child "/u01/x/y" the
        // parents tried are "/u01/x" then "/u01", giving true; a path equal to dir gives false.
        File parent = possibleChild.getParentFile();
        while (parent != null) {
            if (parent.equals(dir)) {
                return true;
            }
            parent = parent.getParentFile();
        }
        return false;
    }

    // This function gets all directories with collectAll attribute set to true
    public static List<String> getDirectoriesWithCollectAll(Map<String, List<String>> getComponentMap) {
        // Only the map's keys are used. A directory qualifies when collectAll is set and its
        // component, lowercased, is a key, or the component is "all" in any case. E.g. component
        // "RDBMS" matches key "rdbms" but not key "RDBMS". An exception leaves the list as far as
        // it got.
        List<String> listOfDirectories = new ArrayList<String>();
        EntityCursor<TFADirectory> cursor = null;
        try {
            EntityStore store = DbManager.getInstance().getDbGet().getStore();
            if (store == null) {
                Output.printTrace("STORE IS NULL", 1);
            } else {
                PrimaryIndex<String, TFADirectory> pIdx = store.getPrimaryIndex(String.class, TFADirectory.class);
                cursor = pIdx.entities();
                new Host().getHostname().trim();
                for (Iterator<TFADirectory> it = cursor.iterator(); it.hasNext(); ) {
                    TFADirectory tfaDirectory = it.next();
                    if (tfaDirectory.isCollectAll() && tfaDirectory.getComponent() != null) {
                        // Directories with no component were filtered out just above, so
                        // toLowerCase here cannot be reached with a null.
                        if (getComponentMap.containsKey(tfaDirectory.getComponent().toLowerCase())
                                || tfaDirectory.getComponent().equalsIgnoreCase("all")) {
                            LogFile.writeLog("Dir with collectAll set to true : " + tfaDirectory.getDirectoryPath() +
                                    " component : " + tfaDirectory.getComponent());
                            listOfDirectories.add(tfaDirectory.getDirectoryPath());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listOfDirectories;
    }

    // This function returns list of directories with noexclusions collection policy
    public static List<String> getDirectoriesWithNoExclusions() {
        // Lists directories whose collection policy equals "noexclusions" exactly, case included;
        // an exception returns whatever was collected so far.
        List<String> listOfDirectories = new ArrayList<String>();
        EntityCursor<TFADirectory> cursor = null;
        try {
            EntityStore store = DbManager.getInstance().getDbGet().getStore();
            if (store == null) {
                Output.printTrace("STORE IS NULL", 1);
            } else {
                PrimaryIndex<String, TFADirectory> pIdx = store.getPrimaryIndex(String.class, TFADirectory.class);
                cursor = pIdx.entities();
                for (Iterator<TFADirectory> it = cursor.iterator(); it.hasNext(); ) {
                    TFADirectory tfaDirectory = it.next();
                    if (tfaDirectory.getCollectionPolicy().equals("noexclusions")) {
                        listOfDirectories.add(tfaDirectory.getDirectoryPath());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listOfDirectories;
    }

    /**
     * Writes one "!"-separated line per registered directory to the given writer, skipping paths
     * containing "cdmp_". The host field is the local hostname, not the host stored in the record,
     * and null fields print as "null".
     */
    public static void dumpDirectories(PrintWriter pwToManagedDirsFile) {
        EntityCursor<TFADirectory> cursor = null;
        try {

            EntityStore store = DbManager.getInstance().getDbGet().getStore();

            if (store == null) {
                Output.printTrace("STORE IS NULL", 1);
            } else {
                PrimaryIndex<String, TFADirectory> pIdx = store.getPrimaryIndex(String.class, TFADirectory.class);
                cursor = pIdx.entities();
                String host = new Host().getHostname().trim();
                for (Iterator<TFADirectory> it = cursor.iterator(); it.hasNext(); ) {
                    TFADirectory dir = it.next();
                    if (dir.getDirectoryPath().contains("cdmp_")) {
                        Output.printTrace("Not printing directory : " + dir.getDirectoryPath(), 3);
                        continue;
                    }
                    // Write each directory in following format for managed file.
                    // dirpath!host!database!instance!component!permission!owner!collectionPolicy!collectAll
                    pwToManagedDirsFile.println(dir.getDirectoryPath() + "!" + host + "!" + dir.getDatabase() + "!" + dir.getInstance() +
                            "!" + dir.getComponent() + "!" + dir.getPermission() + "!" + dir.getDatabaseMapping().owner + "!"
                            + dir.getCollectionPolicy() + "!" + dir.isCollectAll());
                }
            }

        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
                Output.print("TFADirectoryManager : Exception encountered while closing cursor in dumpDirectories");
            }
        }
    }

    /**
     * Console listing of every record with no "cdmp_" filter, printing database, instance,
     * component and cluster under each path.
     */
    public static void dumpDirectories() {
        EntityCursor<TFADirectory> cursor = null;
        try {

            EntityStore store = DbManager.getInstance().getDbGet().getStore();

            if (store == null) {
                Output.printTrace("STORE IS NULL", 1);
            } else {
                PrimaryIndex<String, TFADirectory> pIdx = store.getPrimaryIndex(String.class, TFADirectory.class);
                cursor = pIdx.entities();
                for (Iterator<TFADirectory> it = cursor.iterator(); it.hasNext(); ) {
                    TFADirectory dir = it.next();
                    System.out.println("Directory to Scan: " + dir.getDirectoryPath());
                    System.out.println("  --> Database: " + dir.getDatabase());
                    System.out.println("  --> Instance: " + dir.getInstance());
                    System.out.println("  --> Component: " + dir.getComponent());
                    System.out.println("  --> Cluster: " + dir.getCluster());
                }
            }

        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
                Output.print("TFADirectoryManager : Exception encountered while closing cursor in dumpDirectories");
            }
        }
    }

    /**
     * Returns a raw Vector holding each record's getDatabaseMapping() result in index iteration
     * order; an exception while closing the cursor is swallowed.
     */
    public static Vector getDirectoryMappings() {
        Vector mappings = new Vector();
        EntityCursor<TFADirectory> cursor = null;
        try {
            PrimaryIndex<String, TFADirectory> pIdx = DbManager.getInstance().getAllEntities(TFADirectory.class);
            cursor = pIdx.entities();
            for (Iterator<TFADirectory> it = cursor.iterator(); it.hasNext(); ) {
                TFADirectory directory = it.next();
                mappings.add(directory.getDatabaseMapping());
            }
        } finally {
            try {

                cursor.close();
            } catch (Exception e) {
            }
        }
        return mappings;
    }

    // Adds the directory described by a managed file line unless it was
    // removed before and listed in the removedDirectories file
    public static String addFromFileLine(String line) {
        // Default is failed. Add directory only if passes checks.
        String eventResponse = "FAILED";
        // Reads the removed-directories file into a list of paths (second "%" field of each line)
        // and parses line as node%resource%...%policy%collectAll. The directory is the text after
        // the first "=". It is added only when it exists, was not removed before, and node is this
        // host or "localnode"; the result is addDirectory's string or "FAILED".
        List<String> listRemovedFile = new ArrayList<String>();
        if (new File(Properties.removedDirectoriesFile).exists()) {
            // Read removedDirectories file and get list of directories which were removed
            try {
                BufferedReader br = new BufferedReader(new FileReader(Properties.removedDirectoriesFile));
                String dirLine;
                while ((dirLine = br.readLine()) != null) {
                    String[] arr = dirLine.split("%");
                    listRemovedFile.add(arr[1]);
                }
                br.close();
            } catch (FileNotFoundException fe) {
                Output.print("TFADirectoryManager : FileNotFoundException encountered in addFromFileLine");
            } catch (IOException ie) {
                Output.print("TFADirectoryManager : IOException encountered in addFromFileLine");
            }
        }

        Output.printTrace("adding Directory from line :" + line, 3);
        String[] arrLine = line.split("%");
        String node = arrLine[0];
        String resource = null;
        String database = null;
        String instance = null;
        // Defaults when the line has no policy or flag fields: "exclusions" and collectAll off.
        String collectionPolicy = "exclusions";
        boolean collectAll = false;
        if (arrLine.length > 1) {
            resource = arrLine[1];
        }
        if (arrLine.length > 3) {
            collectionPolicy = arrLine[3];
        }
        // A fifth field of "collectAll" (any case) overrides any policy given in the fourth field
        // with "collectall".
        if (arrLine.length > 4 && arrLine[4].equalsIgnoreCase("collectAll")) {
            collectAll = true;
            collectionPolicy = "collectall";
        }

        // "r|d|i" gives resource r, database d, instance i; "r|i" gives database r and instance i;
        // any other count of parts, or no bar at all, uses the whole resource string for both.
        // E.g. "a|b|c|d" keeps database and instance "a|b|c|d".
        if (resource.contains("|")) {
            String[] arrResource = resource.split("\\|");
            if (arrResource.length == 3) {
                resource = arrResource[0];
                database = arrResource[1];
                instance = arrResource[2];
            } else if (arrResource.length == 2) {
                resource = arrResource[0];
                database = arrResource[0];
                instance = arrResource[1];
            } else {
                database = resource;
                instance = resource;
            }
        } else {
            database = resource;
            instance = resource;
        }

        Output.printTrace("resource : " + resource + " database : " + database + " instance : " + instance, 3);

        // indexOf returns -1 when there is no "=", so -1 + 1 = 0 and the whole line is taken as
        // the directory.
        String directory = line.substring(line.indexOf("=") + 1);

        // Make sure we haven't removed this directory already
        if (directory.endsWith(File.separator)) {
            if (listRemovedFile.contains(directory)) {
                return eventResponse;
            } else if (listRemovedFile.contains(directory.substring(0, directory.length() - 1))) {
                return eventResponse;
            }
        } else {
            if (listRemovedFile.contains(directory)) {
                return eventResponse;
            } else if (listRemovedFile.contains(directory + File.separator)) {
                return eventResponse;
            }
        }

        // An SR number is read only in offline mode, and only the "localnode" branch below passes
        // it on.
        String srNumber = "";
        if (Global.offlineMode) {
            Properties.getInstance();
            srNumber = Properties.getSrOrBugNum();
            Output.print("srNum : " + srNumber);
        }
        String host = new Host().getHostname().trim();

        if (Global.offlineMode) {
            Output.printTrace("Node: " + node + " Resource : " + resource + " Directory : " + directory + " SrNum : " + srNumber, 3);
        } else {
            Output.printTrace("Node: " + node + " Resource : " + resource + " Directory : " + directory, 3);
        }
        //Check the directory path exists before trying to add a new directory
        File dir = new File(directory);
        if (!dir.exists()) {
            Output.printTrace("Directory " + directory + " does not exist. Could not add directory to TFA.", 3);
            return eventResponse;
        } else {
            // A node equal to the local hostname stores that node name with an empty SR number;
            // "localnode" stores the local hostname with srNumber. Any other node leaves the
            // response "FAILED". Both calls pass permission false and owner "root".
            if (node.contentEquals(host)) {
                Output.printTrace("Adding Directory as it is for this host", 3);
                eventResponse = TFADirectoryManager.addDirectory(directory, database, instance, resource, node, "", false, false,
                        "root", collectionPolicy, collectAll);
            }
            if (node.contentEquals("localnode")) {
                Output.printTrace("Adding Directory - localnode passed - storing: " + host, 3);
                eventResponse = TFADirectoryManager.addDirectory(directory, database, instance, resource, host, srNumber, false, false,
                        "root", collectionPolicy, collectAll);
            }
        }
        return eventResponse;
    }

    public static void main(String args[]) {

        if (args.length > 6) {
            System.err.println("Not Enough Arguments");
            System.exit(1);
        }

        // Manual run: loads properties from a fixed home, adds one sample directory with explicit
        // names, then prints the registry to the console.
        Properties.getInstance("C:/tfa_home");

        TFADirectoryManager.addDirectory("C:/temp/alert", "mydb", "myinstance", "myresource", "mycluster", "",
                false, false, "root", "exclusions", false);
        TFADirectoryManager.dumpDirectories();

    }

    /**
     * Infers host, database, instance, component and directory from the path's layout. Checks run
     * in order and the first matching pattern fills the map; the CRS-home checks after the chain
     * can overwrite it. No match gives an empty map, and an exception is logged and returns
     * whatever keys were set before it.
     */
    public static Map<String, String> getDirectoryMapping(String directory) {
        String host = new Host().getHostname();
        Map<String, String> map = new HashMap<String, String>();

        try {
            // Text after "diag/rdbms/" is split on the separator:
            // "/u01/diag/rdbms/db1/db1_1/trace" gives "db1/db1_1/trace", so database "db1",
            // instance "db1_1".
            if (directory.matches(".*" + File.separator + "diag" + File.separator + "rdbms" + File.separator
                    + ".+" + File.separator + ".+")) { // /diag/rdbms/<db>/<instance>*

                String directory1 = directory.substring(directory.indexOf("diag" + File.separator + "rdbms" + File.separator) + ("diag" + File.separator + "rdbms" + File.separator).length());
                String[] directoryArray = directory1.split(File.separator);
                map.put("host", host);
                map.put("database", directoryArray[0].trim());
                map.put("instance", directoryArray[1].trim());
                map.put("component", "RDBMS");
                map.put("directory", directory);

            } else if (directory.matches(".*" + File.separator + "diag" + File.separator + "asm" + File.separator + ".+"
                    + File.separator + ".+")) {  //ASM Directories can be of two types: **/diag/asm/+ASM/+ASM*/ | **/diag/asm/user_<user>/<instance>/

                String directory1 = directory.substring(directory.indexOf("diag" + File.separator + "asm" + File.separator)
                        + ("diag" + File.separator + "asm" + File.separator).length());
                String[] directoryArray = directory1.split(File.separator);

                // for **/diag/asm/user_<user>/<instance>/ case
                if (directoryArray[0].trim().startsWith("user")) {
                    map.put("host", host);
                    map.put("directory", directory);
                    map.put("database", directoryArray[0].trim());
                    map.put("instance", directoryArray[0].trim());
                    map.put("component", "ASMCLIENT");
                } else if (directoryArray[0].trim().equalsIgnoreCase("+asm")) { // for **/diag/asm/+ASM/+ASM*/ case
                    map.put("host", host);
                    map.put("directory", directory);
                    map.put("database", directoryArray[0].trim());
                    map.put("instance", directoryArray[1].trim());
                    map.put("component", "ASM");
                }

            } else if (directory.matches(".*" + File.separator + "diag" + File.separator + "ios" + File.separator + ".+"
                    + File.separator + ".+")) {  // /diag/ios/+ASM/asmcmd_2302
                // Same two-segment split as the rdbms case, labelled ASMIO.
                String directory1 = directory.substring(directory.indexOf("diag" + File.separator + "ios" + File.separator)
                        + ("diag" + File.separator + "ios" + File.separator).length());
                String[] directoryArray = directory1.split(File.separator);
                map.put("host", host);
                map.put("database", directoryArray[0].trim());
                map.put("instance", directoryArray[1].trim());
                map.put("component", "ASMIO");
                map.put("directory", directory);
            } else if (directory.matches(".*" + File.separator + "diag" + File.separator + "apx" + File.separator + ".+"
                    + File.separator + ".+")) {  // /diag/apx/+apx/+APX1

                // Same two-segment split as the rdbms case, labelled ASMPROXY.
                String directory1 = directory.substring(directory.indexOf("diag" + File.separator + "apx" + File.separator) +
                        ("diag" + File.separator + "apx" + File.separator).length());
                String[] directoryArray = directory1.split(File.separator);
                map.put("host", host);
                map.put("database", directoryArray[0].trim());
                map.put("instance", directoryArray[1].trim());
                map.put("component", "ASMPROXY");
                map.put("directory", directory);
            } else if (directory.matches(".*" + File.separator + "diag" + File.separator + "tnslsnr" + File.separator
                    + ".+" + File.separator + "listener.*")) {  // /diag/tnslsnr/(hostname)/listener/trace

                // The host is the text between "diag/tnslsnr/" and the first "/listener". For
                // "/u01/diag/tnslsnr/node1/listener/trace" it is "node1", and the path maps only
                // when that equals the local hostname, ignoring case.
                int tnslsnrDirIndex = directory.indexOf("diag" + File.separator + "tnslsnr" + File.separator); //index for diag/tnslsnr/
                int listenerDirIndex = directory.indexOf(File.separator + "listener"); //index for /listener

                String hostStr = directory.substring(tnslsnrDirIndex +
                        ("diag" + File.separator + "tnslsnr" + File.separator).length(), listenerDirIndex); //for a string /diag/tnslsnr/(hostname)/listener, get the (hostname)

                // Only map listener directories of this host
                if (host.equalsIgnoreCase(hostStr)) {
                    map.put("host", host);
                    map.put("directory", directory);
                    map.put("database", "TNS");
                    map.put("instance", "TNS");
                    map.put("component", "TNS");
                }
            } else if (directory.matches(".*" + File.separator + "cfgtoollogs.*")) {  // **/cfgtoollogs/*
                map.put("host", host);
                map.put("directory", directory);
                map.put("database", "CFGTOOLS");
                map.put("instance", "CFGTOOLS");
                map.put("component", "CFGTOOLS");
            } else if (directory.matches(File.separator + "var" + File.separator + "log" + ".*")) {  // /var/log/*
                map.put("host", host);
                map.put("directory", directory);
                map.put("database", "OS");
                map.put("instance", "OS");
                map.put("component", "OS");
            } else if (directory.matches(File.separator + "opt" + File.separator + "oracle" + File.separator + "oak" + File.separator + "log"
                    + File.separator + ".+")) {  // /opt/oracle/oak/log/
                // check if hostname==odanode
                int oaklogIdx = directory.indexOf(File.separator + "opt" + File.separator + "oracle" + File.separator + "oak" + File.separator + "log" + File.separator);
                int filterLength = (File.separator + "opt" + File.separator + "oracle" + File.separator + "oak" + File.separator + "log" + File.separator).length();
                // The host segment is the one right after "/opt/oracle/oak/log/"; the path maps to
                // ODA when it equals the local hostname or the literal "fishwrap", ignoring case.
                String odaHostStr = (directory.substring(oaklogIdx + filterLength).split(File.separator)[0]); //String for the hostname under /opt/oracle/oak/log

                if (odaHostStr.equalsIgnoreCase(host) || odaHostStr.equalsIgnoreCase("fishwrap")) {
                    map.put("host", host);
                    map.put("directory", directory);
                    map.put("database", "ODA");
                    map.put("instance", "ODA");
                    map.put("component", "ODA");
                }
            } else if (directory.matches(File.separator + "opt" + File.separator + "oracle" + File.separator + "oak" + File.separator + "pkgrepos"
                    + File.separator + "system" + File.separator + ".*")) {  // ODA metadata
                map.put("host", host);
                map.put("directory", directory);
                map.put("database", "ODA");
                map.put("instance", "ODA");
                map.put("component", "ODA");
            } else if (directory.matches(".*" + File.separator + "admin" + File.separator + ".+"
                    + File.separator + "bdump" + File.separator + "cdmp.*")) {  // /<db>/<instance>/??/admin/<instance>/bdump/cdmp_...

                // The offset 7 is the length of "/admin/" with a one-character separator, so
                // "/u01/admin/inst1/bdump/cdmp_1" gives instance "inst1". This cdmp test must stay
                // ahead of the plain bdump test, whose pattern also matches these paths.
                map.put("instance", directory.substring(directory.indexOf(File.separator + "admin" + File.separator) + 7,
                        directory.indexOf(File.separator + "bdump")));
                map.put("directory", directory);
                map.put("host", host);
                File fIn = new File(directory);

                String[] files = fIn.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        if (name.matches(".*trw")) {
                            return true;
                        }
                        return false;
                    }
                });

                // The database is the text before the first "_" in the first ".trw" file listed,
                // e.g. "db1_ora_5.trw" gives "db1". With no such file, files[0] throws, the
                // exception is caught, and the map keeps only instance, directory and host.
                String trwFileName = files[0];
                map.put("database", trwFileName.substring(0, trwFileName.indexOf("_")));
                map.put("component", "RDBMS");

            } else if (directory.matches(".*" + File.separator + "admin" + File.separator + ".+"
                    + File.separator + "bdump.*")) {  // /<db>/<instance>/??/admin/<instance>/bdump

                map.put("instance", directory.substring(directory.indexOf(File.separator + "admin" + File.separator) + 7,
                        directory.indexOf(File.separator + "bdump")));
                map.put("directory", directory);
                map.put("host", host);
                File fIn = new File(directory);

                String[] files = fIn.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        if (name.matches(".*trc")) {
                            return true;
                        }
                        return false;
                    }
                });

                // The database is the text before the first "." of the first ".trc" file listed,
                // e.g. "x.trc" gives "x"; File.list has no defined order, so with several traces
                // which one is used is not fixed.
                String trcFileName = files[0];
                map.put("database", trcFileName.substring(0, trcFileName.indexOf(".")));
                map.put("component", "RDBMS");

            } else if (directory.matches(".*" + File.separator + "admin" + File.separator + ".+"
                    + File.separator + "udump.*")) { // /<db>/<instance>/??/<instance>/udump/

                // Same instance extraction as bdump but ending at "/udump", with the database
                // taken from a trace file name the same way.
                map.put("instance", directory.substring(directory.indexOf(File.separator + "admin" + File.separator) + 7,
                        directory.indexOf(File.separator + "udump")));
                map.put("directory", directory);
                map.put("host", host);
                File fIn = new File(directory);

                String[] files = fIn.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        if (name.matches(".*trc")) {
                            return true;
                        }
                        return false;
                    }
                });

                String trcFileName = files[0];
                map.put("database", trcFileName.substring(0, trcFileName.indexOf(".")));
                map.put("component", "RDBMS");
            } else if (directory.matches(".*" + File.separator + "admin" + File.separator + ".+"
                    + File.separator + "hdump.*")) { // /<db>/<instance>/??/<instance>/hdump/

                // For hdump only the instance is derived; no "database" key is put.
                map.put("instance", directory.substring(directory.indexOf(File.separator + "admin" + File.separator) + 7,
                        directory.indexOf(File.separator + "hdump")));
                map.put("directory", directory);
                map.put("host", host);
                map.put("component", "RDBMS");
            } else if (directory.matches(".*" + File.separator + "diag" + File.separator + "clients" + File.separator
                    + ".+" + File.separator + ".+")) {  // /diag/clients/user_<user>/<host>_<inst>_1/trace/all.trc

                // The segment after "diag/clients/" serves as both database and instance, e.g.
                // "user_x" in "/diag/clients/user_x/h_1/trace".
                int clientsDirIndex = directory.indexOf("diag" + File.separator + "clients" + File.separator);
                String directory1 = directory.substring(clientsDirIndex +
                        ("diag" + File.separator + "clients" + File.separator).length());
                String[] directoryArray = directory1.split(File.separator);
                map.put("host", host);
                map.put("database", directoryArray[0].trim());
                map.put("instance", directoryArray[0].trim());
                map.put("component", "DBCLIENT");
                map.put("directory", directory);

            } else if (directory.matches(".*" + File.separator + "diag" + File.separator + "asmtool" + File.separator
                    + ".+" + File.separator + ".+")) {  // /diag/asmtool/user_<user>/<host>_asmtoo_<#>/trace/

                // The segment after "diag/asmtool/" serves as both database and instance.
                int asmDirIndex = directory.indexOf("diag" + File.separator + "asmtool" + File.separator);
                String directory1 = directory.substring(asmDirIndex +
                        ("diag" + File.separator + "asmtool" + File.separator).length());
                String[] directoryArray = directory1.split(File.separator);
                map.put("host", host);
                map.put("database", directoryArray[0].trim());
                map.put("instance", directoryArray[0].trim());
                map.put("component", "ASMTOOL");
                map.put("directory", directory);

            } else if (directory.matches(".*" + File.separator + "diag" + File.separator + "crs" + File.separator
                    + host.trim() + File.separator + "crs" + File.separator + "trace")) { // /diag/crs/<host>/crs/trace case
                map.put("host", host);
                map.put("database", "CRS");
                map.put("instance", "CRS");
                map.put("component", "CRS");
                map.put("directory", directory);
            }

            // Runs whether or not the chain above matched and overwrites its keys. Paths under
            // "<CRS home>/log/<host>" map to ACFS when they contain "acfs" or "afd", otherwise to
            // CRS.
            if (Properties.getInstance().getCRSHome() != null) {
                if (directory.contains(Properties.getInstance().getCRSHome() + File.separator + "log" + File.separator + host)
                        && !directory.contains("acfs") && !directory.contains("afd")) { // <CRS HOME>/log/... case
                    map.put("host", host);
                    map.put("directory", directory);
                    map.put("database", "CRS");
                    map.put("instance", "CRS");
                    map.put("component", "CRS");
                } else if ((directory.contains(Properties.getInstance().getCRSHome() + File.separator + "log" + File.separator + host) &&
                        (directory.contains("acfs") || directory.contains("afd")))) { // <CRS HOME>/log/... case
                    map.put("host", host);
                    map.put("directory", directory);
                    map.put("database", "ACFS");
                    map.put("instance", "ACFS");
                    map.put("component", "ACFS");
                }

                if (directory.contains(Properties.getInstance().getCRSHome() + File.separator + "log" + File.separator + "diag" +
                        File.separator + "asmcmd")) { // <CRS HOME>/log/diag/asmcmd/... case
                    // directory1 starts at the first "asmcmd", so the database is the literal
                    // "asmcmd" and the instance is the next segment, e.g.
                    // ".../log/diag/asmcmd/user_x/h/trace" gives instance "user_x".
                    String directory1 = directory.substring(directory.indexOf("asmcmd"));
                    String[] directoryArray = directory1.split(File.separator);
                    map.put("host", host);
                    map.put("directory", directory);
                    map.put("database", directoryArray[0].trim());
                    map.put("instance", directoryArray[1].trim());
                    map.put("component", "ASM");
                }
            }
        } catch (Exception e) {
            Output.printTrace("Exception in getDirectoryMapping() for path : " + directory + " " + e.getMessage(), 1);
        }

        return map;
    }


    /**
     * For every directory in the subtree it looks for one file matching a name-pattern file type;
     * a match leads to a path mapping, which is added to the result or, when empty, the path is
     * recorded in Global.directoriesWithNoMappings.
     */
    private static List<Map<String, String>> getDirectoryInformation(String dir) {
        List<Map<String, String>> dirInfos = new ArrayList<Map<String, String>>();
        setValidDirs(dir);

        for (String dirPath : validDirs) {
            Vector<FileType> matchedTypes = null;
            int agingTime = 720;
            // 720 * 60 gives a timeout of 43200, passed to createFileList outside offline mode;
            // offline mode passes 0 instead.
            long timeout = agingTime * 60;
            long childCount =
                    FileList.countFilesInDirectory(dirPath);
            // Directories with at most the switch count of files are scanned in place; larger ones
            // go through a generated file list read line by line.
            if (childCount <= Global.getFileCountInventorySwitch()) {
                Calendar diff = Calendar.getInstance();
                // Cutoff is 30 days before now; the AgeFileFilter with acceptOlder false keeps
                // only files modified after it.
                diff.add(Calendar.DAY_OF_YEAR, -30);
                Date fileModifiedWithinLast30Days = diff.getTime();
                AgeFileFilter filter = new AgeFileFilter(fileModifiedWithinLast30Days, false);
                Iterator<File> iterator =
                        FileUtils.iterateFiles(new File(dirPath), filter, null);
                while (iterator.hasNext()) {
                    File nextFile = iterator.next();
                    matchedTypes = getFileTypesMatchingName(nextFile.getAbsolutePath());
                    if (matchedTypes.size() > 0) {
                        // The scan stops at the first file with any match; matchedTypes otherwise
                        // ends as the last file's empty result, or null when no file was checked
                        // or an exception hit.
                        break; //As we just need to know if one of the files match the namePattern
                    }
                }
            } else {
                Output.printTrace("Creating FileList for directory : " + dirPath + " with " + childCount + " files", 3);
                File fileFilterFile = null;
                try {
                    if (Global.offlineMode) {
                        fileFilterFile = FileList.createFileList(dirPath, "addDirectory", 0L);
                    } else {
                        fileFilterFile = FileList.createFileList(dirPath, "addDirectory", timeout);
                    }
                    String fileName = null;
                    BufferedReader br = new BufferedReader(new FileReader(fileFilterFile));
                    while ((fileName = br.readLine()) != null) {
                        matchedTypes =
                                getFileTypesMatchingName(fileName);
                        if (matchedTypes.size() > 0) {
                            break; //As we just need to know if one of the files match the namePattern
                        }
                    }
                    br.close();
                    // The generated list is read and then deleted; any exception in this block is
                    // dropped, leaving matchedTypes as it was.
                    fileFilterFile.delete();
                } catch (Exception e) {

                }
            }
            Output.printTrace("For directory : " + dirPath + " types satisfying namePattern : " + matchedTypes + " with children : " +
                    childCount, 3);
            //Suppose we find that one of the filetypes matches then check if we have directories mapped for this directory
            if (matchedTypes != null) {
                // The mapping depends only on the path, so the first non-null type decides; an
                // empty mapping adds the path to the global list once per matched type.
                for (int i = 0; i < matchedTypes.size(); i++) {
                    if (matchedTypes.get(i) != null) {
                        Map<String, String> map = getDirectoryMapping(dirPath);
                        if (map.size() > 0) {
                            dirInfos.add(map);
                            //as we found the mapping we need to move on to next directory
                            break;
                        } else {
                            Output.printTrace("Adding directory " + dirPath + " to Global list of directoriesWithNoMappings", 3);
                            Global.directoriesWithNoMappings.add(dirPath);
                        }
                    }
                }
            }
        }
        return dirInfos;
    }

    private static File[] getChildDirectories(String dir) {
        // Immediate subdirectories only; listFiles returns null when the path is not a readable
        // directory, which setValidDirs checks for.
        return new File(dir).listFiles((java.io.FileFilter) DirectoryFileFilter.DIRECTORY);
    }


    /**
     * Reports to hostStr whether a probe file named "tfa_tmp_<this host>" exists in directory, as
     * the line "<host>:donecheckingdirectory:<directory>:<true|false>", over a secure socket. Only
     * the existence check is made; no file is created here.
     */
    static void checkDirectory(String hostStr, String directory) {
        SSLSocket socket = null;
        PrintWriter printWriter = null;
        File fileToCheck;

        String currentHost = new Host().getHostname();

        // Avoids a doubled separator when directory already ends with one.
        if (directory.endsWith(File.separator))
            fileToCheck = new File(directory + "tfa_tmp_" + currentHost);
        else
            fileToCheck = new File(directory + File.separator + "tfa_tmp_" + currentHost);

        String message = new Host().getHostname() + ":donecheckingdirectory:" + directory + ":" + fileToCheck.exists();

        Output.printTrace("Making Socket connection to :" + hostStr, 3);
        Properties.getInstance();
        String trustStoreFile = Properties.trustStore;
        Properties.getInstance();
        String trustStorePassword = Properties.trustStorePassword;
        try {
            socket = SocketManager.getSecureSocketConnection(hostStr.trim(), Global
                    .getSocketPort(), trustStoreFile, trustStorePassword);
            // Autoflush is on, so println pushes the message out before the socket is closed.
            printWriter = new PrintWriter(socket.getOutputStream(), true);
            printWriter.println(message);
            if (!socket.isClosed()) {
                socket.close();
            }
        } catch (IOException e) {
            Output.print("TFADirectoryManager : IOException encountered in checkDirectory for " + directory);
        }
    }

    /**
     * Expects message as "<path>:<true|false>". Only "true" (any case) has an effect: the record
     * stored under exactly that key, with no separator toggling, gets hostStr as a shared host and
     * is persisted; the mapping cache is not reset.
     */
    static void doneChecking(String hostStr, String message) {
        PrimaryIndex<String, TFADirectory> pIdx;
        String[] messageArray = message.split(":");
        String filePath = messageArray[0].trim();
        String exists = messageArray[1].trim();
        TFADirectory directory = null;


        if (exists.equalsIgnoreCase("true")) {
            EntityStore store = DbManager.getInstance().getEntityStore();
            TFADirectoryDA da = new TFADirectoryDA(store);
            pIdx = da.pIdx;
            directory = pIdx.get(filePath);
            if (directory != null) {
                directory.addSharedHost(hostStr);
                directory.store();
            }
        }

    }

    /**
     * Set of directory paths for the current subtree scan; null until setValidDirs first runs, and
     * reset to null by addDirectory before each scan.
     */
    private static Set<String> validDirs = null;

    /**
     * Adds dir and, recursively, every subdirectory's absolute path, creating the set on first
     * use. For "/u01/log" with child "a" the set gains "/u01/log" and "/u01/log/a"; the set
     * removes duplicates and gives no iteration order.
     */
    private static void setValidDirs(String dir) {
        if (validDirs == null) {
            validDirs = new HashSet<String>();
        }

        validDirs.add(dir);
        File[] childDirs = getChildDirectories(dir);
        if (childDirs != null) {
            for (File file : childDirs) {
                setValidDirs(file.getAbsolutePath());
            }
        }
    }

    //If name matches for the file type then its directory has to be mapped and
    //added to TFA
    private static Vector<FileType> getFileTypesMatchingName(String fileName) {
        // File types with no name patterns are skipped without calling checkNamePatterns, so they
        // never count as a match.
        Vector<FileType> matchedFileTypes = new Vector<FileType>();
        Vector<FileType> allFileTypes = MatchFileTypes.getInstance().getFileTypes();
        for (FileType ft : allFileTypes) {
            if (ft.getNumberNamePatterns() > 0 && ft.checkNamePatterns(fileName)) {
                matchedFileTypes.add(ft);
            }
        }
        return matchedFileTypes;
    }

    /**
     * Tries the path as given, then with its trailing separator toggled once: "/u01/log/" falls
     * back to "/u01/log" and "/u01/log" to "/u01/log/". It returns the key found, and null for no
     * match or any exception.
     */
    public static String getTFADirectory(String directory, PrimaryIndex<String, TFADirectory> pIdx) {
        try {
            TFADirectory tfaDirectory = pIdx.get(directory);

            if (tfaDirectory == null) {
                if (directory.endsWith(File.separator)) { //take away the last File.separator, look for directory
                    tfaDirectory = pIdx.get(directory.substring(0, directory.length() - 1));
                } else {
                    tfaDirectory = pIdx.get(directory + File.separator); //add an File.separator, look for directory
                }
            }

            if (tfaDirectory == null) { // if directories with and without File.separator not found
                return null;
            }

            return tfaDirectory.getDirectoryPath();
        } catch (Exception e) {
            Output.printTrace("Exception in getTFADirectory for dirPath: " + directory, 1);
            return null;
        }
    }

    /**
     * Same two-step lookup as getTFADirectory but returns the entity, so callers can update it
     * without a second get.
     */
    private static TFADirectory getTFADirectoryEntity(String directory, PrimaryIndex<String, TFADirectory> pIdx) {
        try {
            TFADirectory tfaDirectory = pIdx.get(directory);

            if (tfaDirectory == null) {
                if (directory.endsWith(File.separator)) { //take away the last File.separator, look for directory
                    tfaDirectory = pIdx.get(directory.substring(0, directory.length() - 1));
                } else {
                    tfaDirectory = pIdx.get(directory + File.separator); //add an File.separator, look for directory
                }
            }

            if (tfaDirectory == null) { // if directories with and without File.separator not found
                return null;
            }

            return tfaDirectory;
        } catch (Exception e) {
            Output.printTrace("Exception in getTFADirectoryEntity for dirPath: " + directory, 1);
            return null;
        }
    }

    /**
     * Rewrites the no-mappings file from scratch (FileWriter without append) as XML, listing each
     * recorded path that DirectoryMappings still cannot resolve; exceptions only print a stack
     * trace.
     */
    public static void dumpDirectoriesWithNoMappings() {
        try {
            FileWriter fileWriter = new FileWriter(Properties.directoriesWithNoMappings);
            BufferedWriter bw = new BufferedWriter(fileWriter);
            // Write header of xml.
            bw.write("<?xml version=\"1.0\" ?>\n");
            bw.write("<directories>\n");
            for (String path : Global.directoriesWithNoMappings) {
                if (DirectoryMappings.getInstance().lookForDirectory(path) == null) {
                    Output.printTrace("Writing directory " + path + " to directoriesWithNoMappings.xml", 3);
                    bw.write("<directory>\n");
                    // Escape XML special characters in the path
                    String escapedPath = path.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                    bw.write("<dirPath>" + escapedPath + "</dirPath>\n");
                    bw.write("</directory>\n");
                }
            }
            bw.write("</directories>\n");
            bw.close();
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // This function goes through directory mappings and collects crsoc4j directories, cfgtoollogs
    // directories with install component and acfs/afd directories with crs component. Each of
    // them is removed and added again with a new mapping.
    public static void updateFileEntities() {
        // First lets get list of crsoc4j directories
        Iterator<DirectoryMappingType> dirIter = DirectoryMappings.getInstance().getDirectories().iterator();
        // Collects three groups from the mapping cache: crsoc4j directories, install-component
        // cfgtoollogs directories, and crs-component acfs/afd directories under this host. Each is
        // then removed non-manually and added back with a fixed name. The component tests exclude
        // one another, so a directory lands in at most one list.
        String localhost = new Host().getHostname().trim();
        List<String> crsoc4jList = new ArrayList<String>();
        List<String> cfgtoolsList = new ArrayList<String>();
        List<String> acfsList = new ArrayList<String>();
        while (dirIter.hasNext()) {
            DirectoryMappingType dir = dirIter.next();
            // Get types of directory
            String component = dir.component;
            // Entries without a component are not considered for any of the three groups.
            if (component != null) {
                if (component.equalsIgnoreCase("crsoc4j")) {
                    crsoc4jList.add(dir.directoryPath);
                }
                if (dir.directoryPath.contains("cfgtoollogs") && component.equalsIgnoreCase("install")) {
                    cfgtoolsList.add(dir.directoryPath);
                }
                if ((dir.directoryPath.contains(localhost + File.separator + "acfs") || dir.directoryPath.contains(localhost +
                        File.separator + "afd")) && component.equalsIgnoreCase("crs")) {
                    acfsList.add(dir.directoryPath);
                }
            }
        }
        // Lists are complete before any removal, so the removeDirectory and addDirectory cache
        // resets do not disturb the iteration above. The non-manual removal also writes the path
        // to the removed-directories file, so addFromFileLine will later skip it.
        for (String dir : crsoc4jList) {
            // first lets delete
            String ret = removeDirectory(dir, null, false);
            Output.printTrace("Deleting directory " + dir + " from TFA. " + ret, 3);
            // Add this directory back mapped to the DBWLM component
            ret = addDirectory(dir, "DBWLM", "DBWLM", "DBWLM", localhost, "", false, false, "root", "exclusions", false);
            Output.printTrace("Adding directory " + dir + " from TFA. " + ret, 3);
        }
        for (String dir : cfgtoolsList) {
            String ret = removeDirectory(dir, null, false);
            Output.printTrace("Deleting directory " + dir + " from TFA. " + ret, 3);
            // Add this directory back mapped to the CFGTOOLS component
            ret = addDirectory(dir, "CFGTOOLS", "CFGTOOLS", "CFGTOOLS", localhost, "", false, false, "root", "exclusions", false);
            Output.printTrace("Adding directory " + dir + " from TFA. " + ret, 3);
        }
        for (String dir : acfsList) {
            String ret = removeDirectory(dir, null, false);
            Output.printTrace("Deleting directory " + dir + " from TFA. " + ret, 3);
            // Add this directory back mapped to the ACFS component
            ret = addDirectory(dir, "ACFS", "ACFS", "ACFS", localhost, "", false, false, "root", "exclusions", false);
            Output.printTrace("Adding directory " + dir + " from TFA. " + ret, 3);
        }
    }
}
