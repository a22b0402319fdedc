/*
 * Inventories diagnostic files under registered directories into a Berkeley DB JE entity store as
 * FileEntity records keyed by absolute path. run() is the entry point: it parses component
 * arguments from the calling Action and reconciles them with any inventory already recorded as
 * running for this host. It then picks directories, either from the explicit dirList or from the
 * stored TFADirectory entities filtered by component, and prunes nested subdirectories. Each
 * remaining directory is walked on the current thread through a Commons IO filter, or read from a
 * generated file list whose paths are handed to a bounded set of FileProcessorThread workers.
 * Dispatcher and workers coordinate only through the shared queue of finished thread names and the
 * numWorkers counter, and keeprunning lets another manager stop the walk between files or
 * directories. Afterwards an XML dump runs on its own thread, gated by the static dumpXmlQueue,
 * and the action and run records are marked complete.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.ThreadInterruptedException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.db.DataAccessor.ScanFileEntityDA;
import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.db.DbPut;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.singletons.IgnoreExtensions;
import oracle.rat.tfa.singletons.IgnoreFilesList;
import oracle.rat.tfa.singletons.MatchFileTypes;
import oracle.rat.tfa.singletons.SpecialFilePatterns;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.FileList;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RegexFilter;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.Utilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.CanReadFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * Each instance serves one inventory request; its fields are shared with the inner thread classes,
 * which read keeprunning and write queue and isNewAlertLog through the enclosing instance.
 */
public class TFAInventoryManager implements Runnable {

  /**
   * Request whose arguments drive run() and whose status is moved to RUNNING, then to completed or
   * failed; another manager may also mark it failed when it interrupts this run.
   */
  private Action callingAction = null;
  /**
   * When non-null, run() inventories only these paths, matched against directory mappings, and
   * skips the narrowing of arguments against a finished run; null means every stored directory.
   */
  private Set<String> dirList = null;

  /**
   * Volatile because a newer manager's run() sets it false on this instance from another thread;
   * the walks check it between files and directories and stop early when it is false.
   */
  public volatile boolean keeprunning = true;

  /**
   * Set whenever a ScanFileEntity is newly created for a real-time-tail file, by this thread or by
   * a worker; at the end of run() it decides whether a startrtscan action is stored.
   */
  private boolean isNewAlertLog = false;

  /**
   * Facility tag passed to Output.printTrace so inventory traces can be filtered as a group.
   */
  private String tracefac = "INVENTORY";

  /**
   * Bounded to two entries: run() starts a dump thread only if offer() accepts it, so with two
   * dumps already pending a further dump request is dropped rather than queued.
   */
  public static LinkedBlockingQueue<DumpInventoryXMLThread> dumpXmlQueue =
    new LinkedBlockingQueue<DumpInventoryXMLThread>(2);

  /**
   * Sixty thousand milliseconds; the minute arithmetic divides both timestamps by this before
   * subtracting, so partial minutes are dropped.
   */
  public static final long MINUTE_MILLIS = 1000 * 60;

  /**
   * Leaves dirList null, so run() walks every stored directory or the ones selected by component
   * arguments.
   */
  public TFAInventoryManager(Action ca) {
    callingAction = ca;
  }

  /**
   * dirs holds directory paths; each is matched against the directory mappings in run(), both
   * exactly and as a substring of mapping paths.
   */
  public TFAInventoryManager(Action ca, Set<String> dirs) {
    callingAction = ca;
    dirList = dirs;
  }

  /**
   * A new formatter is built on each call because SimpleDateFormat instances are not thread-safe;
   * the result uses a four-digit year, slash separators and a 24-hour clock.
   */
  private static String getDateTime() {
    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    Date date = new Date();
    return dateFormat.format(date);
  }

  /**
   * Splits the configured file types into those whose name contains "- ASM" and all others, then
   * tests ASM types first, so when both an ASM type and another type match the filename the ASM
   * type name is returned. Types with no name patterns are never chosen, and null comes back when
   * nothing matches.
   */
  private static String getFileType(String filename) {

    Vector<FileType> ftypes =
      MatchFileTypes.getInstance().getFileTypes();
    Vector<FileType> asmTypes = new Vector<FileType>();
    Vector<FileType> otherTypes = new Vector<FileType>();
    for (FileType i : ftypes) {
      if (i.getName().contains("- ASM")) {
        asmTypes.add(i);
      } else {
        otherTypes.add(i);
      }
    }
    for (FileType i : asmTypes) {
      if (i.getNumberNamePatterns() > 0 &&
          i.checkNamePatterns(filename)) {
        return i.getName();
      }
    }
    for (FileType j : otherTypes) {
      if (j.getNumberNamePatterns() > 0 &&
          j.checkNamePatterns(filename)) {
        return j.getName();
      }
    }
    return null;
  }

