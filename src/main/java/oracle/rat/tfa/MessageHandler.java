/*
 * Serves one client connection of a node daemon. Each line read is a text command shaped
 * host:action:args, and a long chain of keyword tests picks the branch that handles it. The
 * branches answer queries, change runtime settings, store work requests as Action records, send
 * files as raw bytes, or run commands from a fixed tag list. Many branches fan out to the other
 * registered hosts, and they do so only when the message's host field equals the local hostname;
 * the forwarded copy carries the sender's name, so the receiving node does only its local part and
 * the request goes no further. The fan-out helpers share one shape: read the TFAHost rows, skip
 * the local host, open a connection with SocketManager and the configured trust store, send
 * localHost:action, and copy the reply lines to the client until DONE or end of stream.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileCountInventorySwitchDA;
import oracle.rat.tfa.db.DataAccessor.InventoryThreadPoolSizeDA;
import oracle.rat.tfa.db.DataAccessor.TFACookieDA;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.db.DataAccessor.TFAWalletDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.Dom0PrivateNetwork;
import oracle.rat.tfa.entity.FileCountInventorySwitch;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.InventoryThreadPoolSize;
import oracle.rat.tfa.entity.Repository;
import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAWallet;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.xml.FileTypePatternXMLReader;
import oracle.rat.tfa.xml.GPNPProfileXMLReader;
import oracle.rat.tfa.xml.ProblemSetXMLReader;
import oracle.rat.tfa.xml.SimileJSON;
import oracle.rat.tfa.xml.TasksXMLReader;

/**
 * One instance serves a single accepted connection and holds no other state. run reads and answers
 * until the session ends, then closes the socket. The private helpers it calls each open their own
 * short-lived connections to other nodes and write what they receive to the client writer passed
 * in.
 */
public class MessageHandler implements Runnable {

	/**
	 * The accepted client connection. run writes text lines to it through a PrintWriter and, in
	 * the file-sending branches, raw bytes to the same output stream, so a peer must know which
	 * kind of reply its request produces.
	 */
	private Socket socket = null;

	public MessageHandler(Socket socket) {
		this.socket = socket;
	}

