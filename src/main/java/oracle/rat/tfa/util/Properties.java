/*
 * Holds the tool's process-wide settings as static fields, filled in once by the private
 * constructor behind getInstance(String). The constructor derives every path from the home
 * directory and then reads tfa_setup.txt, which can override those paths. It then sets up the
 * Berkeley DB store, settles the timezone and moves the log and output locations for GI and DB
 * installs. After that it picks a perl executable, chooses a listening port and records it, reads
 * config.txt and the cookie, and stores cluster metadata. The steps depend on each other's
 * results, so their order matters. Because almost every field is static, all setters, getters and
 * instance methods share one copy of the state.
 */
package oracle.rat.tfa.util;

import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.TFADirectoryManager;
import oracle.rat.tfa.TFALogManager;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.ClusterDA;
import oracle.rat.tfa.db.DataAccessor.TFACookieDA;
import oracle.rat.tfa.entity.Cluster;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.entity.TFALog;
import oracle.rat.tfa.entity.Timezone;
import oracle.rat.tfa.singletons.CollectAllDirectories;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.singletons.MaskStrings;

public class Properties
{
    /**
     * Assigned only by getInstance(String), after the constructor returns; until then
     * getInstance() hands back null.
     */
    private static Properties instance                              = null;
    public static String tfaVersion = "12.1.2.0.0";
    /**
     * Holds the cookie last loaded by getCookieFromBdb, readCookiesFile or setTFACookie; the last
     * writer wins.
     */
    private static String tfaCookie =  null;

    public static String tfaHome;
    public static String crsHome;
    public static String oracleBase;
    public static String tfaPropertiesFile;
    public static String tfaDirectoriesFile;
    public static String resourcesDir;
    public static String outputDir;
    public static String inventoryDir;
    public static String internalDir;
    public static String inputDir;
    public static String logDir;
    public static String tmpDir;
    public static String browserDir;

    public static File dbHome;
    public static String fileTypesXml;
    public static String datePatternsXml;
    public static String problemSetsXml;
    public static String taskSetsXml;
    public static String noExclusionsXML;
    public static String extensionsFile;
    public static String inventoryXMLFile;
    public static String filesWithNoFileTypes;
    public static String directoriesWithNoMappings;
    public static String filesIgnoredDuringInventory;
    public static String removedDirectoriesFile;
    public static String removedHostsFile;
    public static String configFile;
    public static String buildVersionFile;
    public static String usablePortsFile;
    public static String portFile;
    /**
     * Filled from usableports.txt in file order; that order is the preference order that
     * getAvailablePortToUse and getPrivatePort walk through.
     */
    public static List<Integer> usablePorts;
    public static String portMappingFile;
    public static String cookiesFile;
    public static String ignorePatternsFile;
    public static String alertlogXMLFile;
    public static String genericXMLFile;
    public static String alertlogClusterXMLFile;
    public static String simileTimelineXMLFile;
    public static String tracefileRequestFile;
    public static String tracefileOutputDir;
    public static String dbzipDir;

    public static String logFile;
    /**
     * 50*1024*1024 evaluates to 52428800, which fits comfortably in an int.
     */
    public static int maxLogSize = 50*1024*1024;
    public static int maxLogCount = 10;

    public static String searchStringsXml;
    public static String maskStringsXml;
    public static String scanFileListXml;
    public static String propertiesFile;
    public static String srFileId;
    public static String environment;

    public static boolean samplingEnabled = true;
    public static boolean darwinFile = false;
    public static String mergeDbDir;
    public static String dbZipName;
    public static String statusFileName;
    public static String srContext;
    public static String srOrBugNum;
    public static boolean isSupportMode = false;
    /**
     * Kept as text; it becomes "-1" when readPortFile finds no usable port that can be bound.
     */
    public static String socketPort;
    public static String trustStore ;
    private static String trustStorePass = "CHANGE_ME";
    private static String keyStorePass = "CHANGE_ME";
    public static String trustStorePassword = trustStorePass;
    public static String keyStore ;
    public static String keyStorePassword = keyStorePass;
    public static String diagcollectFile;
    /**
     * Set from the CLUSTER_NAME line of the setup file; while it is null the constructor stores no
     * Cluster and setClusterMetadata returns early.
     */
    private static String clusterName;
    private static boolean autoPatchingEnabled = true;
    private static boolean keystoresUpdated = false;
    public static String nodeType = "TYPICAL";
    /**
     * Only the values "GI" and "DB" change behaviour: they move dbHome, logDir, outputDir and the
     * diagnostics bucket under oracleBase/tfa/<host>.
     */
    public static String installType = "TYPICAL";
    /**
     * The only instance field; every other field is static, so a write through "this." changes
     * state for the whole class.
     */
    private String walletPass;
    /**
     * Stays null until the constructor resolves it; while null, getCurrentDate and getLogTime
     * format in the JVM default zone.
     */
    public static String timezone = null;
    /**
     * Left as the bare command name when neither the CRS-home perl nor /usr/bin/perl exists.
     */
    public static String perlexe = "perl";

  public void setDbHome(String dbHomeval)
  {
	  Output.print("Setting DBHome : " + dbHomeval);
    // The field is static, so this changes the database location seen by every caller.
    this.dbHome = new File(dbHomeval);
  }


  public void setLogFile(String logFileVal)
  {
    this.logFile =  logFileVal;
  }


  public static void setMaxLogSize(int maxLogSize){
    Properties.maxLogSize = maxLogSize;
  }

  public static int getMaxLogSize(){
      return maxLogSize;
  }

  public static void setMaxLogCount(int maxLogCount){
    Properties.maxLogCount = maxLogCount;
}

  public static int getMaxLogCount(){
    return maxLogCount;
}

