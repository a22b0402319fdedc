package oracle.rat.tfa;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.ZipEntityDA;
import oracle.rat.tfa.entity.Repository;
import oracle.rat.tfa.util.GetFolderSize;
import oracle.rat.tfa.util.Output;

/**
 * Every 10 minutes, while the repository holds its maximum size or more, deletes the oldest
 * collections from it until it is below that size again: zips with their ".txt" descriptions,
 * their ZipEntity records, and diagcollect logs, in the repository directory and its tag
 * directories. Files changed within the last 10 minutes are kept, as they may belong to a
 * collection still being built, and so are the temp_ work directories. stopThread ends it soon.
 */
public class PurgeTFACollections extends Thread {

    /**
     * Milliseconds between two checks, also the age a file must reach before it may be deleted.
     */
    private static final long CHECK_INTERVAL = 10L * 60L * 1000L;

    private volatile boolean stopThread = false;

    private final Object lock = new Object();

    public void run() {
        Output.printTrace("PurgeTFACollections started", 3);
        while (!stopThread) {
            try {
                synchronized (lock) {
                    long wakeUp = System.currentTimeMillis() + CHECK_INTERVAL;
                    long left;
                    while (!stopThread && (left = wakeUp - System.currentTimeMillis()) > 0) {
                        lock.wait(left);
                    }
                }
                if (!stopThread) {
                    purge();
                }
            } catch (InterruptedException e) {
                Output.printTrace("PurgeTFACollections : caught interrupt signal", 3);
                stopThread = true;
            } catch (Exception e) {
                Output.print("PurgeTFACollections : Exception while purging collections : " + e);
            }
        }
        Output.printTrace("PurgeTFACollections stopped", 3);
    }

    /**
     * Asks the thread to end; a purge in progress stops before its next file.
     */
    public void stopThread() {
        stopThread = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void purge() {
        Repository repository = RepositoryManager.getRepository();
        if (repository == null) {
            return;
        }
        File repositoryDir = new File(repository.getDirectory());
        if (!repositoryDir.isDirectory()) {
            return;
        }
        long maxBytes = repository.getMaxSizeMegabytes() * 1024L * 1024L;
        long size = new GetFolderSize().getFileSize(repositoryDir);
        Output.printTrace("PurgeTFACollections : repository " + repositoryDir + " holds " + size + " bytes of "
                + maxBytes, 3);
        if (size < maxBytes) {
            return;
        }

        List<File> candidates = new ArrayList<File>();
        List<File> tagDirs = new ArrayList<File>();
        addCollectionFiles(repositoryDir, candidates);
        File[] entries = repositoryDir.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (entry.isDirectory() && !entry.getName().startsWith("temp_")) {
                    tagDirs.add(entry);
                    addCollectionFiles(entry, candidates);
                }
            }
        }
        Collections.sort(candidates, new Comparator<File>() {
            public int compare(File f1, File f2) {
                return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
            }
        });

        long newest = System.currentTimeMillis() - CHECK_INTERVAL;
        int removed = 0;
        for (File file : candidates) {
            if (size < maxBytes || stopThread || file.lastModified() > newest) {
                break;
            }
            if (!file.exists()) {
                // a description already deleted with its zip
                continue;
            }
            size -= delete(file);
            if (file.exists()) {
                continue;
            }
            removed++;
            if (file.getName().endsWith(".zip")) {
                size -= delete(new File(file.getPath() + ".txt"));
                ZipEntityDA zipDA = new ZipEntityDA();
                // A zip built here is stored under its full path, one copied from another node
                // under its file name.
                zipDA.pIdx.delete(file.getPath());
                zipDA.pIdx.delete(file.getName());
            }
        }

        for (File dir : tagDirs) {
            String[] left = dir.list();
            if (left != null && left.length == 0 && dir.delete()) {
                Output.printTrace("PurgeTFACollections : removed empty directory " + dir, 3);
            }
        }
        if (removed > 0) {
            // Stores the new size and reopens the repository once it is below its maximum.
            RepositoryManager.checkRepositoryIsOpen();
        }
    }

    /**
     * Adds the zips, zip descriptions and diagcollect logs found directly in dir.
     */
    private void addCollectionFiles(File dir, List<File> candidates) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && (name.endsWith(".zip") || name.endsWith(".zip.txt")
                    || (name.startsWith("diagcollect_") && name.endsWith(".log")))) {
                candidates.add(file);
            }
        }
    }

    /**
     * Deletes one file and returns the bytes freed (0 when it is absent or cannot be deleted).
     */
    private long delete(File file) {
        if (!file.exists()) {
            return 0;
        }
        long length = file.length();
        if (file.delete()) {
            Output.print("Removing TFA collection file " + file);
            return length;
        }
        Output.print("Unable to remove TFA collection file " + file);
        return 0;
    }
}
