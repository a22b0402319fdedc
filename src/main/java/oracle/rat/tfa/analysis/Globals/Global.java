package oracle.rat.tfa.analysis.Globals;

import com.sleepycat.persist.EntityCursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.PriorityBlockingQueue;

import oracle.rat.tfa.AddNodesThread;
import oracle.rat.tfa.PeriodicChecker;
import oracle.rat.tfa.RepositoryChecker;
import oracle.rat.tfa.TFAInventoryManager;
import oracle.rat.tfa.TFAScanningMainRT;
import oracle.rat.tfa.TrimZipHandler;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileCountInventorySwitch;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.InventoryThreadPoolSize;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.util.Output;

/**
 * Global class to store variables that are to be made global to the entire
 * framework.
 */
public class Global {

	// Global Tracing on off
	public static Boolean tracingOn = true;

	// level variables (used for Printing Debugging messages.
	public static int inventorytraceLevel = 1;
	public static int collectiontraceLevel = 1;
	public static int scantraceLevel = 1;
	public static int othertraceLevel = 1;
	public static int traceLevel = 1;

	/**
	 * If set to true, writes out the current position within a scanned file, to
	 * the database.
	 */
	public static Boolean saveRestartPoint = true;

	/**
	 * If set to true, prints out ALL entities that have been found by any of
	 * the hANDLERS
	 */
	public static Boolean printAllEntities = false;

	/**
	 * Variable for the RT Scanner to identify if its running
	 */
	public static Boolean rtScanRunning = false;

	/**
	 * Boolean to force main Thread to shutdown the RT Scanning threads.
	 */
	public static boolean forceStopRTScanner = false;

	/**
	 * Variable for main class to provide a pointer to the running scanner
	 * thread
	 */
	public static TFAScanningMainRT rtScanThread;

	/**
	 * Set to true if you wish to create Symbolic links to all the directories
	 * supplied to the program.
	 */
	public static Boolean createSymLinks = false;

	// Make sure CIV Zips and trimzips are not fired in next scan
	public static Boolean allowZips = true;

	// Enable CIV to be fired in RT Scan
	public static Boolean fireZipsInRT = false;

	// Enable CIV to be fired in OD Scan
	public static Boolean fireZipsInOD = false;

	/**
	 * Boolean to store if 'All Directories by File' option is selected.
	 */
	public static boolean collectAllDirsByFile = true;
	
	/**
	 * Created and started lazily by addToCriticalEvents. This happens on the first critical event,
	 * or whenever this reference is null.
	 */
	public static TrimZipHandler trimzipHandlerThread;

	public static PeriodicChecker periodicCheckerThread;

	public static RepositoryChecker repositoryCheckerThread;

	public static AddNodesThread addNodesThread;

	/**
	 * Currently running TFAInventoryManager thread.
	 */
	public static TFAInventoryManager inventoryManagerThread;

	/**
	 * Boolean to signify that the inventory run is aborted midway.
	 */
	public static boolean inventoryAborted = false;

	/**
	 * Thread that runs the inventory
	 */
	public static Thread inventoryThread;

	/**
	 * Global flag for RT Scanning - On or Off
	 */
	private static boolean rtScanOn = true;

	/**
	 * Global flag for OD Scanning - On or Off
	 */
	private static boolean odScanOn = true;

	/**
	 * Global flag for Trimming - On or Off
	 */
	private static boolean trimmingOn = true;

	/**
	 * Default trim size, replaceable through setTrimsize.
	 */
	private static long trimsize = 500000;

	/**
	 * -1 means not loaded yet. getFileCountInventorySwitch then reads the value from the database
	 * or stores a default.
	 */
	private static long fileCountInventorySwitch = -1;

	/**
	 * -1 means not loaded yet. getThreadPoolSizeForInventory then reads the value from the
	 * database or stores a mode-dependent default.
	 */
	private static int threadPoolSizeForInventory = -1;

	/**
	 * Blocking queue to hold critical events. Once the queue is created,
	 * trimzipThread is started.
	 */
	public static PriorityBlockingQueue<EventMapEntity> criticalEvents;