  public void setTfaPropertiesFile(String tfaPropertiesFileval)
  {
    this.tfaPropertiesFile =  tfaPropertiesFileval;
  }

  /**
   * Triggered by a setup-file line starting with SAMPLING_DISABLED; the flag is class-wide, and
   * the warning goes to the log so the change is visible there.
   */
  public void setNoSampling(){
    this.samplingEnabled = false;
    LogFile.writeLog("!!!!!  SAMPLING HAS BEEN DISABLED !!!!");
  }
  public void setDarwinFile(){
      this.darwinFile = true;
      LogFile.writeLog("!!!!!  DARWIN FILE PROCESSING  !!!!");
    }

  /**
   * Recomputes every path derived from the output directory, so a new OUTPUTDIR does not leave the
   * inventory files pointing at the old base. For example, "/u01/out" gives inventoryDir
   * "/u01/out/inventory" and inventoryXMLFile "/u01/out/inventory/inventory.xml". Assigning
   * outputDir alone would skip all of these derived paths.
   */
  public void setOutputDir(String outputDirVal)
  {
    this.outputDir =  outputDirVal;
    this.inventoryDir = this.outputDir + File.separator + "inventory";
    this.inventoryXMLFile = this.inventoryDir+ File.separator + "inventory.xml";
    this.filesWithNoFileTypes = this.inventoryDir + File.separator + "filesWithNoFileTypes.xml";
    this.directoriesWithNoMappings = this.inventoryDir + File.separator + "directoriesWithNoMappings.xml";
    this.filesIgnoredDuringInventory = this.inventoryDir + File.separator + "filesIgnoredDuringInventory.txt";
    this.alertlogXMLFile = this.inventoryDir+ File.separator + "alertlog.xml";
    this.alertlogClusterXMLFile = this.inventoryDir+ File.separator + "alertlogcluster.xml";
    this.genericXMLFile = this.inventoryDir+ File.separator + "genericevent.xml";
    this.simileTimelineXMLFile = this.inventoryDir + File.separator + "simile_events.xml";
    // The two directory paths keep a trailing separator, so callers can append file names to them
    // directly.
    this.dbzipDir = this.outputDir + File.separator + "dbzip" + File.separator;
    this.tracefileOutputDir = this.outputDir + File.separator + "tracefiles" + File.separator;
   
  }








