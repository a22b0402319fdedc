/*
 * Runs a single-instance background service rooted at a base directory. It takes an exclusive lock
 * on tfa.lock, records a process id, prints environment details, registers the host, and starts
 * worker threads chosen by node type and settings. The main thread then polls the status file
 * every two seconds. When the first line reads "stop", it asks each worker to stop, waits for
 * them, and ends the connection acceptor last. The static lock fields are shared by the main
 * thread's finally block and a JVM shutdown hook, and both release the lock through unlockFile.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.util.BogusException;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFASignalHandler;
import oracle.rat.tfa.util.Utilities;

public class TFAMain {

	/**
	 * The lock file, its channel and the lock stay open for the life of the process. A null lock
	 * means the file is not held by this process or has already been released.
	 */
	private static File lockFile;
	private static FileChannel channel;
	private static FileLock lock;

	/**
	 * With no arguments the base directory is a fixed default. args[0] is the base, args[1] a
	 * properties file when two or three arguments are given, and args[2] a scan file list when
	 * three are given. The whole array is also passed to the real-time scanner.
	 */
	public static void main(String args[]) {

		try {

			String tfaBase = "";
			if ( args.length == 0 )
			{
					tfaBase = "C:" + File.separator + "tfa_home" + File.separator;
			}
			else
			{
				tfaBase = args[0];
			}

			Thread.currentThread().setName("TFAMain");

			lockFile = new File(tfaBase + File.separator + "tfa.lock");

			// Opening in "rw" mode creates the lock file if it is absent. The exists check after
			// tryLock therefore only catches a file removed between opening and locking.
			channel = new RandomAccessFile(lockFile, "rw").getChannel();

			// tryLock returns null when another process already holds a lock on this file. A lock
			// on a file that a stopping instance has meanwhile deleted is refused the same way. The
			// channel is closed and startup stops with a RuntimeException, which the IOException
			// handler at the end does not catch.
			lock = channel.tryLock();

			if (lock == null || !lockFile.exists())
			{
				channel.close();
				Output.printTrace("Only one instance of TFA can run!", 1);
				throw new RuntimeException("Only one instance of TFA can run.");
			}
			// The hook is registered only after the lock is held. A refused second start therefore
			// never deletes the file that the running instance still holds.
			Runtime.getRuntime().addShutdownHook(new ShutdownHook());

			Utilities util = new Utilities();
			Output output = new Output();
			Host host = new Host();

			BufferedReader brRead = null;
			BufferedWriter brWrite = null;
			BufferedWriter brStatus = null;
			TFAScanningMainRT scanThread = null;
			InstanceMonitor instanceMonitor = null;
			Thread actionHandler = null;
			PeriodicChecker periodicChecker = null;
			RepositoryChecker repositoryChecker = null;
			AddNodesThread addNodesThread = null;
			Thread connAcceptor = null;

			Properties props = Properties.getInstance(tfaBase);
			String pid = null;

			// Runs getppid.pl through the configured Perl executable and keeps the last line of
			// its output. If the script prints nothing or the call throws, pid stays null and the
			// text "null" is written.
			try {
				String cmd = props.perlexe + " " + tfaBase + File.separator + "bin" + File.separator + "getppid.pl";
				Output.printTrace("Executing command : " + cmd, 3);
				Process p = Runtime.getRuntime().exec(cmd);
				BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line = "";
				while ((line = reader.readLine()) != null)
				{
					pid = line;
				}
				reader.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			try {
				// The pid file under internal is overwritten on each start.
				brWrite = new BufferedWriter(new FileWriter(tfaBase + File.separator + "internal" + File.separator + ".pidfile"));
				brWrite.write(pid + "\n");
				brWrite.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			Output.printTrace("TFAMain Version:" + props.tfaVersion, 3);

			Output.print("TFA Version: " + props.tfaVersion);
			Output.print("TFA Build ID: " + props.getTFABuildID());
			Output.print("Operating System: " + System.getProperty("os.name"));
			Output.print("OS Version: " + System.getProperty("os.version"));
			Output.print("OS Architecture: " + System.getProperty("os.arch"));

			Output.print("Java Version: " + System.getProperty("java.version"));
			Output.print("Java Vendor: " + System.getProperty("java.vendor"));
			Output.print("Java Home: " + System.getProperty("java.home"));

			LogFile.writeLog("TFAMain: Starting : " + Utilities.getDateTime());
			Output.printTrace("TFAMain: Starting : " + Utilities.getDateTime(), 3);

			TFAHostManager.registerHost(host,tfaBase);

			// Two arguments replace only the properties file. Three arguments also set the scan
			// file list.
			if (args.length == 2) {
				Output.printTrace("In the args 2 section", 3);
				String dirFileFull = args[1];
				Output.printTrace("Dir File Full: " + dirFileFull, 3);
				props.setTfaPropertiesFile(dirFileFull);
				Output.printTrace("File List: " + props.scanFileListXml, 3);
			}

			if (args.length == 3) {
				Output.printTrace("In the args 3 section", 3);
				String dirFileFull = args[1];
				Output.printTrace("Dir File Full: " + dirFileFull, 3);
				String fileListXml = args[2];
				props.setTfaPropertiesFile(dirFileFull);
				Properties.setScanFileListXml(fileListXml);
				Output.printTrace("File List: " + props.scanFileListXml, 3);
			}

			try {

				brRead = new BufferedReader(new FileReader(props.statusFileName));
				brRead.mark(1000);
				String line = brRead.readLine();

				// A "stop" left in the status file before startup jumps straight to the finally
				// block. That block writes "stopped" and releases the lock, so no worker thread is
				// started.
				if (line.trim().equalsIgnoreCase("stop")) {
					throw new BogusException();
				}
				brRead.close();

				// Signal handlers are installed only after the stop check has passed.
				TFASignalHandler.install("TERM");
				TFASignalHandler.install("ALRM");
				TFASignalHandler.install("INT");
				
				Output.print("Starting the Connection Acceptor thread...");
				// The connection acceptor starts first and is stopped last, after every other
				// watched worker has ended.
				connAcceptor = new Thread(new ConnectionAcceptor(),"ConnAcceptor");
				connAcceptor.start();

				Output.print("Reading tfa_directories.txt...");

				// Only lines containing DIAGDEST are handed to the directory manager.
				readDirectoriesFile();

				Output.print("Done reading tfa_directories.txt in TFAMain");

				InventoryRunDA iRunDA = new InventoryRunDA();
				Output.printTrace("Checking if inventory run exists for this host already : " + iRunDA.pIdx.get(host.getHostname()), 3);

				// Inventory runs are keyed by host name. A run still marked running can only be
				// left over from an earlier process, because no inventory has started yet in this
				// one. Such a run is stored as FAILED with reason INTERRUPTED.
				InventoryRun invRun = iRunDA.pIdx.get(host.getHostname());

				if (invRun == null)
				{
					InventoryRun irun = new InventoryRun(host.getHostname());
					Output.printTrace("Creating new Inventory Run Record for this host", 3);
					Output.print("Creating new Inventory Run Record for this host");

					Output.print("status of invRun object in TFAMain : " + irun.getStatus());
					irun.store();
				}
				else
				{
					Output.printTrace("Inventory Run already exists : " + invRun.isRunning() + " " + invRun.getStatus(), 3);
					if (invRun.isRunning())
					{
						Output.printTrace("Previously started Inventory Run is still RUNNING. Updating status as FAILED.",2);
						invRun.setStatusFailed("INTERRUPTED");
						invRun.store();
						Output.printTrace("After updation, status = " + invRun.getStatus(),3);
					}
				}

				actionHandler = new Thread(new ActionHandler(),"ActionHandlerThread");
				actionHandler.start();

				repositoryChecker = new RepositoryChecker();
				repositoryChecker.start();
				// Registering the thread in Global makes it reachable by code outside this method.
				Global.setRepositoryCheckerThread(repositoryChecker);

				if ( props.isExadata()) {
					Thread cellDiscoveryThread  = new Thread(new CellDiscoveryThread(),"CellDiscoveryThread");
					cellDiscoveryThread.start();
				}

				// File entities are updated only after the directories file has been read into the
				// directory manager.
				TFADirectoryManager.updateFileEntities();

				// ODADom0 nodes get no periodic checker, add-nodes thread, instance monitor or
				// real-time scanner. They run the private connection acceptor instead, and
				// ODAVMGuest nodes add the ODA checker.
				if (!Properties.getInstance().getNodeType().equals("ODADom0")){
				
				periodicChecker = new PeriodicChecker();
				periodicChecker.start();
				Global.setPeriodicCheckerThread(periodicChecker);
				
				addNodesThread = new AddNodesThread();
				addNodesThread.setName("AddNodesThread");
				addNodesThread.start();
				Global.setAddNodesThread(addNodesThread);

				props = Properties.getInstance();
				// The instance monitor and real-time scanner start only outside support mode and
				// only when real-time scanning is on.
				if ( ( !Properties.isSupportMode ) && Global.isRtScanOn() )
				{
					instanceMonitor = new InstanceMonitor();
					instanceMonitor.start();
					Output.printTrace("Starting RT Scanner in TFAMain",3);
					scanThread = new TFAScanningMainRT(args);
					scanThread.start();
					Global.setRtScanThread(scanThread);
					Global.setRtScanRunning(true);
				}
				}
				if (Properties.getInstance().getNodeType().equals("ODADom0")){
					Output.print("Setting ODADom0");
					Thread privateConnAcceptor = new Thread(new PrivateConnAcceptor(),"PrivateConnAcceptor");
					privateConnAcceptor.start();	
				}
				
				if (Properties.getInstance().getNodeType().equals("ODAVMGuest")){
					Thread odaChecker = new Thread(new ODAChecker(),"ODAChecker");
					odaChecker.start();	
				}
		
				// Actions left unfinished by an earlier process are set back to REQUESTED and
				// stored again.
				List<Action> incompleteActions = Action.getIncompleteActions();
				if (incompleteActions.size() > 0)
				{
					for (Action act : incompleteActions)
					{
						act.setActionStatus("REQUESTED");
						act.store();
					}
				}

				// When the invalidate flag is set and all file entities are deleted, a fresh
				// inventory runs in its own thread and the stored event records are cleared. The
				// flag is reset whether or not the deletion succeeded.
				if (Global.invalidateBDB)
				{
					if ( FileEntity.deleteAllFileEntities() )
					{
						Action invAct = new Action("runinventory", "localhost", "tfactl", "");
						TFAInventoryManager im = new TFAInventoryManager(invAct);
						Thread invThread = new Thread(im,"InventoryThread");
						Global.inventoryManagerThread = im;
						Global.inventoryThread = invThread;
						Output.print("Inventory Thread starting on Host : " +  (new Host()).getHostname() );
						invThread.start();

						InstanceStartup.deleteAllStartups();
						InstanceShutdown.deleteAllShutdowns();
						DatabaseParameter.deleteAllDatabaseParameters();
						DatabaseGeneralError.deleteAllDatabaseErrors();
						AlertClusterEviction.deleteAllClusterEvictions();
						AlertClusterReconfiguration.deleteAllClusterReconfigurartions();
						Generic.deleteAllGenerics();
						AdrIncident.deleteAllADRIncidents();
					}
					Global.invalidateBDB = false;
				}

				PurgeTFACollections pTfaCol = new PurgeTFACollections();
				pTfaCol.setName("PurgeTFACollections");
				pTfaCol.start();

				// The status file is reread every two seconds, and only its first line is
				// examined.
				while (true) {
					brRead = new BufferedReader(new FileReader(props.statusFileName));
					line = brRead.readLine();
					brRead.close();

					if (line.trim().equalsIgnoreCase("stop")) {
						Output.printTrace("Shutting down TFAMain and all TFA threads...",1);
						Output.print("Shutting down TFAMain and all TFA threads...");
						// Shutdown threads
						if ((scanThread != null) && (scanThread.isAlive())) {
							Output.printTrace("Interrupting scanThread from TFAMain",3);
							scanThread.stopRTScanner();
						}
						else
						{
							scanThread = Global.getRtScanThread();
							if ((scanThread != null) && (scanThread.isAlive())) {
								Output.printTrace("Interrupting scanThread from TFAMain - restarted",3);
								scanThread.stopRTScanner();
							}
						}
						if ((instanceMonitor != null) && (instanceMonitor.isAlive())) {
							Output.printTrace("Interrupting instanceMonitor from TFAMain",3);
							instanceMonitor.stopInstanceMonitor();
						}
						// actionHandler and repositoryChecker are always created before this loop
						// is reached, so they are used without null checks.
						if (actionHandler.isAlive()) {
							Output.printTrace("Interrupting ActionHandlerThread from TFAMain",3);
							actionHandler.interrupt();
						}

						// The stop flag is set first, then the interrupt wakes the thread from any
						// sleep or wait. If the thread is still alive afterwards, the flag is set
						// again.
						Output.printTrace("Stopping repositoryChecker from TFAMain",3);
						repositoryChecker.stopRepositoryThread();
						repositoryChecker.interrupt();

						if (repositoryChecker.isAlive()) {
							Output.printTrace("Interrupting repositoryChecker from TFAMain",3);
							repositoryChecker.stopRepositoryThread();
						}

						// The periodic checker and add-nodes thread exist only on nodes other than
						// ODADom0, matching the startup branch.
						if (!Properties.getInstance().getNodeType().equals("ODADom0")){
						Output.printTrace("Stopping periodicChecker from TFAMain",3);
						periodicChecker.stopPeriodicChecker();
						periodicChecker.interrupt();

						if (periodicChecker.isAlive()) {
							Output.printTrace("Interrupting PeriodicChecker from TFAMain",3);
							periodicChecker.stopPeriodicChecker();
						}

						Output.printTrace("Stopping addNodesThread from TFAMain",3);
						addNodesThread.interrupt();

						}

						Output.printTrace("Stopping Thread PurgeTFACollections from TFAMain",3);
						pTfaCol.stopThread();

						if (pTfaCol.isAlive()) {
							Output.printTrace("Interrupting Thread PurgeTFACollections from TFAMain",3);
							pTfaCol.interrupt();
						}

						// Polls once a second until each watched worker has ended, with no time
						// limit. The connection acceptor is interrupted only after that.
						try {
							while ( ( ( scanThread != null ) && ( scanThread.isAlive() ) ) || ( actionHandler.isAlive() ) || ( ( periodicChecker != null ) && ( periodicChecker.isAlive() ) ) || ( repositoryChecker.isAlive() ) || ( ( addNodesThread != null ) && ( addNodesThread.isAlive() ) ) )
							{
								if ( ( scanThread != null ) && ( scanThread.isAlive() ) )
									Output.printTrace("scanThread thread Still running",3);
								if ( actionHandler.isAlive() )
									Output.printTrace("actionHandler thread Still running",3);
								if ( ( periodicChecker != null )&& (periodicChecker.isAlive() ) )
									Output.printTrace("periodicChecker thread Still running",3);
								if ( repositoryChecker.isAlive() )
									Output.printTrace("repositoryChecker thread Still running",3);
								if ( ( addNodesThread != null ) && ( addNodesThread.isAlive() ) )
									Output.printTrace("addNodesThread Still running",3);
								Thread.sleep(1000);
							}

							if (connAcceptor.isAlive())
							{
								Output.printTrace("Interrupting Connection Acceptor Thread from TFAMain",3);
								connAcceptor.interrupt();
							}

							while ( connAcceptor.isAlive() )
							{
								if ( connAcceptor.isAlive() )
									Output.printTrace("connAcceptor thread Still running",3);
								Thread.sleep(1000);
							}

							// Returning still runs the finally block, which writes "stopped" and
							// releases the lock.
							return;
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
					Thread.sleep(2000);
				}

			} catch (BogusException ex) {
				Output.printTrace("Entered code with Stop flag set - exitting immediately",2);
			} catch (Exception ex) {
				ex.printStackTrace();
				if ( ( scanThread != null ) && ( scanThread.isAlive() ) )
				{
					Output.printTrace("Interrupting scanThread Due to caught Exception in Main TFAMain Block",2);
					scanThread.stopRTScanner();
				}

				if ( ( actionHandler != null ) && ( actionHandler.isAlive() ) )
				{
					Output.printTrace("Interrupting actionHandler Due to caught Exception in Main TFAMain Block",2);
					actionHandler.interrupt();
				}

				if ( ( periodicChecker != null ) && ( periodicChecker.isAlive() ) )
				{
					Output.printTrace("Interrupting periodicChecker Due to caught Exception in Main TFAMain Block",2);
					periodicChecker.stopPeriodicChecker();
				}

				if ( ( repositoryChecker != null ) && ( repositoryChecker.isAlive() ) )
				{
					Output.printTrace("Interrupting repositoryChecker Due to caught Exception in Main TFAMain Block",2);
					repositoryChecker.stopRepositoryThread();
				}

				if ( ( connAcceptor != null ) && ( connAcceptor.isAlive() ) )
				{
					Output.printTrace("Interrupting ConnAccept Thread  Due to caught Exception in Main TFAMain Block",2);
					connAcceptor.interrupt();
				}
			} finally {

				// Shutdown
				if (brRead != null) {
					try {
						brRead.close();
					} catch (IOException ex) {
						Output.printTrace("failed to close inputstream",2);
					}
				}

				// "stopped" is written on every path that reaches this block, including the early
				// exit on a stop flag. This lets the status file show that the process has ended.
				try {
					brStatus = new BufferedWriter(new FileWriter(props.statusFileName));
					brStatus.write("stopped");
					brStatus.newLine();
					brStatus.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}

				LogFile.writeLog("TFAMain: Completed : " + Utilities.getDateTime());
				Output.printTrace("TFAMain: Completed : " + Utilities.getDateTime(), 3);

				// The lock is released in an inner finally, so an interrupted sleep still unlocks.
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				finally
				{
					unlockFile();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the directories file line by line and registers each DIAGDEST entry. A read error is
	 * printed, and startup continues with whatever lines were already added.
	 */
	private static void readDirectoriesFile() {
		try {
			Output.printTrace("Reading File: " + Properties.tfaDirectoriesFile,3);

			BufferedReader brRead = new BufferedReader(new FileReader(Properties.tfaDirectoriesFile));

			String line = "";

			while ((line = brRead.readLine()) != null) {

				if (line.contains("DIAGDEST")) {

					TFADirectoryManager.addFromFileLine(line);
				}
			}

			brRead.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on JVM exit, including exits not driven by the status file. It then releases the lock
	 * so a later start is not refused.
	 */
	private static class ShutdownHook extends Thread
	{
		public void run()
		{
			unlockFile();
		}
	}

	/**
	 * Called from both the main finally block and the shutdown hook. Setting lock to null after
	 * release makes any second call a no-op.
	 */
	private static void unlockFile()
	{
		try
		{
			if (lock != null)
			{
				// Deleted while still locked, so no new instance can lock the file being removed.
				lockFile.delete();
				lock.release();
				channel.close();
				lock = null;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