	/**
	 * Global flag for Offline mode
	 */
	public static Boolean offlineMode = false;

	/**
	 * Global var to store the tfa_home for Offline Mode
	 */
	public static String offlineTfaHome = "";

	/**
	 * Port for socket connection.
	 */
	public static int port;

	public static boolean setupdates = false;

	private static Vector<DateFormatType> datePatterns;

	private static long minTimeForAutoDiagCollection = 300;//sec

	private static Map<String, Integer> portMapping;

	public static void setTracingOn() {
		Global.tracingOn = true;
	}

	public static void setTracingOff() {
		Global.tracingOn = false;
	}

	public static void setSymLinksOff() {
		Global.createSymLinks = false;
	}

	public static void setTraceLevel(int newTraceLevel) {
		traceLevel = newTraceLevel;
	}

	public static int getTraceLevel() {
		return traceLevel;
	}

	public static void setInventorytraceLevel(int inventorytraceLevel) {
		Global.inventorytraceLevel = inventorytraceLevel;
	}

	public static int getInventorytraceLevel() {
		return inventorytraceLevel;
	}

	public static void setCollectiontraceLevel(int collectiontraceLevel) {
		Global.collectiontraceLevel = collectiontraceLevel;
	}

	public static int getCollectiontraceLevel() {
		return collectiontraceLevel;
	}

	public static void setScantraceLevel(int scantraceLevel) {
		Global.scantraceLevel = scantraceLevel;
	}

	public static int getScantraceLevel() {
		return scantraceLevel;
	}

	public static void setOthertraceLevel(int othertraceLevel) {
		Global.othertraceLevel = othertraceLevel;
	}

	public static int getOthertraceLevel() {
		return othertraceLevel;
	}

	public static void setRtScanRunning(Boolean rtScanRunning) {
		Global.rtScanRunning = rtScanRunning;
	}

	public static Boolean isRtScanRunning() {
		return rtScanRunning;
	}

	public static void setRtScanThread(TFAScanningMainRT rtScanThread) {
		Global.rtScanThread = rtScanThread;
	}

	public static TFAScanningMainRT getRtScanThread() {
		return rtScanThread;
	}

	public static void setAllowZips(Boolean allowZips) {
		Global.allowZips = allowZips;
	}

	public static Boolean isAllowZips() {
		return allowZips;
	}

	public static void setFireZipsInRT(Boolean fireZipsInRT) {
		Global.fireZipsInRT = fireZipsInRT;
	}

	public static Boolean isFireZipsInRT() {
		return fireZipsInRT;
	}

	public static void setFireZipsInOD(Boolean fireZipsInOD) {
		Global.fireZipsInOD = fireZipsInOD;
	}

	public static Boolean isFireZipsInOD() {
		return fireZipsInOD;
	}

	public static void setCollectAllDirsByFile(boolean collectAllDirsByFile) {
		Global.collectAllDirsByFile = collectAllDirsByFile;
	}

	public static boolean isCollectAllDirsByFile() {
		return collectAllDirsByFile;
	}


	/**
	 * Drains every queued event into a new list, leaving the queue empty. Returns an empty list if
	 * no event has ever been queued, because the queue is then still null.
	 */
	public static List<EventMapEntity> getCriticalEvents() {
		List<EventMapEntity> events = new ArrayList<>();
		if(criticalEvents!=null) criticalEvents.drainTo(events); 
		return events;
	}