  private Properties(String tfaHomeval){

    // Removes one trailing separator so later joins don't double it. For example, "/opt/tfa/"
    // becomes "/opt/tfa", while "/opt/tfa//" becomes "/opt/tfa/", because the regex anchors only
    // at the end.
    this.tfaHome = tfaHomeval.replaceAll(File.separator+"$","");
    this.tfaPropertiesFile = this.tfaHome + File.separator + "tfa_setup.txt";
    this.tfaDirectoriesFile = this.tfaHome + File.separator + "tfa_directories.txt";
    this.propertiesFile = this.tfaHome + File.separator + "properties.txt";

    this.trustStore = this.tfaHome + File.separator + "public.jks";
    this.keyStore = this.tfaHome + File.separator + "tfa.jks";

    this.resourcesDir = this.tfaHome + File.separator + "resources";
    this.outputDir = this.tfaHome + File.separator + "output";
    this.internalDir = this.tfaHome + File.separator + "internal";
    this.inputDir = this.tfaHome + File.separator + "input";
    this.logDir = this.tfaHome+ File.separator + "log";
    this.browserDir = this.tfaHome + File.separator + "browser" + File.separator;
    this.tmpDir = this.tfaHome+ File.separator + "tmp" + File.separator;
    this.fileTypesXml = this.resourcesDir + File.separator + "file_type_patterns.xml";
    this.datePatternsXml = this.resourcesDir + File.separator + "date_patterns.xml";
    this.problemSetsXml = this.resourcesDir + File.separator + "problemset.xml";
    this.taskSetsXml = this.resourcesDir + File.separator + "tasks.xml";
    this.extensionsFile = this.resourcesDir + File.separator + "ignore_extensions.txt";
    this.searchStringsXml = this.resourcesDir + File.separator + "searchStrings.xml";
    this.maskStringsXml = this.resourcesDir + File.separator + "mask_strings.xml";
    this.scanFileListXml = this.resourcesDir + File.separator + "scanFileList.xml";
    this.ignorePatternsFile = this.resourcesDir+ File.separator + "ignorefiles.txt";
    this.noExclusionsXML = this.resourcesDir+ File.separator + "collect_all_directories.xml";


    // These defaults must exist before readPropertiesFile runs, because an OUTPUTDIR= line
    // replaces them through setOutputDir.
    this.inventoryDir = this.outputDir + File.separator + "inventory";
    this.dbzipDir = this.outputDir + File.separator + "dbzip" + File.separator;
    this.inventoryXMLFile = this.inventoryDir + File.separator + "inventory.xml";
    this.filesWithNoFileTypes = this.inventoryDir + File.separator + "filesWithNoFileTypes.xml";
    this.directoriesWithNoMappings = this.inventoryDir + File.separator + "directoriesWithNoMappings.xml";
    this.filesIgnoredDuringInventory = this.inventoryDir + File.separator + "filesIgnoredDuringInventory.txt";

    this.alertlogXMLFile = this.inventoryDir + File.separator + "alertlog.xml";
    this.genericXMLFile = this.inventoryDir+ File.separator + "genericevent.xml";
    this.alertlogClusterXMLFile = this.inventoryDir + File.separator + "alertlogcluster.xml";
    this.simileTimelineXMLFile = this.inventoryDir + File.separator + "simile_events.js";
    this.tracefileOutputDir = this.inventoryDir+ File.separator + "tracefiles" + File.separator;

    this.removedDirectoriesFile = this.internalDir + File.separator + "removed_directories.txt";
    this.removedHostsFile = this.internalDir + File.separator + "removed_hosts.txt";
    this.configFile = this.internalDir + File.separator + "config.txt";
    this.usablePortsFile = this.internalDir + File.separator + "usableports.txt";
    this.portFile = this.internalDir + File.separator + "port.txt";
    this.portMappingFile = this.internalDir + File.separator + "portmapping.txt";
    this.cookiesFile = this.internalDir + File.separator + ".tfacookie";
    this.buildVersionFile = this.internalDir + File.separator + ".buildid";
    this.statusFileName = this.internalDir + File.separator + "runstatus.txt";
    this.tracefileRequestFile = this.inputDir + File.separator + "tracefileRequest.txt";

    this.mergeDbDir = this.tfaHome + File.separator + "mergeDb" +  File.separator + "BERKELEY_JE_DB" + File.separator;

    // These start as empty strings rather than null, so getEnvironment and getSrOrBugNum return ""
    // when the setup file has no such lines.
    this.environment = "";
    this.srOrBugNum = "";
    this.diagcollectFile = this.logDir + File.separator + "diagcollect.log";


    // Must run after the defaults above and before installType, oracleBase and crsHome are read
    // below, since the setup file is where those come from.
    readPropertiesFile();

    // This is the default location, under the home directory.
    this.dbHome = new File(this.tfaHome + File.separator + "database" + File.separator + "BERKELEY_JE_DB");
    String hostName = new Host().getHostname().trim();
    // GI and DB installs keep their per-host data under ORACLE_BASE
    if(this.installType.equals("GI") || this.installType.equals("DB")){
    	// For example, oracleBase "/u01/app/oracle" and host "node1" give
    	// "/u01/app/oracle/tfa/node1/database/BERKELEY_JE_DB".
    	this.dbHome = new File(this.oracleBase + File.separator + "tfa" +
        		 File.separator + hostName + File.separator + "database" + File.separator + "BERKELEY_JE_DB");
    }
    // The database manager is created only here, after dbHome has its final value and before any
    // entity lookup below.
    new DbManager();
    DbManager.getInstance();
    

    // Only the first stored Timezone entity is used because of the break; it becomes both the
    // timezone field and the JVM default zone.
    EntityCursor<Timezone> tzCursor = DbManager.getInstance().getAllEntities(oracle.rat.tfa.entity.Timezone.class).entities();
	try{
		Iterator<Timezone> i = tzCursor.iterator();
		while(i.hasNext()){
			Timezone timeZone = i.next();
			this.timezone = timeZone.getTimezone();
			TimeZone.setDefault(TimeZone.getTimeZone(this.timezone));
			break;
		}
				
	}catch(Exception e){
		e.printStackTrace();
	}finally{
		// Closing the cursor in finally releases it even when iteration throws.
		tzCursor.close();
	}
	
	// With no stored zone, the session zone is taken instead and saved as an entity, so the next
	// start finds it in the first branch. A mismatch with the current default's display name
	// raises Global.invalidateBDB.
	if(this.timezone == null){
    	this.timezone =  oracle.rat.tfa.util.TimeZoneUtil.getSessionTimeZone();
    	if(this.timezone != null){
    		if(!this.timezone.equals(TimeZone.getDefault().getDisplayName())){
    			Global.invalidateBDB = true;
    		}
    		Timezone timeZone = new Timezone(this.timezone);
    		timeZone.store();
    		TimeZone.setDefault(TimeZone.getTimeZone(this.timezone));
    	}
    }
    // The log name embeds getCurrentDate() in the MM.dd.yyyy-HH.mm.ss pattern, which is why the
    // timezone must be settled before this line.
    this.logFile = this.logDir + File.separator + "tfa." + getCurrentDate() + ".log";
    File dtcBucket = new File(this.tfaHome + File.separator + "diagnostics_to_collect");
    if(this.installType.equals("GI") || this.installType.equals("DB")){
    	this.logDir = this.oracleBase + File.separator + "tfa" +
    			File.separator + hostName + File.separator + "log";
    	this.logFile = this.logDir + File.separator + "tfa." + getCurrentDate() + ".log";
    	// Going through setOutputDir moves every inventory path along with the output directory.
    	String outputDir = this.oracleBase + File.separator + "tfa" +
    			File.separator + hostName + File.separator + "output";
    	Output.printTrace("Setting Output Directory: " + outputDir, 3);
    	this.setOutputDir(outputDir);
    	dtcBucket = new File(Properties.getOracleBase() + File.separator + "tfa" +
    				File.separator + hostName + File.separator + "diagnostics_to_collect");
    }
    
    

   
    // The CRS home's perl is preferred over /usr/bin/perl. When crsHome is null, the concatenation
    // produces a relative path that starts with "null".
    File perlExec = new File(crsHome + File.separator + "perl" + File.separator + "bin" + File.separator + "perl");
    File sysPerl = new File(File.separator + "usr" + File.separator + "bin" + File.separator + "perl"); 
    if(perlExec.exists()){
    	this.perlexe = perlExec.toString();
    }else if(sysPerl.exists()){
    	this.perlexe = sysPerl.toString();
    }
    LogFile.writeLog("Perl Executable set to :" + this.perlexe);
    Output.print("Timezone: " +  this.timezone);
    Output.print("Install Type: " +  this.installType);    
    Output.printTrace("Creating bucket directory: " + dtcBucket.toString(), 3);
    // mkdir creates only the last level, while mkdirs for the inventory also creates any missing
    // parent directories.
    dtcBucket.mkdir();
    new File(this.inventoryDir).mkdirs();
    Output.printTrace("Reading port file ....", 3);
    // The bare Cluster is stored here; setClusterMetadata later loads it again through ClusterDA
    // and adds the metadata.
    if(Properties.clusterName != null){
	    Cluster cluster = new Cluster(Properties.clusterName);
	    DbManager.getInstance().getDbPut().storeClusterEntity(cluster);
    }
    // Reads usableports.txt and port.txt from internalDir and publishes the chosen port and the
    // host-to-port mapping.
    readPortFile();

    if(Global.offlineMode){
    	// The directories file is consulted only in offline mode.
    	readDirectoriesFile();
    }
    Output.printTrace("Reading config file..", 3);
    readConfigFile();
    // Needs the database manager created above; if it finds a cookie, that cookie replaces any
    // earlier value.
    getCookieFromBdb();
    DirectoryMappings dirMaps =  DirectoryMappings.getInstance();
    Output.print("Node Type : " + this.nodeType);
    	// The repository and TFA log singletons are built and printed during startup; a null
    	// TFALog is simply not printed.
    	RepositoryManager.configureRepository().printRepository();
    	TFALog tfaLog = TFALogManager.getTFALog();
    	if(tfaLog != null)
        	tfaLog.printTFALog();
        
        // Reads tfa_setup.txt a second time to build the metadata map for the cluster named
        // earlier.
        setClusterMetadata();

        MaskStrings maskStrings = MaskStrings.getInstance();
        
    // Calling getInstance here makes the CollectAllDirectories singleton, like MaskStrings above,
    // build during startup.
    CollectAllDirectories collectAllDirs = CollectAllDirectories.getInstance();
  }