	/**
	 * Handles messages until a branch sets done, the client closes its side, or an exception
	 * escapes the loop. An IOException is caught and traced, and that includes the
	 * FileNotFoundException thrown for files outside the repository. Any other runtime exception,
	 * such as NumberFormatException from a malformed number, leaves run uncaught. The finally
	 * block closes the socket in every case. Branches that leave done false keep the session open,
	 * so one client may send several commands in turn.
	 */
	public void run() {

		// done ends the loop after the current reply. The one-shot queries set it so the peer sees
		// end of stream, and relay helpers such as checkTFAMainInAllNodes read until end of stream
		// and depend on that to stop.
		boolean done = false;
		// set once any known action has been handled on this connection
		boolean processed = false;
		String fromClient;
		try {
			// Auto-flush is on, so every println is sent at once; the relay helpers on other nodes
			// read line by line and would otherwise block waiting on buffered output.
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			// Each branch that starts an external process reuses stdIn to read that process's
			// standard output; standard error is never read.
			BufferedReader stdIn = null;

			while (!done && (fromClient = in.readLine()) != null) {

				// The raw line passes through maskSecrets before tracing, so cookie and wallet
				// password values carried by setconfig are not written to the trace.
				Output.printTrace("Received: Message " + maskSecrets(fromClient)
						+ " at Server", 3);
				String host = null;
				String actionName = null;
				String actionArgs = null;
				// Example: 'node1:setconfig:rtscan=true:1' splits into host node1 and action
				// setconfig. Because there are more than three fields, the full tail
				// 'rtscan=true:1' is rebuilt below. A line with no colon leaves actionName and
				// actionArgs null, and any branch that then calls a method on actionArgs throws
				// NullPointerException, which ends the session.
				String[] args = fromClient.split(":");
				if (args.length > 0)
					host = args[0];
				if (args.length > 1)
					actionName = args[1];
				if (args.length > 2)
					actionArgs = args[2];

				// arguments may contain further colons; take everything after
				// the action name
				if (args.length > 3) {
					// Keeps everything after the action name and the colon that follows it. For
					// example, 'h:setconfig:tracelevel=SCAN:4:1' gives 'tracelevel=SCAN:4:1'
					// instead of the lone third field 'tracelevel=SCAN'.
					actionArgs = fromClient.substring(fromClient
							.indexOf(args[1]) + args[1].length() + 1);
				}

				Output.printTrace("Host" + host + " Name : " + actionName
						+ " Args : " + maskSecrets(actionArgs), 3);

				// Keywords are tested with contains on the whole line, host and arguments
				// included, and the first branch that matches wins. Where one keyword is a
				// substring of another, the longer must be tested first, which is why
				// executecommandprint comes before executecommand and printinventory excludes
				// printinventorymerge.
				if (fromClient.contains("checkTFAMain")) {
					out.println("CheckOK");
					done = true;
				} else if (fromClient.contains("checkTFAStatus")) {
					String pid = getPidOfTFAMain();
					Host h = new Host();

					String localHost = h.getHostname().trim();
					// The port is read from the shared host-to-port map and unboxed into an int,
					// so the local hostname must be in that map for this branch to reply.
					String localPort = Integer.toString(Global
							.getPortMapping().get(localHost));

					String tfaVersion = Properties.tfaVersion;
					String buildID = Properties.getTFABuildID();
					String inventoryStatus = getInventoryRunStatus();
					// The reply is one '!'-separated line: host, pid, port, version, build id and
					// inventory status. Unreachable peers appear in the relayed output as
					// 'CheckFAIL!host!-'.
					out.println("CheckOK!" + localHost + "!" + pid + "!"
							+ localPort + "!" + tfaVersion + "!" + buildID
							+ "!" + inventoryStatus);

					// Only the node the client named in the host field relays to its peers. The
					// relayed request carries this node's name as host, so a peer sees a foreign
					// name, answers for itself only, and does not spread the request further.
					if (host.equals(localHost)) {
						checkTFAMainInAllNodes(out);
					}

					// Closing after the reply marks the end of this node's answer for
					// checkTFAMainInAllNodes, whose loop reads until end of stream rather than
					// until a DONE line.
					done = true;
				} else if (fromClient.contains("Bye")) {
					out.println("Bye");
					done = true;
				} else if (Thread.interrupted()) {
					out.println("Closing due to Interruption");
					out.println("Bye");
					Output
							.printTrace(
									"Received Message to shutdown through Interrupt",
									2);
					done = true;
				} else if (fromClient.contains("checkversion")) {
					out.println("TFA Version : " + Properties.tfaVersion);
					out.println("DONE");
					done = true;
				} else if (fromClient.contains("checkautopatchingenabled")) {
					Host h = new Host();

					String localHost = h.getHostname().trim();
					String autoPatchingEnabled = Boolean
							.toString(Properties.isAutoPatchingEnabled());
					// Replies with 'host!true' or 'host!false' and no DONE. Setting done closes
					// the connection, which is how checkAutoPatchingInAllNodes on the asking node
					// finds the end of each peer's answer.
					out.println(localHost + "!" + autoPatchingEnabled);

					if (host.equals(localHost)) {
						checkAutoPatchingInAllNodes(out);
					}

					done = true;
				} else if (fromClient.contains("checkkeystoresupdated")) {
					Host h = new Host();

					String localHost = h.getHostname().trim();
					String keystoreUpdated = Boolean
							.toString(Properties.isKeystoresUpdated());
					// Same shape as the auto-patching check: one 'host!true' or 'host!false' line,
					// relayed to peers only from the originating node, with end of stream marking
					// the end of the reply.
					out.println(localHost + "!" + keystoreUpdated);

					if (host.equals(localHost)) {
						checkKeyStoresUpdatedInAllNodes(out);
					}

					done = true;
				} else if (fromClient.contains("checkremovedhost")) {
					Output.printTrace("actionArgs in checkremovedhost: "
							+ actionArgs, 3);
					// actionArgs is the host name to look up; a message without a third field
					// leaves it null and the trim throws. REMOVED or NOT REMOVED is followed by
					// DONE, and the session stays open.
					actionArgs = actionArgs.trim();
					if (TFAHostManager.isRemoteNodeRemovedFromTFA(actionArgs)) {
						Output.printTrace("RemoteHost " + actionArgs
								+ "is removed from TFA", 3);
						out.println("REMOVED");
					} else
						out.println("NOT REMOVED");
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printproblemsets")) {
					ProblemSetXMLReader.getInstance()
							.listProblemSets(out);

					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("runtasks")) {
					actionArgs = actionArgs.trim();
					// The id must lie between 1 and the number of problem sets inclusive. With
					// four sets, '3' runs that problem's tasks, while '0' or '5' yields INVALID
					// INPUT and FAILED. The task list is chosen by the id string, not by the
					// parsed number. A non-numeric id throws NumberFormatException, which is not
					// caught here and ends the session.
					int probId = new Integer(actionArgs).intValue();
					int noOfProblemSets = ProblemSetXMLReader
							.getInstance()
							.getNumberOfProblemSets();
					boolean validInput = false;
					if (probId > 0 && probId <= noOfProblemSets)
						validInput = true;
					if (validInput) {
						List taskids = ProblemSetXMLReader
								.getInstance().getTaskIdsForProblem(actionArgs);
						TasksXMLReader.getInstance()
								.runTasks(taskids, out);
						out.println("DONE");
					} else {
						out.println("INVALID INPUT");
						out.println("FAILED");
					}
					processed = true;

				} else if (fromClient.contains("runinventory")) {
					Output.printTrace(
							"Inside runinventory in MessageHandler : "
									+ actionArgs, 3);
					// Stores the request as an Action with source 'tfactl' and answers SUCCESS
					// without waiting for any work, so SUCCESS confirms only that the record was
					// stored. The same store-and-acknowledge pattern is used below for on-demand
					// scans, zip transfer requests, diagnostic collections and repository changes.
					new Action(actionName, host, "tfactl", actionArgs)
							.store();
					out.println("SUCCESS");
					processed = true;

				} else if (fromClient.contains("runodscan")) {

					// The Action is stored only when on-demand scanning is enabled and no
					// real-time scan is running. Either refusal sends a reason line followed by
					// FAILED.
					if (!Global.isOdScanOn()) {
						out.println("On Demand Scan is disabled");
						out.println("FAILED");
					} else if (Global.isRtScanRunning()) {
						out.println("Real Time scan is running");
						out.println("FAILED");
					} else {
						new Action(actionName, host, "tfactl",
								actionArgs).store();
						out.println("SUCCESS");
					}
					processed = true;
				} else if (fromClient.contains("requestzipstransfer")) {
					new Action(actionName, host, "tfactl", actionArgs)
							.store();
					out.println("SUCCESS");
					processed = true;
				} else if (fromClient.contains("dodiagcollectiontransfer")) {
					// The first colon field is a full path. remoteFileName, its last path element,
					// is used only in the trace: '/repo/c1/a.zip:x' traces 'a.zip' and sends
					// /repo/c1/a.zip.
					String remoteFile = actionArgs.split(":")[0];
					int j = remoteFile.split(File.separator).length;
					String remoteFileName = remoteFile.split(File.separator)[j - 1];
					Output.printTrace("Sending file: " + remoteFileName
							+ " to " + host, 3);
					// For a path outside the repository directory, the thrown
					// FileNotFoundException is an IOException. The catch at the end of run handles
					// it, and the session closes with no bytes sent.
					File zipFile = new File(remoteFile);
					// collections are sent from the repository only
					if (!DiagCollection.isInsideDirectory(new File(
							RepositoryManager.getRepository().getDirectory()), zipFile))
						throw new FileNotFoundException(zipFile.getPath());
					// The file goes out in 8192-byte chunks as raw bytes, with no length header
					// and no DONE, and done stays false. The reader has to know the size in
					// advance, as receiveFileFromNode does, or read until the connection ends.
					int bufsize = 8192;
					byte buffer[] = new byte[bufsize];
					FileInputStream fin = new FileInputStream(zipFile);
					int bytesRead;
					int bytesWritten = 0;
					OutputStream os = socket.getOutputStream();
					while ((bytesRead = fin.read(buffer)) != -1) {
						os.write(buffer, 0, bytesRead);
						os.flush();
						bytesWritten += bytesRead;
					}
					fin.close();
					Output.printTrace("Total Written to Socket : "
							+ bytesWritten, 3);
					processed = true;
				} else if (fromClient.contains("zipreadyfortransfer")) {
					Output.printTrace("Received message from " + host
							+ " that zip is ready for transfer", 3);
					// Arguments are dest:src:size, built by initiateZipTransfer on the sending
					// node, so neither path may contain a colon. This node then opens its own
					// connection back to the sender to pull the file, and writes no reply on this
					// connection.
					String[] tempArgs = actionArgs.split(":");
					String destFile = tempArgs[0];
					String srcFile = tempArgs[1];
					String zipSize = tempArgs[2];
					receiveFileFromNode(destFile, srcFile, zipSize, host);
					processed = true;

				} else if (fromClient.contains("startziptransfer")) {
					Output.printTrace("Received message from " + host
							+ " to start file transfer", 3);
					// The second half of a node-to-node copy. A receiver running
					// receiveFileFromNode asks for src here, and the bytes come back on this
					// connection with the same raw chunked copy. The trailing size field is not
					// read.
					String srcFile = actionArgs.split(":")[0];
					File zipFile = new File(srcFile);
					Output.printTrace("Started copying file "
							+ zipFile.getName(), 3);
					int bufsize = 8192;
					byte buffer[] = new byte[bufsize];
					FileInputStream fin = new FileInputStream(zipFile);
					int bytesRead;
					int bytesWritten = 0;
					OutputStream os = socket.getOutputStream();
					while ((bytesRead = fin.read(buffer)) != -1) {
						os.write(buffer, 0, bytesRead);
						os.flush();
						bytesWritten += bytesRead;
					}
					fin.close();
					Output.printTrace("Total Written to Socket "
							+ bytesWritten, 3);
					Output.printTrace("Done transferring "
							+ zipFile.getName() + " to " + host, 3);
					processed = true;
				} else if (fromClient.contains("copyfiletonode")) {
					// Arguments are src:dest:host. For example, '/repo/a.zip:/repo/b.zip:node2'
					// makes this node send node2
					// 'thisnode:zipreadyfortransfer:/repo/b.zip:/repo/a.zip:<length>'. node2 pulls
					// the file over a separate connection, so the DONE written here only means the
					// announcement was sent.
					String[] tempArgs = actionArgs.split(":");
					String srcFile = tempArgs[0];
					String destFile = tempArgs[1];
					String desHost = tempArgs[2];
					File src = new File(srcFile);
					File dest = new File(destFile);
					initiateZipTransfer(src, dest, desHost, out);
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("executecommandprint")) {
					// Both remote command branches check this JVM's user.name system property. For
					// any user other than root they reply with a message and DONE, and continue
					// skips the rest of the branch and waits for the next line.
					String user = System.getProperty("user.name");
					if (!user.equals("root")) {
						out.println(
								"User '" + user +
								"' do not have permissions to run on remote node.");
						out.println("DONE");
						processed = true;
						continue;
					}

					// Arguments are host:tag:extra. The tag is resolved by getCommandFromTag
					// against the target host's home path, and the third field up to its first ';'
					// is appended. For example, tag 'tfactloratop' with extra '-n 2;x' sends
					// '<home>/bin/tfactl analyze -comp oratop  -n 2', and the remote's output is
					// relayed until its DONE.
					String[] tempArgs = actionArgs.split(":");
					String desHost = tempArgs[0];
					String command = tempArgs[1].trim();
					String tfaCommand = getCommandFromTag(desHost,
							command);

					if (tfaCommand != null) {
						sendCommandToRemoteHostPrint(desHost, tfaCommand
								+ " " + tempArgs[2].trim().split(";")[0], out);
					} else {
						out.println("ERROR: Unexpected command " + tempArgs[1]);
					}
					out.println("DONE");
					processed = true;

				} else if (fromClient.contains("executecommand")) {
					String user = System.getProperty("user.name");
					if (!user.equals("root")) {
						out.println("User '" + user +
						    	        "' do not have permissions to run executecommand.");
						out.println("DONE");
						processed = true;
						continue;
					}

					String[] tempArgs = actionArgs.split(":");
					String desHost = tempArgs[0].trim();
					String commandTag = tempArgs[1].trim();
					if (commandTag != null) {
						String tfaCommand = getCommandFromTag(desHost,
								commandTag);
						if (tfaCommand != null) {
							// The raw tag is forwarded, not the resolved command, and the target
							// resolves it again in runcommandinhost. sendCommandToRemoteHost
							// closes its connection without reading, so the client gets only DONE
							// here, not the command's output.
							sendCommandToRemoteHost(desHost, commandTag, out);
						} else {
							out.println("ERROR: Unauthorized TFA command : "
									+ commandTag);
						}
					}

					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("runcommandinhost")) {
					// Only the first colon field is used, and it goes through getCommandFromTag
					// for this host, so only commands that method can produce are run. An unmapped
					// tag leaves command null: exec then throws, the catch traces it, and the
					// client still gets DONE with no output.
					String[] tempArgs = actionArgs.split(":");
					// only the commands that the TFA command tags name are run
					String command = getCommandFromTag(new Host().getHostname()
							.trim(), tempArgs[0].trim());
					try {
						Output.printTrace("Trying to execute command : "
								+ command, 3);
						// exec with a single string splits the command on whitespace and runs it
						// without a shell, so quotes, pipes and redirections are passed as literal
						// arguments. Only standard output is relayed, line by line.
						Process p = Runtime.getRuntime().exec(command);
						String s = null;
						stdIn = new BufferedReader(new InputStreamReader(p
								.getInputStream()));
						while ((s = stdIn.readLine()) != null) {
							out.println(s);
							Output.printTrace("from command : " + s, 4);
						}
						stdIn.close();
					} catch (Exception e) {
						Output.print("MessageHandler : Exception in runcommandinhost");
					}
					Output.printTrace("DONE", 3);
					out.println("DONE");
					processed = true;

				} else if (fromClient.contains("searchusingtnt")) {
					StringBuilder tfactlPathBuf = new StringBuilder();

					Properties  prop = Properties.getInstance();
					// The tfactl path is built as <tfaHome>/bin/tfactl and is used below to
					// rebuild the search configuration.
					String tfactlPath = tfactlPathBuf.append(prop.tfaHome)
							.append(File.separator).append("bin").append(
									File.separator).append("tfactl").toString();
					Boolean createTNTConfiguration = true;

					// The search needs the inventory XML. Until the first inventory run has
					// written it, the client gets two explanatory lines and DONE, and no node is
					// queried.
					File f = new File(Properties.inventoryXMLFile);

					if (f.exists() == false) {
						out
								.println("ERROR: Can not run analyze command now as first inventory is not yet finished.");
						out
								.println("Check status of inventory using tfactl print status command.");

					} else {
						// propfilets.bin holds the inventory file's modification time from the
						// last configuration build. When the stored value equals the current one,
						// say both 5000, createTNTConfiguration becomes false and the rebuild is
						// skipped. A missing file forces a rebuild.
						Long lastmod = new Long(f.lastModified());
						Output.printTrace(
								"Checking if we need to create conf file, last mod "
										+ lastmod, 3);

						String props = Properties.tfaHome + File.separator
								+ "ext" + File.separator + "tnt" + File.separator
								+ "conf" + File.separator + "propfilets.bin";

						File pfile = new File(props);
						if (pfile.exists()) {
							FileInputStream fileIn = new FileInputStream(props);
							BufferedReader bufferedReader = new BufferedReader(
									new InputStreamReader(fileIn));
							String value = bufferedReader.readLine();
							fileIn.close();
							bufferedReader.close();
							Long lastrun = new Long(Long.parseLong(value));
							Output.printTrace("last run time " + lastrun, 3);
							if (lastmod.equals(lastrun))
								createTNTConfiguration = false;
						}
						if (createTNTConfiguration == true) {
							// The new timestamp is written before the rebuild command runs, so the
							// rebuild is tried once per change of the inventory file, whatever its
							// outcome.
							BufferedWriter writer = new BufferedWriter(
									new FileWriter(props));
							writer.write(lastmod.longValue() + "");
							writer.close();

							String command = tfactlPath + " createtntprop "
									+ Properties.inventoryXMLFile + " \""
									+ Properties.timezone + "\"";
							Output.printTrace("Trying to execute command : "
									+ command, 3);
							try {
								// This runs through /bin/sh -c because the command string quotes
								// the timezone, and only a shell turns those quotes into one
								// argument. The output is only traced, never sent to the client.
								Process p = Runtime.getRuntime().exec(
										new String[] { "/bin/sh", "-c",
												command });
								String s = null;
								stdIn = new BufferedReader(new InputStreamReader(p
										.getInputStream()));
								while ((s = stdIn.readLine()) != null) {
									Output.printTrace(
											"TNT Configuration" + s, 3);
								}
								Output
										.printTrace(
												"Successfully updated TNT Configuration in TFA ",
												3);
							} catch (Exception e) {
								Output
										.print("MessageHandler : Exception in searchusingtnt");
							}
						}
						String tntpath = Properties.tfaHome + File.separator
								+ "ext" + File.separator + "tnt" + File.separator
								+ "bin" + File.separator + "tnt";
						// actionArgs holds '~'-separated fields, read up to index 7: 0 value for
						// -p, 1 trailing argument used only without dates, 2 main argument, 3
						// value for -t, 4 date, 5 second date, 6 '1' to add -e, 7 node list. For
						// example, 'p1~x~y~t1~~~0~node1' builds: perl <tnt> -p p1 -t t1 y x.
						String[] tempArgs = actionArgs.split("~");
						ArrayList tempArgsList = new ArrayList();
						tempArgsList.add("perl");
						tempArgsList.add(tntpath);
						String nodes = tempArgs[7].trim();

						if (tempArgs[6].trim().equals("1"))
							tempArgsList.add("-e");
						if (!tempArgs[0].trim().equals("")) {
							tempArgsList.add("-p");
							tempArgsList.add(tempArgs[0].trim());
						}
						if (!tempArgs[3].trim().equals("")) {
							tempArgsList.add("-t");
							tempArgsList.add(tempArgs[3].trim());
						}

						// A date in field 4 replaces field 1. With field 5 as well it becomes the
						// range -s <4> -l <5>; alone it becomes -d <4>. For example, fields 4='d1'
						// and 5='' give '-d d1' followed by field 2, and field 1 is left out.
						boolean dateFlag = false;
						if (!tempArgs[4].trim().equals("")) {
							dateFlag = true;
							if (!tempArgs[5].trim().equals("")) {
								tempArgsList.add("-s");
								tempArgsList.add(tempArgs[4].trim());
								tempArgsList.add("-l");
								tempArgsList.add(tempArgs[5].trim());
							} else {
								tempArgsList.add("-d");
								tempArgsList.add(tempArgs[4].trim());
							}
						}

						tempArgsList.add(tempArgs[2].trim());
						if (dateFlag == false)
							tempArgsList.add(tempArgs[1].trim());

						Host h = new Host();

						String localHost = h.getHostname().trim();
						// Runs here when the node list is empty or contains this hostname as a
						// substring. The argument array is passed to exec element by element
						// without a shell, so each field stays one argument even if it contains
						// spaces.
						if (nodes.equals("") || nodes.indexOf(localHost) >= 0) {
							String[] tntArgsArray = (String[]) tempArgsList
									.toArray(new String[tempArgsList.size()]);
							try {
								Process p = Runtime.getRuntime().exec(
										tntArgsArray);
								String s = null;
								stdIn = new BufferedReader(new InputStreamReader(p
										.getInputStream()));
								while ((s = stdIn.readLine()) != null) {
									out.println(s);
								}
								stdIn.close();
							} catch (Exception e) {
								Output
										.print("MessageHandler : Exception in searchusingtnt");
							}
						}

						// Relayed only from the node the client contacted. Peers are filtered by
						// the same node list in doSearchInAllNodes, and because they see a foreign
						// host name they do not relay further.
						if (host.equals(localHost)) {
							doSearchInAllNodes(out, actionArgs);
						}
					}
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("doziptransfer")) {
					Output.printTrace("Sending file: " + actionArgs + " to "
							+ host, 3);
					String[] tempArgs = actionArgs.split(":");

					String remoteFileName = tempArgs[0];

					String subDirName = null;
					// Arguments are name:x:subdir, and the second field is not read here. With a
					// third field the file is taken from that repository subdirectory:
					// 'a.zip:x:c1' sends <repository>/c1/a.zip, and without it <repository>/a.zip
					// is sent.
					if (tempArgs.length > 2) {
						subDirName = tempArgs[2];
					}

					Repository r = RepositoryManager.getRepository();

					File zipFile = new File(r.getDirectory() + File.separator
							+ remoteFileName);
					if (subDirName != null) {
						zipFile = new File(r.getDirectory() + File.separator
								+ subDirName + File.separator + remoteFileName);
					}
					if (!DiagCollection.isInsideDirectory(new File(r.getDirectory()), zipFile))
						throw new FileNotFoundException(zipFile.getPath());
					Output.printTrace("file path : "
							+ zipFile.getAbsolutePath(), 3);
					int bufsize = 8192;
					byte buffer[] = new byte[bufsize];
					FileInputStream fin = new FileInputStream(zipFile);
					int bytesRead;
					int bytesWritten = 0;
					OutputStream os = socket.getOutputStream();
					while ((bytesRead = fin.read(buffer)) != -1) {
						os.write(buffer, 0, bytesRead);
						os.flush();
						bytesWritten += bytesRead;
					}
					fin.close();
					Output.printTrace("Total Written to Socket "
							+ bytesWritten, 3);
					processed = true;
				} else if (fromClient.contains("transferzipinfo")) {
					Output.printTrace("Sending file: " + actionArgs + " to "
							+ host, 3);
					String[] tempArgs = actionArgs.split(":");

					// Sends the '.txt' file named after the collection: 'c1:sub' reads
					// <repository>/sub/c1.txt, and 'c1' alone reads <repository>/c1.txt.
					String remoteFileName = tempArgs[0] + ".txt";

					String subDirName = null;
					if (tempArgs.length > 1) {
						subDirName = tempArgs[1];
					}

					Repository r = RepositoryManager.getRepository();

					File zipFile = new File(r.getDirectory() + File.separator
							+ remoteFileName);
					if (subDirName != null) {
						zipFile = new File(r.getDirectory() + File.separator
								+ subDirName + File.separator + remoteFileName);
					}
					if (!DiagCollection.isInsideDirectory(new File(r.getDirectory()), zipFile))
						throw new FileNotFoundException(zipFile.getPath());

					int bufsize = 8192;
					byte buffer[] = new byte[bufsize];
					FileInputStream fin = new FileInputStream(zipFile);
					int bytesRead;
					int bytesWritten = 0;
					OutputStream os = socket.getOutputStream();
					while ((bytesRead = fin.read(buffer)) != -1) {
						os.write(buffer, 0, bytesRead);
						os.flush();
						bytesWritten += bytesRead;
					}
					fin.close();
					Output.printTrace("Total Written to Socket "
							+ bytesWritten, 3);
					processed = true;
				} else if (fromClient.contains("transferlog")) {
					Output.printTrace("Sending file: " + actionArgs + " to "
							+ host, 3);
					String[] tempArgs = actionArgs.split(":");

					// Arguments are name:subdir, resolved in the repository as for transferzipinfo
					// but without adding an extension.
					String remoteFileName = tempArgs[0];

					String subDirName = null;
					if (tempArgs.length > 1) {
						subDirName = tempArgs[1];
					}

					Repository r = RepositoryManager.getRepository();

					File logFile = new File(r.getDirectory() + File.separator
							+ remoteFileName);
					if (subDirName != null) {
						logFile = new File(r.getDirectory() + File.separator
								+ subDirName + File.separator + remoteFileName);
					}
					if (!DiagCollection.isInsideDirectory(new File(r.getDirectory()), logFile))
						throw new FileNotFoundException(logFile.getPath());

					int bufsize = 8192;
					byte buffer[] = new byte[bufsize];
					FileInputStream fin = new FileInputStream(logFile);
					int bytesRead;
					int bytesWritten = 0;
					OutputStream os = socket.getOutputStream();
					while ((bytesRead = fin.read(buffer)) != -1) {
						os.write(buffer, 0, bytesRead);
						os.flush();
						bytesWritten += bytesRead;
					}
					fin.close();
					Output.printTrace("Total Written to Socket "
							+ bytesWritten, 3);
					processed = true;
				} else if (fromClient.contains("dozipdelete")) {
					// Arguments are name:subdir, resolved under the repository. A path outside the
					// repository is left in place, a directory is removed only when it has no
					// entries, and a file is deleted outright. No reply line is written in any
					// case; the outcome appears only in the trace.
					Output.printTrace("Deleting file: " + actionArgs, 3);
					String[] tempArgs = actionArgs.split(":");

					String remoteFileName = tempArgs[0];

					String subDirName = null;
					if (tempArgs.length > 1) {
						subDirName = tempArgs[1];
					}

					Repository r = RepositoryManager.getRepository();

					File zipFile = new File(r.getDirectory() + File.separator
							+ remoteFileName);
					if (subDirName != null) {
						zipFile = new File(r.getDirectory() + File.separator
								+ subDirName + File.separator + remoteFileName);
					}
					boolean deleted = true;
					if (!DiagCollection.isInsideDirectory(new File(r.getDirectory()), zipFile)) {
						deleted = false;
					} else if (zipFile.isDirectory()) {
						if (zipFile.listFiles().length == 0) {
							deleted = zipFile.delete();
							Output.printTrace("Directory : " + remoteFileName
									+ " deleted " + deleted, 3);
						}
					} else {
						deleted = zipFile.delete();
						Output.printTrace("FileName : " + remoteFileName
								+ " deleted " + deleted, 3);
					}
					processed = true;
				} else if (fromClient.contains("startdiagcollection")) {
					boolean allRequested = false;
					if (actionArgs.contains("-all")
							&& !(actionArgs.contains("-since")
									|| actionArgs.contains("-for")
									|| actionArgs.contains("-to") || actionArgs
									.contains("-from")))
						allRequested = true;

					String createdFileName = null;
					// A non-null name means that node's repository was reported full and closed.
					// The collection is then refused with that node's name and FAILED; otherwise
					// the Action is stored and SUCCESS sent.
					createdFileName = RepositoryManager
							.checkRepositoryIsOpenInNodes(actionArgs);
					if (createdFileName != null) {
						Output
								.print("Repository is full and closed. So cannot execute action.");
						out
								.println("Repository is full and closed in node!"
										+ createdFileName);
						out.println("FAILED");
					} else {
						new Action(actionName, host, "tfactl",
								actionArgs).store();
						out.println("SUCCESS");
					}
					processed = true;
				} else if (fromClient.contains("createSimileTimeline")) {
					// Constructing SimileJSON is the whole action; SUCCESS follows once the
					// constructor returns.
					new SimileJSON();
					out.println("SUCCESS");
					processed = true;

				} else if ((fromClient.contains("modifydirectorypermission"))) {
					actionArgs = actionArgs.trim();
					// Arguments are dir:permissions[:user[:flag]]. An empty user becomes null, and
					// only a flag of '1' sets onRemote, so '/logs:perm::1' gives user null and
					// onRemote true. The result string from TFADirectoryManager is the only reply.
					String[] tempArgs = actionArgs.split(":");
					String dirName = tempArgs[0].trim();
					String permissions = tempArgs[1].trim();
					String user = null;
					boolean onRemote = false;

					if (tempArgs.length > 2) {
						user = tempArgs[2].trim();
						if (user.equals("")) {
							user = null;
						}
					}

					if (tempArgs.length > 3) {
						if (tempArgs[3].trim().equals("1")) {
							onRemote = true;
						}
					}

					Output.printTrace("Inside MessageHandler :" + dirName
							+ " " + permissions + " " + user + " " + onRemote,
							3);
					String result = TFADirectoryManager
							.modifyDirectoryPermission(dirName, permissions,
									user, onRemote);
					out.println(result);
					processed = true;
				} else if (fromClient.contains("adddirectory")) {
					actionArgs = actionArgs.trim();

					Output.printTrace(
							"actionArgs for add directory : " + actionArgs, 3);
					Host h = new Host();

					String localHost = h.getHostname().trim();
					String[] tempArgs = actionArgs.split(":");
					// The first field is the directory; the rest are options, one per colon field.
					String dirStr = tempArgs[0];

					File f = new File(dirStr);
					// A missing path or a non-directory gets 'FAILED. Directory does not exist.',
					// and break leaves the read loop, which ends the session.
					if (f.exists() == false || f.isDirectory() == false) {
						out.println("FAILED. Directory does not exist.");
						done = true;
						break;

					}

					// Values used when no option overrides them: owner root, collection type
					// exclusions, not private, and a node list of '', which limits the add to this
					// node.
					String result = "";
					String db = "tfa_dummy_mydb";
					String inst = "tfa_dummy_myinstance";
					String comp = "tfa_dummy_component";
					String cluster = "tfa_dummy_mycluster";
					String fileNamePattern = "";
					String owner = "root";
					boolean isPrivate = false;
					String typeOfCollection = "exclusions";
					boolean allDirs = false;
					String nodeList = "";

					// Example: '/logs:-private:-d db1:-node all' sets isPrivate, db 'db1' and
					// nodeList 'all'. The -node value is the second space-separated word. -i, -d,
					// -r and -owner keep the rest of the field after their flag, trimmed.
					for (int i = 1; i < tempArgs.length; i++) {
						if (tempArgs[i].trim().equals("-private")) {
							isPrivate = true;
						} else if (tempArgs[i].trim().equals("-noexclusions")) {
							typeOfCollection = "noexclusions";
						} else if (tempArgs[i].trim().equals("-collectall")) {
							allDirs = true;
							typeOfCollection = "collectall";
						} else if (tempArgs[i].trim().startsWith("-node")) {
							nodeList = tempArgs[i].trim().split(" ")[1];
							Output.printTrace("nodelist: " + nodeList , 3);
						} else if (tempArgs[i].trim().startsWith("-i")) {
							inst = tempArgs[i].trim().replaceFirst("-i ", "").trim();
						} else if (tempArgs[i].trim().startsWith("-d")) {
							db = tempArgs[i].trim().replaceFirst("-d ", "").trim();
						} else if (tempArgs[i].trim().startsWith("-r")) {
							comp = tempArgs[i].trim().replaceFirst("-r ", "").trim();
						} else if (tempArgs[i].trim().startsWith("-owner")) {
							owner = tempArgs[i].replaceFirst("-owner ", "").trim();
						}
					}
					
                    // The directory is added here when no list is given, for 'local' or 'all', or
                    // when the list contains this hostname as a substring. Otherwise result stays
                    // '' and only an empty line is written below.
                    if (("".equals(nodeList)) || ("local".equals(nodeList)) || 
							    ("all".equals(nodeList)) ||
							    (nodeList.contains(localHost)))
					{						
						LogFile.writeLog("In Message Handler : "
								+ db + " " + inst + " " + comp + " "
								+ isPrivate + " " + owner + " "
								+ typeOfCollection + " " + allDirs);
						result = TFADirectoryManager.addDirectory(
								dirStr, db, inst, comp, cluster,
								fileNamePattern, out, true, isPrivate, owner,
								typeOfCollection, allDirs);
					}
					
					// Relayed only from the node the client contacted, and only for an explicit
					// list. The relayed message carries the whole actionArgs, -node option
					// included, so each peer decides from the same list whether to add the
					// directory, and its foreign host field keeps it from relaying again.
					if (host.equals(localHost) && !("".equals(nodeList)))
					{
					    addDirectoryInNodes(actionArgs, out, nodeList);
					}
					
					// Only a SUCCESS result starts an inventory run, limited to the new directory.
					// The client then sees 'Running Inventory ...' before the result line.
					if (result.equalsIgnoreCase("SUCCESS")) {
						out.println("Running Inventory ...");
						Output
								.printTrace(
										"Running Inventory after successful addition of directory ...",
										3);
						TFADirectoryManager.runInventoryThread(dirStr);
					}
					out.println(result);
					processed = true;

				} else if (fromClient.contains("checkdbexistance")) {
					// This branch and the two after it reply but do not set processed.
					if (checkDbExistance(actionArgs)) {
						out.println("DB EXISTS");
					} else
						out.println("DB DOES NOT EXIST");
					out.println("DONE");
				} else if (fromClient.contains("checkrepositoryisopen")) {
					if (RepositoryManager.isRepositoryOpen()) {
						out.println("Repository is open");
					} else
						out
								.println("Repository is full and closed");
					out.println("DONE");
				} else if (fromClient.contains("checktagexists")) {
					Host h = new Host();
					String hostname = h.getHostname().trim();

					String tag = actionArgs.split(":")[0];
					// On the node the client contacted, actionArgs is tag:nodes with the nodes
					// separated by spaces, and the peers are asked through checkTagExistsInNodes.
					// A forwarded request carries another host name and only checks whether
					// <repository>/tag exists here.
					if (hostname.equals(host)) {
						String localDirectory = actionArgs.split(":")[1];
						if (localDirectory != null) {
							checkTagExistsInNodes(out, localDirectory, tag);
						}
					} else {

						String tagFilePath = RepositoryManager.getRepository()
								.getDirectory()
								+ File.separator + tag;
						File tagFile = new File(tagFilePath);
						if (tagFile.exists()) {
							Output.printTrace("Tag " + tag
									+ " already exists in host " + hostname, 3);
							out.println("Tag already exists in host "
									+ hostname);
						}
					}
					out.println("DONE");
				} else if (fromClient.contains("checkdirectory")) {
					TFADirectoryManager.checkDirectory(host, actionArgs);
					out.println("SUCCESS");
					processed = true;
				} else if (fromClient.contains("donecheckingdirectory")) {
					TFADirectoryManager.doneChecking(host, actionArgs);
					out.println("SUCCESS");
					processed = true;
				} else if (fromClient.contains("donebuildingremotezip")) {
					// Rebuilds the arguments from the raw line's fields 2 to 6, or 2 to 7 when
					// there are more, so at least seven colon fields are required. For example,
					// 'n2:donebuildingremotezip:a:b:c:d:e:f' stores 'a:b:c:d:e:f'. No reply is
					// written.
					String[] tempArgs = fromClient.split(":");
					String actionArgsNew = tempArgs[2] + ":" + tempArgs[3]
							+ ":" + tempArgs[4] + ":" + tempArgs[5] + ":"
							+ tempArgs[6];
					if (tempArgs.length > 7) {
						actionArgsNew = tempArgs[2] + ":" + tempArgs[3] + ":"
								+ tempArgs[4] + ":" + tempArgs[5] + ":"
								+ tempArgs[6] + ":" + tempArgs[7];
					}
					new Action(actionName, host, "tfactl",
							actionArgsNew).store();
					processed = true;
				} else if (fromClient.contains("completeddiagcollection")) {
					Output.printTrace("Inside completeddiagcollection "
							+ actionArgs, 3);
					// The transfer runs on its own thread, so SUCCESS goes back at once; the reply
					// does not say whether the transfer worked.
					Thread diagCollectionTransferThread = new Thread(
							new DiagCollectionTransfer(host, actionArgs),
							"DiagCollectionTransferThread");
					diagCollectionTransferThread.start();
					out.println("SUCCESS");
					processed = true;
				} else if (fromClient.contains("removedirectory")) {
					actionArgs = actionArgs.trim();
					String result = "";
					Output.printTrace("In remove directory: " + actionArgs , 3);
					String[] tempArgs = actionArgs.split(":");
					// Arguments are dir[:nodes]. An empty list or 'local' removes the directory
					// here. Any other list is acted on only by the node the client contacted,
					// through removeDirectoryInNodes. The forwarded request is sent as dir alone,
					// so on the peer it falls into the first case.
					String dirStr = tempArgs[0];
					Output.printTrace("In remove directory dirPath: " + dirStr , 3);
					String nodeList = "";
					
					if (tempArgs.length > 1)
					{
						nodeList = tempArgs[1];
					}
					Output.printTrace("In remove directory nodelist: " + nodeList , 3);
					if ("".equals(nodeList) || ("local".equals(nodeList)))
					{
						result  = TFADirectoryManager.removeDirectory(dirStr, out, false);
					}
					else
					{
						Host h = new Host();
						String localHost = h.getHostname().trim();
						if (host.equals(localHost))
						{
							result = removeDirectoryInNodes(out, dirStr, nodeList);
						}
					}
					
					// When neither case applies, result stays '' and an empty line is the reply.
					out.println(result);
					processed = true;

					
				} else if (fromClient.contains("removesubdirectories")) {
					actionArgs = actionArgs.trim();
					Output.printTrace("In remove subdirectory: " + actionArgs , 3);
					String[] tempArgs = actionArgs.split(":");
					String dirStr = tempArgs[0];
					Output.printTrace("In remove subdirectory dirPath: " + dirStr , 3);
					String nodeList = "";
					
					if (tempArgs.length > 1)
					{
						nodeList = tempArgs[1];
					}
					Output.printTrace("In remove subdirectory nodelist: " + nodeList , 3);
					// Same routing as removedirectory. The helper's result is not used, and DONE
					// is always the reply.
					if ("".equals(nodeList) || ("local".equals(nodeList)))
					{
					    TFADirectoryManager.removeSubDirectories(dirStr, out);
					}
					else
					{
						Host h = new Host();
						String localHost = h.getHostname().trim();
						if (host.equals(localHost))
						{
							removeSubDirectoryInNodes(out, dirStr, nodeList);
						}
					}
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("settracelevel")) {
					// Sets the level and also turns tracing on. A non-numeric value throws
					// NumberFormatException and ends the session.
					Global.setTraceLevel(Integer.parseInt(actionArgs.trim()));
					Global.setTracingOn();
					out.println("SUCCESS");
					processed = true;
				} else if (fromClient.contains("settracingon")) {
					Global.setTracingOn();
					out.println("SUCCESS");
					processed = true;
				} else if (fromClient.contains("settracingoff")) {
					Global.setTracingOff();
					out.println("SUCCESS");
					processed = true;
				} else if (fromClient.contains("printbuildversion")) {
					out.println(getBuildVersion());
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("setconfig")) {
					Host h = new Host();

					String localHost = h.getHostname().trim();
					boolean updateConfFile = true;
					Output.printTrace("flags for setconfig : " + maskSecrets(actionArgs), 3);
					String flags = actionArgs;
					String clusterWide = null;
					// Three argument forms are accepted: 'name=value' alone; 'name=value:1', which
					// sets clusterWide; and three fields when the value itself has a colon, as
					// tracelevel's does, where flags keeps the whole text. For example,
					// 'rtscan=true:1' gives flags 'rtscan=true' and clusterWide '1', while
					// 'tracelevel=SCAN:4:1' gives flags 'tracelevel=SCAN:4:1' and clusterWide '1'.
					if (actionArgs.contains(":")) {
						if (actionArgs.split(":").length == 3)
						{
							clusterWide = actionArgs.split(":")[2].trim();
						} else {
							flags = actionArgs.split(":")[0].trim();
							clusterWide = actionArgs.split(":")[1].trim();
						}
					}

					// Peers receive only flags, and the change is relayed before it is applied
					// here. The peers' replies therefore reach the client before this node's own
					// DONE.
					if (host.equals(localHost) && clusterWide != null
							&& clusterWide.equals("1")) {
						Output.printTrace("Setting flag across cluster...", 3);

						setConfigInAllNodes(out, flags);
					}

					// The value is the text between the first and second '='. Without any '='
					// nothing below runs, and neither DONE nor processed is set.
					String[] flag = flags.trim().split("=");
					if (flag.length > 1) {
						String flagName = flag[0].trim();
						String flagValue = flag[1].trim();
						if (flagName.equalsIgnoreCase("rtscan")) {
							if (flagValue.equalsIgnoreCase("true")) {
								Global.setRtScanOn(true);
							} else {
								// Turning real-time scanning off first clears the flag, then calls
								// stopRTScanner on the scanner thread. Only after that call
								// returns is the scan marked as not running.
								Global.setRtScanOn(false);
								Output
										.printTrace(
												"Waiting for RT scanner thread to complete...",
												3);
								Global.getRtScanThread().stopRTScanner();

								Global.setRtScanRunning(false);
							}
						} else if (flagName.equalsIgnoreCase("cookie")) {
							// The cookie is kept in Properties and in this host's store record,
							// not in the config file, so updateConfFile is cleared.
							Properties  prop =
									Properties.getInstance();
							prop.setTFACookie(flagValue);

							Output.printTrace(
									"Updating cookie in bdb......", 3);
							updateCookieInBdb();
							updateConfFile = false;
						} else if (flagName.equals("buildversion")) {
							updateBuildFile(flagValue);
						} else if (flagName
								.equalsIgnoreCase("minTimeForAutoDiagCollection")) {
							Global.setMinTimeForAutoDiagCollection(new Long(
									flagValue));
						} else if (flagName.equalsIgnoreCase("odscan")) {
							if (flagValue.equalsIgnoreCase("true")) {
								Global.setOdScanOn(true);
							} else {
								Global.setOdScanOn(false);
							}
						} else if (flagName.equalsIgnoreCase("firediagcollect")) {
							if (flagValue.equalsIgnoreCase("true")) {
								Global.setAllowZips(true);
							} else {
								Global.setAllowZips(false);
							}
						} else if (flagName
								.equalsIgnoreCase("firediagcollectRT")) {
							if (flagValue.equalsIgnoreCase("true")) {
								Global.setFireZipsInRT(true);
							} else {
								Global.setFireZipsInRT(false);
							}
						} else if (flagName
								.equalsIgnoreCase("firediagcollectOD")) {
							if (flagValue.equalsIgnoreCase("true")) {
								Global.setFireZipsInOD(true);
							} else {
								Global.setFireZipsInOD(false);
							}
						} else if (flagName.equalsIgnoreCase("trimfiles")) {
							if (flagValue.equalsIgnoreCase("true")) {
								Global.setTrimmingOn(true);
							} else {
								Global.setTrimmingOn(false);
							}
						} else if (flagName.equalsIgnoreCase("tracelevel")) {
							// The value is component:level; 'SCAN:4' sets the scan trace level to
							// 4. OTHER also sets the general level. An unknown component changes
							// nothing, but the config file is still rewritten.
							String component = flagValue.split(":")[0].trim();
							String levelStr = flagValue.split(":")[1].trim();
							int level = new Integer(levelStr).intValue();

							if (component.equalsIgnoreCase("INVENTORY"))
								Global.setInventorytraceLevel(level);
							else if (component.equalsIgnoreCase("SCAN"))
								Global.setScantraceLevel(level);
							else if (component.equalsIgnoreCase("COLLECT"))
								Global.setCollectiontraceLevel(level);
							else if (component.equalsIgnoreCase("OTHER")) {
								Global.setOthertraceLevel(level);
								Global.setTraceLevel(level);
							}

						} else if (flagName.equalsIgnoreCase("trimsize")) {
							Global.setTrimsize(new Long(flagValue));
						} else if (flagName
								.equalsIgnoreCase("fileCountInventorySwitch")) {
							// The stored per-host record is updated only when one exists, but the
							// in-memory value is updated in every case. Neither this nor the
							// thread pool size is written to the config file.
							long fileCnt = new Long(flagValue);
							FileCountInventorySwitchDA fcisDA = new FileCountInventorySwitchDA();
							FileCountInventorySwitch fcis = fcisDA.pIdx
									.get(new Host().getHostname().trim());
							if (fcis != null) {
								fcis.setFileCountInventorySwitch(fileCnt);
								fcis.store();
							}
							Global.setFileCountInventorySwitch(fileCnt);
							updateConfFile = false;
						} else if (flagName
								.equalsIgnoreCase("inventoryThreadPoolSize")) {

							int threadPoolSize = new Integer(flagValue);
							InventoryThreadPoolSizeDA itpsDA = new InventoryThreadPoolSizeDA();
							InventoryThreadPoolSize itps = itpsDA.pIdx
									.get(new Host().getHostname().trim());
							if (itps != null) {
								itps.setInventoryThreadPoolSize(threadPoolSize);
								itps.store();
							}
							Global
									.setThreadPoolSizeForInventory(threadPoolSize);
							updateConfFile = false;
						} else if (flagName
								.equalsIgnoreCase("collectAllDirsByFile"))
						{
						    if (flagValue.equalsIgnoreCase("true"))
							{
							    Global.setCollectAllDirsByFile(true);
							}
							else
							{
								Global.setCollectAllDirsByFile(false);
							}
							updateConfFile = true;
						}
						else if (flagName.equalsIgnoreCase("autopatchingenabled")) {
							if (flagValue.equalsIgnoreCase("true")) {
							    Properties.setAutoPatchingEnabled(true);
							} else {
							    Properties.setAutoPatchingEnabled(false);
							}
						} else if (flagName.equalsIgnoreCase("walletpassword")) {
							Properties.getInstance().setWalletPassword(flagValue);

							Output.printTrace(
									"Updating wallet password in bdb......", 3);
							updateWalletPasswordInBdb();
							updateConfFile = false;
						} else {
							Output.printTrace("Unknown option : " + flagName, 3);
						}

						// updateConfigFile rewrites the whole file from the current Global values,
						// so it also records settings changed by earlier messages.
						if (updateConfFile) {
							Output
									.printTrace(
											"Updating config file...", 3);
							updateConfigFile();
						}
						out.println("DONE");
						processed = true;
					}

				} else if (fromClient.contains("checktfaaccess")) {
					// The argument is user:group, and the answer is SUCCESS or FAILED with no
					// DONE. checkuseraccess below makes the same test but answers ACCESS GRANTED
					// only on success, and DONE in every case.
					String[] tempArgs = actionArgs.split(":");
					String userName = tempArgs[0].trim();
					String group = tempArgs[1].trim();
					if (TFAAccessManager.checkUserAccess(userName, group)) {
						out.println("SUCCESS");
					} else {
						out.println("FAILED");
					}
					processed = true;
				} else if (fromClient.contains("checkaccessonremote")) {
					String[] tempArgs = actionArgs.split(":");
					String remoteHost = tempArgs[0].trim();
					String userName = tempArgs[1].trim();
					String group = tempArgs[2].trim();
					if (TFAAccessManager.checkUserAccessOnRemote(remoteHost,
							userName, group)) {
						out.println("SUCCESS");
					} else {
						out.println("FAILED");
					}
					processed = true;
				} else if (fromClient.contains("checkuseraccess")) {
					String[] tempArgs = actionArgs.split(":");
					String userName = tempArgs[0].trim();
					String group = tempArgs[1].trim();
					if (TFAAccessManager.checkUserAccess(userName, group)) {
						out.println("ACCESS GRANTED");
					}
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("defaultusers")) {
					Host h = new Host();
					// The remote step runs only after the local change succeeded, only when the
					// argument is '-c', and only when the client contacted this node.
					// performActionsInRemoteNodes is told which word counts as success on each
					// peer.
					if (TFAAccessManager.addDefaultTFAUsers()) {
						out.println("SUCCESS");
						if (actionArgs.trim().equalsIgnoreCase("-c")
								&& host.equals(h.getHostname().trim())) {
							TFAAccessManager
									.performActionsInRemoteNodes(actionArgs, out,
											"defaultusers", "SUCCESS", "FAIL");
						}
					}
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("listtfausers")) {
					TFAAccessManager.listTFAUsers(out);
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("addtfauser")) {
					Host h = new Host();
					// Fields are flag:user:group:restrict, so four fields are read. Any text
					// containing 'true' in the last field restricts the user, and '-c' in field 0
					// requests the remote step as for defaultusers.
					String[] tempArgs = actionArgs.split(":");
					boolean restrict = false;
					if (tempArgs[3].contains("true")) {
						restrict = true;
					}
					if (TFAAccessManager.addTFAUser(tempArgs[1], tempArgs[2],
							restrict)) {
						out.println("ADDED");
						if (tempArgs[0].trim().equalsIgnoreCase("-c")
								&& host.equals(h.getHostname().trim())) {
							TFAAccessManager
									.performActionsInRemoteNodes(actionArgs, out,
											"addtfauser", "ADDED", "FAIL");
						}
					}
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("unblocktfauser")) {
					Host h = new Host();
					String[] tempArgs = actionArgs.split(":");
					if (TFAAccessManager.unblockTFAUser(tempArgs[1])) {
						out.println("UNBLOCKED");
						if (tempArgs[0].trim().equalsIgnoreCase("-c")
								&& host.equals(h.getHostname().trim())) {
							TFAAccessManager.performActionsInRemoteNodes(
									actionArgs, out, "unblocktfauser",
									"UNBLOCKED", "FAIL");
						}
					}
					out.println("DONE");
					processed = true;

				} else if (fromClient.contains("removetfauser")) {
					Host h = new Host();
					String[] tempArgs = actionArgs.split(":");
					if (TFAAccessManager.removeTFAUser(tempArgs[1])) {
						out.println("REMOVED");
						if (tempArgs[0].trim().equalsIgnoreCase("-c")
								&& host.equals(h.getHostname().trim())) {
							TFAAccessManager
									.performActionsInRemoteNodes(actionArgs, out,
											"removetfauser", "REMOVED", "FAIL");
						}
					}
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("removeallusers")) {
					Host h = new Host();
					if (TFAAccessManager.removeAllTFAUsers()) {
						out.println("REMOVED");
						if (actionArgs.trim().equalsIgnoreCase("-c")
								&& host.equals(h.getHostname().trim())) {
							TFAAccessManager
									.performActionsInRemoteNodes(actionArgs, out,
											"removeallusers", "REMOVED", "FAIL");
						}
					}
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("resettfausers")) {
					Host h = new Host();
					if (TFAAccessManager.resetTFAUsers()) {
						out.println("RESET");
						if (actionArgs.trim().equalsIgnoreCase("-c")
								&& host.equals(h.getHostname().trim())) {
							TFAAccessManager
									.performActionsInRemoteNodes(actionArgs, out,
											"resettfausers", "RESET", "FAIL");
						}
					}
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("updateMaxLogSize")) {
					Host h = new Host();
					String[] tempArgs = actionArgs.split(":");
					// Field 0 is the size in megabytes, converted in int arithmetic: 10 gives
					// 10*1024*1024 = 10485760 bytes, while 2048 or more exceeds the int range and
					// wraps negative. '-c' in field 1 requests the remote update.
					int maxLogSizeMegabytes = Integer.parseInt(tempArgs[0]);
					int maxLogSizeBytes = maxLogSizeMegabytes * 1024 * 1024;
					String localHost = h.getHostname().trim();
					if (TFALogManager.updateTFALogSize(localHost,
							maxLogSizeBytes)) {
						out.println("UPDATED");
						if (tempArgs[1].trim().equalsIgnoreCase("-c")
								&& host.equals(localHost)) {
							TFALogManager.performActionsInRemoteNodes(actionArgs,
									out, "updateMaxLogSize", "UPDATED", "FAIL");
						}
					}
					out.println("DONE");
					processed = true;

				} else if (fromClient.contains("updateMaxLogCount")) {
					Host h = new Host();
					String[] tempArgs = actionArgs.split(":");
					int logCount = Integer.parseInt(tempArgs[0]);
					String localHost = h.getHostname().trim();
					if (TFALogManager.updateTFALogCount(localHost, logCount)) {
						out.println("UPDATED");
						if (tempArgs[1].trim().equalsIgnoreCase("-c")
								&& host.equals(localHost)) {
							TFALogManager.performActionsInRemoteNodes(actionArgs,
									out, "updateMaxLogCount", "UPDATED", "FAIL");
						}
					}
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("changerepository")) {
					boolean proceed = false;
					// The first space-separated word is accepted when it is CURRENT, one of the
					// directories checkForValidity derives, or an existing empty directory.
					// Otherwise FAILED is sent and no Action is stored.
					String[] tempArgs = actionArgs.split(" ");
					String directory = tempArgs[0];

					if (tempArgs[0].equalsIgnoreCase("CURRENT")) {
						proceed = true;
					}
					if (!proceed) {
						proceed = checkForValidity(directory);
					}
					if (!proceed) {
						proceed = isDirectoryEmpty(directory);
					}
					if (proceed == true) {
						new Action(actionName, host, "tfactl",
								actionArgs).store();
						out.println("SUCCESS");
					} else {
						out.println("FAILED");
					}
					processed = true;
				} else if (fromClient.contains("hostsync")) {
					Output.printTrace("Inside hostsync for : " + actionArgs, 3);
					// Registers the host through addHostOnly with the fixed values shown and
					// answers SUCCESS without looking at the outcome.
					TFAHostManager.addHostOnly(actionArgs, "blah", "blah",
							"/blah");
					out.println("SUCCESS");
					processed = true;
				} else if (fromClient.contains("adddom0ip")) {
					Output.printTrace("Inside adddom0ip for : " + actionArgs, 3);
					// A SUCCESS from adding or removing an address sets ODAChecker.isDomIPUpdated.
					// The result string is the reply either way.
					String res = Dom0PrivateNetwork.addIP(actionArgs);
					if (res.equals("SUCCESS"))
						ODAChecker.isDomIPUpdated = true;
					out.println(res);
					processed = true;
				} else if (fromClient.contains("removedom0ip")) {
					Output.printTrace(
							"Inside removedom0ip for : " + actionArgs, 3);
					String res = Dom0PrivateNetwork.removeIP(actionArgs);
					if (res.equals("SUCCESS"))
						ODAChecker.isDomIPUpdated = true;
					out.println(res);
					processed = true;
				} else if (fromClient.contains("ziptracesfordates")) {

					Output.printTrace("We got into ziptracesfordates", 3);
					Action action = new Action(actionName, host,
							"tfactl", actionArgs);
					// The stored Action carries a metadata list with one map,
					// collectionType=manual, which the plain startdiagcollection path does not
					// add.
					List metaDataList = new ArrayList();
					Map dataMap = new HashMap();
					dataMap.put("collectionType", "manual");
					metaDataList.add(dataMap);
					action.setMetadata(metaDataList);
					action.store();
					out.println("SUCCESS");
					processed = true;
				} else if (fromClient.contains("addhost")) {
					Output.printTrace("actionArgs in addhost: " + actionArgs, 3);
					boolean proceed = true;
					String remoteHost = actionArgs;
					// Arguments are host[:fromCommandLine:port]. A port of -1 means look it up: if
					// the host is not yet mapped, the port is fetched with
					// SocketManager.getTFAPort, stored in the shared map and written to the port
					// file. An explicit port is stored the same way.
					if (actionArgs.contains(":")) {
						remoteHost = actionArgs.split(":")[0].trim();
						String invokedFromCmdLine = actionArgs.split(":")[1].trim();
						String remotePort = actionArgs.split(":")[2].trim();

						Output.printTrace("nodeName : " + remoteHost
								+ " remoteport : " + remotePort
                                + " is_commandline : "
								+ invokedFromCmdLine, 3);

						if (remotePort.equals("-1") && 
								!(Global.getPortMapping().containsKey(remoteHost))) {
							String tfaPort = SocketManager
									.getTFAPort(remoteHost);
							if (tfaPort == null) {
								Output
										.printTrace(
												"Could not determine the port on which TFA is running on node "
														+ remoteHost, 3);
								out
										.println("FAILED - Could not determine TFA port");
								proceed = false;
							} else {
								Output.printTrace(
										"Port on which TFA is listening in node "
												+ remoteHost + " : " + tfaPort, 3);
								Map ports = Global.getPortMapping();
								ports.put(remoteHost, new Integer(tfaPort)
										.intValue());
								Properties prop =
									Properties.getInstance();
								prop.writePortMappingToFile(ports);
								Output.printTrace(
										"After determining remotePort, portMapping in Global : "
												+ Global.getPortMapping(), 3);
							}
						}

						else if (!remotePort.equals("-1")) {
							Output.printTrace(
									"Port on which TFA is listening in node "
											+ remoteHost + " : " + remotePort, 3);
							Map ports = Global.getPortMapping();
							ports.put(remoteHost, new Integer(remotePort)
									.intValue());
							Properties prop =
								Properties.getInstance();
							prop.writePortMappingToFile(ports);
							Output.printTrace("portMapping in Global : "
									+ Global.getPortMapping(), 3);
						}

						// From the command line ('1'), the host is added only when this node's
						// cookie matches the peer's. On a mismatch the reply names the peer's
						// tfactl path, built as <home>/bin/tfactl. A home that does not contain
						// 'tfa', such as the 'CONNECTION REFUSED' text, is reported as
						// undetermined.
						if (invokedFromCmdLine.equals("1")) {
							String status = compareCookies(remoteHost);
							Output.printTrace("status of compareCookies "
									+ status, 3);
							if (status.equals("MATCHED")) {
								proceed = true;
							} else if (status.equals("CONNECTION REFUSED")) {
								out
										.println("FAILED - Connection refused");
								proceed = false;
							} else if (status.equals("NOT MATCHED")) {
								String tfaHome = getTFAHome(remoteHost);
								if (tfaHome.contains("tfa") == false) {
									out
											.println("FAILED - Could not determine TFA_HOME in : "
													+ remoteHost);
								} else {
									String remoteTfactlPath = tfaHome
											+ File.separator + "bin"
											+ File.separator + "tfactl";
									Output.printTrace(
											"Remote tfactlpath: "
													+ remoteTfactlPath, 3);
									out
											.println("FAILED - Cookies do not match|"
													+ remoteTfactlPath);
								}
								proceed = false;
							}
						}
					}
					// A host given without colons skips the port and cookie checks and is added
					// directly.
					if (proceed) {
						out.println(TFAHostManager.addHost(remoteHost, "blah",
								"blah", "/blah"));
					}
					processed = true;
				} else if (fromClient.contains("removehost")) {
					// The port mapping entry is keyed by the trimmed name. The updated map is
					// written back to the port file whatever removeHost reported.
					String res = TFAHostManager.removeHost(actionArgs, host);
					Map ports = Global.getPortMapping();
					ports.remove(actionArgs.trim());
					Output.printTrace(
							"updating port mapping after removal of "
									+ actionArgs, 3);
					Output.printTrace("port mapping after removal" + ports, 3);

					Global.setPortMapping(ports);
					Properties prop =
						Properties.getInstance();
					prop.writePortMappingToFile(ports);
					out.println(res);
					processed = true;
				} else if (fromClient.contains("updatehost")) {
					out.println(TFAHostManager.updateHost());
					processed = true;
				} else if (fromClient.contains("sendselfuninstalltohost")) {
					sendSelfUninstallToHosts(out);
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("deletehostfromnode")) {
					String hostToBeDeleted = actionArgs.trim();
					Host h = new Host();

					String localHost = h.getHostname().trim();
					Output
							.printTrace(
									"Received request to delete "
											+ hostToBeDeleted + " from node", 3);
					// Deletes the named host's row by primary key. sendSelfUninstallToHosts sends
					// this with its own name so that each peer drops it.
					EntityStore store = DbManager.getInstance().getEntityStore();
					TFAHostDA hostDA = new TFAHostDA(store);

					boolean deleted = hostDA.pIdx.delete(hostToBeDeleted);
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("gethashkey")) {
					out.println(GPNPProfileXMLReader.getInstance().getHashKey());
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("addcluster")) {
					out.println("SUCCESS");
					processed = true;
				} else if (fromClient.contains("showactionmonitor")) {
					Action.printAll(out, null);
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("getLogDirectory")) {
					StringBuilder sb = new StringBuilder();
					Properties  prop = Properties.getInstance();
					// The reply is the directory followed by '!', then DONE.
					out.println(sb.append(prop.logDir.trim()).append("!").toString());
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("getInventoryLocation")) {
					Host h = new Host();

					String hostname = h.getHostname().trim();
					String remoteHost = actionArgs.trim();
					// The local location is answered directly. Another host's location is fetched
					// through dumpRemoteInventoryLocation, which sends the same request to that
					// host and relays the reply.
					if (hostname.equals(remoteHost)) {
						StringBuilder sb = new StringBuilder();
						Properties  prop = Properties.getInstance();

						out.println(sb.append(prop.inventoryDir.trim()).append(
								"!").toString());
					} else {
						dumpRemoteInventoryLocation(out, remoteHost);
					}
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printrepository")) {
					String nodeList = "";
					// Without arguments the local repository is printed. With arguments only the
					// named node is asked, and only from the node the client contacted.
					if (actionArgs == null)
						RepositoryManager.printRepository(out);
					else
						nodeList = actionArgs.trim();
					Host h = new Host();

					if (host.equals(h.getHostname().trim()))
						dumpRepositoryInAllNodes(out, nodeList);
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printlocationofrepository")) {
					out.println(RepositoryManager.getRepository().getDirectory());
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("getRepositoryLocation")) {
					Host h = new Host();

					String hostname = h.getHostname().trim();
					String remoteHost = actionArgs.trim();
					if (hostname.equals(remoteHost)) {
						out.println(RepositoryManager.getRepository().getDirectory()
								+ "!");
					} else {
						dumpRemoteRepositoryLocation(out, remoteHost);
					}
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printmaxsizeofrepository")) {
					out.println(RepositoryManager
							.getRepository()
							.getMaxSizeMegabytes());
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printactions")) {
					Action.printAll(out, actionArgs);
					Host h = new Host();

					if (host.equals(h.getHostname().trim()))
						dumpActionsInAllNodes(out, actionArgs);
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printOngoingCollections")) {
					Action.getOngoingCollections(out);
					Host h = new Host();

					if (host.equals(h.getHostname().trim()))
						dumpOngoingCollectionsInAllNodes(out);
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printcookie")) {
					Host h = new Host();

					String localHost = h.getHostname().trim();
					TFACookieDA cookieDA = new TFACookieDA();
					// One line, the stored cookie or 'null', then DONE. compareCookies on the
					// asking node keeps the last line before DONE.
					TFACookie cook = cookieDA.pIdx.get(localHost);
					if (cook != null)
						out.println(cook.getCookie());
					else
						out.println("null");
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printtfahome")) {
					String tfaHome = Properties.tfaHome;
					Output.printTrace("Inside print printtfahome " + tfaHome,
							3);
					if (tfaHome != null)
						out.println(tfaHome);
					else
						out.println("");
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printwalletpassword")) {
					Host h = new Host();
					String localHost = h.getHostname().trim();
					TFAWalletDA walletDA  = new TFAWalletDA();
					TFAWallet tfaWallet =
						walletDA.pIdx.get(localHost);
					if (tfaWallet != null)
						out.println(tfaWallet.getWalletPass());
					else
						out.println("null");
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printcollections")) {
					// printCollections writes to the client itself, and its return value is
					// printed as one more line.
					out.println(ZipEntity.printCollections(out));
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printhosts")) {
					Output.printTrace("Print Hosts Requested", 3);
					TFAHost.printAll(out);
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printdom0ip")) {
					Output.printTrace("Print Dom0IP Requested", 3);
					Dom0PrivateNetwork.printAll(out);
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printevents")) {
					// Defaults to one day, 24*60*60 = 86400 seconds. '-since 6h' gives 21600 and
					// '-since 2d' gives 172800; any other suffix leaves the default.
					long timeInSecs = 24*60*60;
					String[] tempArgs = actionArgs.trim().split(" ");

					List cellnamesList = new ArrayList();

					for (int i = 0; i < tempArgs.length; i++) {
						String temp = tempArgs[i].trim();
						if (temp.equalsIgnoreCase("-since")) {
							String timeInput = tempArgs[i + 1];
							String numStr = null;

							if (timeInput.endsWith("h")) {
								numStr = timeInput
										.substring(0, timeInput.indexOf("h"));
								if (numStr != null) {
									int timeInHours = new Integer(numStr)
											.intValue();
									timeInSecs = timeInHours * 60 * 60;
									Output.printTrace("timeInHours "
											+ timeInHours + " diffInSecs "
											+ timeInSecs, 3);
								}
							} else if (timeInput.endsWith("d")) {
								numStr = timeInput
										.substring(0, timeInput.indexOf("d"));
								if (numStr != null) {
									int timeInDays = new Integer(numStr)
											.intValue();
									timeInSecs = timeInDays * 24 * 60 * 60;
									Output.printTrace("timeInDays "
											+ timeInDays + " diffInSecs "
											+ timeInSecs, 3);
								}
							}

						}
						if (temp.equalsIgnoreCase("-cell")) {
							// '-cell all' reads names one per line from internal/cellnames.txt
							// under tfaHome; otherwise the next word is a comma-separated list.
							// Both -since and -cell read the word after them, so each needs a
							// following word.
							if (tempArgs[i + 1].equalsIgnoreCase("all")) {
								String cellnamesFile = Properties.tfaHome
										+ File.separator + "internal"
										+ File.separator + "cellnames.txt";
								File cellnamesLocation = new File(
										cellnamesFile);
								if (cellnamesLocation.exists()) {
									BufferedReader br = null;
									try {
										br = new BufferedReader(new FileReader(
												cellnamesFile));
										String cellName;
										while ((cellName = br.readLine()) != null) {
											cellnamesList.add(cellName.trim());
										}
										br.close();
									} catch (FileNotFoundException f) {
										Output
												.print("MessageHandler : FileNotFoundException encountered in printevents");
									} catch (IOException f) {
										Output
												.print("MessageHandler : IOException encountered in printevents");
									}
								}
							} else {
								String[] splitCellNames = tempArgs[i + 1]
										.split(",");
								for (String cellName : splitCellNames) {
									cellnamesList.add(cellName.trim());
								}
							}
						}
					}

					// The local event lists are printed in this fixed order, each limited to the
					// time window except the parameter list, which takes no window.
					InstanceStartup.printEvents(out, timeInSecs);
					InstanceShutdown.printEvents(out, timeInSecs);
					DatabaseParameter.printEvents(out);
					DatabaseGeneralError.printEvents(out, timeInSecs);
					AlertClusterEviction.printEvents(out, timeInSecs);
					AlertClusterReconfiguration.printEvents(out, timeInSecs);
					Generic.printEvents(out, timeInSecs);
					AdrIncident.printEvents(out, timeInSecs);
					// The cell-based lists are printed only when at least one cell name was
					// collected, after all local lists.
					if (cellnamesList.size() > 0) {
						InstanceStartup.printXMLEvents(out, timeInSecs,
								cellnamesList);
						InstanceShutdown.printXMLEvents(out, timeInSecs,
								cellnamesList);
						DatabaseParameter.printXMLEvents(out, cellnamesList);
						DatabaseGeneralError.printXMLEvents(out, timeInSecs,
								cellnamesList);
						AlertClusterEviction.printXMLEvents(out, timeInSecs,
								cellnamesList);
						AlertClusterReconfiguration.printXMLEvents(out,
								timeInSecs, cellnamesList);
						Generic.printXMLEvents(out, timeInSecs, cellnamesList);
					}
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printstartups")) {
					Output.printTrace("Print Startups Requested", 3);
					InstanceStartup.printAll(out);
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printshutdowns")) {
					Output.printTrace("Print Shutdowns Requested", 3);
					InstanceShutdown.printAll(out);
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printparameters")) {
					Output.printTrace("Print Parameters Requested", 3);
					DatabaseParameter.printAll(out);
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printerrors")) {
					Output.printTrace("Print Errors Requested", 3);
					DatabaseGeneralError.printAll(out);
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printclustereviction")) {
					Output.printTrace("Print Cluster Evictions Requested", 3);
					AlertClusterEviction.printAll(out);
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printclusterreconfig")) {
					Output.printTrace(
							"Print Cluster Reconfigurations Requested", 3);
					AlertClusterReconfiguration.printAll(out);
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printgenericevent")) {
					Output.printTrace("Print Generic Events Requested", 3);
					Generic.printAll(out);
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printadrincidents")) {
					Output.printTrace("Print ADR Incidents Requested", 3);
					AdrIncident.printAll(out);
					out.println("DONE");
					processed = true;

				} else if (fromClient.contains("printinventory") && !fromClient.contains("printinventorymerge")) {
					Output.printTrace("Print Inventory Requested "
							+ actionArgs, 3);
					// A node list other than '' or 'local' goes to dumpInventoryInNodes. The
					// forwarded request has no arguments, so each peer prints only its own
					// inventory.
					if (actionArgs != null && !actionArgs.trim().equals("")
							&& !actionArgs.trim().equals("local"))
					{
						dumpInventoryInNodes(out, actionArgs.trim());
					}
					else
					{
					    TFAInventoryManager.printInventory(out);
					}
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printinventorymerge")) {
					Output.printTrace(
							"Print Inventory For Merge Requested", 3);
					TFAInventoryManager.printInvFilesForMerge(out,
							actionArgs);
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printdirectories")) {
					Output.printTrace("Inside printdirectories "
							+ actionArgs, 3);
					if (actionArgs != null && !actionArgs.trim().equals("") && !actionArgs.trim().equals("local"))
					{
						dumpDirectoriesInNodes(out, actionArgs.trim());
					}
					else
					{
						TFADirectoryManager.dumpDirectories(out);
					}
				
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printinvrunstat")) {
					InventoryRun.print(out);
					Host h = new Host();
					if (host.equals(h.getHostname().trim()))
						dumpInventoryRunStatsInAllNodes(out);
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("lastrediscoveryrun")) {
					if (Global.getPeriodicCheckerThread() != null) {
						Date d = Global.getPeriodicCheckerThread()
								.getLastRediscoveryRun();
						if (d != null)
							out.println(d);
					}
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("printconfig")) {
					Host h = new Host();

					String localHost = h.getHostname().trim();
					Output.printTrace("Print Config Requested " + actionArgs,
							3);
					if (actionArgs != null && !actionArgs.trim().equals("") && !actionArgs.trim().equals("local"))
					{
					    dumpConfigInNodes(out,actionArgs.trim());
					}
					else
					{
						// One '!'-separated line of 18 fields: version, six scan and collection
						// flags, trimming, symlinks, four trace levels, current and maximum
						// repository size in megabytes, hostname, maximum log size in megabytes,
						// and log count. dumpConfigInNodes writes the same order for the local
						// host.
						out.println(Properties.tfaVersion + "!"
								+ Global.isAllowZips() + "!"
								+ Global.isRtScanOn() + "!"
								+ Global.isOdScanOn() + "!"
								+ Global.isRtScanRunning() + "!"
								+ Global.isFireZipsInRT() + "!"
								+ Global.isFireZipsInOD() + "!"
								+ Global.isTrimmingOn() + "!"
								+ Global.createSymLinks + "!"
								+ Global.getInventorytraceLevel() + "!"
								+ Global.getCollectiontraceLevel() + "!"
								+ Global.getScantraceLevel() + "!"
								+ Global.getOthertraceLevel() + "!"
								+ RepositoryManager.getRepository()
								.getCurrentSizeMegabytes() + "!"
								+ RepositoryManager.getRepository()
								.getMaxSizeMegabytes() + "!" + localHost
                                + "!" + Properties.getMaxLogSize()/(1024 * 1024)
                                + "!" + Properties.getMaxLogCount());
					}
					out.println("DONE");
					processed = true;
				} else if(fromClient.contains("printinternalconfig")) {
				    Output.printTrace("Print Internal Config Requested " + actionArgs, 3);
				    out.println("Number of Threads to inventory files in parallel : " 
				    		+ Global.getThreadPoolSizeForInventory() + "\n");
				    out.println("File Count to switch inventory to parallel file processing : "
				    		+ Global.getFileCountInventorySwitch() + "\n");
				    if (Global.isCollectAllDirsByFile())
				    {
				        out.println("Collect All Directories by XML file : ON\n");
				    }
				    else
				    {
				    	out.println("Collect All Directories by XML file : OFF\n");
				    }
				    out.println("DONE");
				    processed = true;
				} else if (fromClient.contains("stop TFAMain")) {
					// ignored here
				} else if (fromClient.contains("printlog")) {
					Host h = new Host();
					String hostname = h.getHostname().trim();
					out.println("Node: " + hostname);
					LogFile.printLog(out);
					if (host.equals(hostname)) {
						printLogInAllNodes(out);
					}
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("validatefiletypepattern")) {
					// An empty string from testFileType means every pattern is valid; otherwise
					// the named file type is reported.
					String fileType = FileTypePatternXMLReader.testFileType();
					if (fileType.equals("")) {
						out.println("Valid FileTypePatternXML");
					} else {
						out
								.println("Invalid FileTypePatternXML. Please check FileType : "
										+ fileType);
					}
					out.println("DONE");
					processed = true;
				} else if (fromClient.contains("taillog")) {
					LogFile.tailLog(out);
					out.println("DONE");
					processed = true;
				}

				else if (!processed) {
					// processed is never reset. An unmatched line gets this reply only while no
					// earlier message in the session has been handled; after that it gets no reply
					// at all.
					out.println("Unknown Action received");
					out.println("FAIL");
				}
			}
			Output.printTrace("MessageHandler : Closing and Exiting", 3);
			// Closing the writer, reader and socket here ends the session for the peer. The
			// finally block closes the socket again, which has no effect on a closed socket.
			out.close();
			in.close();
			socket.close();
		} catch (IOException e) {
			Output
					.print("MessageHandler : IOException in running MessageHandler thread");
			e.printStackTrace();
		} finally {
			try { socket.close(); } catch (IOException e) { }
		}

	}