	/**
	 * Queues an event for automatic collection and marks it processed in the database. On first
	 * use it also creates the queue and starts a TrimZipHandler.
	 */
	public static void addToCriticalEvents(EventMapEntity eventEntity) {

		Date eventTimestamp = eventEntity.getTimestamp();
		Date currentTimestamp = Calendar.getInstance().getTime();
		boolean eventProcessed = eventEntity.isProcessStatus();
		// The age and already-processed checks apply only to events in the past; an event with a
		// future timestamp skips both. Age is in whole seconds, e.g. 14,400,999 ms / 1000 =
		// 14,400, which is not above 3600*4, so an event exactly 4 hours old is still accepted.
		if(currentTimestamp.after(eventTimestamp)) {  
			//event timestamp is before current timestamp
			if((currentTimestamp.getTime() - eventTimestamp.getTime())/(1000) > (3600*4) && !eventProcessed
					&& eventEntity.getProcessTime()==null) {
				Output.print("Event timestamp "+eventTimestamp+" is more than 4 hours before current timestamp "+
						currentTimestamp+". Not considering for automatic collection.");
				return;
			}

			// An event not flagged as processed but carrying a process time is skipped without a
			// warning.
			if(!eventProcessed && eventEntity.getProcessTime()!=null) {
				// this event was already processed
				Output.print("Event timestamp "+eventTimestamp+" is already processed. Not considering for "
						+"automatic collection.");
				Output.print("ProcessTime: "+eventEntity.getProcessTime());
				return; //no need of any warnings
			}  
		}

		// Queue creation and handler start happen together, only when the first event arrives.
		if (Global.criticalEvents == null) {
			Output.print("Adding first critical event to criticalEvents and starting TrimzipHandlerThread for event "
					+ "at :" + eventEntity.getTimestamp());
			criticalEvents = new PriorityBlockingQueue<EventMapEntity>();

			TrimZipHandler trimzipHandlerThread = 	new TrimZipHandler();
			Global.setTrimzipHandlerThread(trimzipHandlerThread);
			trimzipHandlerThread.start();
		}

		// Starts a replacement handler when the queue exists but the thread reference has been set
		// back to null.
		if (Global.getTrimzipHandlerThread() == null) {
			Output.print("Got a critical event...so starting a new TrimzipHandlerThread ");
			TrimZipHandler trimzipHandlerThread = 	new TrimZipHandler();
			Global.setTrimzipHandlerThread(trimzipHandlerThread);
			trimzipHandlerThread.start();
		}
		// The process status is stored only after the event is in the queue.
		criticalEvents.add(eventEntity);
		eventEntity.setProcessStatus(true); 
		eventEntity.store();
	}

	public static void setSaveRestartPoint(Boolean saveRestartPoint) {
		Global.saveRestartPoint = saveRestartPoint;
	}

	public static Boolean getSaveRestartPoint() {
		return saveRestartPoint;
	}

	public static void setTrimzipHandlerThread(TrimZipHandler trimzipHandlerThread) {
		Global.trimzipHandlerThread = trimzipHandlerThread;
	}

	public static TrimZipHandler getTrimzipHandlerThread(){
		return Global.trimzipHandlerThread;
	}

	public static void setMinTimeForAutoDiagCollection(long minTimeForAutoDiagCollection) {
		Global.minTimeForAutoDiagCollection = minTimeForAutoDiagCollection;
	}

	public static long getMinTimeForAutoDiagCollection() {
		return minTimeForAutoDiagCollection;
	}

	public static void setSocketPort(int port) {
		Global.port = port;
	}
	
	public static int getSocketPort() {
		return Global.port;
	}

	public static void setRtScanOn(boolean rtScanOn) {
		Global.rtScanOn = rtScanOn;
	}

	public static boolean isRtScanOn() {
		return rtScanOn;
	}

	public static void setOdScanOn(boolean odScanOn) {
		Global.odScanOn = odScanOn;
	}

	public static boolean isOdScanOn() {
		return odScanOn;
	}

	public static void setTrimmingOn(boolean trimmingOn) {
		Global.trimmingOn = trimmingOn;
	}

	public static boolean isTrimmingOn() {
		return trimmingOn;
	}

	public static void setDatePatterns(Vector<DateFormatType> datePatterns) {
		Global.datePatterns = datePatterns;
	}

	public static Vector<DateFormatType> getDatePatterns() {
		return datePatterns;
	}

	public static void setPeriodicCheckerThread(PeriodicChecker periodicCheckerThread) {
		Global.periodicCheckerThread = periodicCheckerThread;
	}

	public static PeriodicChecker getPeriodicCheckerThread() {
		return Global.periodicCheckerThread;
	}