  /**
   * Builds the object only on the first call; later calls ignore their argument and return the
   * existing instance.
   */
  public static Properties getInstance(String tfaHomeval){
    if(Properties.instance == null)
        Properties.instance = new Properties(tfaHomeval);

    return Properties.instance;
  }

  /**
   * A new SimpleDateFormat is made on each call because that class is not thread-safe. The local
   * variable shadows the field and falls back to the JVM zone when the field is null.
   */
  public static String getCurrentDate(){
    SimpleDateFormat sdf = new SimpleDateFormat("MM.dd.yyyy-HH.mm.ss");
    String timezone = Properties.timezone;
    if(timezone != null)
    	sdf.setTimeZone(TimeZone.getTimeZone(timezone));
    return sdf.format(new Date());
  }

  /**
   * Same per-call formatter pattern as getCurrentDate, with millisecond precision for log lines.
   */
  public static String getLogTime(){
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    String timezone = Properties.timezone;
    if(timezone != null)
    	sdf.setTimeZone(TimeZone.getTimeZone(timezone));
    return sdf.format(new Date());
  }

  public static Properties getInstance(){
    return Properties.instance;
  }

  

  public static void setSrFileId(String srFileIdval){
    Properties.srFileId = srFileIdval;
  }

  public static void setScanFileListXml(String scanFileListXmlval){
    Properties.scanFileListXml = scanFileListXmlval;
  }

  public static String getScanFileListXml(){
    return Properties.scanFileListXml;
  }

  public static boolean isDarwinFile(){
	  if(darwinFile)
		return true;
	  return false; 
  }

  public static void setSearchStringsXml(String searchStringsXmlval){
    Properties.searchStringsXml = searchStringsXmlval;
  }

  public static String getSearchStringsXml(){
    return Properties.searchStringsXml;
  }

  public static void setMaskStringsXml(String maskStringsXmlval){
    Properties.maskStringsXml = maskStringsXmlval;
  }

  public static String getMaskStringsXml(){
    return Properties.maskStringsXml;
  }

  /**
   * An instance method that writes the static field, so the value is shared class-wide.
   */
  public void setEnvironment(String environmentval){
    Properties.environment = environmentval;
  }

  public static String getEnvironment(){
    return Properties.environment;
  }

  public static void setDbZipName(String dbZipNameval){
        Properties.dbZipName = dbZipNameval;
  }

  public static String getDbZipName(){
        return Properties.dbZipName;
  }

  public static String getTmpDir(){
        return Properties.tmpDir;
  }
  
  /**
   * Hands only the lines containing DIAGDEST to TFADirectoryManager. An IOException is printed,
   * and reading stops at that point.
   */
  private static void readDirectoriesFile(){
	  try {

	      String MyRecord;
	      Output.printTrace("Reading File: " + Properties.tfaDirectoriesFile, 3);
	      BufferedReader dirsFile = new BufferedReader(new FileReader(Properties.tfaDirectoriesFile));
	      while ((MyRecord = dirsFile.readLine()) != null){
              if(MyRecord.contains("DIAGDEST")){
            	  TFADirectoryManager.addFromFileLine(MyRecord);
	          }
	      }

	      dirsFile.close();

	  } catch (IOException e0) {
	      e0.printStackTrace();
	  }
  }

