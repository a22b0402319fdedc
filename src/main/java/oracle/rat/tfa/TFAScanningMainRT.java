package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import oracle.rat.tfa.analysis.DriverClassMT;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.ScanFileEntityDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Output;

/**
 * The real-time scanner: one DriverClassMT in "RT" mode tails each file the inventory registered
 * for scanning (the ScanFileEntity records, one per non-XML alert log). Every minute it looks at
 * the registered files again: it starts a tail for a file not tailed yet, and restarts the tail of
 * a file that was replaced or truncated (log rotation), once the old tail has saved its restart
 * point. stopRTScanner ends the tails and then this thread, which clears Global.rtScanRunning.
 */
public class TFAScanningMainRT extends Thread {

    /**
     * Milliseconds between two looks at the registered files.
     */
    private static final long RECHECK_INTERVAL = 60000L;

    /**
     * Milliseconds a replaced tail is given to end before its file is looked at again.
     */
    private static final long RESTART_WAIT = 5000L;

    private volatile boolean stopScanner = false;

    private final Object lock = new Object();

    /**
     * The daemon's arguments (base directory, setup file, scan file list XML) when started by
     * TFAMain; null when restarted by an action.
     */
    private String[] args;

    /**
     * The tail of each file, by file name.
     */
    private final Map<String, Tail> tails = new HashMap<String, Tail>();

    private final String printfac = "SCAN";

    /**
     * One running (or ended) DriverClassMT and the state of its file.
     */
    private static class Tail {
        DriverClassMT scanner;
        FileEntity fileEntity;
        Object fileKey;
        long length;
    }

    public TFAScanningMainRT() {
        this(null);
    }

    public TFAScanningMainRT(String[] args) {
        this.args = args;
        setName("TFAScanningMainRT");
    }

    public void run() {
        Output.printTrace("RT Scanner started" + ((args == null) ? "" : " with arguments " + String.join(" ", args)), printfac, 3);
        try {
            Vector<SearchString> searchStrings = AllSearchStrings.getInstance().getSearchStrings();
            MatchDates dates = MatchDates.getInstance();

            while (!stopScanner) {
                try {
                    refresh(searchStrings, dates);
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    Output.print("TFAScanningMainRT : Exception while checking the files to scan : " + e);
                }
                synchronized (lock) {
                    long wakeUp = System.currentTimeMillis() + RECHECK_INTERVAL;
                    long left;
                    while (!stopScanner && (left = wakeUp - System.currentTimeMillis()) > 0) {
                        lock.wait(left);
                    }
                }
            }
        } catch (InterruptedException e) {
            Output.printTrace("RT Scanner interrupted", printfac, 3);
        } catch (Exception e) {
            Output.print("TFAScanningMainRT : Exception in RT Scanner : " + e);
        } finally {
            stopAllTails();
            if (Global.getRtScanThread() == null || Global.getRtScanThread() == this) {
                Global.setRtScanRunning(false);
            }
            Output.printTrace("RT Scanner stopped", printfac, 3);
        }
    }

    /**
     * Asks the tails and this thread to end. Each tail notices at its next line or within its
     * one-second pause; this thread returns once they have ended.
     */
    public void stopRTScanner() {
        Output.printTrace("Stopping RT Scanner", printfac, 3);
        stopScanner = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void refresh(Vector<SearchString> searchStrings, MatchDates dates) throws InterruptedException {
        List<String> registered = getRegisteredFiles();

        // Tails of files no longer registered are ended.
        for (Iterator<Map.Entry<String, Tail>> it = tails.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Tail> entry = it.next();
            if (!registered.contains(entry.getKey())) {
                endTail(entry.getValue());
                it.remove();
            }
        }

        for (String fileName : registered) {
            if (stopScanner) {
                return;
            }
            File file = new File(fileName);
            Tail tail = tails.get(fileName);
            boolean exists = file.isFile();
            Object fileKey = exists ? getFileKey(file) : null;
            long length = exists ? file.length() : 0;

            if (tail != null) {
                boolean replaced = !exists || (fileKey != null && tail.fileKey != null && !fileKey.equals(tail.fileKey))
                        || length < tail.length;
                if (!replaced) {
                    tail.length = length;
                    continue;
                }
                if (tail.scanner.isAlive()) {
                    Output.printTrace("File replaced or truncated, restarting its tail : " + fileName, printfac, 3);
                    endTail(tail);
                    tail.scanner.join(RESTART_WAIT);
                    if (tail.scanner.isAlive()) {
                        // looked at again on the next pass
                        continue;
                    }
                }
                tails.remove(fileName);
                Global.scanFileList.remove(tail.fileEntity);
            }

            if (exists) {
                startTail(fileName, fileKey, length, searchStrings, dates);
            }
        }
    }

    /**
     * Starts a tail with the file's stored entity, read now so that it holds the restart point an
     * earlier tail saved. Files without an entity or a type are left out.
     */
    private void startTail(String fileName, Object fileKey, long length, Vector<SearchString> searchStrings,
            MatchDates dates) {
        FileEntity fileEntity = new FileEntityDA().pIdx.get(fileName);
        if (fileEntity == null || fileEntity.getType() == null) {
            Output.printTrace("Not tailing " + fileName + " : no inventoried file type", printfac, 3);
            return;
        }
        Tail tail = new Tail();
        tail.fileEntity = fileEntity;
        tail.fileKey = fileKey;
        tail.length = length;
        tail.scanner = new DriverClassMT(fileEntity, searchStrings, dates, "RT");
        tail.scanner.setName("RTScan-" + new File(fileName).getName());
        tail.scanner.start();
        tails.put(fileName, tail);
        Global.scanFileList.add(fileEntity);
        Output.printTrace("Started real time tail of " + fileName, printfac, 3);
    }

    private void endTail(Tail tail) {
        tail.scanner.interruptRTScan();
    }

    /**
     * Ends every tail and waits until each has saved its restart point and returned.
     */
    private void stopAllTails() {
        for (Tail tail : tails.values()) {
            endTail(tail);
        }
        try {
            for (Tail tail : tails.values()) {
                while (tail.scanner.isAlive()) {
                    Output.printTrace("Waiting for tail of " + tail.fileEntity.getFileName() + " to end", printfac, 3);
                    tail.scanner.join(1000);
                }
                Global.scanFileList.remove(tail.fileEntity);
            }
        } catch (InterruptedException e) {
            Output.printTrace("RT Scanner interrupted while waiting for its tails to end", printfac, 3);
        }
        tails.clear();
    }

    /**
     * Names of the files registered for scanning, in key order.
     */
    private List<String> getRegisteredFiles() {
        List<String> files = new ArrayList<String>();
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);
        EntityCursor<ScanFileEntity> cursor = new ScanFileEntityDA().pIdx.entities(null, cc);
        try {
            for (ScanFileEntity scanFile : cursor) {
                files.add(scanFile.getFileName());
            }
        } finally {
            cursor.close();
        }
        return files;
    }

    /**
     * The file system's identity of the file (device and inode where there are such), so that a
     * file replaced under the same name is told apart; null where the system has none.
     */
    private Object getFileKey(File file) {
        try {
            return Files.readAttributes(file.toPath(), BasicFileAttributes.class).fileKey();
        } catch (IOException e) {
            return null;
        }
    }
}