	public static void setPortMapping(Map<String, Integer> portMapping) {
		Global.portMapping = portMapping;
	}

	public static Map<String, Integer> getPortMapping() {
		return portMapping;
	}

	public static void setRepositoryCheckerThread(RepositoryChecker repositoryCheckerThread) {
		Global.repositoryCheckerThread = repositoryCheckerThread;
	}

	public static RepositoryChecker getRepositoryCheckerThread() {
		return repositoryCheckerThread;
	}

	public static void setAddNodesThread(AddNodesThread addNodesThread) {
		Global.addNodesThread = addNodesThread;
	}

	public static AddNodesThread getAddNodesThread() {
		return addNodesThread;
	}

	public static void setTrimsize(long trimsize) {
		Global.trimsize = trimsize;
	}

	public static long getTrimsize() {
		return Global.trimsize;
	}
	
	public static void setFileCountInventorySwitch(long fCount) {
		Global.fileCountInventorySwitch = fCount;
	}
	
	public static long getFileCountInventorySwitch() {
		// The value is cached after the first call, so the database is read only while the field
		// is -1.
		if(Global.fileCountInventorySwitch != -1) return Global.fileCountInventorySwitch;
		long count = -1;
		EntityCursor<FileCountInventorySwitch> cursor = DbManager.getInstance().getAllEntities(FileCountInventorySwitch.class).entities();
		try {
			Iterator<FileCountInventorySwitch> iterator = cursor.iterator();
			// Only the first stored FileCountInventorySwitch entity is used.
			if(iterator.hasNext()) {
				FileCountInventorySwitch fileCountSwitchEntity = iterator.next();
				count = fileCountSwitchEntity.getFileCountInventorySwitch();
			}
			// With no stored entity, or a stored -1, the default 5000 is written back so later
			// runs read it from the database.
			if(count == -1) {
				Global.fileCountInventorySwitch = 5000;
				FileCountInventorySwitch fileCountSwitchEntity = new FileCountInventorySwitch(Global.fileCountInventorySwitch);
				fileCountSwitchEntity.store();
				
			} else {
				Global.fileCountInventorySwitch = count;
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		
		return Global.fileCountInventorySwitch;
	}
	
	public static void setThreadPoolSizeForInventory(int threadPoolSize) {
		Global.threadPoolSizeForInventory = threadPoolSize;
	}
	
	public static int getThreadPoolSizeForInventory() {
		// The value is cached after the first call, so the database is read only while the field
		// is -1.
		if(Global.threadPoolSizeForInventory != -1) return Global.threadPoolSizeForInventory;
		int count = 0;
		EntityCursor<InventoryThreadPoolSize> cursor = DbManager.getInstance().getAllEntities(InventoryThreadPoolSize.class).entities();
		try {
			Iterator<InventoryThreadPoolSize> iterator = cursor.iterator();
			// Only the first stored InventoryThreadPoolSize entity is used.
			if(iterator.hasNext()) {
				InventoryThreadPoolSize threadPoolSizeEntity = iterator.next();
				count = threadPoolSizeEntity.getInventoryThreadPoolSize();
			}
			// A stored 0, or no entity at all, selects a default: 10 threads in offline mode, 1
			// otherwise. The default is then stored for later runs.
			if(count == 0) {
				if(Global.offlineMode) {
					//in offline mode using an agressive threadpool
					if(Global.threadPoolSizeForInventory == -1) Global.threadPoolSizeForInventory = 10;
				} else {
					Global.threadPoolSizeForInventory = 1;
				}
				InventoryThreadPoolSize threadPoolSizeEntity = new InventoryThreadPoolSize(Global.threadPoolSizeForInventory);
				threadPoolSizeEntity.store();
				
			} else {
				Global.threadPoolSizeForInventory = count;
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		
		return Global.threadPoolSizeForInventory;
	}

	public static Set<String> directoriesWithNoMappings = new HashSet<String>();

	public static Set<FileEntity> scanFileList = new HashSet<FileEntity>();
	
	public static boolean invalidateBDB = false;
	
	public static boolean maskingOn = false;
}
