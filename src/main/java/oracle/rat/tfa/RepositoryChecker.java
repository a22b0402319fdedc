/*
 * Runs a background loop that, every five seconds until stopRepositoryThread is called, refreshes
 * the repository open/closed status through RepositoryManager and then measures free disk space
 * under the TFA base path with df. When more than 1048576 KB is free and the real-time scanner is
 * not running after this checker stopped it, it stores a startrtscan action. When free space is at
 * or below that level, it stops a live scanner and sets Global.forceStopRTScanner so a later round
 * can restart it. The time of each round is kept for getLastRepositoryThreadRun.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

public class RepositoryChecker extends Thread {
    
    /**
     * Volatile so that a call to stopRepositoryThread from another thread is seen by the loop,
     * which ends only after finishing its current round.
     */
    private volatile boolean stopThread = false;
    
    /**
     * Stays null until the first round has finished its five-second sleep.
     */
    private Date lastRepositoryThreadRun = null;
    
    @Override
    public void run() {
        Thread.currentThread().setName("RepositoryChecker");
        
        while (!stopThread) {
            try {
                // The sleep comes first, so the first check happens five seconds after the thread
                // starts.
                Thread.sleep(5000);
                
                Output.printTrace("RepositoryChecker Started...", 3);
                //Set the current time as the last scan time
                lastRepositoryThreadRun = new Date();
                
                if (RepositoryManager.checkRepositoryIsOpen()) {
                    Output.printTrace("Repository is open", 3);
                } else {
                    Output.print("Repository is full & closed");
                }
                
                String tfaBasePath = Properties.tfaHome;
                
                // GI and DB installs measure the Oracle base instead of the TFA home, and this
                // comparison ignores case.
                if (Properties.installType.equalsIgnoreCase("GI")
                    || Properties.installType.equalsIgnoreCase("DB")) {
                    tfaBasePath = Properties.oracleBase;
                }
                
                long freeSpaceLong =
                    getFreeSpaceInDirectory(tfaBasePath);
                
                //Min 1GB free space required to restart RT Scan
                long minFreeSpace = 1048576;
                
                // -1 means df gave no usable number, so the round ends here without touching the
                // scanner.
                if (freeSpaceLong == -1) {
                    Output.printTrace("Unable not determine free space in "+tfaBasePath,1);
                    continue;
                } else {
                  Output.printTrace("Available Free Space in "+tfaBasePath+": "+freeSpaceLong/1024+" MB",3);
                }
                
                TFAScanningMainRT rtScanThread = Global.getRtScanThread();
                
                if (freeSpaceLong > minFreeSpace) {
                    
                    if (Global.rtScanRunning && rtScanThread.isAlive()) {
                        Output.printTrace("RT Scanner is alive and running", 3);
                    } else if (Global.forceStopRTScanner) {
                        LogFile.writeLog("RepositoryChecker: Scanner is not running. Restarting Scanner as available space in "
                                         +tfaBasePath+" is : "+freeSpaceLong/1024+" MB");
                        String host =  new Host().getHostname().trim();
                        Action action = new Action("startrtscan",host,"RepositoryChecker","");
                        action.store();
                    }
                    
                } else {
                    // At 1048576 KB or less, a live scanner is stopped; a null or finished scanner
                    // thread needs nothing done.
                    if (rtScanThread != null && rtScanThread.isAlive()) {
                        LogFile.writeLog("RepositoryChecker: Stopping the Scanner as available disk space in "+tfaBasePath+" is less than 1GB.");
                        rtScanThread.stopRTScanner();
                        Global.forceStopRTScanner = true;
                    }
                }

            } catch (InterruptedException e) {
                // An interrupt is only logged and does not end the loop; only stopThread does.
                e.printStackTrace();
                Output.printTrace("Caught Interrupt Signal in RepositoryChecker", 3);
            }
        }
    }
    
    private long getFreeSpaceInDirectory(String directory) {
        String freeSpace = null;
        try {
            // df -P keeps each filesystem on one line, so the fourth column printed by awk is the
            // available KB; Solaris uses plain df -k instead.
            String dfCmd = "df -Pk "+directory+" | awk '{ print $4 }'";
            String os = System.getProperty("os.name").toLowerCase();
            Output.printTrace("OS Name : "+os,3);
            if (Properties.getInstance().isSolaris()) {
                dfCmd = "df -k "+directory+" | awk '{ print $4 }'";
            }
            Output.printTrace("Command to Execute: " +dfCmd, 3);
            Process dfCmdProcess =
                 Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", dfCmd });
            BufferedReader dfCmdBufferedReader =
                 new BufferedReader(new InputStreamReader(dfCmdProcess.getInputStream()));
            String line;
            // Each pass reads two lines: the first is the df header's column title and the second
            // is the value, so with one filesystem line freeSpace ends as the available-KB number.
            while ((line = dfCmdBufferedReader.readLine()) != null) {
                line = dfCmdBufferedReader.readLine();
                freeSpace = line;
                Output.printTrace("Free space in "+directory+" is : "+freeSpace,3);
            }
            dfCmdBufferedReader.close();
        } catch (Exception e) {
            Output.print("RepositoryChecker: Exception in getFreeSpaceInDirectory");
            e.printStackTrace();
        }
        // Anything but a bare number in the awk column counts as no value.
        if (freeSpace != null && freeSpace.trim().matches("\\d+")) {
            return Long.parseLong(freeSpace.trim());
        } else {
            return -1;
        }
    }
    
    public void stopRepositoryThread() {
        this.stopThread = true;
    }
    
    public Date getLastRepositoryThreadRun() {
        return lastRepositoryThreadRun;
    }
    
    public static void main(String[] args) {
        new RepositoryChecker();
    }
}