  /**
   * Serial inventory of one directory tree used by main() and DirectoryProcessorThread. Every file
   * returned by the recursive listing is looked up by absolute path, created or refreshed, typed,
   * optionally sampled for its first and last timestamps and then stored. Unlike processDirectory
   * it applies no ignore lists, ASCII test or keeprunning check, and it stores an entity even when
   * no file type matched.
   */
  private void processDir(String file) {

    boolean processEntities = true;

    long start_time = System.currentTimeMillis();
    Vector<FileType> ftypes = MatchFileTypes.getInstance().getFileTypes();
    // Index of the configured file types by name, so a stored type name can be turned back into
    // its FileType to read its inventory action.
    Map<String, FileType> ftypehash = new HashMap<String, FileType>();
    for (FileType i : ftypes) {
      ftypehash.put(i.getName(), i);
    }
    // Accepts every name, so the listing includes all files under the tree; exclusions are left to
    // later steps.
    FilenameFilter invfilter = new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return true;
      }
    };
    long start_time1 = System.currentTimeMillis();
    Collection files = FileList.listFiles(new File(file), invfilter, true);
    long end_time = System.currentTimeMillis();
    Output.print("Time taken to list files in milliseconds : " +
                (end_time - start_time1) + " for : " + file);
    Output.printTrace("Got list of files to process : " +
                      files.size(), tracefac, 3);
    DbPut dbput = DbManager.getInstance().getDbPut();
    File nextFile = null;
    long start_time2;
    FileEntity fileEntity = null;
    for (Iterator it1 = files.iterator(); it1.hasNext(); ) {
      start_time2 = System.currentTimeMillis();
      long entity_start_time = start_time2;
      nextFile = (File)it1.next();
      FileEntityDA fda = new FileEntityDA();
      // The primary key is the absolute path, so a file seen in an earlier run is found again and
      // refreshed instead of duplicated.
      fileEntity = fda.pIdx.get(nextFile.getAbsolutePath());
      end_time = System.currentTimeMillis();
      Output.print("Time taken to look up entity in milliseconds : " +
                  (end_time - start_time2) + " for : " +
                  nextFile.getAbsolutePath());
      // Checked once per file after the lookup; on interruption the method returns and the
      // remaining files of the listing are not stored.
      if (Thread.currentThread().isInterrupted()) {
        Output.printTrace("InventoryThread interrupted while iterating files.",
                          1);
        return;
      }
      if (fileEntity == null) {
        Output.printTrace("Adding new file to TFA: " +
                          nextFile.getAbsolutePath(), tracefac, 3);
        fileEntity = new FileEntity(nextFile);
      } else {
        Output.printTrace("Updating file in TFA: " +
                          nextFile.getAbsolutePath(), tracefac, 3);
        fileEntity.updateFromFile(nextFile);
      }
      start_time2 = System.currentTimeMillis();
      // A type is computed only when the entity has none, so a type stored by an earlier run is
      // kept even if the patterns have since changed.
      if (fileEntity.getType() == null) {
        fileEntity.setFileType();
      }
      end_time = System.currentTimeMillis();
      Output.print("Time taken to set file type in milliseconds : " +
                  (end_time - start_time2) + " for : " +
                  nextFile.getAbsolutePath());
      if (fileEntity.getType() != null) {
        if (processEntities) {
          Properties props = Properties.getInstance();
          // Timestamp sampling happens only when enabled in Properties; otherwise the entity is
          // stored with just the fields set by the constructor or updateFromFile.
          if (props.samplingEnabled) {
            boolean sampleFile = false;
            FileType fileType =
              ftypehash.get(fileEntity.getType());
            // A file type whose inventory action is SAMPLE, compared ignoring case, asks for the
            // first and last timestamps to be read from the file contents.
            if (fileType.getInventoryAction() != null) {
              if (fileType.getInventoryAction().equalsIgnoreCase("SAMPLE")) {
                sampleFile = true;
              }
            }

            try {
              // The line count is recorded for every typed file while sampling is enabled, whether
              // or not the file is later sampled.
              fileEntity.setNumberOfLines(FileList.countLines(nextFile.getPath()));
            } catch (IOException e) {
              Output.printTrace("Cannot count lines for file " +
                                nextFile.getPath(), 1);
              e.printStackTrace();
            }

            // Special files carry their time range in their names, so they bypass content sampling
            // and take the branch further down.
            boolean isSpecialFile = isSpecialFile(fileEntity.getFileName());
            if (sampleFile && !isSpecialFile) {

              Output.printTrace("Sampling file : " +
                                fileEntity.getFileName(), tracefac, 3);
              start_time2 = System.currentTimeMillis();
              // First pass with false; only when it finds no first timestamp and the entity has a
              // date pattern is the slower pass with true tried.
              fileEntity.lookForFirstTimestamp(false);
              end_time = System.currentTimeMillis();
              long first_time_taken = end_time - start_time2;
              Output.printTrace("Done looking for first timestamp : " +
                                fileEntity.getFirstTime(), tracefac, 3);
              if (fileEntity.getFirstTime() == null &&
                  fileEntity.getDatePattern() != null) {
                LogFile.writeLog("Could not find first time stamp for " +
                                 fileEntity.getFileName() +
                                 " with date pattern : " +
                                 fileEntity.getDatePattern());
                fileEntity.lookForFirstTimestamp(true); // Brute Force
              }
              // The last timestamp is looked for only once a first timestamp exists, again with a
              // second pass when the first finds nothing and a date pattern exists.
              if (fileEntity.getFirstTime() != null) {
                Output.printTrace("Started looking for lastTimestamp : " +
                                  System.currentTimeMillis() / 1000, tracefac, 3);
                start_time1 = System.currentTimeMillis();
                fileEntity.setLastTimestamp(false);
                end_time = System.currentTimeMillis();
                Output.printTrace("Done looking for lastTimestamp : " +
                                  fileEntity.getLastTime() + " " +
                                  System.currentTimeMillis() / 1000, tracefac, 3);
                if (fileEntity.getLastTime() == null &&
                    fileEntity.getDatePattern() != null) {
                  LogFile.writeLog("Could not find last time stamp for " +
                                   fileEntity.getFileName() +
                                   " with date pattern : " +
                                   fileEntity.getDatePattern());
                  fileEntity.setLastTimestamp(true); // Brute Force
                }
                LogFile.writeLog("Time taken to get firstTimestamp in milliseconds : " +
                                 first_time_taken +
                                 " Time taken to get lastTimestamp in milliseconds : " +
                                 (end_time - start_time1) + " for file : " +
                                 fileEntity.getFileName());

              } else {
                LogFile.writeLog("Could not find first time stamp for " +
                                 fileEntity.getFileName() + " after bruteforce");
              }
                
            }
              
            // The text between the last underscore and ".dat" is parsed as yy.MM.dd.HHmm to give
            // the first timestamp, and the last timestamp is set one hour later, so a file stamped
            // at 1400 is taken to cover 1400 to 1500.
            if (isSpecialFile) {
              String filename_local = fileEntity.getFileName();
              Output.printTrace("Found special file : " + filename_local, tracefac, 3);
              String first_timestamp =
                filename_local.substring(filename_local.lastIndexOf("_") +
                                         1, filename_local.indexOf(".dat"));
              DateFormat df =
                new SimpleDateFormat("yy.MM.dd.HHmm");
              Date date = null;
              try {
                date = df.parse(first_timestamp);
              } catch (ParseException e) {
                e.printStackTrace();
              }
              fileEntity.setFirstTimestamp(date);
              Calendar c = Calendar.getInstance();
              c.setTime(date);
              c.add(Calendar.HOUR_OF_DAY, 1);
              fileEntity.setLastTimestamp(c.getTime());
              Output.printTrace("First timestamp : " + fileEntity.getFirstTime(), tracefac, 3);
              
              Output.printTrace("Last timestamp : " + fileEntity.getLastTime(), tracefac, 3);

            }
            Output.printTrace("Storing Entity: " + fileEntity.getFileName(), tracefac, 3);
          }
        }
      }
      start_time2 = System.currentTimeMillis();
      // Stored whether or not a type was found, so untyped files are still recorded and can be
      // listed by dumpFilesWithNoFileTypes.
      dbput.storeFileEntity(fileEntity);
      end_time = System.currentTimeMillis();
      Output.printTrace("Time taken to store file entity in milliseconds : " +
                        (end_time - start_time2) + " for : " +
                        nextFile.getAbsolutePath(), tracefac, 3);
      end_time = System.currentTimeMillis();
      Output.printTrace("Time taken to process entity in milliseconds : " +
                        (end_time - entity_start_time) + " for : " +
                        nextFile.getAbsolutePath(), tracefac, 3);
    }
    end_time = System.currentTimeMillis();
    // Integer division by 1000 reports whole seconds, so a directory done in 999 ms shows 0.
    Output.printTrace("Time taken to process directory in seconds : " +
                      (end_time - start_time) / (1000) + " for : " + file, tracefac, 3);

  }


  /**
   * Single-threaded walk used by filterAndProcess for directories below the file-count switch.
   * inventoryFilter selects files and TrueFileFilter lets the walk descend into every
   * subdirectory. Existing entities have their per-type attributes refreshed from the current file
   * type definitions before updateFromFile; new files are skipped when missing, empty, or failing
   * the ASCII test unless ignoreChecks is set. An entity is stored only when its base directory is
   * known, and a second pass then picks up compressed special files. Any exception is printed and
   * ends the walk for this directory.
   */
  private void processDirectory(String file, IOFileFilter inventoryFilter,
                                Boolean ignoreChecks) throws ThreadInterruptedException {

    long start_time = System.currentTimeMillis();

    boolean processEntities = true;

    Vector<FileType> ftypes = MatchFileTypes.getInstance().getFileTypes();
    Map<String,FileType> ftypehash = new HashMap<String,FileType>();
    for (FileType i : ftypes) {
      ftypehash.put(i.getName(),i);
    }
    // Checked before any store access so a run stopped by another manager does no further work on
    // this directory.
    if (!keeprunning) {
      Output.printTrace("keeprunning is false, return from processDirectory", tracefac, 3);
      return;
    }
    DbPut dbput = DbManager.getInstance().getDbPut();
    File nextFile = null;
    long start_time2;
    FileEntity fileEntity = null;
    try {
      start_time2 = System.currentTimeMillis();

      // The third argument is the directory filter; accepting all directories makes the walk
      // recursive, while inventoryFilter decides which files are returned.
      Iterator it1 = FileUtils.iterateFiles(new File(file), inventoryFilter, TrueFileFilter.INSTANCE);
      long end_time = System.currentTimeMillis();
      Output.printTrace("Time taken to get list of files in milliseconds : " +
                        (end_time - start_time2) + " for : " + file, 3);
      while (it1.hasNext()) {
        nextFile = (File)it1.next();
        // Checked per file, so another manager setting keeprunning false stops this walk at the
        // next file without storing it.
        if (!keeprunning) {
          Output.printTrace("keeprunning is false, return from processDirectory", tracefac, 3);
          return;
        }
        FileEntityDA fda = new FileEntityDA();
        Output.printTrace("Looking up file in BDb : " + nextFile.getAbsolutePath(), tracefac, 3);
        start_time2 = System.currentTimeMillis();
        fileEntity = fda.pIdx.get(nextFile.getAbsolutePath());
        end_time = System.currentTimeMillis();
        Output.printTrace("Time taken to look up file in bdb in milliseconds : " +
                          (end_time - start_time2) + " for : " +
                          nextFile.getAbsolutePath(), tracefac, 4);
        ScanFileEntityDA scda = new ScanFileEntityDA();
        ScanFileEntity scfe = null;
        // Existing entries only: a real-time-tail file must have a ScanFileEntity keyed by its
        // file name, and creating one marks that a new tailed log appeared so the real-time
        // scanner is restarted when the run finishes.
        if (fileEntity != null) {
          if (fileEntity.isRealTimeTail()) {
            scfe = scda.pIdx.get(fileEntity.getFileName());
            if (scfe == null) {
              scfe = new ScanFileEntity(fileEntity.getFileName());
              scfe.store(scda);
              isNewAlertLog = true;
            }
          }

          if (fileEntity.getType() != null) {
            // The lookup is null when the stored type name no longer exists in the configured
            // types; the entity then keeps its previous attributes and date pattern.
            FileType ftype = ftypehash.get(fileEntity.getType());
            if (ftype != null) {
              fileEntity.setUseDfOnly(ftype.isUseDfOnly());
              fileEntity.setKeepHeaderLines(ftype.getKeepHeaderLines());
              Output.printTrace("Set New Attributes : " + fileEntity.getFileName() +
                                " use_df_only: " + fileEntity.isUseDfOnly() +
                                " keep_header_lines: " + fileEntity.getKeepHeaderLines(),
                                tracefac, 3);
              // The date pattern follows the file type definition: a differing pattern is replaced
              // and a missing one is filled in, but a pattern is never cleared when the type
              // defines none.
              if (fileEntity.getDatePattern() != null &&
                  ftype.getDatePattern() != null &&
                  !fileEntity.getDatePattern().equals(ftype.getDatePattern())) {
                Output.printTrace("Old datepattern : " + fileEntity.getFileName() + fileEntity.getDatePattern(), tracefac, 3);
                fileEntity.setDatePattern(ftype.getDatePattern());
                Output.printTrace("Set New datepattern : " + fileEntity.getFileName() + ftype.getDatePattern(), tracefac, 3);
              }
              if (fileEntity.getDatePattern() == null &&
                  ftype.getDatePattern() != null) {
                Output.printTrace("Old datepattern : " + fileEntity.getFileName() + fileEntity.getDatePattern(), tracefac, 3);
                fileEntity.setDatePattern(ftype.getDatePattern());
                Output.printTrace("Set New datepattern : " + fileEntity.getFileName() + ftype.getDatePattern(), tracefac, 3);
              }
            }
          }

          Output.printTrace("Updating file in TFA: " +
                              nextFile.getAbsolutePath(), tracefac, 3);
          // Refreshed after the attribute copy so updateFromFile sees the current type settings
          // for this file.
          fileEntity.updateFromFile(nextFile);
        }
        start_time2 = System.currentTimeMillis();
        boolean isAsciiFailed = false;
        if (fileEntity == null) {
          // These skips apply only to files not yet in the store; a known file that is now empty
          // is still refreshed and stored.
          if (!nextFile.exists() || nextFile.length() == 0) {
            continue;
          }
          // Names ending in .trc, .log, .trm or .trw skip the ASCII test; any other new file must
          // pass it.
          if (!(nextFile.getName().endsWith(".trc") ||
                    (nextFile.getName().endsWith(".log")) || (nextFile.getName().endsWith(".trm") ||
                    (nextFile.getName().endsWith(".trw"))))) {
            try {
              // With ignoreChecks, a non-ASCII file is kept but flagged, which later skips line
              // counting and sampling while still storing the entity.
              if (!FileHelper.isAsciiText(nextFile.getAbsolutePath())) {
                if(!ignoreChecks){
                  continue;
                }
                else{
                  LogFile.writeLog("This file failed ASCII test : " + nextFile.getAbsolutePath() + " but will be inventoried because the collection policy" +
                                   " of its parent directory is set to noexclusions");
                  isAsciiFailed = true;
                }
              }
            } catch (IOException e) {
              e.printStackTrace();
              continue;
            }
          }
          Output.printTrace("Adding new file to TFA: " +
                            nextFile.getAbsolutePath(), tracefac, 3);
          fileEntity = new FileEntity(nextFile);
        }
        // An interrupt check placed after a new entity is built but before typing and storing, so
        // the current file is dropped when the thread is interrupted.
        if (Thread.currentThread().isInterrupted()) {
          Output.printTrace("InventoryThread interrupted while iterating files.",
                            1);
          return;
        }
        start_time2 = System.currentTimeMillis();
        if (fileEntity.getType() == null) {
          fileEntity.setFileType();
        }
        end_time = System.currentTimeMillis();
        Output.printTrace("Time taken to set file type in milliseconds : " +
                          (end_time - start_time2) + " for : " +
                          nextFile.getAbsolutePath(), tracefac, 4);
        Output.printTrace("Done Setting file type for entry : " + nextFile.getAbsolutePath(), tracefac, 3);
          
        // Cleared when line counting returns -1, which marks a file as not fit for timestamp
        // sampling.
        boolean sampleOK = true;

        if (fileEntity.getType() != null) {
          if (processEntities) {
            Properties props = Properties.getInstance();
            if (props.samplingEnabled) {
              boolean sampleFile = false;
              FileType fileType =
                ftypehash.get(fileEntity.getType());
              if (fileType != null && fileType.getInventoryAction() != null) {
                  if (fileType.getInventoryAction().equalsIgnoreCase("SAMPLE")) {
                    sampleFile = true;
                  }
                }

              try {
                if(!isAsciiFailed){
                  // A stored count other than zero is reused; zero makes the file be counted
                  // again. For example a stored 120 skips counting, while 0 triggers
                  // FileList.countLines and the result is saved on the entity.
                  int numLines = fileEntity.getNumberOfLines();
                  if (numLines == 0) {
                    numLines = FileList.countLines(nextFile.getPath());
                    fileEntity.setNumberOfLines (numLines);
                  }
                  if (numLines == -1) {
                    LogFile.writeLog("File " +
                                   fileEntity.getFileName() +
                                   " is not fit for sampling");
                    sampleOK = false;
                  }
                }
              } catch (IOException e) {
                Output.printTrace("Cannot count lines for file " +
                                  nextFile.getPath(), 1);
                e.printStackTrace();
              }

              if (sampleFile && sampleOK && !isAsciiFailed) {
                Output.printTrace("Sampling file : " +
                                  fileEntity.getFileName(), tracefac, 3);
                start_time2 = System.currentTimeMillis();
                fileEntity.lookForFirstTimestamp(false);
                end_time = System.currentTimeMillis();
                long first_time_taken = end_time - start_time2;
                Output.printTrace("Done looking for first timestamp : " +
                                  fileEntity.getFirstTime(), tracefac, 3);
                // The slower pass runs only when use_df_only is false; with use_df_only true the
                // failure is just logged and the first timestamp stays unset.
                if (fileEntity.getFirstTime() == null &&
                    fileEntity.getDatePattern() != null && fileEntity.isUseDfOnly() == false) {
                  LogFile.writeLog("Could not find first time stamp for " +
                                   fileEntity.getFileName() +
                                   " with date pattern : " +
                                   fileEntity.getDatePattern());
                  fileEntity.lookForFirstTimestamp(true); // Brute Force
                }
                 if (fileEntity.getFirstTime() == null &&
                    fileEntity.isUseDfOnly() == true && fileEntity.getDatePattern() != null) {
                  LogFile.writeLog("Could not find first time stamp for " +
                                   fileEntity.getFileName() +
                                   " with date pattern : " +
                                   fileEntity.getDatePattern() +"in file_type_patterns");
                  LogFile.writeLog("use_df_only is set to true and hence will not set first time stamp");
                 
                }
                // No last timestamp is sought without a first one; the brute-force pass for the
                // last timestamp is also limited to entities without use_df_only.
                if (fileEntity.getFirstTime() != null) {
                  Output.printTrace("Started looking for lastTimestamp : " +
                                    System.currentTimeMillis() / 1000, tracefac, 3);
                  long start_time1 = System.currentTimeMillis();
                  fileEntity.setLastTimestamp(false);
                  end_time = System.currentTimeMillis();
                  Output.printTrace("Done looking for lastTimestamp : " +
                                    fileEntity.getLastTime() + " " +
                                    System.currentTimeMillis() / 1000, tracefac, 3);
                  if (fileEntity.getLastTime() == null &&
                      fileEntity.getDatePattern() != null && fileEntity.isUseDfOnly() == false) {
                    LogFile.writeLog("Could not find last time stamp for " +
                                     fileEntity.getFileName() +
                                     " with date pattern : " +
                                     fileEntity.getDatePattern());
                    fileEntity.setLastTimestamp(true); // Brute Force
                  }
                   
                  Output.printTrace("Time taken to get firstTimestamp in milliseconds : " +
                                    first_time_taken +
                                    " Time taken to get lastTimestamp in milliseconds : " +
                                    (end_time - start_time1) + " for file : " +
                                    fileEntity.getFileName(), tracefac, 4);
                } else {
                  LogFile.writeLog("Could not find first time stamp for " +
                                   fileEntity.getFileName() + " after bruteforce");
                }
                // Logged after both branches because a use_df_only entity may end without a last
                // timestamp whether or not a first timestamp was found.
                if(fileEntity.getLastTime() == null && 
                    fileEntity.isUseDfOnly()== true && fileEntity.getDatePattern() != null ){
                  LogFile.writeLog("Could not find last time stamp for " +
                                   fileEntity.getFileName() +
                                   " with date pattern : " +
                                   fileEntity.getDatePattern() + "in file_type_patterns");
                  LogFile.writeLog("use_df_only is set to true and hence will not set last time stamp");
                }
              }
              Output.printTrace("Storing Entity: " + fileEntity.getFileName(), tracefac, 3);
            }
          }
        }

        start_time2 = System.currentTimeMillis();
        // Files whose base directory could not be resolved from a directory mapping are not
        // stored; the real-time check follows the store so the entity exists before it is tracked.
        if (fileEntity.getBaseDirectory() != null) {
          dbput.storeFileEntity(fileEntity);
          if(fileEntity.isRealTimeTail()){
            scfe = scda.pIdx.get(fileEntity.getFileName());
            if (scfe == null) {
              scfe = new ScanFileEntity(fileEntity.getFileName());
              scfe.store(scda);
              isNewAlertLog = true;
            }
          }
        } else {
          LogFile.writeLog("Directory Mapping is null for file: " +
                           fileEntity.getFileName() + ". Not adding to TFA");
        }
        end_time = System.currentTimeMillis();
        Output.printTrace("Time taken to store file entity in BDb in milliseconds : " +
                          (end_time - start_time2) + " for : " +
                          fileEntity.getFileName(), tracefac, 4);
      }
      // inventoryFilter rejects names ending in BZ2 or GZ, so compressed special files under the
      // same tree are handled by this separate pass after the main walk.
      processSpecialFiles(file);
      end_time = System.currentTimeMillis();
      Output.printTrace("Time taken to process directory in seconds : " +
                        (end_time - start_time) / (1000) + " for : " + file, tracefac, 4);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }


  /**
   * Unbounded hand-back channel: every finishing worker adds its thread name, and the dispatcher
   * polls one name for each slot it frees, so the number of polled names must equal the number of
   * started workers.
   */
  private LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();

  /**
   * Read once when the manager is constructed; it caps how many worker threads run at once.
   */
  int thread_pool_size = Global.getThreadPoolSizeForInventory();
  /**
   * numWorkers counts occupied slots, count only numbers thread names, and numProcessedDirs is
   * bumped by each DirectoryProcessorThread as it finishes.
   */
  int numWorkers = 0;
  int count = 0;
  int numProcessedDirs = 0;

  /**
   * Starts one DirectoryProcessorThread per call while a slot is free and blocks once the pool is
   * full. With a pool of 4, calls one to three start threads; the fourth starts a thread, sees
   * numWorkers equal to 4, waits for any finished name and leaves numWorkers at 3, so the next
   * call can start a thread again and at most four run together.
   */
  private void processDirectoriesInParallel(String file) {

    numWorkers++;
    count++;

    if (numWorkers <= thread_pool_size) {
      DirectoryProcessorThread thread =
        new DirectoryProcessorThread("Thr " + count, file);
      thread.start();
      Output.print("Started new directory processor thread : " + numWorkers);
    }

    if (numWorkers == thread_pool_size) {
      Output.print("Limit reached, waiting for threads to be free... " +
                  Calendar.getInstance().getTime());
      String t = null;
      do {
        try {
          // One-second timeout keeps the loop re-polling; an interrupt is printed and the loop
          // keeps waiting until a name arrives.
          t = queue.poll(1, TimeUnit.SECONDS);
          Output.print("Output from queue : " + t);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      } while (t == null);

      numWorkers--;
    }

  }

  /**
   * Parallel inventory of one directory: FileList.createFileList writes the candidate paths for
   * the given time frame into a file, and each line becomes one FileProcessorThread. The type
   * index and DbPut are built once and shared by every worker. The slot count works as in
   * processDirectoriesInParallel; with a pool of 2 and five paths, the second to fifth paths each
   * start a worker then wait for one name, leaving numWorkers at 1, and the final drain waits for
   * that last worker.
   */
  private void processDirectoryFilesInParallel(TFADirectory tfaDir,long timeframeMinutes) throws FileNotFoundException,
    IOException, InterruptedException {
    Vector<FileType> ftypes = MatchFileTypes.getInstance().getFileTypes();
    Map<String, FileType> ftypehash = new HashMap<String, FileType>();
    for (FileType i : ftypes) {
      ftypehash.put(i.getName(), i);
    }

    DbPut dbput = DbManager.getInstance().getDbPut();

    String directory = tfaDir.getDirectoryPath();
    // Offline mode prints progress to the console because the list creation can take long on large
    // trees.
    if (Global.offlineMode) {
      Output.print("Creating filelist for " + directory);
    }
    long t1 = System.currentTimeMillis();
    File fileList = FileList.createFileList(directory, "inventory",timeframeMinutes);
    long t2 = System.currentTimeMillis();
    if (Global.offlineMode) {
      Output.print("Time taken in seconds to create filelist for : " +
                   directory + " is : " + (t2 - t1) / 1000);
    }

    boolean ignoreChecks = false;
    // A noexclusions policy turns off the ignore-file, ignore-extension and ASCII skips in every
    // worker for this directory.
    if(tfaDir.collectionPolicy != null && tfaDir.collectionPolicy.equals("noexclusions")){
      LogFile.writeLog("Not performing ignoreFiles and ignoreExtensions checks on this directory : " + directory +
                       " because its collection policy is set to : " + tfaDir.collectionPolicy);
      ignoreChecks = true;
    }


    BufferedReader in_buf = new BufferedReader(new FileReader(fileList));
    String filePath;
    FileProcessorThread thread;
    String t = null;
    while ((filePath = in_buf.readLine()) != null) {

      // The slot is taken before the limit test, so numWorkers equals the number of running
      // workers plus the one just started until the wait below releases a slot.
      numWorkers++;
      count++;
      if (numWorkers <= thread_pool_size) {
        Output.printTrace("Started new FileProcessorThread : " + numWorkers, 4);
        thread = new FileProcessorThread("Thr " + count, filePath, ftypehash,
                                         dbput,ignoreChecks);
        // A worker that dies before reporting is still reported, so the waits below end.
        thread.setUncaughtExceptionHandler((th, e) -> { e.printStackTrace(); queue.add(th.getName()); });
        thread.start();

      }
      // Reached only when the just-started worker filled the last slot; the dispatcher blocks
      // until any worker reports, so reading the list never runs ahead of the pool.
      if (numWorkers == thread_pool_size) {
        Output.printTrace("Limit reached for files, waiting for threads to be free... ", tracefac, 4);


        t = null;
        do {
          t = queue.poll(1, TimeUnit.SECONDS);
          Output.printTrace("Output from queueForFiles : " + t, tracefac, 4);
        } while (t == null);

        numWorkers--;
      }

    }
    Output.printTrace("numWorkers : "+numWorkers+" count : " +count,
                      tracefac, 3);
    // Drains the remaining workers before the list file is closed and deleted. It needs exactly
    // one queue entry per started worker, which a worker that dies still gives.
    while(numWorkers > 0){
      t = null;
      do {
        t = queue.poll(1, TimeUnit.SECONDS);
        Output.printTrace("Output from queueForFiles : " + t, tracefac, 4);
      } while (t == null);
      numWorkers--;
    }

    // Closed and deleted only after the drain, so no worker is still running when the list file
    // goes away.
    in_buf.close();
    fileList.delete();
  }

  /**
   * Forwards an inventory request to every other registered host as a single line
   * host:runinventory:state over an SSL socket, so a request with -c also runs cluster-wide. For
   * host nodeA and state CRS the line is nodeA:runinventory:CRS. The local host, compared ignoring
   * case, is skipped, as is any host for which no socket could be opened; an I/O failure is caught
   * outside the loop, so hosts after it are not contacted.
   */
  private void runRemote(String tfaState) {
    SSLSocket stateSocket = null;
    Host host = new Host();
    String myHost = host.getHostname();
    EntityCursor<TFAHost> cursor = null;
    String tfahost = null;
    CursorConfig cursorConfig = new CursorConfig();
    // Read-uncommitted cursors take no read locks, so listing the host entities does not wait on
    // writers, at the cost of possibly seeing uncommitted records.
    cursorConfig.setReadUncommitted(true);


    try {
      PrimaryIndex<String, TFAHost> pIdxTFAHost =
        DbManager.getInstance().getAllEntities(TFAHost.class);
      cursor = pIdxTFAHost.entities(null,cursorConfig);

      String controlString = myHost + ":runinventory:" + tfaState;
      for (TFAHost currTFAHost : cursor) {
        tfahost = currTFAHost.getHostname();
        Output.printTrace("I AM : " + myHost + "TFAHOST is : " + tfahost,
                          tracefac, 3);
        if (!tfahost.equalsIgnoreCase(myHost)) {
          Output.printTrace("Making Socket connection to :" + tfahost, tracefac, 3);
          // Properties.getInstance() makes sure the singleton is loaded before its static trust
          // store fields are read.
          Properties.getInstance();
          String storeFile = Properties.trustStore;
          Properties.getInstance();
          String storePassword = Properties.trustStorePassword;
          stateSocket =
              SocketManager.getSecureSocketConnection (tfahost.trim(),
                                                       Global.getSocketPort(),storeFile,
                                                       storePassword);
          if (stateSocket == null)
            continue;
          PrintWriter pw =
            new PrintWriter(stateSocket.getOutputStream(), true);
          pw.println(controlString);
          if (!stateSocket.isClosed()) {
            stateSocket.close();
          }

        } else {
          Output.printTrace("Not sending Zip Request to myself - I am : " +
                            currTFAHost.getHostname(), tracefac
                            , 3);

        }

      }

    } catch (UnknownHostException e) {
      Output.printTrace("Don't know about host: " + tfahost, 1);
    } catch (IOException e) {
      Output.printTrace("Couldn't get I/O for the connection to Host : " +
                        tfahost, 1);
      e.printStackTrace();

    } finally {
      // Errors while closing the cursor are ignored so they cannot replace the exception already
      // being handled.
      try {
        cursor.close();
      } catch (Exception ex) {
      }
    }
    return;
  }


  /**
   * Runs one inventory request end to end. It parses the arguments, resolves a clash with a run
   * already marked RUNNING for this host, marks the run and action RUNNING, walks the chosen
   * directories, schedules the XML dump, and finally marks both records complete. Early returns on
   * a duplicate request or a stop signal leave the records to whichever run owns them.
   */
  public void run() {
    long runinvstarttime = System.currentTimeMillis() / 1000;
      
    Properties props = Properties.getInstance();
    String srNum = props.getSrOrBugNum();
    String invArgs = callingAction.getActionRequestArgs();
    String[] args = null;

    // Maps component name to its detail list; only RDBMS carries details, the other recognised
    // names map to null and unknown tokens are ignored. For "RDBMS all:CRS" the split on colons
    // gives {"RDBMS": ["all"], "CRS": null}.
    Map components = new HashMap();
    if (invArgs != null) {
      invArgs = invArgs.trim();
      LogFile.writeLog("arguments in TFAInventoryManager  : " + invArgs);
      args = invArgs.split(":");
      for(int t=0;t<args.length;t++){
        String t_arg = args[t].trim();
        if (t_arg.startsWith("RDBMS")) {
          List al_names = new ArrayList();
          // Only the "RDBMS " prefix with its trailing space is removed, then the remainder is
          // split on commas, so "RDBMS db1, db2" yields the trimmed names db1 and db2.
          String otherArg = t_arg.replace("RDBMS ", "").trim();
          String[] t_arry = otherArg.split(",");
          for (int te = 0; te < t_arry.length; te++)
            al_names.add(t_arry[te].trim());
          components.put("RDBMS",al_names);
        }
        else if (t_arg.equals("CRS") || t_arg.equals("OS") || t_arg.equals("CHMOS") ||
          t_arg.equals("INSTALL") || t_arg.equals("CFGTOOLS") ||
          t_arg.equals("ASM") || t_arg.equals("TNS") ||
          t_arg.equals("ODA") || t_arg.equals("DBWLM") || t_arg.equals("ACFS") || 
          t_arg.equals("ASMPROXY") || t_arg.equals("CELL"))

        components.put(t_arg,null);
      }
    }
    // A -c: prefix forwards the rest to the other hosts and continues locally with that rest, so
    // "-c:CRS" becomes "CRS"; a bare -c forwards an empty state and leaves invArgs empty, which
    // counts as a full inventory below. components was already built from the unmodified text.
    if (invArgs != null) {
      if (invArgs.startsWith("-c:")) {
        invArgs = invArgs.replace("-c:", "");
        LogFile.writeLog("Call to runRemote with arguments = " + invArgs);
        runRemote(invArgs);
      }
      if (invArgs.equals("-c")) {
        invArgs = invArgs.replace("-c", "");
        LogFile.writeLog("Call to runRemote with arguments = " + invArgs);
        runRemote(invArgs);
      }
    }
    LogFile.writeLog("components in TFAInventoryManager : " + components);
    Host host = new Host();
    InventoryRunDA inrda = new InventoryRunDA();
    // One InventoryRun per host, keyed by hostname, records whether an inventory is running and
    // with which arguments.
    InventoryRun invRun = inrda.pIdx.get(host.getHostname());
    boolean invargmatch = false;
    if (invRun == null) {
      Output.printTrace("Creating new inventory Run Object",
                        tracefac, 3);
      invRun = new InventoryRun(host.getHostname());
      invRun.store();
    } else if (invRun.isRunning()) {
      LogFile.writeLog("Inventory is already running with arguments : " +
                       invRun.getArguments());
      LogFile.writeLog("Current Inventory request arguments : " + invArgs);
      boolean inventoryAllCompnts = false;

      // Full means null or empty arguments, or arguments containing every component token as a
      // substring; ODA node types additionally require ODA. For example "RDBMS
      // all:ASM:CRS:OS:INSTALL:TNS:CHMOS:CFGTOOLS:ACFS:ASMPROXY" counts as full on other node
      // types.
      if (!Properties.getInstance().getNodeType().equals("ODA") &&
        !Properties.getInstance().getNodeType().equals("ODADom0") &&
         !Properties.getInstance().getNodeType().equals("ODAVMGuest")) {
        if (invArgs == null || invArgs.equals("") ||
            (invArgs.contains("RDBMS") && invArgs.contains("ASM") &&
            invArgs.contains("CRS") && invArgs.contains("OS") &&
            invArgs.contains("INSTALL") && invArgs.contains("TNS") &&
            invArgs.contains("CHMOS") && invArgs.contains("CFGTOOLS") &&
            invArgs.contains("ACFS") && invArgs.contains("ASMPROXY"))) {
          inventoryAllCompnts = true;
        }
      } else {
        if (invArgs == null || invArgs.equals("") ||
            (invArgs.contains("RDBMS") && invArgs.contains("ASM") &&
            invArgs.contains("CRS") && invArgs.contains("OS") &&
            invArgs.contains("INSTALL") && invArgs.contains("TNS") &&
            invArgs.contains ("CHMOS") && invArgs.contains ("ODA") &&
            invArgs.contains("CFGTOOLS") && invArgs.contains("ACFS") && invArgs.contains("ASMPROXY"))) {
          inventoryAllCompnts = true;
        }
      }
      Output.printTrace("Inventory All Components : "+inventoryAllCompnts, tracefac,
                        3);
      boolean prevInvAllCompnts = false;
      if(invRun.getArguments() == null || invRun.getArguments().equals("")){
        prevInvAllCompnts = true;
      }
      Output.printTrace("Previous Inventory All Components : "+prevInvAllCompnts, tracefac,
                        3);
      // Both runs cover everything, so this request is failed as a duplicate and the stored run is
      // left untouched for the running inventory.
      if(prevInvAllCompnts && inventoryAllCompnts){
        LogFile.writeLog("Duplicate Inventory run");
        callingAction.setActionFailed("Duplicate run");
        callingAction.store();
        return;
      }
      else if(prevInvAllCompnts && !inventoryAllCompnts){
        LogFile.writeLog("Interrupting Previous Inventory" );
        invRun.setStatusFailed("INTERRUPTED");
        invRun.store();
        Output.printTrace("Calling interrupt on Inventory Thread", tracefac, 3);
        if (Global.inventoryManagerThread != null) {
          Output.printTrace("inventoryManagerThread Args: " +
                            Global.inventoryManagerThread.callingAction.getActionRequestArgs(),
                            tracefac, 3);
          Global.inventoryManagerThread.keeprunning = false;
          Global.inventoryManagerThread.callingAction.setActionFailed("Interrupted");
          Global.inventoryManagerThread.callingAction.store();
          Global.inventoryManagerThread = null;
          invRun.setStatusFailed("INTERRUPTED");
          invRun.store();
          Global.inventoryAborted = true;

          try {
            Global.inventoryThread.join(); // wait for InventoryThread to exit.
          } catch (Exception e) {
            Output.printTrace("Calling interrupt on Thread exception : ",
                              tracefac, 3);
            e.printStackTrace();
          }
          
          Global.inventoryThread = null;

        }
      }
      else{
        Output.printTrace("Inventory is running with arguments : " +
                          invRun.getArguments(), tracefac, 3);
        Output.printTrace("Current Inventory request arguments : " + invArgs,
                          tracefac, 3);
        LogFile.writeLog("Waiting for previous inventory to complete " );

        // Re-reads the run record every five seconds until its status is no longer RUNNING; an
        // interrupted sleep is logged and the wait continues.
        while(invRun.getStatus().equalsIgnoreCase("RUNNING")){
          try {
            Thread.sleep (5000);
            invRun = inrda.pIdx.get(new Host().getHostname());
          }
          catch (InterruptedException e) {
            Output.printTrace ("DiagCollection : InterruptedException in sleep thread while waiting to check invrun status", tracefac, 3);
          }
        }
        Output.printTrace("Out of while loop, run inventory completed...", tracefac, 3);
        
        // Only a component request is narrowed to what the finished run did not cover. components
        // was built earlier from the full request, so narrowing changes only the duplicate check
        // and the arguments stored on the run. A request without arguments runs in full.
        if (dirList == null && invArgs != null) {
          // Keeps only current tokens absent from the finished run's arguments, each prefixed by a
          // colon: previous "CRS:OS" and current "CRS:ASM" give ":ASM", while an exact repeat
          // gives the empty string.
          invArgs =
              analyseInvArgs(invRun.getArguments(), invArgs);
          invargmatch = true;
          LogFile.writeLog("Current Inventory Arguments changed to : " +
                           invArgs);
        }
      }
    }


    // Only a narrowed request can end up empty here; that means the finished run already covered
    // every requested component, so this request is failed as a duplicate.
    if (invargmatch && invArgs.equals("")) {
      LogFile.writeLog("Current Inventory Arguments same as previous");
      callingAction.setActionFailed("Duplicate run");
      callingAction.store();
      return;
    }


    Output.printTrace("Updating inventory Run Object to RUNNING ",
                      tracefac, 3);
    // Stored before any directory is walked, so a request arriving meanwhile sees this run as
    // RUNNING with these arguments.
    invRun.setStatus("RUNNING");
    invRun.setArguments(invArgs);
    invRun.store();
      
    callingAction.setActionStatus ( "RUNNING" );
    callingAction.store();

    try {

      // The exception is caught below, which fails the action and marks the run EXCEPTION before
      // any directory is touched.
      if (Properties.getInstance().isSupportMode() && (srNum == null))
        throw new Exception("You must supply an SR Number when you're in Support Mode");

      DbPut dbput = DbManager.getInstance().getDbPut();
      // Each requested path is matched against every directory mapping: an equal mapping path is
      // processed and ends the search for that path, while mapping paths that merely contain the
      // requested text are processed too. The order matters: with mappings "/u01/app/log" then
      // "/u01/app", a request for "/u01/app" processes both, but in the reverse order only
      // "/u01/app" is processed.
      if (dirList != null) {
        for (String fDir : dirList) {
          boolean breakvar = false;
          for (DirectoryMappingType dmt : DirectoryMappings.getInstance().getDirectories()) {
            String dm;
            if (dmt.directoryPath.equals(fDir)) {
              dm = fDir;
              breakvar = true;
            }
            else if (dmt.directoryPath.contains(fDir))
              dm = dmt.directoryPath;
            else
              continue;
            String collection_policy = dmt.collectionPolicy;
            EntityStore store = DbManager.getInstance().getEntityStore();
            TFADirectoryDA tdda = new TFADirectoryDA(store);
            // A mapping whose directory has no stored TFADirectory entity is skipped.
            TFADirectory tfaDir = tdda.pIdx.get(dm);
            if (tfaDir != null) {
              LogFile.writeLog("Directory to process " + dm);
              // Offline mode uses the file-list path for every directory except on CELL nodes,
              // with a time frame of 0.
              if(Global.offlineMode && !Properties.getInstance().getNodeType().equals("CELL")){
                processDirectoryFilesInParallel(tfaDir,0);
              }
              else{
                // Directories with more files than the configured switch go to the parallel path
                // with a time frame in minutes since the last inventory, capped at 43200 (30 days)
                // and defaulting to it when never inventoried. Times are cut to whole minutes
                // before subtracting, so 119000 ms and 180000 ms give 2 minutes though only 61
                // seconds passed.
                long numFiles = FileList.countFilesInDirectory(tfaDir.getDirectoryPath());
                if(numFiles > Global.getFileCountInventorySwitch()){
                  Date lastInvTime = tfaDir.getLastInventoryTime();
                  long minutesToQuery = 43200;
                  if(lastInvTime != null){
                    minutesToQuery = (Calendar.getInstance().getTimeInMillis()/MINUTE_MILLIS) - (lastInvTime.getTime()/MINUTE_MILLIS);
                    if(minutesToQuery > 43200){
                      minutesToQuery = 43200;
                    }
                  }
                  LogFile.writeLog("Process directory files in parallel for "+numFiles + " files");
                  LogFile.writeLog("FileCount limit to switch Inventory: " +
                                   Global.getFileCountInventorySwitch());
                  LogFile.writeLog("Thread Pool Size: " + thread_pool_size);
                  processDirectoryFilesInParallel(tfaDir,minutesToQuery);
                }
                else{
                  filterAndProcess(tfaDir);
                }
              }
              // The inventory time is set after the walk and persisted, so the next run's filter
              // and time frame start from this moment.
              tfaDir.setLastInventoryTime();
              dbput.storeTFADirectoryEntity(tfaDir);
            }
            if (breakvar)
              break;
          }
        }
      }
      else {
        EntityCursor<TFADirectory> cursor = null;
        PrimaryIndex<String, TFADirectory> pIdxTFADir = null;
        try {
          pIdxTFADir =
              DbManager.getInstance().getAllEntities(TFADirectory.class);
            Vector<TFADirectory> nDirectories = new Vector<TFADirectory>();
            // With component arguments, directories come from the component secondary index, whose
            // keys are upper-case names. RDBMS directories are kept only when their database or
            // instance name is in the detail list or the first detail is "all"; other components
            // take every directory they index.
            if (components.size() != 0) {
              SecondaryIndex<String, String, TFADirectory> sIdxDirEnabled =
                  DbManager.getInstance().getEntityStore().getSecondaryIndex(pIdxTFADir,
                                                                             String.class,
                                                                             "component");

              Set cSet = components.keySet();
              for (Iterator cit = cSet.iterator(); cit.hasNext(); ) {
                String component = (String)cit.next();
                List details = (List)components.get(component);
                cursor =
                    sIdxDirEnabled.subIndex(component.toUpperCase()).entities();
                for (Iterator it2 = cursor.iterator(); it2.hasNext(); ) {
                  TFADirectory currTFADir = (TFADirectory)it2.next();
                  if (component.equalsIgnoreCase("RDBMS")) {
                    String database = currTFADir.database;
                    String instance = currTFADir.instance;
                    if (details.contains(database) || details.contains(instance) ||
                        (((String)details.get(0)).equals("all")))
                      nDirectories.add(currTFADir);
                  } else
                    nDirectories.add(currTFADir);
                }
                // Closed per component because the same cursor variable is reused for the next
                // component's sub-index.
                cursor.close();
              }
              // removeSubDirectories stops scanning at the first entry that does not start with
              // the parent path, so it relies on this sort placing a directory directly before the
              // paths nested under it.
              Collections.sort(nDirectories);
              Vector<TFADirectory> filteredDirectories =
                removeSubDirectories(nDirectories.toArray(), nDirectories);
              for (Iterator it = filteredDirectories.iterator(); it.hasNext(); ) {

                TFADirectory tfaDir1 = (TFADirectory)it.next();
                String dm = tfaDir1.getDirectoryPath();
                File file = new File(dm);
                // Directories that no longer exist on disk are removed from TFA and skipped rather
                // than walked.
                if (!file.exists()) {
                  String removeResult = TFADirectoryManager.removeDirectory(dm,null,true);
                  Output.printTrace("Deleting directory " + dm +
                                    " from TFA. " + removeResult,
                                    tracefac, 3);
                  continue;
                }
                LogFile.writeLog("Directory to process: " + dm +
                                 " with component : " + tfaDir1.getComponent() +
                                 " lastInventory : " + tfaDir1.lastInventoryTime);

                // Checked before each directory; returning here leaves the action and run records
                // to the manager that stopped this one.
                if (!keeprunning) {
                  Output.printTrace("keeprunning is false, exit from run()", tracefac, 3);
                  return;
                }
                // An interrupt stops the loop and clears keeprunning, so the check after the loop
                // returns before the dump and completion steps.
                if (Thread.currentThread().isInterrupted()) {
                  Output.printTrace("InventoryThread received an interrupt signal.", 2);
                  keeprunning = false;
                  break;
                }
                try {
                  if(Global.offlineMode && !Properties.getInstance().getNodeType().equals("CELL")){
                    processDirectoryFilesInParallel(tfaDir1,0);
                  }
                  else{
                    long numFiles = FileList.countFilesInDirectory(tfaDir1.getDirectoryPath());
                    if(numFiles > Global.getFileCountInventorySwitch()){
                      Date lastInvTime = tfaDir1.getLastInventoryTime();
                      long minutesToQuery = 43200;
                      if(lastInvTime != null){
                        minutesToQuery = (Calendar.getInstance().getTimeInMillis()/MINUTE_MILLIS) - (lastInvTime.getTime()/MINUTE_MILLIS);
                        if(minutesToQuery > 43200){
                          minutesToQuery = 43200;
                        }
                      }
                      LogFile.writeLog("Process directory files in parallel for "+numFiles + " files");
                      LogFile.writeLog("FileCount limit to switch Inventory: " +
                                       Global.getFileCountInventorySwitch());
                      LogFile.writeLog("Thread Pool Size: " + thread_pool_size);
                      processDirectoryFilesInParallel(tfaDir1,minutesToQuery);
                    }
                    else{
                      filterAndProcess(tfaDir1);
                    }
                  }
                  tfaDir1.setLastInventoryTime();
                  dbput.storeTFADirectoryEntity(tfaDir1);
                } catch (ThreadInterruptedException te) {
                  Output.printTrace("InventoryThread received ThreadInterruptException while trying to process directory.", 2);
                  keeprunning = false;
                  te.printStackTrace();
                  return;
                }
              }
          } else {
            // Without component arguments every stored directory is taken in cursor order, which
            // follows the primary key, so nested paths follow their parents for the pruning below.
            // Directories stored without a component get one from their directory mapping and are
            // saved again first.
            cursor = pIdxTFADir.entities();
            for (Iterator it = cursor.iterator(); it.hasNext(); ) {
              TFADirectory tfaDir1 = (TFADirectory)it.next();
              if(tfaDir1.getComponent() == null){
                  LogFile.writeLog("Component is null for "+tfaDir1.getDirectoryPath());
                  String component =
                    TFADirectoryManager.getDirectoryMapping(tfaDir1.getDirectoryPath()).get("component");
                  tfaDir1.setComponent(component);
                  dbput.storeTFADirectoryEntity(tfaDir1);
                  LogFile.writeLog("Updated directory : "+tfaDir1.getDirectoryPath());
                  LogFile.writeLog("Database : " + tfaDir1.database + " Instance : "+tfaDir1.instance + " component : " + component + " cluster : "+tfaDir1.cluster
                                  + " permission : " + tfaDir1.permission+ " owner : " + tfaDir1.owner);
              }
              nDirectories.add(tfaDir1);
            }
            cursor.close();
              
            Vector<TFADirectory> filteredDirectories =
              removeSubDirectories(nDirectories.toArray(), nDirectories);
            for (Iterator it = filteredDirectories.iterator(); it.hasNext(); ) {
                
              TFADirectory tfaDir1 = (TFADirectory)it.next();
              String dm = tfaDir1.getDirectoryPath();
              File file = new File(dm);
              if (!file.exists()) {
                String removeResult = TFADirectoryManager.removeDirectory(dm,null,true);
                Output.printTrace("Deleting directory " + dm +
                                  " from TFA. " + removeResult,
                                  tracefac, 3);
                continue;
              }
              LogFile.writeLog("Directory to process: " + dm +
                               " with component : " + tfaDir1.getComponent() +
                               " lastInventory : " + tfaDir1.lastInventoryTime);

              if (!keeprunning) {
                Output.printTrace("keeprunning is false, exit from run()", tracefac, 3);
                return;
              }
              if (Thread.currentThread().isInterrupted()) {
                Output.printTrace("InventoryThread received an interrupt signal.", 2);
                keeprunning = false;
                break;
              }
              try {
                if(Global.offlineMode &&  !Properties.getInstance().getNodeType().equals("CELL")){
                  processDirectoryFilesInParallel(tfaDir1,0);
                }
                else{
                  long numFiles = FileList.countFilesInDirectory(tfaDir1.getDirectoryPath());
                  if(numFiles > Global.getFileCountInventorySwitch()){
                    Date lastInvTime = tfaDir1.getLastInventoryTime();
                    long minutesToQuery = 43200;
                    if(lastInvTime != null){
                      minutesToQuery = (Calendar.getInstance().getTimeInMillis()/ MINUTE_MILLIS) - (lastInvTime.getTime()/MINUTE_MILLIS);
                      if(minutesToQuery > 43200){
                        minutesToQuery = 43200;
                      }
                    }
                    LogFile.writeLog("Process directory files in parallel for "+numFiles + " files");
                    LogFile.writeLog("FileCount limit to switch Inventory: " +
                                     Global.getFileCountInventorySwitch());
                    LogFile.writeLog("Thread Pool Size: " + thread_pool_size);
                    processDirectoryFilesInParallel(tfaDir1,minutesToQuery);
                  }
                  else{
                    filterAndProcess(tfaDir1);
                  }
                }
                tfaDir1.setLastInventoryTime();
                dbput.storeTFADirectoryEntity(tfaDir1);
              } catch (ThreadInterruptedException te) {
                  Output.printTrace("InventoryThread received ThreadInterruptException while trying to process directory.", 2);
                  keeprunning = false;
                  te.printStackTrace();
                  return;
              }
              
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          cursor.close();
        }
        // Reached after a loop ended by an interrupt; returning skips the XML dump and leaves the
        // records unchanged.
        if (!keeprunning) {
          Output.printTrace("keeprunning is false, exit from run()2", tracefac, 3);
          return;
        }
      }
      // The thread is started only when the bounded queue accepts it; a thread that is not queued
      // is simply discarded.
      DumpInventoryXMLThread dumpXMLThread = new DumpInventoryXMLThread();
      boolean status = dumpXmlQueue.offer(dumpXMLThread);
      if(status){
        dumpXMLThread.start();
      }
      // In offline mode the file entities are also written out through
      // FileEntity.dumpFilestoOracle, but only when an environment is configured.
      if(Global.offlineMode){
        Output.print("Dumping files to Oracle DB");
        if(!Properties.getInstance().getEnvironment().equals("")){
          long t1 = System.currentTimeMillis();
          FileEntity.dumpFilestoOracle();
          long t2 = System.currentTimeMillis();
          Output.print("Time taken in seconds to dump files to Oracle DB : " +
                        (t2 - t1) / 1000);
        } 
      }
    } catch (ThreadInterruptedException te) {
        Output.printTrace("InventoryThread received ThreadInterruptException.", 2);
        te.printStackTrace();
        return;
    } catch (Exception e) {
      e.printStackTrace();
      callingAction.setActionFailed("Exception occurred");
      callingAction.store();
      invRun.setStatusFailed("EXCEPTION");
      invRun.store();
      return;

    }

    try {
      Output.printTrace("Complete.. Updating inventory Run Object to NOTRUNNING . and Action to COMPLETED",
                        tracefac, 3);
      // Both records are completed before the scanner check, so a run stopped at this point still
      // ends as complete.
      callingAction.setActionComplete();
      callingAction.store();
      invRun.setStatusComplete();
      invRun.store();
      
        
      String source = callingAction.getActionRequestClient();
      if(!keeprunning){
        Output.printTrace("keeprunning is false, exit before scan", tracefac, 3);
       return;
      }
      // The real-time scanner is restarted only when new tailed logs appeared, scanning is on, the
      // node is not ODADom0, the system is online and the request did not come from a collection
      // thread; the restart is requested by storing a startrtscan action.
      if (!Properties.getInstance().getNodeType().equals("ODADom0") && !Global.offlineMode &&
         !source.equalsIgnoreCase("DiagCollectionThread") && !source.equalsIgnoreCase("AutoDiagCollectionThread") &&
         Global.isRtScanOn() &&  isNewAlertLog == true) {
        Output.printTrace("Restarting RT Scanner due to new inventory completion",
                          tracefac, 3);
        Action startRTScan = new Action ( "startrtscan", host.getHostname(),
                                          "InventoryManager", "");
        startRTScan.store();
        isNewAlertLog = false;
      }
      long runinvendtime = System.currentTimeMillis() / 1000;
      LogFile.writeLog("Time taken to run Inventory in seconds : " +
                       (runinvendtime - runinvstarttime));
        

    } catch (ThreadInterruptedException te) {
      Output.printTrace("InventoryThread interrupted when trying to update action.", 2);
      te.printStackTrace();
    }
  }


  /**
   * Stand-alone entry point: args[0] is the TFA home and args[1] the configuration directory, with
   * built-in defaults when no arguments are given. Every directory mapping is walked serially with
   * processDir, then the untyped files, the XML inventory and the database dump are written.
   */
  public static void main(String[] args) {
    String initialTFAHome = "";
    String initialTFAConfig = "";
    if (args.length == 0) {
      initialTFAHome = "C:/tfa_home/";
      initialTFAConfig = "C:/tfa_home/";
    } else {
      initialTFAHome = args[0];
      initialTFAConfig = args[1];
    }
    // Symbolic links are turned off for this stand-alone walk.
    Global.setSymLinksOff();
    Properties prop = Properties.getInstance(initialTFAConfig);
    // The pattern and ignore files are taken from the resources folder under the given TFA home.
    Properties.fileTypesXml =
        initialTFAHome + File.separator + "resources" + File.separator +
        "file_type_patterns.xml";
    Properties.datePatternsXml =
        initialTFAHome + File.separator + "resources" + File.separator +
        "date_patterns.xml";
    Properties.extensionsFile =
        initialTFAHome + File.separator + "resources" + File.separator +
        "ignore_extensions.txt";
    LogFile.writeLog("TFAInventory Manager Main: Starting : " +
                     Utilities.getDateTime());
    LogFile.writeLog("TFAInventory Manager Main: TFAHOME set to " +
                     initialTFAHome);
    Output.printTrace("TFAInventory Manager Main: Starting  : " +
                      Utilities.getDateTime(), 3);
    String directoryName = "";
    Iterator dmapsit =
      DirectoryMappings.getInstance().getDirectories().iterator();
    Action inventoryAction =
      new Action("runinventory", "localhost", "tfactl", "");
    TFAInventoryManager invManager =
      new TFAInventoryManager(inventoryAction);
    while (dmapsit.hasNext()) {
      DirectoryMappingType dmap = (DirectoryMappingType)dmapsit.next();
      directoryName = dmap.directoryPath;
      LogFile.writeLog("Directory to process: " + directoryName);
      invManager.processDir(directoryName);

    }
    Output.printTrace("Dumping files with no file types...", 3);
    dumpFilesWithNoFileTypes();
    FileEntity.dumpFilesFromStoreToXML();
    FileEntity.dumpFilestoOracle();

    LogFile.writeLog("Finish TFAInventoryManager Main : " + getDateTime());
  }

  /**
   * Both branches call printFileDetails the same way, so every stored file entity is written
   * whatever srContext holds.
   */
  public static void printInventory (PrintWriter writer) {

    EntityCursor<FileEntity> cursor = DbManager.getInstance().getAllEntities( FileEntity.class ).entities();
    Properties props = Properties.getInstance();
    String srContext = props.getSrContext();
    for ( FileEntity fe : cursor ) {
      if ( srContext != null && fe.srNumber.equals(srContext) ) {
      	fe.printFileDetails( writer, null);
      }
      else {
      	fe.printFileDetails( writer, null);
      }
    }
    cursor.close();

  }

   /**
    * Scans every stored entity and compares getFileName with the trimmed argument exactly; the
    * last match in cursor order wins and null comes back when nothing matches.
    */
   public static FileEntity getFileEntity (String filename) {
      FileEntity feret = null;
      filename = filename.trim();
      EntityCursor<FileEntity> cursor = DbManager.getInstance().getAllEntities( FileEntity.class ).entities();
      Properties props = Properties.getInstance();
      String srContext = props.getSrContext();
      for ( FileEntity fe : cursor ) {
       if(fe.getFileName().equals(filename)){
         feret = fe;
       }
     }
     cursor.close();
     return feret;
   }

 /**
  * Both branches print the name, so every stored file name is written, one per line.
  */
 public static void printInvFilesForMerge (PrintWriter writer, String srContext) {

    EntityCursor<FileEntity> cursor = DbManager.getInstance().getAllEntities( FileEntity.class ).entities();
    for ( FileEntity fe : cursor ) {
      if ( srContext != null && fe.srNumber.equals(srContext) && fe.isAlertLog() ) {
      	writer.println( fe.getFileName());
      }
      else {
      	writer.println( fe.getFileName());
      }
    }
    cursor.close();

  }

  /**
   * Writes the names of entities that have no file type to the file named by
   * Properties.filesWithNoFileTypes, one element per entity; any failure is printed and the output
   * may be left incomplete.
   */
  private static void dumpFilesWithNoFileTypes() {
    try {
      FileWriter fw = new FileWriter(Properties.filesWithNoFileTypes);
      BufferedWriter bw = new BufferedWriter(fw);
      bw.write("<?xml version=\"1.0\" ?>\n");
      bw.write("<files>\n");
      FileEntityDA fda = new FileEntityDA();
      EntityCursor<FileEntity> cursor = fda.pIdx.entities();
      for (Iterator it = cursor.iterator(); it.hasNext(); ) {
        FileEntity fe = (FileEntity)it.next();
        if (fe.getType() == null) {
          bw.write("< file>\n");
          bw.write("<filename>" + fe.getFileName() + "</filename>\n");
          bw.write("< /file>\n");
        }
      }
      bw.write("</files>\n");
      bw.close();
      fw.close();
      cursor.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Inventories one path from the file list on its own thread. Every return adds the thread's name
   * to queue, which is how the dispatcher learns that a slot is free; a worker that dies is
   * reported by the handler set at start.
   */
  private class FileProcessorThread extends Thread {

    private String filePath;
    private Map<String, FileType> ftypehash;
    private DbPut dbput;
    private boolean ignoreChecks;
    private FileProcessorThread(String threadName, String filePath,
                                Map<String, FileType> ftypehash,DbPut dbput,boolean ignoreChecks) {
      super(threadName);
      this.filePath = filePath;
      this.ftypehash = ftypehash;
      this.dbput = dbput;
      this.ignoreChecks = ignoreChecks;
    }

    public void run() {
      FileEntity fileEntity = null;

      boolean processEntities = true;
      File nextFile = new File(filePath);
      Output.printTrace("Processing file : " + nextFile.getAbsolutePath(), tracefac, 3);
        
      Output.printTrace("Looking up file in BDb : " + nextFile.getAbsolutePath(), tracefac, 3);
      // The read runs inside its own transaction, committed right after the lookup, so no locks
      // are held while the file itself is processed.
      Transaction txn =
        DbManager.getInstance().getEnvironment().beginTransaction(null, null);
      FileEntityDA fda = new FileEntityDA();
      fileEntity =
          fda.pIdx.get(txn, nextFile.getAbsolutePath(), null);
      txn.commit();

      ScanFileEntity scfe = null;
      ScanFileEntityDA scda = new ScanFileEntityDA();
      if (fileEntity != null) {
        // Real-time-tail tracking is skipped in offline mode, where no scanner runs.
        if (!Global.offlineMode && fileEntity.isRealTimeTail()) {
            scfe = scda.pIdx.get(fileEntity.getFileName());
            if (scfe == null) {
              scfe = new ScanFileEntity(fileEntity.getFileName());
              scfe.store(scda);
              isNewAlertLog =  true;
            }
          }
        if (fileEntity.getType() != null) {
          FileType ftype = ftypehash.get(fileEntity.getType());
          if (ftype != null) {
            fileEntity.setUseDfOnly(ftype.isUseDfOnly());
            fileEntity.setKeepHeaderLines( ftype.getKeepHeaderLines());
            Output.printTrace("Set New Attributes : " + fileEntity.getFileName() +
                            " use_df_only: " + fileEntity.isUseDfOnly() +
                            " keep_header_lines: " + fileEntity.getKeepHeaderLines(),
                              tracefac, 3);

            if(fileEntity.getDatePattern() != null && ftype.getDatePattern() != null  && !fileEntity.getDatePattern().equals(ftype.getDatePattern())){
              Output.printTrace("Old datepattern : " + fileEntity.getFileName() +fileEntity.getDatePattern(), tracefac, 3);
              fileEntity.setDatePattern(ftype.getDatePattern());
              Output.printTrace("Set New datepattern : " + fileEntity.getFileName()+ftype.getDatePattern(), tracefac, 3);
            }

            
            if(fileEntity.getDatePattern() == null  && ftype.getDatePattern() != null){
              Output.printTrace("Old datepattern : " + fileEntity.getFileName() +fileEntity.getDatePattern(), tracefac, 3);
              fileEntity.setDatePattern(ftype.getDatePattern());
              Output.printTrace("Set New datepattern : " + fileEntity.getFileName()+ftype.getDatePattern(), tracefac, 3);
            }

          }
        }
      }

      
      // When FileList.isFileWorthProcessing reports false, the file and any stored entity are left
      // untouched for this run.
      boolean worthProcessing =
        FileList.isFileWorthProcessing(nextFile, fileEntity);
      if (!worthProcessing) {
        queue.add(getName());
        return;
      }

      if (Thread.currentThread().isInterrupted()) {
        Output.printTrace("InventoryThread interrupted while iterating files.",
                          1);
        queue.add(getName());
        return;
      }

      boolean isAsciiFailed = false;
      if (fileEntity == null) {
        // New files are skipped when missing, empty, hidden, a directory, unreadable, named with a
        // filelist suffix or containing rat_timings; these mirror the exclusions that createFilter
        // applies on the serial path.
        if (!nextFile.exists() || nextFile.length() == 0 || nextFile.isHidden() ||
            nextFile.isDirectory() || !nextFile.canRead()||
            nextFile.getName().endsWith("filelist") ||
            nextFile.getName().contains("rat_timings")) {
          queue.add(getName());
          return;
        }
        // Ignore lists apply only when the directory's collection policy is not noexclusions.
        if(!ignoreChecks){
            if (IgnoreFilesList.getInstance().ignoreThisFile(nextFile.getAbsolutePath())) {
              Output.printTrace("Ignore Files : " + nextFile.getAbsolutePath() ,
                                tracefac, 3);
              queue.add(getName());
              return;
            }
            if (IgnoreExtensions.getInstance().ignoreThisFile(nextFile.getName())) {
              Output.printTrace("Ignore Extensions : " + nextFile.getAbsolutePath() ,
                                tracefac, 3);
              queue.add(getName());
              return;
            }
        }

        // As in processDirectory, .trc, .log, .trm and .trw names skip the ASCII test; with
        // ignoreChecks a failing file is kept but flagged so it is not line-counted or sampled.
        if (!(nextFile.getName().endsWith(".trc") ||
              (nextFile.getName().endsWith(".log")) || (nextFile.getName().endsWith(".trm") ||
              (nextFile.getName().endsWith(".trw"))))) {
          try {
            if (!FileHelper.isAsciiText(nextFile.getAbsolutePath())) {
              Output.printTrace("Failed ASCII : " + nextFile.getAbsolutePath(),
                                tracefac, 3);
              if(!ignoreChecks){
                queue.add(getName());
                return;
              }
              else{
                  isAsciiFailed = true;
              }
            }
          } catch (IOException e) {
            e.printStackTrace();
            queue.add(getName());
            return;
          }
        }

        Output.printTrace("Adding new file to TFA: " + nextFile.getAbsolutePath(), tracefac, 3);
        fileEntity = new FileEntity(nextFile);

      } else {
        Output.printTrace("Updating file in TFA: " + nextFile.getAbsolutePath(), tracefac, 3);
        fileEntity.updateFromFile(nextFile);
      }
      if (fileEntity.getType() == null) {
        fileEntity.setFileType();
      }

      Output.printTrace("Done Setting file type for entry : " + nextFile.getAbsolutePath(), tracefac, 3);

      boolean sampleOK = true;
      // Special files are excluded from this whole block, so in this worker their entities are
      // stored without sampled timestamps.
      boolean isSpecialFile = isSpecialFile(fileEntity.getFileName());
      if (fileEntity.getType() != null && !isSpecialFile) {
        if (processEntities) {
          Properties props = Properties.getInstance();
          if (props.samplingEnabled) {
            boolean sampleFile = false;
            FileType fileType =
              ftypehash.get(fileEntity.getType());
            if (fileType != null && fileType.getInventoryAction() != null) {
                if (fileType.getInventoryAction().equalsIgnoreCase("SAMPLE")) {
                  sampleFile = true;
                }
              }
            try {
              if (!isAsciiFailed){
                // Zero means not counted yet, so the file is counted and the result saved; -1 from
                // countLines marks it unfit for sampling.
                int numLines = fileEntity.getNumberOfLines();
                if(numLines == 0 ){
                  numLines = FileList.countLines(nextFile.getPath());
                  fileEntity.setNumberOfLines(numLines);
                }
              
                if (numLines == -1) {
                  sampleOK = false;
                  LogFile.writeLog("File " + fileEntity.getFileName() +
                                 " is not fit for sampling");
                }
              }
            } catch (IOException e) {
              queue.add(getName());
              Output.printTrace("Cannot count lines for file " +
                                nextFile.getPath(), 1);
              e.printStackTrace();
            }

            if
            (sampleFile && !isSpecialFile && sampleOK && !isAsciiFailed) {
                
              Output.printTrace("Sampling file : " + fileEntity.getFileName(), tracefac, 3);
              // Timings here are in whole seconds, so a lookup under one second reports 0.
              long firstTimeStart = System.currentTimeMillis()/1000;
                  
              fileEntity.lookForFirstTimestamp(false);
                  
              long firstTimeEnd = System.currentTimeMillis()/1000;
              Output.printTrace("Done looking for first timestamp : " +
                                fileEntity.getFirstTime(), tracefac, 3);
              // As on the serial path, the slower pass is tried only when the fast one found
              // nothing, a date pattern exists and use_df_only is false.
              if (fileEntity.getFirstTime() == null && fileEntity.getDatePattern() != null && fileEntity.isUseDfOnly() == false) {
                Output.print("Could not find first time stamp for " +
                               fileEntity.getFileName()+ " with date pattern : " +
                               fileEntity.getDatePattern());
                fileEntity.lookForFirstTimestamp(true); // Brute Force
              }
              if (fileEntity.getFirstTime() == null &&
                    fileEntity.isUseDfOnly() == true && fileEntity.getDatePattern() != null) {
                  Output.print("Could not find first time stamp for " +
                               fileEntity.getFileName() +
                               " with date pattern : " +
                               fileEntity.getDatePattern() +"in file_type_patterns");
                  Output.print("use_df_only is set to true and hence will not set first time stamp");
                 
              }
              if (fileEntity.getFirstTime() != null) {
                Output.printTrace("Started looking for lastTimestamp : " +
                                    System.currentTimeMillis() / 1000, tracefac, 3);
                  
                long lastTimeStart = System.currentTimeMillis()/1000;
                fileEntity.setLastTimestamp(false);
                  
                long lastTimeEnd = System.currentTimeMillis()/1000;
                Output.printTrace("Done looking for lastTimestamp : " +
                                  fileEntity.getLastTime() + " " +
                                  System.currentTimeMillis() / 1000, tracefac, 3);
                if (fileEntity.getLastTime() == null && fileEntity.getDatePattern() != null && fileEntity.isUseDfOnly() == false) {
                  Output.print("Could not find last time stamp for " +
                               fileEntity.getFileName() + " with date pattern : " +
                               fileEntity.getDatePattern());
                  fileEntity.setLastTimestamp(true); // Brute Force
                }
                Output.printTrace("Time taken to get firstTimestamp : " +
                                    (firstTimeEnd - firstTimeStart) +
                                    " Time taken to get lastTimestamp : " +
                                    (lastTimeEnd - lastTimeStart), tracefac, 3);

              } else {
                Output.print("Could not find first time stamp for " +
                               fileEntity.getFileName() + " after bruteforce");
              }
              if(fileEntity.getLastTime() == null && 
                    fileEntity.isUseDfOnly()== true && fileEntity.getDatePattern() != null ){
                 Output.print("Could not find last time stamp for " +
                               fileEntity.getFileName() +
                               " with date pattern : " +
                               fileEntity.getDatePattern() + "in file_type_patterns");
                 Output.print("use_df_only is set to true and hence will not set last time stamp");
              }
            }

            if (isSpecialFile && fileEntity == null) {
              String filename_local = fileEntity.getFileName();
              Output.printTrace("Found special file : " + filename_local, tracefac, 3);
              Pattern p = Pattern.compile("\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}");
              Matcher m = p.matcher(filename_local);
              DateFormat df;
              String first_timestamp;
              if(m.find()){
                  Output.printTrace("Found ExaWatcher file: " + filename_local, tracefac, 3);
                  first_timestamp = m.group();
                  first_timestamp = first_timestamp.replaceAll("_", ".");
                  df = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
              }
              else{
                  Output.printTrace("Found OSW file: " + filename_local, tracefac, 3);
                  first_timestamp =
                    filename_local.substring(filename_local.lastIndexOf("_") +
                                             1, filename_local.indexOf(".dat"));
                  df = new SimpleDateFormat("yy.MM.dd.HHmm");
              }
              Date date = null;
              try {
                date = df.parse(first_timestamp);
              } catch (ParseException e) {
                queue.add(getName());
                e.printStackTrace();
              }
              fileEntity.setFirstTimestamp(date);

              Calendar c = Calendar.getInstance();
              c.setTime(date);
              c.add(Calendar.HOUR_OF_DAY, 1);
              fileEntity.setLastTimestamp(c.getTime());
              Output.printTrace("First timestamp : " +
                                fileEntity.getFirstTime(), tracefac, 3);

              Output.printTrace("Last timestamp : " +
                                fileEntity.getLastTime(), tracefac, 3);

            }
          }
        }
      }


      Output.printTrace("Storing Entity: " + fileEntity.getFileName(), tracefac, 3);
      // Entities without a base directory are not stored; for stored real-time-tail files a
      // missing ScanFileEntity is created and flags a scanner restart.
      if (fileEntity.getBaseDirectory() != null) {
        dbput.storeFileEntity(fileEntity);
        if(!Global.offlineMode && fileEntity.isRealTimeTail()){
            scfe = scda.pIdx.get(fileEntity.getFileName());
            if (scfe == null) {
              scfe = new ScanFileEntity(fileEntity.getFileName());
              scfe.store(scda);
              isNewAlertLog = true;
            }
          }
      } else {
        Output.print("Directory Mapping is null for file: " +
                         fileEntity.getFileName() + ". Not adding to TFA");
      }

      // Normal completion reports this thread as finished so the dispatcher can start the next
      // worker.
      queue.add(getName());
      return;
    }


  }


  /**
   * Runs processDir for one directory, then bumps numProcessedDirs and adds its name to queue so
   * processDirectoriesInParallel can release its slot.
   */
  private class DirectoryProcessorThread extends Thread {

    private String directoryName;

    private DirectoryProcessorThread(String threadName, String directoryName) {
      super(threadName);
      this.directoryName = directoryName;
    }

    public void run() {

      long start_time = System.currentTimeMillis();
      processDir(directoryName);
      long end_time = System.currentTimeMillis();
      Output.print("Done processing " + directoryName + " numProcessedDirs : " +
                  numProcessedDirs + " time taken in seconds : " +
                  (end_time - start_time) / (1000));
      numProcessedDirs++;
      queue.add(getName());
        
      Output.print("Queue : "+ queue);
      return;

    }
  }
    
  /**
   * Each configured pattern is upper-cased and trimmed, and the upper-cased, trimmed name must
   * match it entirely through String.matches, so case is ignored; a pattern "abc.*" becomes
   * "ABC.*" and matches "abc_1.log" but not "xabc.log".
   */
  private static boolean isSpecialFile(String filename) {
    List<String> names =
      SpecialFilePatterns.getInstance().getNamePatterns();

    for (String key : names) {
      key = key.toUpperCase();
      key = key.trim();
      if (filename.toUpperCase().trim().matches(key)) {
        return true;
      }
    }
    return false;
  }

    /**
     * Returns the current tokens that equal no previous token exactly, each prefixed with a colon
     * and kept in request order; tokens are not trimmed, so "CRS" and " CRS" count as different.
     * An empty result means everything requested was already covered.
     */
    private String analyseInvArgs(String prevArgs,String currArgs){
        String[] prevargs = prevArgs.split(":");
        String[] currargs = currArgs.split(":");
        String modifiedArgs = "";
        boolean match = false;
        for (int i = 0; i < currargs.length; i++) {
          match = false;
          for(int j=0; j < prevargs.length; j++){
            if(currargs[i].equals(prevargs[j])){
              match = true;
              break;
            }
          }
          if(!match){
            LogFile.writeLog("Adding component : " + currargs[i]);
            modifiedArgs = modifiedArgs + ":"+ currargs[i];
          }
        }
        return modifiedArgs;
    }

  /**
   * Builds the file filter for the serial walk as an AND of conditions. Only files modified after
   * the last inventory time are accepted, or within the last 30 days when the directory was never
   * inventoried; directories, hidden or unreadable files, filelist and rat_timings names and BZ2
   * or GZ suffixes are rejected, and the ignore lists apply unless ignoreChecks is set.
   */
  private IOFileFilter createFilter(boolean ignoreChecks,Date lastInventoryTime) {

        Date minDate = lastInventoryTime;
        if(lastInventoryTime == null){
            Calendar cMinDate = Calendar.getInstance();
            cMinDate.add(Calendar.DAY_OF_YEAR, -30);
            minDate = cMinDate.getTime();
        }
        // With acceptOlder false the age filter accepts only files newer than minDate, which makes
        // each serial walk incremental.
        IOFileFilter dateFilter = new AgeFileFilter(minDate,false);
        RegexFilter regexFilter =
          new RegexFilter(IgnoreFilesList.getInstance().getPatterns(),
                          IOCase.INSENSITIVE);
        SuffixFileFilter suffixFilter =
          new SuffixFileFilter(IgnoreExtensions.getInstance().getExtensions(),
                               IOCase.INSENSITIVE);
        SuffixFileFilter filelistFilter = new SuffixFileFilter("filelist");
        WildcardFileFilter wildcardFilter = new WildcardFileFilter("*rat_timings*");

        // Compressed names are rejected here because processSpecialFiles walks them separately.
        SuffixFileFilter reverseCompressFilter = new SuffixFileFilter(new String[]{"BZ2", "GZ"},IOCase.INSENSITIVE);
        List<IOFileFilter> list = new ArrayList<IOFileFilter>();

        list.add(FileFilterUtils.notFileFilter(FileFilterUtils.directoryFileFilter()));
        list.add(dateFilter);
        
        if(!ignoreChecks){
            list.add(FileFilterUtils.notFileFilter(regexFilter));
            list.add(FileFilterUtils.notFileFilter(suffixFilter));
        }
        
        list.add(HiddenFileFilter.VISIBLE);
        list.add(CanReadFileFilter.CAN_READ);
        list.add((FileFilterUtils.notFileFilter(filelistFilter)));
        list.add((FileFilterUtils.notFileFilter(wildcardFilter)));
        list.add((FileFilterUtils.notFileFilter(reverseCompressFilter)));


        AndFileFilter andFilter = new AndFileFilter(list);
      
        return andFilter;
    }
    
  /**
   * Drops from nDirectories every directory nested under an earlier one and returns that same
   * vector. For "/a/log", "/a/log/x" and "/a/logs", the remainder "/x" starts with the separator
   * and is removed, while "s" does not, so the sibling stays. The inner scan stops at the first
   * path not starting with the parent, so nested paths must follow their parent directly; objarray
   * is a snapshot, so removed entries still serve as parents harmlessly.
   */
  private Vector<TFADirectory> removeSubDirectories(Object[] objarray,Vector<TFADirectory> nDirectories ){
        for(int i = 0 ; i < objarray.length ; i++){
            String parent = ((TFADirectory)objarray[i]).getDirectoryPath();
            for(int j = i+1 ; j < objarray.length ; j++){
                String child = ((TFADirectory)objarray[j]).getDirectoryPath();
                if(!child.startsWith(parent)){
                    break;
                }
                else{
                    String delta = child.substring(parent.length());
                    if(delta.startsWith(File.separator)){
                        nDirectories.remove(objarray[j]);
                    }
                }
            }
        }
        return nDirectories;
    }

  /**
   * Chooses the exclusion mode from the collection policy, filters by the directory's last
   * inventory time and walks the tree serially; the inventory time is then advanced on the object,
   * and callers persist it.
   */
  private void filterAndProcess(TFADirectory tfaDir1){
        String dm = tfaDir1.getDirectoryPath();
        boolean ignoreChecks = false;
        if(tfaDir1.collectionPolicy != null && tfaDir1.collectionPolicy.equals("noexclusions")){
            LogFile.writeLog("Not performing ignoreFiles and ignoreExtensions checks on this directory : " + dm +
                             " because its collection policy is set to : " + tfaDir1.collectionPolicy);
            ignoreChecks = true;
        }

        IOFileFilter inventoryFilter = createFilter(ignoreChecks,tfaDir1.lastInventoryTime);
        long t1 = System.currentTimeMillis()/1000;
        processDirectory(dm, inventoryFilter,ignoreChecks);
        long t2 = System.currentTimeMillis()/1000;
        Output.printTrace("Time taken to processDirectory "+dm+": "+(t2-t1),
                          4);
        tfaDir1.setLastInventoryTime();
    }


  /**
   * Walks the tree for names ending in BZ2 or GZ, ignoring case, and keeps only those matching a
   * special-file pattern by absolute path. Each kept file is created or refreshed, typed and
   * stored when its base directory is known, and the walk honours keeprunning and interrupts like
   * processDirectory.
   */
  private void processSpecialFiles(String file) {

    SuffixFileFilter reverseCompressFilter = new SuffixFileFilter(new String[]{"BZ2", "GZ"},IOCase.INSENSITIVE);

    DbPut dbput = DbManager.getInstance().getDbPut();
    File nextFile = null;
    long start_time2;
    long end_time;
    FileEntity fileEntity = null;
    try {
      Iterator it1 = FileUtils.iterateFiles(new File(file), reverseCompressFilter, TrueFileFilter.INSTANCE);
        
      while (it1.hasNext()) {
        nextFile = (File)it1.next();
        if(!isSpecialFile(nextFile.getAbsolutePath())) {
          continue;
        }
        if (!keeprunning) {
          Output.printTrace("keeprunning is false, return from processDirectory", 3);
          return;
        }
        FileEntityDA fda = new FileEntityDA();
        Output.printTrace("Looking up file in BDb : " + nextFile.getAbsolutePath(), 3);
        start_time2 = System.currentTimeMillis();
        fileEntity = fda.pIdx.get(nextFile.getAbsolutePath());
        end_time = System.currentTimeMillis();
        Output.printTrace("Time taken to look up file in bdb in milliseconds : " +
                          (end_time - start_time2) + " for : " +
                          nextFile.getAbsolutePath(), 3);
          
        if (Thread.currentThread().isInterrupted()) {
          Output.printTrace("InventoryThread interrupted while iterating files.", 1);
          return;
        }

        if (fileEntity == null) {
          Output.printTrace("Adding new file to TFA: " + nextFile.getAbsolutePath(), 3);
          fileEntity = new FileEntity(nextFile);

        } else {
          Output.printTrace("Updating file in TFA: " + nextFile.getAbsolutePath(), 3);
          fileEntity.updateFromFile(nextFile);
        }
        start_time2 = System.currentTimeMillis();
        if (fileEntity.getType() == null) {
          fileEntity.setFileType();
        }
        end_time = System.currentTimeMillis();
        Output.printTrace("Time taken to set file type in milliseconds : " +
                          (end_time - start_time2) + " for : " +
                          nextFile.getAbsolutePath(), 3);
        Output.printTrace("Done Setting file type for entry : " + nextFile.getAbsolutePath(), 3);
        
        if (fileEntity == null) {
          String filename_local = fileEntity.getFileName();
          Output.printTrace("Found special file : " + filename_local, tracefac, 3);
          Pattern p = Pattern.compile("\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}");
          Matcher m = p.matcher(filename_local);
          DateFormat df;
          String first_timestamp;
          if(m.find()){
              Output.printTrace("Found ExaWatcher file: " + filename_local, tracefac, 3);
              first_timestamp = m.group();
              first_timestamp = first_timestamp.replaceAll("_", ".");
              df = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
          }
          else{
              Output.printTrace("Found OSW file: " + filename_local, tracefac, 3);
              first_timestamp =
                filename_local.substring(filename_local.lastIndexOf("_") +
                                         1, filename_local.indexOf(".dat"));
              df = new SimpleDateFormat("yy.MM.dd.HHmm");
          }
          Date date = null;
          try {
            date = df.parse(first_timestamp);
          } catch (ParseException e) {
            e.printStackTrace();
          }
          fileEntity.setFirstTimestamp(date);
          Calendar c = Calendar.getInstance();
          c.setTime(date);
          c.add(Calendar.HOUR_OF_DAY, 1);
          fileEntity.setLastTimestamp(c.getTime());
          Output.printTrace("First timestamp : " + fileEntity.getFirstTime(), tracefac, 3);
              
          Output.printTrace("Last timestamp : " + fileEntity.getLastTime(), tracefac, 3);

        }
        start_time2 = System.currentTimeMillis();
        if (fileEntity.getBaseDirectory() != null) {
          dbput.storeFileEntity(fileEntity);
        } else {
          LogFile.writeLog("Directory Mapping is null for file: " +
                           fileEntity.getFileName() + ". Not adding to TFA");
        }
        end_time = System.currentTimeMillis();
        Output.printTrace("Time taken to store file entity in BDb in milliseconds : " +
                          (end_time - start_time2) + " for : " +
                          fileEntity.getFileName(), tracefac, 4);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }
    
  /**
   * Writes the XML inventory on its own thread, one dump at a time. A thread waits while the head
   * of dumpXmlQueue reports RUNNING, polling every 20 seconds, then marks itself RUNNING, dumps,
   * marks COMPLETE and removes the queue head. When a second thread arrives during a dump it waits
   * until the first finishes and polls itself off, after which the head is the second thread
   * itself, still NOTRUNNING, so its wait ends.
   */
  private class DumpInventoryXMLThread extends Thread {

    private String status = "NOTRUNNING";

    public void setStatus(String status) {
      this.status = status;
    }

    public String getStatus() {
      return status;
    }


    public void run() {
      DumpInventoryXMLThread dumpInvXMLThrd = TFAInventoryManager.dumpXmlQueue.peek();
      // An empty queue means this thread was not queued, so nothing is dumped.
      if(dumpInvXMLThrd != null){
        if (dumpInvXMLThrd.getStatus().equals("RUNNING")) {
          while (dumpInvXMLThrd.getStatus().equals("RUNNING")) {
            LogFile.writeLog("Waiting for previous dumping to complete");
            try {
              Thread.sleep(20 * 1000);
              dumpInvXMLThrd =
                TFAInventoryManager.dumpXmlQueue.peek();
            } catch (InterruptedException e) {
              Output.print("DumpInventoryXmlManager: Interrupted while waiting for dump xml");
            }
          }
        }
        this.status = "RUNNING";

        if (Global.offlineMode) {

          Output.print("Dumping files with no file types...");
          Output.print("Dumping files from store to XML");
        }
        LogFile.writeLog("Dumping files to XML");
        long t3 = System.currentTimeMillis();


        FileEntity.dumpFilesFromStoreToXML();

        long t4 = System.currentTimeMillis();
        LogFile.writeLog("Time taken in seconds to dump files to XML : " +
                         (t4 - t3) / 1000);
        this.status = "COMPLETE";
        // Removing the head frees a place in the bounded queue for the next dump request.
        TFAInventoryManager.dumpXmlQueue.poll();
      }
    }
  }
}