  /**
   * Branches are tested in order and the first match wins. The substring offsets equal each key's
   * length, so "CRS_HOME=/u01/grid" yields "/u01/grid". The later keys are found with contains,
   * yet their offsets still assume the key starts the line. A non-numeric TRACE_LEVEL or
   * INVENTORY_THREAD_POOL_SIZE throws NumberFormatException, which the IOException catch does not
   * handle, so it escapes the constructor.
   */
  private void readPropertiesFile(){
    try {

      BufferedReader propFile = new BufferedReader(new FileReader(this.tfaPropertiesFile));
      String readLine;

      while ((readLine = propFile.readLine()) != null){
          if (readLine.startsWith("DBDIR=")){
              this.setDbHome(readLine.substring(6));
          }
          else if(readLine.startsWith("SAMPLING_DISABLED")){
            this.setNoSampling();
          }
          else if(readLine.startsWith("DARWIN_FILE")){
        	  this.setDarwinFile();
          }
          else if (readLine.startsWith("LOGFILE=")){
              this.setLogFile(readLine.substring(8));
          }
          else if (readLine.startsWith("OUTPUTDIR=")){
             this.setOutputDir(readLine.substring(10));
          }
          else if (readLine.startsWith("SR_FILE_ID=")){
             this.setSrFileId(readLine.substring(11));
          }
          else if (readLine.startsWith("SCAN_HOME=")){
             // Both scan files are rebuilt from the same directory, overriding the resourcesDir
             // defaults.
             this.setScanFileListXml(readLine.substring(10) + File.separator + "scanFileList.xml");
             this.setSearchStringsXml(readLine.substring(10) + File.separator + "searchStrings.xml");
          }
          else if (readLine.startsWith("TRACE_LEVEL=")){
            Global.setTraceLevel(Integer.parseInt(readLine.substring(12)));
          }
          else if (readLine.startsWith("RESTART_SCAN=TRUE")){
            Global.setSaveRestartPoint(true);
          }
          else if (readLine.startsWith("RESTART_SCAN=FALSE")){
            Global.setSaveRestartPoint(false);
          }
          else if (readLine.startsWith("ENVIRONMENT=")){
            this.setEnvironment(readLine.substring(12));
          }
          else if (readLine.startsWith("SUPPORT_MODE=TRUE")){
        	this.enableSupportMode();
          }
          else if (readLine.startsWith("SR=")){
        	    // An SR= line also turns on support mode, the same as SUPPORT_MODE=TRUE does.
        	    this.enableSupportMode();
        		this.setSrOrBugNum(readLine.substring(3));
         	}
          else if(readLine.contains("CLUSTER_NAME")){
		   // Offset 13 skips "CLUSTER_NAME=", and the trim removes surrounding spaces.
		   this.setClusterName(readLine.substring(13).trim());
	}
          else if(readLine.contains("CRS_HOME=")){
		   this.setCRSHome(readLine.substring(9));
	}
          else if(readLine.contains("ORACLE_BASE=")){
		   this.setOracleBase(readLine.substring(12));
	}
          else if(readLine.contains("INVENTORY_THREAD_POOL_SIZE=")){
        	  Global.setThreadPoolSizeForInventory(new Integer(readLine.substring(27)));
          }
          else if(readLine.contains("NODE_TYPE=")){
        	  this.nodeType = readLine.substring(10).trim();
          }
          else if(readLine.contains("INSTALL_TYPE=")){
    		  // Unlike NODE_TYPE, this value is not trimmed, so the constructor's equals checks
    		  // against "GI" and "DB" need the exact text.
    		  this.installType = readLine.substring(13);
    	  } 
      } 
      propFile.close();
    }catch(IOException e){
      e.printStackTrace();
    }
  }

  public static String getBrowserDir(){
    return Properties.browserDir;
  }

  /**
   * Registers the home's files directory under the new context. Any exception from addDirectory is
   * discarded, so srContext stays set even when registration fails.
   */
  public static void setSrContext(String srContextval){
    Properties.srContext = srContextval;
    try{
        TFADirectoryManager.addDirectory(Properties.tfaHome + File.separator + "files",
                                         "na", "na", "na", "na",
                                         Properties.srContext,
                                         false, false, "root","exclusions",false);
    }catch(Exception e){}
  }

  public static void enableSupportMode(){
    Properties.isSupportMode = true;
  }

  public static boolean isSupportMode(){
    return Properties.isSupportMode;
  }

  public static String getSrContext(){
    return Properties.srContext;
  }

  public static void setSocketPort(String socketPortval){
      Properties.socketPort = socketPortval;
  }

  public static String getSocketPort(){
      return Properties.socketPort;
  }

  public static void setSrOrBugNum(String srOrBugNumval){
      Properties.srOrBugNum = srOrBugNumval;
  }

  public static String getSrOrBugNum(){
      return Properties.srOrBugNum;
  }

  public static void setTFAVersion(String val){
        Properties.tfaVersion = val;
  }

  public static String getTFAVersion(){
        return Properties.tfaVersion;
  }
  
  public static void setTFACookie(String val){
      Properties.tfaCookie = val;
  }

  public static String getTFACookie(){
      return Properties.tfaCookie;
  }

  /**
   * A missing file leaves the cookie unchanged; otherwise each line overwrites it, so the last
   * line wins.
   */
  private void readCookiesFile(){
      Output.printTrace("Reading cookies file....", 3);
      if(!new File(Properties.cookiesFile).exists()){
        return;
      }
      try{
	        BufferedReader br = new BufferedReader(new FileReader(Properties.cookiesFile));
	        String sCurrentLine;
                while((sCurrentLine = br.readLine()) != null){
            	    Properties.tfaCookie = sCurrentLine.trim();
            	    Output.printTrace("Setting tfaCookie : " + Properties.tfaCookie, 3);
                }
                br.close();
      }catch(Exception e){
        e.printStackTrace();
      }

  }
  
  /**
   * Looks the cookie up by trimmed host name in the primary index; when there is none, any earlier
   * cookie value is kept.
   */
  private void getCookieFromBdb(){
	  TFACookieDA tfcDa = new TFACookieDA();
	  
	  String hostname = new Host().getHostname().trim();
	  TFACookie tfaCookie = tfcDa.pIdx.get(hostname);
	  if(tfaCookie == null){
		  Output.printTrace("No cookie in Bdb", 3);
	  }else
		  Properties.tfaCookie = tfaCookie.getCookie();
  }