	/**
	 * Asks every other registered host for checkTFAStatus and copies their replies to the client.
	 * Host rows are read with a read-uncommitted cursor, so the scan does not wait on locks held
	 * by other writers and may see rows not yet committed. An unreachable host yields
	 * 'CheckFAIL!host!-'. An IOException on one host ends the whole scan and is only traced.
	 */
	private void checkTFAMainInAllNodes(PrintWriter outClient) {
		Socket remoteSocket = null;
		PrintWriter printWriterRemote = null;
		BufferedReader in = null;
		String host = null;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		EntityCursor<TFAHost> tfaHosts = null;
		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);

		try {
			tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class)
					.entities(null, cursorConfig);
			// Get each hosts from host on hosts table

			String actionToBePerformed = localHost + ":checkTFAStatus:";

			for (TFAHost hostEntity : tfaHosts) {
				host = hostEntity.getHostname();
				if (!host.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"
							+ host, 3);
					remoteSocket = SocketManager.getSecureSocketConnection(
							host.trim(), Global.getSocketPort(), trustStore,
							trustPassword);
					if (remoteSocket == null) {
						outClient.println("CheckFAIL!" + host + "!" + "-");
						continue;
					}
					printWriterRemote = new PrintWriter(remoteSocket
							.getOutputStream(), true);
					printWriterRemote.println(actionToBePerformed);
					in = new BufferedReader(new InputStreamReader(remoteSocket
							.getInputStream()));
					String inputLine;
					// The peer sets done after its status line and closes the connection, so
					// reading to end of stream collects exactly its reply.
					while ((inputLine = in.readLine()) != null) {
						outClient.println(inputLine);
					}
					in.close();

					if (remoteSocket.isClosed() == false)
						remoteSocket.close();
				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + host, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ host, 1);
			Output
					.print("MessageHandler : IOException in checkTFAMainInAllNodes");
		} finally {
			try {
				// Also reached when the cursor was never opened; the NullPointerException from
				// closing null is swallowed by the catch.
				tfaHosts.close();
			} catch (Exception e) {
				// ignore exception
			}
		}
	}

	/**
	 * Returns the last line of the .pidfile in the internal directory, or null when the file is
	 * missing, empty or unreadable.
	 */
	private String getPidOfTFAMain() {
		String ret = null;
		try {
			BufferedReader in = new BufferedReader(new FileReader(
					Properties.internalDir + File.separator + ".pidfile"));
			String inputLine = null;

			while ((inputLine = in.readLine()) != null) {
				Output.printTrace("Inside getPidOfTFAMain: " + inputLine,
						3);
				ret = inputLine;
			}

			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Prints the directory list of each node in nodeList: 'all' means every registered host, and
	 * anything else is a comma-separated list. '' and 'local' give an empty list and print
	 * nothing. The local host is served in process and the others over sockets, in list order.
	 */
	private void dumpDirectoriesInNodes(PrintWriter outClient, String nodeList) {
		Socket remoteSocket = null;
		PrintWriter printWriterRemote = null;
		BufferedReader in = null;
		String host = null;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		EntityCursor<TFAHost> tfaHosts = null;
		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);

		List nodes = new ArrayList();
		try {
			if (!("".equals(nodeList)) && !("local".equals(nodeList))) {
				if (nodeList.equals("all")) {
					tfaHosts = DbManager.getInstance()
							.getAllEntities(TFAHost.class)
							.entities(null, cursorConfig);
					for (TFAHost hostEntity : tfaHosts) {
						host = hostEntity.getHostname();
						host = host.trim();
						nodes.add(host);
					}

				} else {
					String[] nodeArgs = nodeList.split(",");
					for (String node : nodeArgs) {
						nodes.add(node.trim());
					}
				}
			}

			String actionToBePerformed = localHost + ":printdirectories";

			for (Iterator<String> nodeIT = nodes.iterator(); nodeIT.hasNext();) {
				host = nodeIT.next();

				if (!host.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"
							+ host, 3);
					remoteSocket = SocketManager.getSecureSocketConnection(
							host.trim(), Global.getSocketPort(), trustStore,
							trustPassword);
					if (remoteSocket == null) {
						outClient.println("Connection refused!" + host);
						continue;
					}
					printWriterRemote = new PrintWriter(remoteSocket
							.getOutputStream(), true);
					printWriterRemote.println(actionToBePerformed);
					in = new BufferedReader(new InputStreamReader(remoteSocket
							.getInputStream()));
					String inputLine;
					// The peer's printdirectories branch ends with DONE and keeps its session
					// open, so the relay stops at DONE instead of waiting for end of stream.
					while ((inputLine = in.readLine()) != null
							&& !inputLine.equals("DONE")) {
						outClient.println(inputLine);
					}
					in.close();

					if (remoteSocket.isClosed() == false)
						remoteSocket.close();
				} else {
					TFADirectoryManager.dumpDirectories(outClient);
				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + host, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ host, 1);
			Output
					.print("MessageHandler : IOException in dumpDirectoriesInNodes");
		} finally {
			try {
				if (tfaHosts != null)
					tfaHosts.close();
			} catch (Exception e) {
				// ignore exception
			}
		}

	}
	
	
	/**
	 * Same node selection and relay as dumpDirectoriesInNodes, for printconfig. The local host's
	 * line is built here with the same 18 fields, in the same order, as run's printconfig branch.
	 */
	private void dumpConfigInNodes(PrintWriter outClient, String nodeList) {
		Socket remoteSocket = null;
		PrintWriter printWriterRemote = null;
		BufferedReader in = null;
		String host = null;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		EntityCursor<TFAHost> tfaHosts = null;
		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);

		List nodes = new ArrayList();
		try {
			if (!("".equals(nodeList)) && !("local".equals(nodeList))) {
				if (nodeList.equals("all")) {
					tfaHosts = DbManager.getInstance()
							.getAllEntities(TFAHost.class)
							.entities(null, cursorConfig);
					for (TFAHost hostEntity : tfaHosts) {
						host = hostEntity.getHostname();
						host = host.trim();
						nodes.add(host);
					}

				} else {
					String[] nodeArgs = nodeList.split(",");
					for (String node : nodeArgs) {
						nodes.add(node.trim());
					}
				}
			}

			String actionToBePerformed = localHost + ":printconfig";

			for (Iterator<String> nodeIT = nodes.iterator(); nodeIT.hasNext();) {
				host = nodeIT.next();

				if (!host.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"
							+ host, 3);
					remoteSocket = SocketManager.getSecureSocketConnection(
							host.trim(), Global.getSocketPort(), trustStore,
							trustPassword);
					if (remoteSocket == null) {
						outClient.println("Connection refused!" + host);
						continue;
					}
					printWriterRemote = new PrintWriter(remoteSocket
							.getOutputStream(), true);
					printWriterRemote.println(actionToBePerformed);
					in = new BufferedReader(new InputStreamReader(remoteSocket
							.getInputStream()));
					String inputLine;
					while ((inputLine = in.readLine()) != null
							&& !inputLine.equals("DONE")) {
						outClient.println(inputLine);
					}
					in.close();

					if (remoteSocket.isClosed() == false)
						remoteSocket.close();
				} else {
					outClient.println(Properties.tfaVersion + "!"
							+ Global.isAllowZips() + "!" + Global.isRtScanOn()
							+ "!" + Global.isOdScanOn() + "!"
							+ Global.isRtScanRunning() + "!"
							+ Global.isFireZipsInRT() + "!"
							+ Global.isFireZipsInOD() + "!"
							+ Global.isTrimmingOn() + "!"
							+ Global.createSymLinks + "!"
							+ Global.getInventorytraceLevel() + "!"
							+ Global.getCollectiontraceLevel() + "!"
							+ Global.getScantraceLevel() + "!"
							+ Global.getOthertraceLevel() + "!"
							+ RepositoryManager.getRepository().getCurrentSizeMegabytes()
							+ "!" + RepositoryManager.getRepository().getMaxSizeMegabytes()
							+ "!" + localHost
							+ "!" + Properties.getMaxLogSize()/(1024 * 1024)
							+ "!" + Properties.getMaxLogCount());
				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + host, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ host, 1);
			Output
					.print("MessageHandler : IOException in dumpDirectoriesInNodes");
		} finally {
			try {
				if (tfaHosts != null)
					tfaHosts.close();
			} catch (Exception e) {
				// ignore exception
			}
		}

	}
	
	/**
	 * Prints inventory for the listed nodes, as dumpDirectoriesInNodes does for directories. For
	 * 'all' it then reads cellnames.txt in the internal directory and, for each cell with an
	 * inventory XML file, prints every file entry in it tagged with the cell name.
	 */
	private void dumpInventoryInNodes(PrintWriter outClient, String nodeList) {
		Socket remoteSocket = null;
		PrintWriter printWriterRemote = null;
		BufferedReader in = null;
		String host = null;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		EntityCursor<TFAHost> tfaHosts = null;
		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);

		List nodes = new ArrayList();
		try {
			if (!("".equals(nodeList)) && !("local".equals(nodeList))) {
				if (nodeList.equals("all")) {
					tfaHosts = DbManager.getInstance()
							.getAllEntities(TFAHost.class)
							.entities(null, cursorConfig);
					for (TFAHost hostEntity : tfaHosts) {
						host = hostEntity.getHostname();
						host = host.trim();
						nodes.add(host);
					}

				} else {
					String[] nodeArgs = nodeList.split(",");
					for (String node : nodeArgs) {
						nodes.add(node.trim());
					}
				}
			}

			String actionToBePerformed = localHost + ":printinventory";

			for (Iterator<String> nodeIT = nodes.iterator(); nodeIT.hasNext();) {
				host = nodeIT.next();

				if (!host.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"
							+ host, 3);
					remoteSocket = SocketManager.getSecureSocketConnection(
							host.trim(), Global.getSocketPort(), trustStore,
							trustPassword);
					if (remoteSocket == null) {
						outClient.println("Connection refused!" + host);
						continue;
					}
					printWriterRemote = new PrintWriter(remoteSocket
							.getOutputStream(), true);
					printWriterRemote.println(actionToBePerformed);
					in = new BufferedReader(new InputStreamReader(remoteSocket
							.getInputStream()));
					String inputLine;
					while ((inputLine = in.readLine()) != null
							&& !inputLine.equals("DONE")) {
						outClient.println(inputLine);
					}
					in.close();

					if (remoteSocket.isClosed() == false)
						remoteSocket.close();
				} else {
					TFAInventoryManager.printInventory(outClient);
				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + host, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ host, 1);
			Output
					.print("MessageHandler : IOException in dumpDirectoriesInAllNodes");
		} finally {
			try {
				if (tfaHosts != null)
					tfaHosts.close();
			} catch (Exception e) {
				// ignore exception
			}
		}

		if (nodeList.equals("all"))
        {
            List cellnamesList = new ArrayList();
            String cellnamesFile = Properties.internalDir
                    + File.separator + "cellnames.txt";
            File cellnamesLocation = new File(cellnamesFile);
            if (cellnamesLocation.exists()) 
            {
                BufferedReader br = null;
                try 
                {
                    br = new BufferedReader(
                            new FileReader(cellnamesFile));
                    String cellName;
                    while ((cellName = br.readLine()) != null) 
                    {
                        cellnamesList.add(cellName.trim());
                    }
                    br.close();

                    if (cellnamesList.size() > 0) 
                    {
                        Output.printTrace("No of cells : "
                                + cellnamesList.size(), 3);
                        for (Iterator<String> i = cellnamesList
                                .iterator(); i.hasNext();) 
                        {
                            cellName = i.next();
                            // Cell 'c1' reads <inventoryDir>/inventory_c1.xml; cells without that
                            // file are skipped without output.
                            String inventoryXMLFile = Properties.inventoryDir
                                    + File.separator + "inventory_"
                                    + cellName + ".xml";
                            File xmlFile = new File(inventoryXMLFile);
                            if (xmlFile.exists()) 
                            {
                                Output.printTrace(
                                                "Inventory File exists : "
                                                        + inventoryXMLFile,
                                                3);
                                CreateFileEntitiesFromXml fileEnts = new CreateFileEntitiesFromXml(
                                       inventoryXMLFile);
                                List<FileEntity> fileEntities = fileEnts.getFileEntities();
                                for (FileEntity fe : fileEntities) {
                                		fe.printFileDetails(outClient,cellName);
                                }
                            }
                        }
                    }
                } 
                catch (FileNotFoundException f) 
                {
                    Output.print("MessageHandler : FileNotFoundException encountered in printinventory");
                } 
                catch (IOException f) 
                {
                    Output.print("MessageHandler : IOException encountered in printinventory");
                }

        	}
        }
    }

	
	/**
	 * Relays printOngoingCollections to every other registered host; the caller prints the local
	 * list before this runs.
	 */
	private void dumpOngoingCollectionsInAllNodes(PrintWriter outClient) {
		Socket remoteSocket = null;
		PrintWriter printWriterRemote = null;
		BufferedReader in = null;
		String host = null;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		EntityCursor<TFAHost> tfaHosts = null;
		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);

		try {
			tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class)
					.entities(null, cursorConfig);
			// Get each hosts from host on hosts table

			String actionToBePerformed = localHost + ":printOngoingCollections";

			for (TFAHost hostEntity : tfaHosts) {
				host = hostEntity.getHostname();
				if (!host.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"
							+ host, 3);
					remoteSocket = SocketManager.getSecureSocketConnection(
							host.trim(), Global.getSocketPort(), trustStore,
							trustPassword);
					if (remoteSocket == null) {
						outClient.println("Connection refused!" + host);
						continue;
					}
					printWriterRemote = new PrintWriter(remoteSocket
							.getOutputStream(), true);
					printWriterRemote.println(actionToBePerformed);
					in = new BufferedReader(new InputStreamReader(remoteSocket
							.getInputStream()));
					String inputLine;
					while ((inputLine = in.readLine()) != null
							&& !inputLine.equals("DONE")) {
						outClient.println(inputLine);
					}
					in.close();

					if (remoteSocket.isClosed() == false)
						remoteSocket.close();
				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + host, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ host, 1);
			Output
					.print("MessageHandler : IOException in dumpOngoingCollectionsInAllNodes");
		} finally {
			try {
				tfaHosts.close();
			} catch (Exception e) {
				// ignore exception
			}
		}

	}

	/**
	 * Relays printactions with the same arguments, or the bare action when actionArgs is null, to
	 * every other registered host, so peers filter their action lists the same way the local print
	 * did.
	 */
	private void dumpActionsInAllNodes(PrintWriter outClient, String actionArgs) {
		Socket remoteSocket = null;
		PrintWriter printWriterRemote = null;
		BufferedReader in = null;
		String host = null;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		EntityCursor<TFAHost> tfaHosts = null;
		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);

		try {
			tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class)
					.entities(null, cursorConfig);
			// Get each hosts from host on hosts table
			String actionToBePerformed = localHost + ":printactions:"
					+ actionArgs;
			if (actionArgs == null)
				actionToBePerformed = localHost + ":printactions";
			for (TFAHost hostEntity : tfaHosts) {
				host = hostEntity.getHostname();
				if (!host.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"
							+ host, 3);
					remoteSocket = SocketManager.getSecureSocketConnection(
							host.trim(), Global.getSocketPort(), trustStore,
							trustPassword);
					if (remoteSocket == null) {
						outClient.println("Connection refused!" + host);
						continue;
					}
					printWriterRemote = new PrintWriter(remoteSocket
							.getOutputStream(), true);

					printWriterRemote.println(actionToBePerformed);
					in = new BufferedReader(new InputStreamReader(remoteSocket
							.getInputStream()));
					String inputLine;
					while ((inputLine = in.readLine()) != null
							&& !inputLine.equals("DONE")) {
						outClient.println(inputLine);
					}
					in.close();

					if (remoteSocket.isClosed() == false)
						remoteSocket.close();
				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + host, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ host, 1);
			Output
					.print("MessageHandler : IOException in dumpActionsInAllNodes");
		} finally {
			try {
				tfaHosts.close();
			} catch (Exception e) {
				// ignore exception
			}
		}

	}

	/**
	 * With nodeName empty, asks every other registered host for its repository. With a node name,
	 * the first host row is replaced by that name, one request is made to it, and the loop then
	 * breaks.
	 */
	private void dumpRepositoryInAllNodes(PrintWriter outClient,
			String nodeName) {
		Socket remoteSocket = null;
		PrintWriter printWriterRemote = null;
		BufferedReader in = null;
		String host = null;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		EntityCursor<TFAHost> tfaHosts = null;
		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);

		try {
			tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class)
					.entities(null, cursorConfig);
			// Get each hosts from host on hosts table

			String actionToBePerformed = localHost + ":printrepository";
			for (TFAHost hostEntity : tfaHosts) {
				host = hostEntity.getHostname();
				if (!host.equalsIgnoreCase(localHost) || !nodeName.equals("")) {
					if (!nodeName.equals(""))
						host = nodeName;
					Output.printTrace("Making Socket connection to :"
							+ host, 3);
					remoteSocket = SocketManager.getSecureSocketConnection(
							host.trim(), Global.getSocketPort(), trustStore,
							trustPassword);
					if (remoteSocket == null) {
						outClient.println("Connection refused!" + host);
						continue;
					}
					printWriterRemote = new PrintWriter(remoteSocket
							.getOutputStream(), true);

					printWriterRemote.println(actionToBePerformed);
					in = new BufferedReader(new InputStreamReader(remoteSocket
							.getInputStream()));
					String inputLine;
					while ((inputLine = in.readLine()) != null
							&& !inputLine.equals("DONE")) {
						outClient.println(inputLine);
					}
					in.close();

					if (remoteSocket.isClosed() == false)
						remoteSocket.close();
					if (!nodeName.equals(""))
						break;
				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + host, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ host, 1);
			Output
					.print("MessageHandler : IOException in dumpRepositoryInAllNodes");
		} finally {
			try {
				tfaHosts.close();
			} catch (Exception e) {
				// ignore exception
			}
		}

	}

	/**
	 * Asks remoteHost for getInventoryLocation and names remoteHost itself as the subject, so the
	 * peer answers locally; lines are relayed until DONE. Nothing is sent for the local host, and
	 * a refused connection writes 'Connection refused!' followed by the host.
	 */
	private void dumpRemoteInventoryLocation(PrintWriter outClient,
			String remoteHost) {
		Socket remoteSocket = null;
		PrintWriter printWriterRemote = null;
		BufferedReader in = null;
		String host = null;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		try {
			String actionToBePerformed = localHost + ":getInventoryLocation:"
					+ remoteHost;
			host = remoteHost;
			if (!host.equals(localHost)) {
				Output.printTrace("Making Socket connection to :" + host,
						3);
				remoteSocket = SocketManager.getSecureSocketConnection(host
						.trim(), Global.getSocketPort(), trustStore,
						trustPassword);
				if (remoteSocket != null) {
					printWriterRemote = new PrintWriter(remoteSocket
							.getOutputStream(), true);
					printWriterRemote.println(actionToBePerformed);
					in = new BufferedReader(new InputStreamReader(remoteSocket
							.getInputStream()));
					String inputLine;
					while ((inputLine = in.readLine()) != null
							&& !inputLine.equals("DONE")) {
						outClient.println(inputLine);
					}
					in.close();
					if (remoteSocket.isClosed() == false)
						remoteSocket.close();
				} else {
					outClient.println("Connection refused!" + host);
					return;
				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + host, 1);
		} catch (IOException e) {
			Output
					.printTrace("Couldn't get I/O for the connection to Host : "
							+ host, 1);
			Output
					.print("MessageHandler : IOException in dumpRemoteInventoryLocation");
		}

	}

	/**
	 * Same exchange as dumpRemoteInventoryLocation, for the repository location.
	 */
	private void dumpRemoteRepositoryLocation(PrintWriter outClient,
			String remoteHost) {
		Socket remoteSocket = null;
		PrintWriter printWriterRemote = null;
		BufferedReader in = null;
		String host = null;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		try {
			String actionToBePerformed = localHost + ":getRepositoryLocation:"
					+ remoteHost;
			host = remoteHost;
			if (!host.equals(localHost)) {
				Output.printTrace("Making Socket connection to :" + host,
						3);
				remoteSocket = SocketManager.getSecureSocketConnection(host
						.trim(), Global.getSocketPort(), trustStore,
						trustPassword);
				if (remoteSocket != null) {
					printWriterRemote = new PrintWriter(remoteSocket
							.getOutputStream(), true);
					printWriterRemote.println(actionToBePerformed);
					in = new BufferedReader(new InputStreamReader(remoteSocket
							.getInputStream()));
					String inputLine;
					while ((inputLine = in.readLine()) != null
							&& !inputLine.equals("DONE")) {
						outClient.println(inputLine);
					}
					in.close();
					if (remoteSocket.isClosed() == false)
						remoteSocket.close();
				} else {
					outClient.println("Connection refused!" + host);
					return;
				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + host, 1);
		} catch (IOException e) {
			Output
					.printTrace("Couldn't get I/O for the connection to Host : "
							+ host, 1);
			Output
					.print("MessageHandler : IOException in dumpRemoteRepositoryLocation");
		}

	}

	/**
	 * Relays printinvrunstat to every other registered host, after the caller has printed the
	 * local statistics.
	 */
	private void dumpInventoryRunStatsInAllNodes(PrintWriter outClient) {
		Socket remoteSocket = null;
		PrintWriter printWriterRemote = null;
		BufferedReader in = null;
		String host = null;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		EntityCursor<TFAHost> tfaHosts = null;
		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);

		try {
			tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class)
					.entities(null, cursorConfig);
			// Get each hosts from host on hosts table

			String actionToBePerformed = localHost + ":printinvrunstat";

			for (TFAHost hostEntity : tfaHosts) {
				host = hostEntity.getHostname();
				if (!host.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"
							+ host, 3);
					remoteSocket = SocketManager.getSecureSocketConnection(
							host.trim(), Global.getSocketPort(), trustStore,
							trustPassword);
					if (remoteSocket == null) {
						outClient.println("Connection refused!" + host);
						continue;
					}
					printWriterRemote = new PrintWriter(remoteSocket
							.getOutputStream(), true);

					printWriterRemote.println(actionToBePerformed);
					in = new BufferedReader(new InputStreamReader(remoteSocket
							.getInputStream()));
					String inputLine;
					while ((inputLine = in.readLine()) != null
							&& !inputLine.equals("DONE")) {
						outClient.println(inputLine);
					}
					in.close();

					if (remoteSocket.isClosed() == false)
						remoteSocket.close();
				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + host, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ host, 1);
			Output
					.print("MessageHandler : IOException in dumpInventoryRunStatsInAllNodes");
		} finally {
			try {
				tfaHosts.close();
			} catch (Exception e) {
				// ignore exception
			}
		}

	}

	/**
	 * Sends 'localHost:setconfig:flags' to every other registered host and relays each reply until
	 * DONE. Because the sender's name is in the host field, peers apply the setting locally and do
	 * not relay it again.
	 */
	private void setConfigInAllNodes(PrintWriter outClient, String flags) {
		Socket remoteSocket = null;
		PrintWriter printWriterRemote = null;
		BufferedReader in = null;
		String host = null;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		EntityCursor<TFAHost> tfaHosts = null;
		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);

		try {
			tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class)
					.entities(null, cursorConfig);
			// Get each hosts from host on hosts table

			String actionToBePerformed = localHost + ":setconfig:" + flags;
			for (TFAHost hostEntity : tfaHosts) {
				host = hostEntity.getHostname();
				if (!host.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"
							+ host, 3);
					remoteSocket = SocketManager.getSecureSocketConnection(
							host.trim(), Global.getSocketPort(), trustStore,
							trustPassword);
					if (remoteSocket == null) {
						outClient.println("Connection refused!" + host);
						continue;
					}
					printWriterRemote = new PrintWriter(remoteSocket
							.getOutputStream(), true);

					printWriterRemote.println(actionToBePerformed);
					in = new BufferedReader(new InputStreamReader(remoteSocket
							.getInputStream()));
					String inputLine;
					while ((inputLine = in.readLine()) != null
							&& !inputLine.equals("DONE")) {
						outClient.println(inputLine);
					}
					in.close();

					if (remoteSocket.isClosed() == false)
						remoteSocket.close();
				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + host, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ host, 1);
			Output
					.print("MessageHandler : IOException in setConfigInAllNodes");
		} finally {
			try {
				tfaHosts.close();
			} catch (Exception e) {
				// ignore exception
			}
		}

	}

	/**
	 * Relays printlog to every other registered host. Each peer starts its log with a 'Node:'
	 * line, so the sections can be told apart.
	 */
	private void printLogInAllNodes(PrintWriter outClient) {
		Socket remoteSocket = null;
		PrintWriter printWriterRemote = null;
		BufferedReader in = null;
		String host = null;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		EntityCursor<TFAHost> tfaHosts = null;
		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);

		try {
			tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class)
					.entities(null, cursorConfig);
			// Get each hosts from host on hosts table

			String actionToBePerformed = localHost + ":printlog";
			for (TFAHost hostEntity : tfaHosts) {
				host = hostEntity.getHostname();
				if (!host.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"
							+ host, 3);
					remoteSocket = SocketManager.getSecureSocketConnection(
							host.trim(), Global.getSocketPort(), trustStore,
							trustPassword);
					if (remoteSocket == null) {
						outClient.println("Connection refused!" + host);
						continue;
					}
					printWriterRemote = new PrintWriter(remoteSocket
							.getOutputStream(), true);

					printWriterRemote.println(actionToBePerformed);
					in = new BufferedReader(new InputStreamReader(remoteSocket
							.getInputStream()));
					String inputLine;
					while ((inputLine = in.readLine()) != null
							&& !inputLine.equals("DONE")) {
						outClient.println(inputLine);
					}
					in.close();

					if (remoteSocket.isClosed() == false)
						remoteSocket.close();
				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + host, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ host, 1);
			Output
					.print("MessageHandler : IOException in printLogInAllNodes");
		} finally {
			try {
				tfaHosts.close();
			} catch (Exception e) {
				// ignore exception
			}
		}
	}

	/**
	 * Forwards the search to every other registered host named in field 7 of searchArgs, or to all
	 * of them when that field is empty, and relays results until DONE. A host whose connection is
	 * refused gets an error banner in the output and is skipped.
	 */
	private void doSearchInAllNodes(PrintWriter outClient, String searchArgs) {
		Socket remoteSocket = null;
		PrintWriter printWriterRemote = null;
		BufferedReader in = null;
		String host = null;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		EntityCursor<TFAHost> tfaHosts = null;
		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);

		try {
			tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class)
					.entities(null, cursorConfig);
			// Get each hosts from host on hosts table
			String actionToBePerformed = localHost + ":searchusingtnt:"
					+ searchArgs;

			if (searchArgs == null) {
				actionToBePerformed = localHost + ":searchusingtnt";
			}
			boolean proceed = true;

			// The node filter is a substring test on this field; a field 'n1,n2' admits hosts n1
			// and n2.
			String node = searchArgs.split("~")[7].trim();
			for (TFAHost hostEntity : tfaHosts) {
				host = hostEntity.getHostname();
				proceed = true;

				if (node.equals("") == false
						&& (node.indexOf(host) < 0)) {
					proceed = false;
				}

				if (!host.equalsIgnoreCase(localHost) && (proceed == true)) {
					Output.printTrace("Making Socket connection to :"
							+ host, 3);
					remoteSocket = SocketManager.getSecureSocketConnection(
							host.trim(), Global.getSocketPort(), trustStore,
							trustPassword);
					if (remoteSocket == null) {
						outClient.println("\n\nERROR : Skipping analysis"
								+ " on the host " + host
								+ " as TFA is down !\n\n");
						continue;
					}
					printWriterRemote = new PrintWriter(remoteSocket
							.getOutputStream(), true);

					printWriterRemote.println(actionToBePerformed);
					in = new BufferedReader(new InputStreamReader(remoteSocket
							.getInputStream()));
					String inputLine;
					while ((inputLine = in.readLine()) != null
							&& !inputLine.equals("DONE")) {
						outClient.println(inputLine);
					}
					in.close();

					if (remoteSocket.isClosed() == false)
						remoteSocket.close();
				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + host, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ host, 1);
			Output
					.print("MessageHandler : IOException in doSearchInAllNodes");
		} finally {
			try {
				tfaHosts.close();
			} catch (Exception e) {
				// ignore exception
			}
		}

	}

	/**
	 * Overwrites the cookies file with the current cookie from Properties as its only content. An
	 * IOException is only logged.
	 */
	private void updateCookieFile() {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(
					Properties.cookiesFile));
			Properties  prop =
				Properties.getInstance();
			out.write(prop.getTFACookie());
			out.close();
		} catch (IOException e) {
			Output
					.print("MessageHandler : IOException while updating cookie file");
		}
	}

	/**
	 * Puts a TFACookie record keyed by the local hostname, holding the cookie from Properties; the
	 * put replaces any existing record with that key.
	 */
	private void updateCookieInBdb() {
		Host h = new Host();

		String localHost = h.getHostname().trim();
		TFACookie cookie = new TFACookie(localHost);
		Properties  prop =
			Properties.getInstance();
		cookie.setCookie(prop.getTFACookie());
		TFACookieDA cookieDA = new TFACookieDA();
		cookieDA.pIdx.put(cookie);
	}

	/**
	 * Replaces the build version file's content with the given text. An IOException is only
	 * logged.
	 */
	private void updateBuildFile(String buildVersion) {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(
					Properties.buildVersionFile));
			out.write(buildVersion);
			out.close();
		} catch (IOException e) {
			Output
					.print("MessageHandler : IOException while updating build file");
		}
	}

	/**
	 * Returns the last line of the build version file, trimmed. A missing file or a read error
	 * gives ''.
	 */
	private String getBuildVersion() {
		Output.printTrace("Reading build version file....", 3);

		String buildVersion = "";
		File file = new File(Properties.buildVersionFile);
		if (file.exists() == false) {
			return buildVersion;
		}

		try {
			BufferedReader newin = new BufferedReader(new FileReader(
					Properties.buildVersionFile));

			String inputLineByLine = null;

			while ((inputLineByLine = newin.readLine()) != null) {
				buildVersion = inputLineByLine.trim();
			}
			newin.close();

		} catch (Exception e) {
			Output
					.print("MessageHandler : IOException while reading build file");
		}
		return buildVersion;
	}

	/**
	 * Rewrites the config file in full from current Global values as nine name=value lines, so the
	 * file shows all in-memory settings at the moment of the call, not only the one just changed.
	 */
	private void updateConfigFile() {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(
					Properties.configFile));
			writer.write("rtscan=" + Global.isRtScanOn() + "\n");
			writer.write("odscan=" + Global.isOdScanOn() + "\n");
			writer.write("tracelevel=" + Global.getTraceLevel() + "\n");
			writer.write("trimfiles=" + Global.isTrimmingOn() + "\n");
			writer.write("firediagcollect=" + Global.isAllowZips() + "\n");
			writer
					.write("firediagcollectOD=" + Global.isFireZipsInOD()
							+ "\n");
			writer
					.write("firediagcollectRT=" + Global.isFireZipsInRT()
							+ "\n");
			writer.write("minTimeForAutoDiagCollection="
					+ Global.getMinTimeForAutoDiagCollection() + "\n");
			writer.write("collectAllDirsByFile=" + Global.isCollectAllDirsByFile() + "\n");
			writer.close();
		} catch (IOException e) {
			Output
					.print("MessageHandler : IOException while updating config file");

		}
	}

	/**
	 * Collects the directories a repository may move to and tests whether repositoryDir is one of
	 * them, after dropping one trailing separator. Each stored zip's full path adds its
	 * grandparent directory, so '/repo/c1/a.zip' adds '/repo'. One more default is added based on
	 * the install and node type.
	 */
	private boolean checkForValidity(String repositoryDir) {
		boolean validity = false;
		Set repositoryDirs = new HashSet();
		EntityCursor<ZipEntity> zipReadyForTransfer = null;
		zipReadyForTransfer = DbManager.getInstance().getAllEntities(
				ZipEntity.class).entities();
		for (ZipEntity z : zipReadyForTransfer) {
			String fileNameFull = z.getFileNameFull();
			if (fileNameFull.contains(File.separator)) {
				String dir = fileNameFull.substring(0, fileNameFull
						.lastIndexOf(File.separator));
				dir = dir
						.substring(0, dir.lastIndexOf(File.separator));
				repositoryDirs.add(dir);
			}
		}
		zipReadyForTransfer.close();

		Properties  prop =
			Properties.getInstance();
		if (prop.getInstallType().equals("GI")) {
			if (Properties.getOracleBase() != null) {
				// For GI installs the default is <base>/tfa/repository when Properties has a base
				// directory. Otherwise it sits two levels above tfaHome:
				// '/u01/app/tfa/node1/tfa_home' gives '/u01/app/tfa/repository'.
				repositoryDirs.add(prop.getOracleBase()
						+ File.separator + "tfa" + File.separator
						+ "repository");
			} else {
				String repositoryDirName = Properties.tfaHome;
				repositoryDirName = repositoryDirName.substring(0,
						repositoryDirName.substring(0,
								repositoryDirName
										.lastIndexOf(File.separator))
								.lastIndexOf(File.separator));
				repositoryDirs.add(repositoryDirName + File.separator
						+ "repository");
			}
		}

		else if (prop.getNodeType().equals("ODA")
				|| prop.getNodeType().equals("ODADom0")
				|| prop.getNodeType().equals("ODAVMGuest")) {
			// For the three ODA node types the default is <tfaHome>/repository.
			repositoryDirs.add(Properties.tfaHome + File.separator
					+ "repository");
		} else {
			Host host = new Host();
			// Otherwise, a tfaHome that contains this hostname uses the two-levels-up form shown
			// for GI, and any other tfaHome uses <tfaHome>/repository.
			if (Properties.tfaHome.contains(host.getHostname().trim())) {
				String repositoryDirName = Properties.tfaHome;
				repositoryDirName = repositoryDirName.substring(0,
						repositoryDirName.substring(0,
								repositoryDirName
										.lastIndexOf(File.separator))
								.lastIndexOf(File.separator));
				repositoryDirs.add(repositoryDirName + File.separator
						+ "repository");
			}

			else
				repositoryDirs.add(Properties.tfaHome + File.separator
						+ "repository");
		}

		Output.printTrace("Valid directories for repository : "
				+ repositoryDirs, 3);
		if (repositoryDir.endsWith(File.separator))
			repositoryDir = repositoryDir.substring(0, repositoryDir.length()
					- 1);
		if (repositoryDirs.contains(repositoryDir)) {
			validity = true;
		}
		Output.printTrace("Output of validity : " + validity, 3);
		return validity;
	}

	/**
	 * True only for an existing directory with no entries; a missing path or a plain file gives
	 * false.
	 */
	private boolean isDirectoryEmpty(String directory) {
		boolean empty = false;
		File dir = new File(directory);
		if (dir.isDirectory()) {
			if (dir.list().length == 0) {
				empty = true;
			}
		}
		return empty;
	}

	/**
	 * Fetches the peer's cookie through printcookie and compares it with this node's cookie from
	 * Properties. The result is MATCHED on a match, or CONNECTION REFUSED when no socket could be
	 * made. Every other case gives NOT MATCHED, including I/O errors and a remoteHost equal to the
	 * local host, for which no request is sent.
	 */
	private String compareCookies(String remoteHost) {
		String cookies = "NOT MATCHED";
		Socket remoteSocket = null;
		PrintWriter printWriterRemote = null;
		BufferedReader in = null;
		String host = null;
		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		Host h = new Host();

		String localHost = h.getHostname().trim();
		Output.printTrace("Comparing cookies of " + localHost + " with "
				+ remoteHost, 3);
		String actionToBePerformed = localHost + ":printcookie";
		String remoteCookie = null;
		try {
			if (!remoteHost.equalsIgnoreCase(localHost)) {
				Output.printTrace("Making Socket connection to :"
						+ remoteHost, 3);
				remoteSocket = SocketManager.getSecureSocketConnection(
						remoteHost.trim(), Global.getSocketPort(), trustStore,
						trustPassword);
				if (remoteSocket == null) {
					Output.print("Connection refused by " + remoteHost);
					return "CONNECTION REFUSED";
				}

				printWriterRemote = new PrintWriter(remoteSocket
						.getOutputStream(), true);
				printWriterRemote.println(actionToBePerformed);
				in = new BufferedReader(new InputStreamReader(remoteSocket
						.getInputStream()));
				String inputLine;
				while ((inputLine = in.readLine()) != null
						&& !inputLine.equals("DONE")) {
					// Keeps the last line before DONE; the peer sends one line, the cookie or
					// 'null'.
					remoteCookie = inputLine;
				}
				in.close();

				if (remoteSocket.isClosed() == false)
					remoteSocket.close();
			}

		} catch (UnknownHostException e) {
			Output.print("Unknown host: " + remoteHost);
		} catch (IOException e) {
			Output
					.print("MessageHandler : IOException while comparing cookies");
		}

		prop =
			Properties.getInstance();
		String tfaCookie = prop.getTFACookie();

		if (remoteCookie != null && remoteCookie.equals(tfaCookie)) {
			cookies = "MATCHED";
		}

		return cookies;

	}

	/**
	 * Asks hostname for printtfahome and joins the reply lines before DONE or FAIL with no
	 * separators. Returns '' for the local host or when nothing arrives, and the text 'CONNECTION
	 * REFUSED' when no socket could be opened.
	 */
	public String getTFAHome(String hostname) {
		String tfaHome = "";
		Socket remoteSocket = null;
		PrintWriter printWriterRemote = null;
		BufferedReader in = null;
		String host = null;
		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		String actionToBePerformed = localHost + ":printtfahome";
		try {
			if (!hostname.equalsIgnoreCase(localHost)) {
				Output.printTrace("Making Socket connection to :"
						+ hostname, 3);
				remoteSocket = SocketManager.getSecureSocketConnection(
						hostname.trim(), Global.getSocketPort(), trustStore,
						trustPassword);
				if (remoteSocket == null) {
					Output.print("Connection refused by " + hostname);
					return "CONNECTION REFUSED";
				}

				printWriterRemote = new PrintWriter(remoteSocket
						.getOutputStream(), true);
				printWriterRemote.println(actionToBePerformed);
				in = new BufferedReader(new InputStreamReader(remoteSocket
						.getInputStream()));
				String inputLine;
				while ((inputLine = in.readLine()) != null
						&& (!(inputLine.equals("DONE")) && !(inputLine
								.equals("FAIL")))) {
					tfaHome = tfaHome + inputLine;
				}
				in.close();

				if (remoteSocket.isClosed() == false)
					remoteSocket.close();
			}

		} catch (UnknownHostException e) {
			Output.print("Unknown host: " + hostname);
		} catch (IOException e) {
			Output.print("MessageHandler : IOException while getTFAHome");
		}
		Output.printTrace("tfahome: " + tfaHome, 3);
		return tfaHome;

	}

	/**
	 * True when the directory mappings hold the name in all lower or all upper case: input 'Db1'
	 * matches a mapping stored as 'db1' or 'DB1'. The input is trimmed first.
	 */
	private boolean checkDbExistance(String tempDbName) {
		String dbName = tempDbName.trim();
		Output.printTrace("Checking for existance of database : " + dbName,
				3);
		boolean dbExists = false;
		DirectoryMappings d = DirectoryMappings.getInstance();
		Vector dirs = d.getDirectories();
		Set dbNames = new HashSet();
		for (Iterator iter = dirs.iterator(); iter.hasNext();) {
			DirectoryMappingType dmt = (DirectoryMappingType) iter.next();
			dbNames.add(dmt.database);
		}

		if (dbNames.contains(dbName.toLowerCase())
				|| dbNames.contains(dbName.toUpperCase())) {
			dbExists = true;
		}
		Output.printTrace("Database exists : " + dbExists, 3);
		return dbExists;
	}

	/**
	 * Announces src to desHost as 'localHost:zipreadyfortransfer:<dest>:<src>:<length>' with
	 * absolute paths, then returns without waiting; desHost pulls the bytes with startziptransfer.
	 * A refused connection is reported to the client, and other exceptions are only logged.
	 */
	private void initiateZipTransfer(File src, File dest, String desHost,
			PrintWriter outClient) {
		Socket desSocket = null;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		String actionToBePerformed = localHost + ":zipreadyfortransfer:"
				+ dest.getAbsolutePath() + ":" + src.getAbsolutePath() + ":"
				+ src.length();
		String trustStore = Properties.getInstance().trustStore;
		String trustPassword = Properties.getInstance().trustStorePassword;
		PrintWriter printWriterRemote = null;

		try {
			Output.printTrace("Making secure socket connection to "
					+ desHost, 3);
			Output.printTrace(
					"Sending message that file is ready for transfer "
							+ dest.getAbsolutePath(), 3);
			desSocket = SocketManager.getSecureSocketConnection(desHost.trim(),
					Global.getSocketPort(), trustStore, trustPassword);
			if (desSocket == null) {
				outClient.println("Connection refused!" + desHost);
				return;
			}

			printWriterRemote = new PrintWriter(desSocket.getOutputStream(),
					true);

			printWriterRemote.println(actionToBePerformed);

		} catch (Exception e) {
			Output
					.print("MessageHandler : Exception in sending message that file is ready for transfer");
		}

		return;

	}

	/**
	 * Asks srcHost for srcFile with startziptransfer over a new connection and writes what arrives
	 * to destFile, stopping at end of stream or after zipSize bytes. For example, zipSize 20000
	 * reads 8192, 8192 and 3616 bytes, and the break at exactly 20000 avoids another read, which
	 * would block because the sender keeps its session open.
	 */
	private void receiveFileFromNode(String destFile, String srcFile,
			String zipSize, String srcHost) {
		Socket srcSocket = null;
		PrintWriter printWriter = null;

		// send request across servers
		try {
			Host h = new Host();

			String desHost = h.getHostname().trim();
			String actionToBePerformed = desHost + ":startziptransfer:"
					+ srcFile + ":" + zipSize;
			String trustStore = Properties.getInstance().trustStore;
			String trustPassword = Properties.getInstance().trustStorePassword;
			srcSocket = SocketManager.getSecureSocketConnection(srcHost.trim(),
					Global.getSocketPort(), trustStore, trustPassword);
			if (srcSocket != null) {

				InputStream inputStream = srcSocket.getInputStream();

				Output.printTrace("Requesting " + srcHost
						+ " to start file transfer from " + srcFile, 3);
				printWriter = new PrintWriter(srcSocket.getOutputStream(), true);
				printWriter.println(actionToBePerformed);
				Output.printTrace("Reading from socket input stream of "
						+ srcHost + " to " + destFile, 3);
				byte byteArray[] = new byte[8192];
				FileOutputStream fout = new FileOutputStream(destFile);
				BufferedOutputStream bos = new BufferedOutputStream(fout);
				int bytesRead;
				int current = 0;
				while ((bytesRead = inputStream.read(byteArray)) != -1
						&& Long.valueOf(zipSize) > current) 
				{
					bos.write(byteArray, 0, bytesRead);
					bos.flush();
					current += bytesRead;
					if (current == Long.valueOf(zipSize))
						break;
				}
				Output
						.printTrace("Total number of bytes written = "
								+ current, 3);
				bos.close();
			} else {
				Output.printTrace("Unable to connect to " + srcHost, 3);
			}
		} catch (Exception e) {
			Output
					.print("MessageHandler : Exception in receiving file from remote node");
		}
	}

	/**
	 * Sends 'localHost:runcommandinhost:command' to desHost and relays the output lines until
	 * DONE. Every exception is ignored, so a failure after connecting shows up only as missing
	 * output.
	 */
	private void sendCommandToRemoteHostPrint(String desHost, String command, PrintWriter cClientOut) {
		Output.printTrace("Sending command " + command
				+ " to remote host : " + desHost, 3);
		Socket desSocket = null;
		String exitCommand = "";

		Host h = new Host();

		String localHost = h.getHostname().trim();

		String actionToBePerformed = localHost
				+ ":runcommandinhost:" + command;
		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		PrintWriter printWriterRemote = null;
		try {
			Output.printTrace("Making secure socket connection to "
					+ desHost, 3);
			Output.printTrace("Sending message to execute command : "
					+ command, 3);
			desSocket = SocketManager.getSecureSocketConnection(desHost.trim(),
					Global.getSocketPort(), trustStore, trustPassword);
			if (desSocket == null) {
				cClientOut.println("Connection refused!" + desHost);
				return;
			}

			printWriterRemote = new PrintWriter(desSocket.getOutputStream(),
					true);

			printWriterRemote.println(actionToBePerformed);

			BufferedReader in = new BufferedReader(new InputStreamReader(
					desSocket.getInputStream()));

			String inputLine;

			// DONE itself is not relayed; the caller writes its own DONE after this returns.
			while ((inputLine = in.readLine()) != null) {
				if (inputLine.equals("DONE"))	
				{
					exitCommand = inputLine;
					break;
				}

				cClientOut.println(inputLine);
			}

			in.close();

			if (desSocket.isClosed() == false)
				desSocket.close();

		} catch (Exception e) {
		}
	}

	/**
	 * Sends 'localHost:runcommandinhost:command' to desHost and closes the connection at once
	 * without reading, so the command's output never comes back here.
	 */
	private void sendCommandToRemoteHost(String desHost,
			String command, PrintWriter cClientOut) {
		Output.printTrace("Sending command " + command
				+ " to remote host : " + desHost, 3);
		Socket desSocket = null;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		String actionToBePerformed = localHost
				+ ":runcommandinhost:" + command;
		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		PrintWriter printWriterRemote = null;
		try {
			Output.printTrace("Making secure socket connection to "
					+ desHost, 3);
			Output.printTrace("Sending message to execute command : "
					+ command, 3);
			desSocket = SocketManager.getSecureSocketConnection(desHost.trim(),
					Global.getSocketPort(), trustStore, trustPassword);
			if (desSocket == null) {
				cClientOut.println("Connection refused!" + desHost);
				return;
			}

			printWriterRemote = new PrintWriter(desSocket.getOutputStream(),
					true);

			printWriterRemote.println(actionToBePerformed);

			if (desSocket.isClosed() == false)
				desSocket.close();

		} catch (Exception e) {
		}
	}

	/**
	 * Maps a tag to a command a node may run, building paths from the target host's home as given
	 * by getRemoteTFAHome. A tag starting with that home's tfactl path is kept up to its first
	 * ';'. The named tags become fixed rm, mkdir or sh commands under <home>/internal, and any
	 * other tag gives null.
	 */
	private String getCommandFromTag(String desHost,
			String tag) {
		String command = null;

		String tfahome = getRemoteTFAHome(desHost);
		String tfactlpath = tfahome + File.separator + "bin"
				+ File.separator + "tfactl";

		if (tag.startsWith(tfactlpath)) {
			command = tag.split(";")[0];
		} else if (tag.equals("removewallet")) {
			command = "rm -rf " + tfahome + File.separator + "internal"
					+ File.separator + "tfawallet";
		} else if (tag.equals("removecellnames")) {
			command = "rm -rf " + tfahome + File.separator + "internal"
					+ File.separator + "cellnames.txt";
		} else if (tag.equals("removecellips")) {
			command = "rm -rf " + tfahome + File.separator + "internal"
					+ File.separator + "cellips.txt";
		} else if (tag.startsWith("rmcellinv-")) {
			// 'rmcellinv-c1' gives 'rm -rf <home>/internal/.c1.inv'; only the text between the
			// first and second '-' is used as the cell name.
			String cellName = tag.split("-")[1];
			command = "rm -rf " + tfahome + File.separator + "internal"
					+ File.separator + "." + cellName + ".inv";
		} else if (tag.equals("maketfawallet")) {
			command = "mkdir -p " + tfahome + File.separator + "internal"
					+ File.separator + "tfawallet";
		} else if (tag.equals("patchScriptWrap")) {
			command = "sh " + tfahome + File.separator + "internal"
					+ File.separator + "patchScriptWrap";
		} else if (tag.equals("tfactloratop")) {
			command = tfactlpath + " analyze -comp oratop ";
		}
		Output.printTrace("Command in getCommandFromTag :" + command, 3);
		return command;
	}

	/**
	 * Derives the peer's home from the local one by replacing '<localHost>/tfa_home' with
	 * '<remoteHost>/tfa_home', so '/u01/tfa/node1/tfa_home' becomes '/u01/tfa/node2/tfa_home'. A
	 * home without that segment is returned unchanged.
	 */
	private String getRemoteTFAHome(String remoteHost) {
		Host h = new Host();

		String localHost = h.getHostname().trim();
		String hostFileName = localHost + File.separator + "tfa_home";
		String remoteHostFileName = remoteHost + File.separator + "tfa_home";
		Properties  prop =
			Properties.getInstance();

		return prop.tfaHome.trim().replaceAll(hostFileName,
				remoteHostFileName);
	}

	/**
	 * Tells every other registered host to delete this node's row through deletehostfromnode, and
	 * relays their replies until DONE. Refused hosts are named in the output and skipped.
	 */
	private void sendSelfUninstallToHosts(PrintWriter outClient) {
		Socket remoteSocket = null;
		PrintWriter printWriterRemote = null;
		BufferedReader in = null;
		String host = null;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		EntityCursor<TFAHost> tfaHosts = null;
		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);

		try {
			tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class)
					.entities(null, cursorConfig);
			// Get each hosts from host on hosts table

			String actionToBePerformed = localHost + ":deletehostfromnode:"
					+ localHost;

			for (TFAHost hostEntity : tfaHosts) {
				host = hostEntity.getHostname();
				if (!host.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"
							+ host, 3);
					remoteSocket = SocketManager.getSecureSocketConnection(
							host.trim(), Global.getSocketPort(), trustStore,
							trustPassword);
					if (remoteSocket == null) {
						Output.print("Connection refused by:" + host);
						outClient.println("Connection Refused by " + host);
						continue;
					}

					printWriterRemote = new PrintWriter(remoteSocket
							.getOutputStream(), true);

					printWriterRemote.println(actionToBePerformed);
					in = new BufferedReader(new InputStreamReader(remoteSocket
							.getInputStream()));
					String inputLine;

					while ((inputLine = in.readLine()) != null
							&& !inputLine.equals("DONE")) {
						outClient.println(inputLine);
					}

					in.close();

					if (remoteSocket.isClosed() == false)
						remoteSocket.close();
				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + host, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ host, 1);
			Output
					.print("MessageHandler : IOException in sendSelfUninstallToHosts");
		} finally {
			try {
				tfaHosts.close();
			} catch (Exception e) {
				// ignore exception
			}
		}
	}

	/**
	 * Relays checkautopatchingenabled to every other registered host. Each reply is read to end of
	 * stream because the peer closes its session after its single line.
	 */
	private void checkAutoPatchingInAllNodes(PrintWriter outClient) {
		Socket remoteSocket = null;
		PrintWriter printWriterRemote = null;
		BufferedReader in = null;
		String host = null;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		EntityCursor<TFAHost> tfaHosts = null;
		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);

		try {
			tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class)
					.entities(null, cursorConfig);
			// Get each hosts from host on hosts table

			String actionToBePerformed = localHost
					+ ":checkautopatchingenabled:";

			for (TFAHost hostEntity : tfaHosts) {
				host = hostEntity.getHostname().trim();
				if (!host.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"
							+ host, 3);
					remoteSocket = SocketManager.getSecureSocketConnection(
							host.trim(), Global.getSocketPort(), trustStore,
							trustPassword);
					if (remoteSocket == null) {
						outClient.println("Connection Refused by " + host);
						continue;
					}

					printWriterRemote = new PrintWriter(remoteSocket
							.getOutputStream(), true);

					printWriterRemote.println(actionToBePerformed);

					in = new BufferedReader(new InputStreamReader(remoteSocket
							.getInputStream()));

					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						outClient.println(inputLine);
					}

					in.close();

					if (remoteSocket.isClosed() == false)
						remoteSocket.close();
				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + host, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ host, 1);
			Output
					.print("MessageHandler : IOException in checkAutoPatchingInAllNodes");
		} finally {
			try {
				tfaHosts.close();
			} catch (Exception e) {
				// ignore exception
			}
		}

	}

	/**
	 * Same as checkAutoPatchingInAllNodes, for checkkeystoresupdated.
	 */
	private void checkKeyStoresUpdatedInAllNodes(PrintWriter outClient) {
		Socket remoteSocket = null;
		PrintWriter printWriterRemote = null;
		BufferedReader in = null;
		String host = null;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		EntityCursor<TFAHost> tfaHosts = null;
		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);

		try {
			tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class)
					.entities(null, cursorConfig);
			// Get each hosts from host on hosts table

			String actionToBePerformed = localHost
					+ ":checkkeystoresupdated:";

			for (TFAHost hostEntity : tfaHosts) {
				host = hostEntity.getHostname();
				if (!host.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"
							+ host, 3);
					remoteSocket = SocketManager.getSecureSocketConnection(
							host.trim(), Global.getSocketPort(), trustStore,
							trustPassword);
					if (remoteSocket == null) {
						outClient.println("Connection Refused by " + host);
						continue;
					}

					printWriterRemote = new PrintWriter(remoteSocket
							.getOutputStream(), true);

					printWriterRemote.println(actionToBePerformed);

					in = new BufferedReader(new InputStreamReader(remoteSocket
							.getInputStream()));

					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						outClient.println(inputLine);
					}

					in.close();

					if (remoteSocket.isClosed() == false)
						remoteSocket.close();
				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + host, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ host, 1);
			Output
					.print("MessageHandler : IOException in checkKeyStoresUpdatedInAllNodes");
		} finally {
			try {
				tfaHosts.close();
			} catch (Exception e) {
				// ignore exception
			}
		}

	}

	/**
	 * Asks each host in the space-separated list, except this one, whether the tag exists, and
	 * relays every line until the peer's stream ends. A refused host is skipped without output.
	 * Once any peer reports 'Tag already exists', the remaining hosts are not asked.
	 */
	private void checkTagExistsInNodes(PrintWriter outClient,
			String nodes, String tag) {
		Socket remoteSocket = null;
		PrintWriter printWriterRemote = null;
		BufferedReader in = null;
		String host = null;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		boolean tagExists = false;

		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);

		try {

			String[] hostList = nodes.split(" ");

			String actionToBePerformed = localHost + ":checktagexists:"
					+ tag;
			for (String hostEntity : hostList) {

				host = hostEntity;

				if (!host.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"
							+ host, 3);
					remoteSocket = SocketManager.getSecureSocketConnection(
							host.trim(), Global.getSocketPort(), trustStore,
							trustPassword);
					if (remoteSocket == null) {
						continue;
					}

					printWriterRemote = new PrintWriter(remoteSocket
							.getOutputStream(), true);

					printWriterRemote.println(actionToBePerformed);

					in = new BufferedReader(new InputStreamReader(remoteSocket
							.getInputStream()));

					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						if (inputLine.contains("Tag already exists")) {
							tagExists = true;
						}
						outClient.println(inputLine);
					}
					if (tagExists == true) {
						return;
					}
					in.close();

					if (remoteSocket.isClosed() == false)
						remoteSocket.close();
				}
			}

		} catch (UnknownHostException e) {
			Output.print("Unknown host: " + host);
		} catch (IOException e) {
			Output.print("MessageHandler : IOException in checkTagExistsInNodes");
		}
	}

	/**
	 * Puts a TFAWallet record keyed by the local hostname, holding the wallet password from
	 * Properties, and replaces any record with that key.
	 */
	private void updateWalletPasswordInBdb() {
		Host h = new Host();

		String localHost = h.getHostname().trim();
		TFAWallet tfaWallet = new TFAWallet(localHost);
		Properties  prop =
			Properties.getInstance();
		tfaWallet.setWalletPass(prop.getWalletPass());
		TFAWalletDA walletDA = new TFAWalletDA();
		walletDA.pIdx.put(tfaWallet);
	}

	/**
	 * Returns the inventory run status text unchanged; it becomes the last field of the
	 * checkTFAStatus reply.
	 */
	private String getInventoryRunStatus() {
		String inventoryStatus = InventoryRun.getInventoryStatus();
		Output.printTrace("status of Inventory Run : " + inventoryStatus,
				3);
		return inventoryStatus;
	}

	/**
	 * Forwards the adddirectory request to the hosts in nodeList, skipping this host: every
	 * registered host for 'all', or a comma-separated list otherwise. Each reply is read until
	 * DONE or a line starting with SUCCESS or FAILED.
	 */
	private void addDirectoryInNodes(String actionArgs, PrintWriter outClient,
			String nodeList) {
		Socket remoteSocket = null;
		PrintWriter printWriterRemote = null;
		BufferedReader in = null;
		String host = null;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		EntityCursor<TFAHost> tfaHosts = null;
		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;
		boolean doPrint = false;

		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);

		List nodes = new ArrayList();
		try {	
			if (nodeList.equals("all")) {
				tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class)
						.entities(null, cursorConfig);
				for (TFAHost hostEntity : tfaHosts) {
					host = hostEntity.getHostname();
					host = host.trim();
					nodes.add(host);
				}

			} else {
				String[] nodeArgs = nodeList.split(",");
				for (String node : nodeArgs) {
					nodes.add(node.trim());
				}

				// Peer output, refusals included, is shown only for an explicit list that does not
				// contain this hostname. With 'all', or with this host in the list, only each
				// peer's final line reaches the trace.
				if (!(nodeList.contains(localHost))) {
					doPrint = true;
				}

			}
			String actionToBePerformed = localHost + ":adddirectory:"
					+ actionArgs;

			for (Iterator<String> nodeIT = nodes.iterator(); nodeIT.hasNext();) {
				host = nodeIT.next();
				if (!host.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :" + host,
							3);
					remoteSocket = SocketManager.getSecureSocketConnection(host
							.trim(), Global.getSocketPort(), trustStore,
							trustPassword);
					if (remoteSocket == null) {
						if(doPrint) 
						{
						    outClient.println("Connection refused!" + host);
						}
						continue;
					}
					printWriterRemote = new PrintWriter(remoteSocket
							.getOutputStream(), true);
					printWriterRemote.println(actionToBePerformed);
					in = new BufferedReader(new InputStreamReader(remoteSocket
							.getInputStream()));
					String inputLine;
					while ((inputLine = in.readLine()) != null) {
					    if (inputLine.equals("DONE")
							|| inputLine.startsWith("SUCCESS")
							|| inputLine.startsWith("FAILED")) {
						Output.printTrace("fromServer : " + inputLine, 3);
						if (doPrint) {
							outClient.println(inputLine);
						}
						break;
					    }
					    if (doPrint) 
						{
						    outClient.println(inputLine);
						}						
					}
					in.close();

					if (remoteSocket.isClosed() == false)
						remoteSocket.close();
				}
			}
		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + host, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ host, 1);
			Output.print("MessageHandler : IOException in addDirectoryInNodes");
		} finally {
			try {
				if (tfaHosts != null)
					tfaHosts.close();
			} catch (Exception e) {
				// ignore exception
			}
		}

	}

	/**
	 * Removes dirStr on the listed nodes. This host is handled in process and its result is
	 * returned. Other hosts are reached over sockets; their replies are read up to the end marker
	 * and discarded. Returns 'DONE' when this host is not in the list, and skips refused hosts
	 * without output.
	 */
	private String removeDirectoryInNodes(PrintWriter outClient, 
			                            String dirStr, String nodeList) 
	{
		String fromServer;
		String result = "DONE";
		Output.printTrace("removeDirectoryInNodes :" + nodeList, 3);
		Socket remoteSocket = null;
		PrintWriter printWriterRemote = null;
		BufferedReader in = null;
		String host = null;

		Host h = new Host();

		String localHost = h.getHostname().trim();

		EntityCursor<TFAHost> tfaHosts = null;
		Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;

		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);

		List nodes = new ArrayList();
		try {
			if (nodeList.equals("all")) {
				tfaHosts = DbManager.getInstance()
						.getAllEntities(TFAHost.class)
						.entities(null, cursorConfig);
				for (TFAHost hostEntity : tfaHosts) {
					host = hostEntity.getHostname();
					host = host.trim();
					nodes.add(host);
				}

			} else {
				String[] nodeArgs = nodeList.split(",");
				for (String node : nodeArgs) {
					nodes.add(node.trim());
				}

			}

			String actionToBePerformed = localHost + ":removedirectory:"
					+ dirStr;

			for (Iterator<String> nodeIT = nodes.iterator(); nodeIT.hasNext();) {
				host = nodeIT.next();

				if (!host.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"
							+ host, 3);
					remoteSocket = SocketManager.getSecureSocketConnection(
							host.trim(), Global.getSocketPort(), trustStore,
							trustPassword);
					if (remoteSocket == null) {
						continue;
					}
					printWriterRemote = new PrintWriter(remoteSocket
							.getOutputStream(), true);
					printWriterRemote.println(actionToBePerformed);
					in = new BufferedReader(new InputStreamReader(remoteSocket
							.getInputStream()));

					// The loop only waits for the end marker, so the connection is closed after
					// the peer has finished its removal.
					while ((fromServer = in.readLine()) != null) {
						if (fromServer.equals("DONE")
								|| fromServer.startsWith("SUCCESS")
								|| fromServer.startsWith("FAILED")) {
							break;
						}
					}
					in.close();

					if (remoteSocket.isClosed() == false)
						remoteSocket.close();
				} else {
					result  = TFADirectoryManager.removeDirectory(dirStr, outClient, false);
				}
			}
		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + host, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ host, 1);
			Output
					.print("MessageHandler : IOException in dumpDirectoriesInNodes");
		} finally {
			try {
				if (tfaHosts != null)
					tfaHosts.close();
			} catch (Exception e) {
				// ignore exception
			}
		}
		return result;

	}
	
	
	/**
	 * Same routing as removeDirectoryInNodes, for removesubdirectories, except that refused hosts
	 * are reported to the client; run does not use the returned result.
	 */
	private String removeSubDirectoryInNodes(PrintWriter outClient, 
            String dirStr, String nodeList) 
    {
        String fromServer;
        String result = "DONE";
        Output.printTrace("removeSubDirectoryInNodes :" + nodeList, 3);
        Socket remoteSocket = null;
        PrintWriter printWriterRemote = null;
        BufferedReader in = null;
        String host = null;
        Host h = new Host();
        String localHost = h.getHostname().trim();
        EntityCursor<TFAHost> tfaHosts = null;
        Properties  prop =
			Properties.getInstance();
		String trustStore = prop.trustStore;
		String trustPassword = prop.trustStorePassword;
        CursorConfig cursorConfig = new CursorConfig();
        cursorConfig.setReadUncommitted(true);
        List nodes = new ArrayList();
        try 
        {
        	if (nodeList.equals("all")) 
        	{
                tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class)
                		.entities(null, cursorConfig);
                for (TFAHost hostEntity : tfaHosts) 
                {
                        host = hostEntity.getHostname();
                        host = host.trim();
                        nodes.add(host);
                }
        	} 
        	else 
        	{
        		String[] nodeArgs = nodeList.split(",");
                for (String node : nodeArgs) 
                {
                	nodes.add(node.trim());
                }
        	}
        	String actionToBePerformed = localHost + ":removesubdirectories:" + dirStr;
        	for (Iterator<String> nodeIT = nodes.iterator(); nodeIT.hasNext();) 
        	{
        		host = nodeIT.next();
                if (!host.equalsIgnoreCase(localHost)) 
                {
                 	Output.printTrace("Making Socket connection to :" + host, 3);
                  	remoteSocket = SocketManager.getSecureSocketConnection(host.trim(), 
                  										      Global.getSocketPort(), 
                  										      trustStore, 
				  										      trustPassword);
                  	if (remoteSocket == null) {
                  		outClient.println("Connection refused!" + host);
                  		continue;
                  	}
                  	printWriterRemote = new PrintWriter(remoteSocket.getOutputStream(), true);
                  	printWriterRemote.println(actionToBePerformed);
                  	in = new BufferedReader(new InputStreamReader(remoteSocket.getInputStream()));
                  	while ((fromServer = in.readLine()) != null) 
                  	{
                  		if (fromServer.equals("DONE")
        	                    || fromServer.startsWith("SUCCESS")
        	                    || fromServer.startsWith("FAILED")) 
                  		{
                  			break;
        	            }
                  	}
                  	in.close();
                  	if (remoteSocket.isClosed() == false)
                  	{
                      	remoteSocket.close();
                  	}
                } 
                else 
                {
                	result  = TFADirectoryManager.removeSubDirectories(dirStr, outClient);
                }
        	}
        } 
        catch (UnknownHostException e) 
        {
        	Output.printTrace("Don't know about host: " + host, 1);
        } 
        catch (IOException e) 
        {
        	Output.printTrace("Couldn't get I/O for the connection to Host : " + host, 1);
        	Output.print("MessageHandler : IOException in dumpDirectoriesInNodes");
        } 
        finally 
        {
        	try 
        	{
                if (tfaHosts != null)
                {
                	tfaHosts.close();
                }
        	} 
        	catch (Exception e) 
        	{
        	}
        }
        return result;
    }

	// Hides cookie and wallet password values before a message is traced.
	private static String maskSecrets(String text) {
		if (text == null) {
			return null;
		}
		// For example, 'node1:setconfig:cookie=abc:1' becomes 'node1:setconfig:cookie=****:1'.
		// Matching ignores case and allows spaces around '='. The value ends at the next colon or
		// whitespace, and the key keeps its original spelling.
		return text.replaceAll("(?i)(cookie|walletpassword)\\s*=\\s*[^:\\s]*",
				"$1=****");
	}
}
