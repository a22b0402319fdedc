package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import oracle.rat.tfa.analysis.DriverClassMT;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.ScanFileEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Output;

/**
 * The on-demand scan of a runodscan action: one DriverClassMT in "OD" mode reads each file the
 * inventory registered for scanning (the ScanFileEntity records) once to its end, all at the same
 * time. The action is stored COMPLETE when every scan has ended, or FAILED when this thread is
 * interrupted (the scans are then stopped at their next line) or the scan cannot be set up.
 */
public class TFAScanningMainOD implements Runnable {

    private Action action;

    private final String printfac = "SCAN";

    public TFAScanningMainOD(Action action) {
        this.action = action;
    }

    public void run() {
        Output.printTrace("OD Scanner started for action requested by " + action.getActionRequestHost() + " ("
                + action.getActionRequestClient() + ") args : " + action.getActionRequestArgs(), printfac, 3);
        List<DriverClassMT> scanners = new ArrayList<DriverClassMT>();
        String failure = null;

        try {
            Vector<SearchString> searchStrings = AllSearchStrings.getInstance().getSearchStrings();
            MatchDates dates = MatchDates.getInstance();
            FileEntityDA fileDA = new FileEntityDA();

            for (String fileName : getRegisteredFiles()) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                FileEntity fileEntity = fileDA.pIdx.get(fileName);
                if (fileEntity == null || fileEntity.getType() == null || !new File(fileName).isFile()) {
                    Output.printTrace("Not scanning " + fileName + " : missing or without an inventoried file type",
                            printfac, 3);
                    continue;
                }
                DriverClassMT scanner = new DriverClassMT(fileEntity, searchStrings, dates, "OD");
                scanner.setName("ODScan-" + new File(fileName).getName());
                scanner.start();
                scanners.add(scanner);
            }
            Output.printTrace("OD Scanner scanning " + scanners.size() + " files", printfac, 3);

            for (DriverClassMT scanner : scanners) {
                scanner.join();
            }
            if (Thread.currentThread().isInterrupted()) {
                failure = "OD scan interrupted";
            }
        } catch (InterruptedException e) {
            failure = "OD scan interrupted";
        } catch (Exception e) {
            Output.print("TFAScanningMainOD : Exception in OD Scanner : " + e);
            failure = "Exception occurred";
        }

        if (failure != null) {
            stopScanners(scanners);
            action.setActionFailed(failure);
            Output.printTrace("OD Scanner failed : " + failure, printfac, 2);
        } else {
            action.setActionComplete();
            Output.printTrace("OD Scanner completed", printfac, 3);
        }
        action.store();
    }

    /**
     * Stops the scans still running and waits until each has saved its restart point.
     */
    private void stopScanners(List<DriverClassMT> scanners) {
        for (DriverClassMT scanner : scanners) {
            scanner.interruptODScan();
        }
        for (DriverClassMT scanner : scanners) {
            while (scanner.isAlive()) {
                try {
                    scanner.join(1000);
                } catch (InterruptedException e) {
                    // already stopping; keep waiting for the scans to save their restart points
                }
            }
        }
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
}
