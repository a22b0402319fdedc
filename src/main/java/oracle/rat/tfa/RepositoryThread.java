/*
 * Checks free disk space and starts or stops the real-time scanner to match. run logs whether the
 * repository is open, then asks df for the free KB under tfaHome (oracleBase for GI and DB
 * installs) and compares it with 1 GB. Above that, a scanner that is down is restarted, but only
 * if an earlier low-space run stopped it. Below that, a live scanner is stopped and
 * Global.forceStopRTScanner is set, which a later run with enough space uses to restart it.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

public class RepositoryThread extends Thread
{
  /**
   * Runs df through /bin/sh and returns the captured fourth column (available KB) as a long, or -1
   * if no line was captured or the command threw; Long.parseLong throws NumberFormatException if
   * the text is not a number.
   */
  private long getFreeSpaceInDirectory(String dir)
  {
    BufferedReader reader;
    String output = null;

    try
    {
      String cmd = "df -Pk " + dir + " | awk '{ print $4 }'";

      String os = System.getProperty("os.name").toLowerCase();
      Output.printTrace("OS Name : " + os, 3);

      Properties.getInstance();
      // On Solaris the command drops -P but still takes column 4.
      if (Properties.isSolaris())
        cmd = "df -k " + dir + " | awk '{ print $4 }'";
      Output.printTrace("RepositoryThread: Command to Execute: " + cmd, 3);

      Process process = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", cmd });
      reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

      // the first line read is the df header, the next one holds the available KB
      while (reader.readLine() != null)
      {
        // Each pass reads two lines: the loop test discards one and this keeps the next, so with
        // df's header plus one data line, output ends as the data value.
        output = reader.readLine();

        Output.printTrace("RepositoryThread: Free space in " + dir + " is : " + output, 3);
      }
      reader.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    if (output != null)
      return Long.parseLong(output);
    return -1;
  }

  @Override
  public void run()
  {
    Output.printTrace("Repository Thread started..", 3);

    Output.printTrace("RepositoryThread: Checking free space in " + Properties.tfaHome, 3);

    if (RepositoryManager.checkRepositoryIsOpen())
      Output.printTrace("Repository is open", 3);
    else
      Output.print("Repository is full & closed.");

    String diskPath = Properties.tfaHome;
    // For GI and DB installs the space is measured under oracleBase, though the trace messages
    // still name tfaHome.
    if ((Properties.installType.equalsIgnoreCase("GI")) || (Properties.installType.equalsIgnoreCase("DB"))) {
      diskPath = Properties.oracleBase;
    }

    long freeSpace = getFreeSpaceInDirectory(diskPath);
    // 1 GB expressed in KB, the unit df reports
    long oneGB = 1048576L;

    if (freeSpace == -1L)
    {
      Output.printTrace("Could not determine free space in " + Properties.tfaHome, 1);
    }
    else
    {
      // Integer division turns KB into MB, e.g. 1572864 KB prints as 1536 MB.
      Output.printTrace("RepositoryThread: Available Free Space in " + Properties.tfaHome + ": " + freeSpace / 1024L + " MB", 3);

      TFAScanningMainRT rtScanThread = Global.getRtScanThread();

      // With 2097152 KB (2 GB) free this takes the restart branch; with 524288 KB (512 MB) it
      // takes the stop branch.
      if (freeSpace > oneGB)
      {
        if ((!Global.rtScanRunning) || (!rtScanThread.isAlive()))
        {
          // Only a scanner stopped for low space by this class is restarted; one stopped any other
          // way stays down.
          if (Global.forceStopRTScanner)
          {
            LogFile.writeLog("Scanner is not running. Restarting Scanner as available space in " + diskPath + " is : " + freeSpace / 1024L + " MB");

            Host host = new Host();
            String hostName = host.getHostname();
            hostName = hostName.trim();
            // The restart is requested by storing a startrtscan Action for this host's trimmed
            // name rather than by calling the scanner directly.
            new Action("startrtscan", hostName, "RepositoryThread", "").store();
          }
        }
        else Output.printTrace("RT Scanner is running & alive", 3); 
      }
      else if (rtScanThread.isAlive())
      {
        LogFile.writeLog("Stopping the Scanner as available disk space in " + diskPath + " is less than 1GB.");

        rtScanThread.stopRTScanner();
        // Marks the stop as space-driven so the restart branch above can act on it later.
        Global.forceStopRTScanner = true;
      }
    }
  }

  public static void main(String[] args)
  {
    new RepositoryThread();
  }
}