  /**
   * Each line is trimmed and matched by key prefix, and the value is taken as the text between the
   * first and second "=". A value of "true" in any case turns a flag on, and anything else turns
   * it off, so "rtscan=yes" disables it. "rtscan=" with nothing after it makes split return one
   * element, and the resulting ArrayIndexOutOfBoundsException is not caught here.
   */
  private void readConfigFile(){
      Output.printTrace("Reading config file...", 3);
      if(!new File(Properties.configFile).exists()){
        return;
      }
      try{
	      BufferedReader br = new BufferedReader(new FileReader(Properties.configFile));
	      String sCurrentLine;

	      while ((sCurrentLine = br.readLine()) != null){
	          String line = sCurrentLine.trim();
	          if(line.startsWith("rtscan")){
	            if(line.contains("="))
	            {
	              String rtScan = line.split("=")[1];
	              if(rtScan.equalsIgnoreCase("true"))
		      {
	                    Global.setRtScanOn(true);
		      }
	              else{
		            Global.setRtScanOn(false);
		      }
	            }
	          }else if(line.startsWith("odscan")){
		    if(line.contains("="))
		    {
		      String odScan = line.split("=")[1];
		      if(odScan.equalsIgnoreCase("true"))
		      {
	            Global.setOdScanOn(true);
		      }
	          else{
		            Global.setOdScanOn(false);
		      }
		    }
		  }else if(line.startsWith("minTimeForAutoDiagCollection")){
		    if(line.contains("="))
		    {
		      String minTime = line.split("=")[1];
		      // A non-numeric value throws NumberFormatException, which escapes this method.
		      Global.setMinTimeForAutoDiagCollection(new Long(minTime));
		    }
		  }else if(line.startsWith("trimfiles")){
		    if(line.contains("="))
		    {
		       String gotrim = line.split("=")[1];
		       if(gotrim.equalsIgnoreCase("true"))
	  	           Global.setTrimmingOn(true);
		       else
		           Global.setTrimmingOn(false);
		    }
		  }else if(line.startsWith("firediagcollectRT")){
		    // This branch comes before the plain firediagcollect branch, because that shorter
		    // prefix would also match this key.
		    if(line.contains("="))
		    {
		      String zipRT = line.split("=")[1];
		      if(zipRT.equalsIgnoreCase("true"))
		      {
	            Global.setFireZipsInRT(true);
		      }
	          else{
		            Global.setFireZipsInRT(false);
		      }
		    }
		  }else if(line.startsWith("firediagcollectOD")){
		    if(line.contains("="))
		    {
		      String zipOD = line.split("=")[1];
		      if(zipOD.equalsIgnoreCase("true"))
	              Global.setFireZipsInOD(true);
	          else
		          Global.setFireZipsInOD(false);
		    }
	  
		  }else if(line.startsWith("firediagcollect")){
		    // Reached only by keys that start with firediagcollect but are neither the RT nor the
		    // OD variant.
		    if(line.contains("="))
		    {
		      String allowZips = line.split("=")[1];
		      if(allowZips.equalsIgnoreCase("true"))
	                Global.setAllowZips(true);
	          else
		            Global.setAllowZips(false);
		    }
	          }
		  else if(line.startsWith("tracelevel")){
		    if(line.contains("="))
		    {
		      String traceLevel = line.split("=")[1];
	          Global.setTraceLevel(new Integer(traceLevel));
		    }
		  }else if(line.startsWith("collectAllDirsByFile")){
			    if(line.contains("="))
			    {
			      String allDirByFile = line.split("=")[1];
			      if(allDirByFile.equalsIgnoreCase("true"))
		                Global.setCollectAllDirsByFile(true);
		          else
		                Global.setCollectAllDirsByFile(false);
			    }
		  }
	      }
	      br.close();
	  } catch (FileNotFoundException e) {
	      e.printStackTrace();
	  } catch (IOException e) {
	      e.printStackTrace();
	  }
  }
  public void setCRSHome(String val)
  {
      this.crsHome = val;
  }

  public String getCRSHome()
  {
    return this.crsHome;
  }

  public void setUsablePorts(List<Integer> val)
  {
        this.usablePorts = val;
  }

  public List<Integer> getUsablePorts()
  {
        return this.usablePorts;
  }

  /**
   * Reads one integer per line. A missing file gives an empty list. A non-numeric line ends the
   * read, but the ports parsed before it are still published.
   */
  private void setUsablePorts(){
          List<Integer> usablePorts = new ArrayList<Integer>();
          try{
	        BufferedReader br = new BufferedReader(new FileReader(Properties.usablePortsFile));
	        String sCurrentLine;
                while((sCurrentLine = br.readLine()) != null){
                    sCurrentLine = sCurrentLine.trim();
                    int currentPort = new Integer(sCurrentLine).intValue();
                    usablePorts.add(currentPort);
                }
                br.close();
          }catch(Exception e){
            e.printStackTrace();
          }
          Output.printTrace("Setting usablePorts " + usablePorts, 3);
          setUsablePorts(usablePorts);
  }

  /**
   * Replaces the whole file with just the number, which can be -1 when no port was free.
   */
  private void writePortToFile(int port){
       try{
	        BufferedWriter bw = new BufferedWriter(new FileWriter(Properties.portFile));
		  Output.printTrace("Writing port : " + port + " to port.txt" , 3);
                bw.write(Integer.toString(port));
                bw.close();
          }catch(Exception e){
            e.printStackTrace();
          }
  }

