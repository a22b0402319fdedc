/*
 * Polls every 30 seconds for running processes whose names hold "pmon_", and stores a
 * "startrtscan" Action for this host when the sorted list differs from the previous poll's list.
 * The previous list is kept in the static instances field. Because of that, the first poll, and
 * any poll that follows an empty list, only records and never triggers a restart. An interrupt or
 * stopInstanceMonitor ends the loop.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

public class InstanceMonitor extends Thread {

	/**
	 * This is volatile so that a stop set from another thread is seen by the loop. The thread
	 * exits at the next check, after the current sleep.
	 */
	private volatile boolean stopThread = false;
	public static List<String> instances = new ArrayList<String>();

	@Override
	public void run() {
		while (!stopThread) 
		{
			try {
				// to get running instances using shell commands

				String command = "ps -ef | grep pmon | awk '{print $8}'";
				List<String> runningInstances = new ArrayList<String>();				
				try {
					String line;
					Process p = Runtime.getRuntime().exec(
							new String[] { "/bin/sh", "-c", command });
					BufferedReader input = new BufferedReader(
							new InputStreamReader(p.getInputStream()));
					while ((line = input.readLine()) != null) {
						// Lines equal to "grep" or containing "bin" are dropped, and the rest keep
						// the text after "pmon_", so "x_pmon_db1" gives "db1". A line without
						// "pmon_" makes indexOf return -1, so substring(4) keeps it from its fifth
						// character onward.
						if (line.equalsIgnoreCase("grep") || line.contains("bin")) {
							continue;
						}
						String instance = line.substring(line.indexOf("pmon_")
								+ "pmon_".length());
						runningInstances.add(instance);
					}
					input.close();
					Output.printTrace("InstanceMonitor: " + runningInstances, 3);
				} catch (IOException e) {
					Output.print("InstanceMonitor : Exception in getting running instances");
				}
				
				// Sorting both lists lets equals ignore the order of the ps output; duplicates
				// still count.
				if(runningInstances.size() != 0)
					Collections.sort(runningInstances);				

				// compare instances with runningInstances
				if (instances.size() != 0) {
					Collections.sort(instances);
					if (!instances.equals(runningInstances)) {
						// Restart scanner
						String tfaHostName = new Host().getHostname();
						tfaHostName = tfaHostName.trim();

						LogFile.writeLog("InstanceMonitor restarting scanner: "  );
						Action startRTScanAction = new Action("startrtscan",tfaHostName, "InstanceMonitor", "");
						startRTScanAction.store();
					}
				}

				// The list is replaced even when a restart was stored, so the next poll compares
				// against the newest list.
				instances = runningInstances;
				Output.printTrace("InstanceMonitor sleep begin",3);
				Thread.sleep(30000);
				Output.printTrace("InstanceMonitor sleep end",3);
			} catch (InterruptedException ex) {
				stopThread = true;
			} catch (Exception ex) {
				ex.printStackTrace();
				try {
					Thread.sleep(30000);
				} catch (InterruptedException ie) {
					stopThread = true;
				}
			}
		}
	}

	public void stopInstanceMonitor() {
		stopThread = true;
	}
}