  /**
   * The last line wins; the result is null when the file is empty or cannot be read.
   */
  private String getPortFromFile(){
          String port = null;
          try{
	      BufferedReader br = new BufferedReader(new FileReader(Properties.portFile));
	      String sCurrentLine;
                while((sCurrentLine = br.readLine()) != null){
                    sCurrentLine = sCurrentLine.trim();
                    port = sCurrentLine;
                }
                br.close();
          }catch(FileNotFoundException e){
            e.printStackTrace();
          }catch(IOException e){
            e.printStackTrace();
          }
          return port;
  }

  /**
   * Returns the first port, in list order, that can be bound, or -1 when none can or the list is
   * empty. For example, with [5000, 5001] and 5000 busy, the result is 5001.
   */
  private int getAvailablePortToUse(){
          boolean portAvailable = false;
          int availablePort = -1;
          for(int port : this.usablePorts){
              portAvailable = this.isPortAvailable(port);
              Output.printTrace("Checking if port " + port + " is available : " + portAvailable, 3);
              if(portAvailable){
                  availablePort = port;
                  break;
              }
          }
          return availablePort;
  }

  /**
   * The port saved in port.txt is reused when it can still be bound; otherwise a new one is chosen
   * and written back. Without port.txt, the first free usable port is chosen and a new file is
   * written. The chosen port then goes into the per-host mapping file and into Global.
   */
  private void readPortFile(){
        setUsablePorts();
        String port = null;
        boolean portNotAvailable = false;
        if(new File(Properties.portFile).exists()){
            port = getPortFromFile();
            if(!isPortAvailable(new Integer(port))){
                portNotAvailable = true;
                Output.print("Previously used port " + port + " is not available now."
						+ " Getting a new available port ..." );
                int availablePort = getAvailablePortToUse();
                port = Integer.toString(availablePort);
                Output.print("New available port to use : " + port);
                Output.printTrace("Updating port in port.txt...",3);
                writePortToFile(availablePort);
            }
        }else{
            Output.print("Getting available port to use from " + this.usablePorts);
            int availablePort = getAvailablePortToUse();
            Output.print("Available port : " + availablePort);
            Output.printTrace("port file does not exist, so creating one...",3);
            writePortToFile(availablePort);
            port = Integer.toString(availablePort);
        }
        Output.printTrace("Setting port in Global : " + port, 3);
        setSocketPort(port);
        Map<String,Integer> portMapping = new HashMap<String, Integer>();
        String hostName = new Host().getHostname().trim();
        if(Global.offlineMode){
        	// The assignment inside the condition runs only when the file exists. So a file that
        	// lacks this host keeps the other hosts' entries when the else branch adds this host
        	// and rewrites it. Without a file, the written map holds only this host.
        	if(new File(portMappingFile).exists() && (portMapping = createPortMappingFromFile()).containsKey(hostName)){
        		// The mapping is rewritten only if the port changed or the old one was
        		// unavailable, which avoids needless writes.
        		if(portNotAvailable || !portMapping.get(hostName).equals(new Integer(port))){
        			Output.printTrace("Updating port for localhost in portMapping...",3);
        			portMapping.put(hostName, new Integer(port));
                    writePortMappingToFile(portMapping);
        		}
        	}else{
        		portMapping.put(hostName,new Integer(port));
        		writePortMappingToFile(portMapping);
        	}
        }else{
        	if(new File(portMappingFile).exists()){
        		portMapping = createPortMappingFromFile();
        		if(portNotAvailable || !portMapping.get(hostName).equals(new Integer(port))){
        			Output.printTrace("Updating port for localhost in portMapping...",3);
        			portMapping.put(hostName, new Integer(port));
                    writePortMappingToFile(portMapping);
        		}
        	}else{
        		portMapping.put(hostName,new Integer(port));
    			writePortMappingToFile(portMapping);
    		}
        }

        // The mapping becomes visible to the rest of the program only through Global at this
        // point.
        Global.setPortMapping(portMapping);

  }

  /**
   * Expects "host:port" lines and splits on the first two colon-separated fields. A malformed line
   * stops reading, but the entries parsed before it are returned.
   */
  private static Map<String,Integer> createPortMappingFromFile(){
    Map<String,Integer> portMapping = new HashMap<String, Integer>();
    try{
    BufferedReader br = new BufferedReader(new FileReader(Properties.portMappingFile));
      String sCurrentLine;
      while((sCurrentLine = br.readLine()) != null){
        String[] parts = sCurrentLine.split(":");
        portMapping.put(parts[0].trim(),new Integer(parts[1].trim()));
      }
      br.close();
    }catch(Exception e){
        e.printStackTrace();
    }
    Output.printTrace("Created port mapping from file " + portMapping, 3);
    return portMapping;
  }

  /**
   * Rewrites the whole file with one host:port line per entry, in HashMap iteration order, which
   * is unspecified.
   */
  public static void writePortMappingToFile(Map<String,Integer> portMapping){
     Output.printTrace("Writing portMapping to file " + portMapping, 3);
    try{
    BufferedWriter bw = new BufferedWriter(new FileWriter(Properties.portMappingFile));
      for(String host : portMapping.keySet()){
        bw.write(host + ":" + Integer.toString(portMapping.get(host)) + "\n");
      }
      bw.close();
    }catch(Exception e){
        e.printStackTrace();
    }

  }

  /**
   * A port counts as available when a ServerSocket can bind it; the socket is closed again in
   * finally. Any exception makes the result false, including a port outside 0 to 65535 such as -1.
   */
  private static boolean isPortAvailable(final int port) {
    ServerSocket socket = null;
    try {
        socket = new ServerSocket(port);
        socket.setReuseAddress(true);
        return true;
    } catch (Exception  ex) {
	Output.print(ex.getMessage());
        return false;
    } finally {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
 }

 /**
  * Builds a fresh map from every setup line except those containing "%", the CLUSTER_NAME key and
  * DIAGDEST keys. The map replaces the cluster's metadata wholesale before the entity is stored.
  */
 private void setClusterMetadata(){
     String clusterName = this.getClusterName();
     if(clusterName == null){
         Output.print("Could not determine clusterName. Cannot set cluster metadata");
         return;
     }
     Cluster cluster = null;
     ClusterDA clDA = new ClusterDA();

     cluster = clDA.pIdx.get(clusterName);
     if(cluster == null){
         cluster = new Cluster(clusterName);
     }
     Map<String,Object> clusterMetadata = new HashMap<String,Object>();
     Output.printTrace("Reading cluster metadata from " + Properties.tfaPropertiesFile, 3);
     try{
         BufferedReader br = new BufferedReader(new FileReader(Properties.tfaPropertiesFile));
         String sCurrentLine;
         while((sCurrentLine = br.readLine()) != null){
             if(sCurrentLine.contains("%"))
                continue;
             // Only the text between the first and second "=" is kept, so "A=b=c" stores "b". A
             // blank line produces an empty key with an empty value.
             String[] parts = sCurrentLine.split("=");
             String key = null;
             if(parts.length >= 1 )
               key = parts[0].trim();
             String value = "";
             if(parts.length > 1)
               value = parts[1].trim();
             if(key == null || key.equalsIgnoreCase("CLUSTER_NAME") ||  key.contains("DIAGDEST")){
                 continue;
             }
             // Repeated RDBMS_ORACLE_HOME lines accumulate into one list instead of overwriting
             // each other.
             if(key.equalsIgnoreCase("RDBMS_ORACLE_HOME")){
                 List<String> oracleHomes = new ArrayList<String>();
                 if(clusterMetadata.containsKey(key)){
                     oracleHomes = (List<String>)clusterMetadata.get(key);
                 }
                 oracleHomes.add(value);
                 clusterMetadata.put(key, oracleHomes);
             }else if(key.contains("INSTANCE_NAME")){
                 List<String> instanceNames = new ArrayList<String>();
                 if(clusterMetadata.containsKey("database")){
                     instanceNames = (List<String>)clusterMetadata.get("database");
                 }
                 // the database name is the part after the first dot of the key
                 String instance = key.split("\\.")[1].trim();
                 instanceNames.add(instance);
                 clusterMetadata.put("database",instanceNames);
             }else{
                 clusterMetadata.put(key, value);
             }
         }
         cluster.setClusterMetadata(clusterMetadata);
         Output.printTrace("Storing cluster entity...", 3);
         DbManager.getInstance().getDbPut().storeClusterEntity(cluster);
         Output.printTrace("Metadata from cluster : ", 3);
         for(String key : cluster.getClusterMetadata().keySet()){
             Output.printTrace(key + " : " + cluster.getClusterMetadata().get(key),3);
         }
         br.close();
     }catch(FileNotFoundException e){
         e.printStackTrace();
     }catch(IOException e){
         e.printStackTrace();
     }
 }

 public static void setClusterName(String val){
     Properties.clusterName = val;
 }

 public static String getClusterName(){
     return Properties.clusterName;
 }

  public static void setAutoPatchingEnabled(boolean val){
        Properties.autoPatchingEnabled = val;
  }

  public static boolean isAutoPatchingEnabled(){
        return Properties.autoPatchingEnabled;
  }

  public static void setOracleBase(String val){
      Properties.oracleBase = val;
  }

  public static String getOracleBase(){
      return Properties.oracleBase;
  }

  public static void setKeystoresUpdated(boolean val){
      Properties.keystoresUpdated = val;
  }

  public static boolean isKeystoresUpdated(){
      return Properties.keystoresUpdated;
  }

  /**
   * Compares the lowercased os.name property against "sunos".
   */
  public static boolean isSolaris(){
      return System.getProperty("os.name").toLowerCase().indexOf("sunos") >= 0;
  }

  public void setWalletPassword(String val){
      this.walletPass= val;
  }

  public String getWalletPass(){
      return this.walletPass;
  }
  public String getNodeType(){
      return this.nodeType;
  }
  public static String getInstallType(){
      return installType;
  }

  /**
   * Picks the first usable port that can be bound and differs from the server's own socket port,
   * or returns -1 when none qualifies. A non-numeric socket port throws NumberFormatException.
   */
  public int getPrivatePort(){
	  int port = -1;
      int currentServerPort = -1;
      if(getSocketPort() != null)
    	  currentServerPort = new Integer(getSocketPort()).intValue();
      for (int p : getUsablePorts()){
          if (isPortAvailable(p) && p != currentServerPort){
              port = p;
              break;
          }
      }
      return port;
  }

  /**
   * Returns the last line of .buildid, or null when the file is missing or empty.
   */
  public static String getTFABuildID(){
    String id = null;
    try{
    BufferedReader br = new BufferedReader(new FileReader(Properties.internalDir + File.separator + ".buildid"));
      String sCurrentLine;
      while((sCurrentLine = br.readLine()) != null){
          Output.printTrace("Inside getTFABuildID: " + sCurrentLine, 3);
          id = sCurrentLine;
      }
      br.close();
    }catch(FileNotFoundException e){
        e.printStackTrace();
    }catch(IOException e){
        e.printStackTrace();
    }
    return id;
}

  /**
   * Checks for a fixed file path; no other probe is made.
   */
  public static boolean isExadata(){
    return new File("/etc/oracle/cell/network-config/cellip.ora").exists();
  }
  
  /**
   * Configured means cellnames.txt exists in the internal directory.
   */
  public static boolean isExadataConfigured(){
    return new File(Properties.internalDir + File.separator + "cellnames.txt").exists();
  }

}
