/*
 * Builds file inventories and per-request collection lists from directory walks and from the
 * Berkeley DB store of FileEntity records. listFiles walks a directory tree and keeps an entry
 * only if it is new or changed since its stored record, using the ignore lists, file age and
 * content checks. getFilesForDates runs three cursor passes inside one transaction and puts
 * matching entities on a caller's blocking queue. For a non-root requester, private files go to a
 * CheckAccess thread, which batches them through a tfactl access check before forwarding them. The
 * producer must end that thread's input with the "ALLDONE" sentinel and wait for it. Shell `find`
 * helpers count files and write file lists.
 */
package oracle.rat.tfa.util;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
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
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.TFADirectoryManager;
import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.IgnoreExtensions;
import oracle.rat.tfa.singletons.IgnoreFilesList;

public class FileList 
{
	/**
	 * Static totals. getFileCount and getTotalFileSize declare locals with the same names, so they
	 * compute fresh values from the store and leave these fields as they are.
	 */
	public static long fileCount = 0;
	public static long totalFileSize = 0;
	
	public FileList() 
	{
	}
	
	/**
	 * Runs the same filtering and DB lookups as listFiles. Because the array passed to toArray is
	 * sized exactly, toArray fills that array and returns it.
	 */
	public static File[] listFilesAsArray(File directory, FilenameFilter filter, boolean recurse, boolean collectZip) 
	{
		Collection<File> files = FileList.listFiles(directory, filter, recurse);
		File[] arr = new File[files.size()];
	
		return files.toArray(arr);
	}

	/**
	 * Compares lower-cased suffixes, so "Data.ZIP" becomes "data.zip" and is rejected. Any name
	 * not ending in one of the listed archive suffixes or in "filelist" returns true.
	 */
	private static boolean keepFile(String filename)
	{
		if (filename.toLowerCase().endsWith(".zip"))
		{
			Output.printTrace("!!!!!!!!!! ZIP !!!!!!!!!!", 3);
			return false;
		}
		if (filename.toLowerCase().endsWith(".gzip"))
		{
			Output.printTrace("!!!!!!!!!! GZIP !!!!!!!!!!", 3);
			return false;
		}
		if (filename.toLowerCase().endsWith(".tar"))
		{
			Output.printTrace("!!!!!!!!!! TAR !!!!!!!!!!", 3);
			return false;
		}
		if (filename.toLowerCase().endsWith(".rar"))
		{
			Output.printTrace("!!!!!!!!!! RAR !!!!!!!!!!", 3);
			return false;
		}
		if (filename.toLowerCase().endsWith(".bz"))
		{
			Output.printTrace("!!!!!!!!!! BZ !!!!!!!!!!", 3);
			return false;
		}
		if (filename.toLowerCase().endsWith("filelist"))
		{
			Output.printTrace("!!!!!!!!!! FILELIST !!!!!!!!!!", 3);
			return false;
		}

		Output.printTrace("!!!!!!!!!! KEEP FILE " + filename + " !!!!!!!!!!", 3);
		return true;
	}
	
	/**
	 * Runs the checks in a fixed order, and the first one that decides wins. darwinFile mode
	 * accepts everything, including directories. Trace and log suffixes skip the ASCII content
	 * probe. Any exception is printed and falls through to true, so a file that fails a check is
	 * kept, not dropped.
	 */
	private static boolean isFileWorthKeeping(File file, IgnoreExtensions ie)
	{
		try
		{
			if (Properties.darwinFile == true)
			{
				Output.printTrace("Will process - Raccheck file - " + file.getAbsolutePath(), 3);
				return true;
			}
	
			if (file.isDirectory()) 
			{
				Output.printTrace("Skipped - Directory - " + file.getAbsolutePath(), 3);
				return false;
			}
	
			/*
			 * Passed exclusion list 
			 */
			if (ie.ignoreThisFile(file.getName()))
			{
				Output.printTrace("Skipped - Ignore List - " + file.getAbsolutePath(), 3);
				return false;
			}
			
			// Rejects unreadable files here so that only readable files reach the ASCII probe
			// below.
			if (!file.canRead())
			{
				Output.printTrace("Skipped - Not readable - " + file.getAbsolutePath(), 3);
				return false;
			}
			
			// This suffix test is case-sensitive, unlike keepFile's lower-cased test.
			if (file.getName().endsWith("filelist"))
			{
				Output.printTrace("Skipped - filelist - " + file.getAbsolutePath(), 3);
				return false;
			}

			if (file.getName().contains("rat_timings"))
			{
				Output.printTrace("Skipped - rat_timings file - " + file.getAbsolutePath(), 3);
				return false;
			}
			
			/*
			 * Passed File extensions list
			 * Is file ASCII?
			 */
			if (file.getName().endsWith(".trc") || file.getName().endsWith(".log") ||
					file.getName().endsWith(".trm") || file.getName().endsWith(".trw"))
			{
				return true;
			}
			if (!FileHelper.isAsciiText(file.getAbsolutePath()))
			{
				Output.printTrace("Skipped - NOT ASCII - " + file.getAbsolutePath(), 3);
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return true;
	}
	
	/**
	 * Returns true only when the file's mtime is strictly later than the stored date. For example,
	 * stored 10:00:00 and on disk 10:00:01 gives compareTo > 0, so true; equal times give false.
	 * fe and its last-modified date must be non-null, because Date.compareTo(null) throws.
	 */
	private static boolean isFileChanged(File file, FileEntity fe)
	{
		Date lastHighDate = fe.getLastModified();

		if (new java.util.Date(file.lastModified()).compareTo(lastHighDate) > 0)
		{
			Output.printTrace("CHANGED FILE -- " + file.getAbsolutePath(), 3);
			return true;
		}
		else
		{
			Output.printTrace("UNCHANGED FILE -- " + file.getAbsolutePath(), 3);
			return false;
		}
	}
	
	/**
	 * A file with a stored record is worth processing only if it changed. A file with no record is
	 * accepted in darwinFile mode, or when modified within the last 30 days. Unlike listFiles,
	 * this method does not consult samplingEnabled or isFileWorthKeeping.
	 */
	public static boolean isFileWorthProcessing(File file, FileEntity fe)
	{		
		boolean retVal = false;
		boolean fileChanged = false;
		boolean worthKeeping = false;
		
		boolean finalAnswer = false;
		
		Output.printTrace("EVALUATING ENTRY: " + file.getAbsolutePath(), 3);

		/*
		 * If entry present in Berkeley DB then check dates.
		 * If new file then check age.
		 */
		if (fe != null)
		{
			fileChanged = isFileChanged(file, fe);
			if (fileChanged)
			{
				finalAnswer = true;
			}
		}
		else
		{
			if (Properties.darwinFile == true)
			{
				Output.printTrace("Keeping Raccheck file -- " + file.getAbsolutePath(), 3);
				worthKeeping = true;
			}
			else
			{
				// The cutoff is the current instant minus 30 days, and Calendar rolls across month
				// and year boundaries. A file modified 29 days ago passes; one modified 31 days
				// ago fails.
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_YEAR, -30);
				long thirtyDaysAgoinMillis = cal.getTime().getTime();
			
				if ((file.lastModified() >= thirtyDaysAgoinMillis))
				{
					worthKeeping = true;
				}
			}

			if (worthKeeping)
			{
				finalAnswer = true;
			}
		}

		if (finalAnswer)
		{
			retVal = true;
			Output.printTrace("NEW FILE Added -- " + file.getAbsolutePath(), 3);
		}
		else
		{
			Output.printTrace("FILE NOT Added -- " + file.getAbsolutePath(), 3);
		}

		Output.printTrace("fileChanged: " + fileChanged + " worthKeeping: " + worthKeeping + " finalAnswer: " + finalAnswer, 3);

		
		return retVal;
	}
	
	/**
	 * Adds every entry, directories included, when darwinFile or samplingEnabled is set; otherwise
	 * it adds none. It recurses into subdirectories whether or not they were added, and makes no
	 * DB lookup and no ignore or content check.
	 */
	public static Collection<File> listFilesInDirectory(File directory, FilenameFilter filter, boolean recurse) 
	{
		Vector<File> files = new Vector<File>();
		// File.listFiles returns null for a non-directory or on an I/O error, and the null check
		// turns that into an empty result.
		File[] entries = directory.listFiles();

		boolean fileChanged = false;

		if (entries != null) 
		{
			for (File entry : entries) 
			{
				boolean worthKeeping = false;
				boolean finalAnswer = false;
								
				if (Properties.darwinFile == true)
				{
					Output.printTrace("Keeping Raccheck file -- " + entry.getAbsolutePath(), 3);
					worthKeeping = true;
				}
				else
				{
					Properties props = Properties.getInstance();
					if (props.samplingEnabled)
					{
						worthKeeping = true;
					}
				}

				if (worthKeeping)
				{
					finalAnswer = true;
				}

				if (finalAnswer)
				{
					files.add(entry);
					Output.printTrace("NEW FILE Added -- " + entry.getAbsolutePath(), 3);
				}
				else
				{
					Output.printTrace("FILE NOT Added -- " + entry.getAbsolutePath(), 3);
				}
					
				if (recurse && entry.isDirectory()) 
				{
					files.addAll(FileList.listFilesInDirectory(entry, filter, recurse));
				}
			}
		}
		return files;
	}

	/**
	 * Main inventory walk. Hidden and zero-length entries are passed over entirely. Entries on the
	 * ignore list are logged to a file and not descended into. For the rest, a stored record means
	 * "add if changed". With no record, the entry is added in darwinFile mode, or when sampling is
	 * on and isFileWorthKeeping agrees. Subdirectories are recursed into whether or not they were
	 * added.
	 */
	public static Collection<File> listFiles(File directory, FilenameFilter filter, boolean recurse) 
	{
		Vector<File> files = new Vector<File>();
		File[] entries = directory.listFiles();
		IgnoreExtensions ie = IgnoreExtensions.getInstance();
		IgnoreFilesList ignoreFiles = IgnoreFilesList.getInstance();
		DbGet dbGet = new DbGet();

		BufferedWriter bw = null;
		FileEntity fe = null;
		boolean fileChanged = false;
		boolean worthKeeping = false;
		boolean bdbContainsEntry = false;
		
		/* 
		 * Create file exclusion lists
		 */
		try {
			// Opens the log in append mode, so each recursive call and each run adds to the same
			// log. If opening fails, bw stays null and ignored entries go unrecorded.
			bw = new BufferedWriter(new FileWriter(Properties.filesIgnoredDuringInventory, true));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if (entries != null) 
		{
			for (File entry : entries) 
			{
				boolean finalAnswer = false;

				// File.length() is checked for directories too; a directory reporting 0 is
				// skipped, so its tree is not walked.
				if (!entry.isHidden() && entry.length() != 0)
				{
					// These flags are declared outside the loop. Resetting them stops one entry's
					// values leaking into the next entry's decision and trace line.
					fileChanged = false;
					worthKeeping = false;
					bdbContainsEntry = false;
					finalAnswer = false;
					
					Output.printTrace("EVALUATING ENTRY: " + entry.getAbsolutePath(), 3);
					
					/*
					 * Files on the ignore list are only recorded, not inventoried
					 */
					if (ignoreFiles.ignoreThisFile(entry.getAbsolutePath()))
					{
						try {
							if (bw != null)
							{
								bw.write(entry.getAbsolutePath() + "\n");
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else
					{
						/*
						 * Attempt to retrieve existing entry from BDB
						 */
						fe = dbGet.lookupFile(entry.getAbsolutePath());
						if (fe != null)
						{
							bdbContainsEntry = true;
						}
				
						/*
						 * If entry present in Berkeley DB then check dates.
						 * If new file then check age.
						 */
						if (bdbContainsEntry == true)
						{
							fileChanged = isFileChanged(entry, fe);
							if (fileChanged)
							{
								finalAnswer = true;
							}
						}
						else
						{
							if (Properties.darwinFile == true)
							{
								Output.printTrace("Keeping Raccheck file -- " + entry.getAbsolutePath(), 3);
								worthKeeping = true;
							}
							else
							{
							
								// With sampling disabled, a new file outside darwinFile mode is
								// never added; only changed known files are.
								Properties props = Properties.getInstance();
								if (props.samplingEnabled)
								{
										// isFileWorthKeeping rejects directories outside
										// darwinFile mode, so a new directory is not added here
										// but is still recursed into below.
										worthKeeping = isFileWorthKeeping(entry, ie);
								}
							}
							
							if (worthKeeping)
							{
								finalAnswer = true;
							}
						}
						
						if (finalAnswer)
						{
							files.add(entry);
							Output.printTrace("NEW FILE Added -- " + entry.getAbsolutePath(), 3);
						}
						else
						{
							Output.printTrace("FILE NOT Added -- " + entry.getAbsolutePath(), 3);
						}
	
						Output.printTrace("fileChanged: " + fileChanged + " worthKeeping: " + worthKeeping + " finalAnswer: " + finalAnswer, 3);
							
						if (recurse && entry.isDirectory()) 
						{
							files.addAll(FileList.listFiles(entry, filter, recurse));
						}
					}
				}
			}
		}

		// Recursive calls open and close their own writers on the same path, so only this level's
		// writer is closed here.
		if (bw != null) 
		{
			try {
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return files;
	}
	
	/**
	 * Producer for the collection queue. In one transaction with read-uncommitted cursors it runs
	 * three passes. The first queues in-range files of each requested component through the
	 * "component" secondary index. The second queues in-range files under directories with the
	 * noexclusions policy. The third queues files whose also-collect list names a requested
	 * component. Private files of a non-root requester are routed through CheckAccess. The method
	 * then sends "ALLDONE" and blocks until that thread ends.
	 */
	public static void getFilesForDates(LinkedBlockingQueue queue, Date startDate, Date endDate
										, Map<String, List<String>> includeList 
										, String requestUser, boolean includeAlsoCollect, File requestFileDirectory, String storageMetrics) throws DatabaseException 
	{
		EntityCursor<FileEntity> fileEntities = null;
		
		Calendar cal = Calendar.getInstance();
		// The millisecond suffix makes the name distinct per request. CheckAccess appends ".lst"
		// for its input and reads ".out" for the results.
		String tempFileListAccessName = requestFileDirectory.getAbsolutePath() + File.separator + "checkFileListAccess" + cal.getTimeInMillis();

		LinkedBlockingQueue<String> checkAccessFiles = null;
		Thread checkAccessThread = null;
		
		Output.printTrace("About to try in getFilesForDates", 3);

		// One transaction spans all three passes and is committed only after the last one. An
		// exception anywhere aborts it and skips the remaining passes.
		Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

		try 
		{
			/*
			 * Cursors read uncommitted entries.
			 */
			CursorConfig cc = new CursorConfig();
			// Read-uncommitted cursors see records written by transactions that have not yet
			// committed, rather than waiting on their locks.
			cc.setReadUncommitted(true);
			
			PrimaryIndex<String, FileEntity> classPrimaryIndex = DbManager.getInstance().getAllEntities(FileEntity.class);
			
			EntityStore es = DbManager.getInstance().getEntityStore();
			// subIndex(key) on this index yields only entities whose component field equals that
			// key.
			SecondaryIndex<String,String,FileEntity> compSecIdx = es.getSecondaryIndex(classPrimaryIndex, String.class, "component");

			// With no include list, only the noexclusions pass runs.
			if ((includeList != null))
			{
				// "collectalldirs" is a flag key, not a component; it only switches on the
				// collect-all directory skip below.
				boolean collectalldirs = includeList.containsKey("collectalldirs");

				// The worker is started before any name can be put. For root, checkAccessFiles
				// stays null, but isPrivate is only ever set for non-root requesters, so put is
				// never called on null.
				if (!requestUser.equalsIgnoreCase("root")) 
				{
					// Bounded to 20000 names; put blocks when the queue is full until CheckAccess
					// polls names off.
					checkAccessFiles = new LinkedBlockingQueue<String>(20000);
					checkAccessThread = new Thread(new CheckAccess(checkAccessFiles, requestUser, tempFileListAccessName, queue), "CheckAccess");
					checkAccessThread.start();
					Output.printTrace("Started CheckAccessThread", 3);
				}
				else
				{
					Output.printTrace("root user does not need check access", 3);
				}
				for (String comp : includeList.keySet())
				{
					List<String> dbOrInst = includeList.get(comp);

					// Option keys are skipped. "database" maps to "RDBMS", and the key is
					// upper-cased for the index, so "asm" looks up "ASM".
					if (!comp.equalsIgnoreCase("chmos") && !comp.equalsIgnoreCase("noextra") 
							&& !comp.equalsIgnoreCase("collectalldirs") && !comp.equalsIgnoreCase("storagemetrics")
							&& !comp.equalsIgnoreCase("sundiag"))
					{
						if (comp.equalsIgnoreCase("database"))
						{
							comp = "RDBMS";
						}
						// A fresh cursor is opened for each component and closed once its loop
						// ends. comp now holds the mapped name, so the RDBMS and ASM tests below
						// see it.
						fileEntities = compSecIdx.subIndex(comp.toUpperCase()).entities(txn, cc);
						Output.printTrace("About to loop through files of comp:" + comp.toUpperCase(), 3);
						FileEntity fe = null;
						EntityStore store = DbManager.getInstance().getEntityStore();
						TFADirectoryDA da = new TFADirectoryDA(store);
					
						Iterator<FileEntity> feIt = fileEntities.iterator();
						while (feIt.hasNext())
						{
							fe = feIt.next();
							// isInterrupted does not clear the flag, so after an interrupt every
							// later component loop also stops at its first entity. The
							// noexclusions and also-collect passes still run.
							if (Thread.currentThread().isInterrupted())
							{
								Output.printTrace("IndentifyFilesToCollect Thread interrupted while iterating files.", 1);
								break;
							}
							try
							{
								// With collectalldirs requested, files whose base directory is
								// marked collect-all are not queued by this pass.
								if (collectalldirs)
								{
									TFADirectory d = da.pIdx.get(fe.getBaseDirectory());
									if (d != null && d.isCollectAll())
									{	
										continue;
									}
								} 
								Output.printTrace("Considering file : " + fe.getFileName(),
										3);
								boolean isPrivate = false;
	
								
								// A file counts as private only for a non-root requester whose
								// base directory has the permission string "private".
								if (!requestUser.equalsIgnoreCase("root")) 
								{
									TFADirectory dir = da.pIdx.get(fe.getBaseDirectory());
									if (dir != null)
									{
										Output.printTrace("Permission for directory "+ dir.getDirectoryPath() +" is : " +dir.getPermission(),
												3);
										Output.printTrace("Owner is : " +dir.owner,
												3);
									}
									if (dir != null && dir.getPermission().equals("private")) 
									{
										Output.printTrace("Found private file: "
												+ fe,
												3);
										isPrivate = true;
									}
								}
	
								// Files covering part of the range are filtered by name for RDBMS
								// (database) and ASM (instance); other components pass unfiltered.
								// A null list value means every name. The name is tried lower- and
								// upper-case: "Orcl" matches a list entry "orcl" or "ORCL", but
								// not "Orcl".
								if (fe.doesFileContainDates(startDate, endDate)) {
	
									if (comp.equalsIgnoreCase("RDBMS")) 
									{
										String db = fe.getDatabase();
	
										if (dbOrInst == null) {
	
											if (isPrivate) 
											{
												checkAccessFiles.put(fe.getFileName());
											} 
											else 
											{
												Output.printTrace(
														"Adding File: "
																+ fe.getShortName(),
														3);
												queue.put(fe);
											}
										} 
										else 
										{
											// A null database name throws here; the per-file catch
											// logs it and moves on to the next entity.
											if (dbOrInst.contains(db.toLowerCase())
													|| dbOrInst
															.contains(db.toUpperCase())) {

												if (isPrivate) 
												{
													checkAccessFiles.put(fe
															.getFileName());
												} 
												else 
												{
													Output.printTrace(
															"Adding File: "
																	+ fe.getShortName(),
															3);
													queue.put(fe);
												}
											}
										}
									}
									else if (comp.equalsIgnoreCase("ASM")) 
									{
										String inst = fe.getInstance();
	
										if (dbOrInst == null) {
	
											if (isPrivate) 
											{
	
												checkAccessFiles.put(fe
														.getFileName());
	
											} 
											else 
											{
												Output.printTrace(
														"Adding File: "
																+ fe.getShortName(),
														3);
												queue.put(fe);
											}
	
										} 
										else 
										{
											if (dbOrInst.contains(inst.toLowerCase())
													|| dbOrInst
															.contains(inst.toUpperCase())) 
											{
	
												if (isPrivate) 
												{
													checkAccessFiles.put(fe
															.getFileName());
												} 
												else 
												{
													Output.printTrace(
															"Adding File: "
																	+ fe.getShortName(),
															3);
													queue.put(fe);
												}
											}
										}
	
									} 
									else 
									{
										if (isPrivate) 
										{
											checkAccessFiles.put(fe.getFileName());
										} 
										else 
										{
											Output.printTrace("Adding File: "
													+ fe.getShortName(),
													3);
											queue.put(fe);
										}
									}
								} 
								else 
								{
									/*
									 * Alert logs are picked up even if they do not match the date range
									 */
									if (fe.getType() != null) 
									{
										if (comp.equalsIgnoreCase("RDBMS")) 
										{
											if ((dbOrInst == null)
													&& (fe.getType()
															.equalsIgnoreCase("Alert Log - DB"))) 
											{
												Output.printTrace(
														"Adding DB alert log even though it does not contain date range "
																+ startDate + " to " + endDate,
														3);
												if (queue.size() > 0) 
												{
													if (isPrivate) 
													{
														checkAccessFiles.put(fe.getFileName());
													} else 
													{
														Output.printTrace("Adding File: "
																+ fe.getShortName(),
																3);
														queue.put(fe);
													}
												}
											} 
											else if ((dbOrInst != null)
													&& (dbOrInst.contains(fe.getDatabase())
													&& fe.getType()
															.equalsIgnoreCase("Alert Log - DB"))) 
											{
												Output.printTrace(
														"Adding DB alert log even though it does not contain date range "
																+ startDate + " to " + endDate,
														3);
												if (queue.size() > 0) 
												{
													if (isPrivate) 
													{
														checkAccessFiles.put(fe.getFileName());
													} 
													else 
													{
														Output.printTrace("Adding File: "
																+ fe.getShortName(),
																3);
														queue.put(fe);
													}
												}
	
											}
										}
	
										// For ASM alert logs this branch applies no instance-name
										// filter.
										if (comp.equalsIgnoreCase("asm")
												&& fe.getType().equalsIgnoreCase(
														"Alert Log - ASM")) 
										{
											Output.printTrace(
													"Adding ASM alert log even though it does not contain date range "
															+ startDate + " to " + endDate,
													3);
											if (queue.size() > 0) 
											{
												if (isPrivate) 
												{
													checkAccessFiles.put(fe.getFileName());
												} 
												else 
												{
													Output.printTrace("Adding File: "
															+ fe.getShortName(),
															3);
													queue.put(fe);
												}
											}
	
										}
	
									}
								}
							}
							catch (Exception e) 
							{
								Output.print("Exception in getFilesForDates: " + e.getMessage());
								e.printStackTrace();
							}
						}
	
						fileEntities.close();
						fileEntities = null;
					}
				}
			}
			
			/* Collect all the files belonging to directories which has collection policy set to noexclusions */

			List<String> nexFileDirs = TFADirectoryManager.getDirectoriesWithNoExclusions();
	
			for (String nexDir : nexFileDirs) 
			{
				try 
				{
					PrimaryIndex<String, FileEntity> primaryIndex = DbManager.getInstance().getAllEntities(FileEntity.class);
					fileEntities = primaryIndex.entities(txn, cc);
					Iterator<FileEntity> it = fileEntities.iterator();

					while (it.hasNext()) 
					{
						FileEntity fileEntity = it.next();
						if (fileEntity.getBaseDirectory().equalsIgnoreCase(nexDir)) 
						{
							if (fileEntity.doesFileContainDates(startDate, endDate)) 
							{
								LogFile.writeLog("Collecting file : "
										+ fileEntity.getFileName()
										+ " as it belongs to directory : "
										+ fileEntity.getBaseDirectory()
										+ " with collection policy set to noexclusions & satisfies our time range : ["
										+ startDate + ", " + endDate + "]");
								queue.put(fileEntity);
							}
						}
					}
					fileEntities.close();
					fileEntities = null;
				} 
				catch (Exception e) 
				{
					Output.print("Exception in getfilesWithNoExclusions: " + e.getMessage());
				}
			}

			// This pass runs when includeAlsoCollect is false and there is an include list. It
			// queues files whose also-collect list names a requested component.
			if (!includeAlsoCollect && includeList != null)
			{
				PrimaryIndex<String, FileEntity> primaryIndex = DbManager.getInstance().getAllEntities(FileEntity.class);
				fileEntities = primaryIndex.entities(txn, cc);
				Iterator<FileEntity> it = fileEntities.iterator();
	
				while (it.hasNext()) 
				{
					FileEntity fileEntity = it.next();
					String alsoCollectList = fileEntity.getAlsoCollectFor();
					
					/* Now check other components */
					if (alsoCollectList != null)
					{
						if (fileEntity.doesFileContainDates(startDate, endDate))
						{
							if (includeList.containsKey("database") && alsoCollectList.contains("RDBMS") && fileEntity.getComponent() != "RDBMS")
							{
								queue.put(fileEntity);
							}		
							else if (includeList.containsKey("asm") && alsoCollectList.contains("ASM") && fileEntity.getComponent() != "ASM")
							{
								queue.put(fileEntity);
							}				
							else if (includeList.containsKey("tns") && alsoCollectList.contains("TNS") && fileEntity.getComponent() != "TNS")
							{
								queue.put(fileEntity);
							}		
							else if (includeList.containsKey("oda") && alsoCollectList.contains("ODA") && fileEntity.getComponent() != "ODA")
							{
								queue.put(fileEntity);
							}		
							else if (includeList.containsKey("crs") && alsoCollectList.contains("CRS") && fileEntity.getComponent() != "CRS")
							{
								queue.put(fileEntity);
							}				
							else if (includeList.containsKey("dbwlm") && alsoCollectList.contains("DBWLM") && fileEntity.getComponent() != "DBWLM")
							{
								queue.put(fileEntity);
							}				
							else if (includeList.containsKey("acfs") && alsoCollectList.contains("ACFS") && fileEntity.getComponent() != "ACFS")
							{
								queue.put(fileEntity);
							}		
							else if (includeList.containsKey("os") && alsoCollectList.contains("OS") && fileEntity.getComponent() != "OS")
							{
								queue.put(fileEntity);
							}		
							else if (includeList.containsKey("install") && alsoCollectList.contains("INSTALL") && fileEntity.getComponent() != "INSTALL")
							{
								queue.put(fileEntity);
							}		
							else if (includeList.containsKey("cfgtools") && alsoCollectList.contains("CFGTOOLS") && fileEntity.getComponent() != "CFGTOOLS")
							{
								queue.put(fileEntity);
							}		
							else if (includeList.containsKey("exadata") && alsoCollectList.contains("EXADATA") && fileEntity.getComponent() != "EXADATA")
							{
								queue.put(fileEntity);
							}		
							else if (includeList.containsKey("computenode") && alsoCollectList.contains("COMPUTENODE") && fileEntity.getComponent() != "COMPUTENODE")
							{
								queue.put(fileEntity);
							}		
							else if (includeList.containsKey("asmproxy") && alsoCollectList.contains("ASMPROXY") && fileEntity.getComponent() != "ASMPROXY")
							{
								queue.put(fileEntity);
							}		
							else if (includeList.containsKey("asmio") && alsoCollectList.contains("ASMIO") && fileEntity.getComponent() != "ASMIO")
							{
								queue.put(fileEntity);
							}		
						}
					}
				}
				fileEntities.close();
				fileEntities = null;
			}

			// txn is nulled after commit so the catch cannot abort a transaction that has already
			// committed.
			txn.commit();
			
			txn = null;
			
		} catch (Exception e) {
			
			Output.print("Exception in getFilesForDates: " + e.getMessage());
			e.printStackTrace();
			if (txn != null) {
				txn.abort();
				txn = null;
			}
			// Closes the cursor of whichever pass failed; the passes that finished closed their
			// own.
			if (fileEntities != null)
			{
				fileEntities.close();
				fileEntities = null;
			}
		}
						
		// Sent after the passes whether or not they failed, so the worker finishes its last batch
		// and exits. add throws if the queue is full instead of waiting.
		if (!requestUser.equalsIgnoreCase("root") && checkAccessThread != null) 
		{
			Output.printTrace("Adding ALLDONE to checkaccessfiles List",
					3);
			checkAccessFiles.add("ALLDONE");
			
			// Polls every 5 seconds. An interrupt is forwarded to the worker, and the loop keeps
			// waiting until the worker thread has actually ended.
			while (checkAccessThread.isAlive()) 
			{
				Output.printTrace("Sleeping waiting for CheckAccess to complete",
						3);
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					checkAccessThread.interrupt();
					Output.printTrace("getFilesForDates interrupted whilst waiting for CheckAccessThread",
							3);
					Output.print("getFilesForDates interrupted whilst waiting for CheckAccessThread");
				}
			}
			Output.printTrace("CheckAccess Complete Will Now Continue",
					3);
		}
		Output.printTrace("Completed getFilesForDates", 3);
	}

	/**
	 * Counts every stored FileEntity with a full primary-index scan, outside any transaction.
	 */
	public static int getFileCount()
	{
		int fileCount = 0;
		
		EntityCursor<FileEntity> fileEntities = null;
		PrimaryIndex<String, FileEntity> pIdx = DbManager.getInstance().getAllEntities(FileEntity.class);
	
		fileEntities = pIdx.entities();
		
		Iterator<FileEntity> it = fileEntities.iterator();
		
		while (it.hasNext())
		{
			FileEntity fe = it.next();
			fileCount++;
		}
		
		fileEntities.close();
		
		return fileCount;
	}

	
	/**
	 * Sums the stored sizes over a full primary-index scan; the total is boxed as a Long.
	 */
	public static Long getTotalFileSize()
	{
		Long totalFileSize = 0L;
		
		EntityCursor<FileEntity> fileEntities = null;
		PrimaryIndex<String, FileEntity> pIdx = DbManager.getInstance().getAllEntities(FileEntity.class);
	
		fileEntities = pIdx.entities();
		
		Iterator<FileEntity> it = fileEntities.iterator();
		
		while (it.hasNext())
		{
			FileEntity fe = it.next();
			totalFileSize += fe.getFileSize();
		}
		
		fileEntities.close();
		
		return totalFileSize;
	}
	
	/**
	 * Reading stops at the 1000th line, so the result is capped at 1000: a 5-line file gives 5, a
	 * 5000-line file gives 1000. An Error raised while reading returns -1. IOExceptions propagate
	 * to the caller.
	 */
	public static int countLines(String fileToCount) throws IOException 
	{
		int count = 0;
		Output.printTrace("Counting lines in file : " + fileToCount,
				3);
		LineNumberReader lnr = new LineNumberReader(new FileReader(fileToCount));
		
		String s = "";
		int rows = 0;

		try 
		{
			while ((s = lnr.readLine()) != null) 
			{
				count++;
				if (count == 1000)
					break;
			}
		} 
		catch (Error e) 
		{
			Output.print("Error occurred while counting lines for : "
					+ fileToCount);
			lnr.close();
			return -1;
		}
		rows = lnr.getLineNumber();
		
		lnr.close();
		return rows;
	}
	
	/*
	 * Extra files to collect in a generic way for all components/
	 */
	private static void collectExtraFiles(Set<FileEntity> extraFiles, Map<String, List<String>> includeList, Date startDate, Date endDate)
	{
		String baseHomesDirectory = null;
		
		PrimaryIndex<String, FileEntity> primaryIndex = DbManager.getInstance().getAllEntities(FileEntity.class);
		EntityCursor<FileEntity> fileEntities = primaryIndex.entities();

		Iterator<FileEntity> it = fileEntities.iterator();

		while (it.hasNext()) 
		{
			FileEntity fileEntity = it.next();
			boolean containsDates = fileEntity.doesFileContainDates(startDate, endDate);
			
			if (containsDates)
			{
				String comp = fileEntity.getComponent();
				if (comp == null)
				{
					continue;
				}
				
				boolean including = false;
				String bd = fileEntity.getBaseDirectory();
				
				if ((includeList != null) && (includeList.size() > 0)) 
				{
					/* ASM */
					if (includeList.containsKey("asm"))
					{
						if (comp.equalsIgnoreCase("ASM"))
						{
									baseHomesDirectory = File.separator + "u01"
									+ File.separator + "app"
									+ File.separator + "11.2.0.3"
									+ File.separator + "grid"
									+ File.separator + "rdbms"
									+ File.separator + "log";
							
							if (bd.startsWith(baseHomesDirectory)) 
							{
								 	including = true;
							}
						}
						
					}
					
					/* CRS */
					if (includeList.containsKey("crs"))
					{
							if (comp.equalsIgnoreCase("CFGTOOLS"))
							{
								including = true;
							}
							if (comp.equalsIgnoreCase("INSTALL"))
							{
								baseHomesDirectory = File.separator + "u01"
										+ File.separator + "app" + File.separator
										+ "11.2.0.3" + File.separator + "grid"
										+ File.separator + "install";
								
								// Either prefix is enough; including is only ever set to true and
								// never reset within one entity.
								if (bd.startsWith(baseHomesDirectory)) {
									including = true;
								}
								
								baseHomesDirectory = null;
								baseHomesDirectory = File.separator + "u01"
										+ File.separator + "app" + File.separator
										+ "11.2.0.3" + File.separator + "grid"
										+ File.separator + "cfgtoollogs"; 
										
								if (bd.startsWith(baseHomesDirectory)) {
									including = true;
								}
								
							}
							if (comp.equalsIgnoreCase("DBWLM"))
							{
								baseHomesDirectory = File.separator + "u01"
										+ File.separator + "app" + File.separator
										+ "11.2.0.3" + File.separator + "grid"
										+ File.separator + "oc4j" + File.separator
										+ "j2ee" + File.separator + "home"
										+ File.separator + "log";
										
								if (bd.startsWith(baseHomesDirectory)) {
									including = true;
								}
								
							}

							if (comp.equalsIgnoreCase("ASM"))
							{
										baseHomesDirectory = File.separator + "u01"
										+ File.separator + "app"
										+ File.separator + "11.2.0.3"
										+ File.separator + "grid"
										+ File.separator + "rdbms"
										+ File.separator + "log";
								
								if (bd.startsWith(baseHomesDirectory)) {
									including = true;
								}
							}
						}
					
					if (includeList.containsKey("install"))
					{
						if (comp.equalsIgnoreCase("CFGTOOLS"))
						{
									including = true;	
						}
						
						if (comp.equalsIgnoreCase("INSTALL"))
						{
							baseHomesDirectory = File.separator + "u01"
									+ File.separator + "app" + File.separator
									+ "11.2.0.3" + File.separator + "grid"
									+ File.separator + "install";
							
							if (bd.startsWith(baseHomesDirectory)) {
								including = true;
							}
							
							baseHomesDirectory = null;
							baseHomesDirectory = File.separator + "u01"
									+ File.separator + "app" + File.separator
									+ "11.2.0.3" + File.separator + "grid"
									+ File.separator + "cfgtoollogs"; 
									
							if (bd.startsWith(baseHomesDirectory)) {
								including = true;
							}
							
							baseHomesDirectory = null;
							baseHomesDirectory = File.separator + "u01"
									+ File.separator + "app" + File.separator
									+ "oraInventory" + File.separator
									+ "ContentsXML"; 
									
							if (bd.startsWith(baseHomesDirectory)) {
								including = true;
							}
							
							baseHomesDirectory = null;
							baseHomesDirectory = File.separator + "u01"
									+ File.separator + "app" + File.separator
									+ "oraInventory" + File.separator
									+ "logs"; 
									
							if (bd.startsWith(baseHomesDirectory)) 
							{
								including = true;
							}
						}
					}
					
					/* OS */
					if (includeList.containsKey("os"))
					{
						if (comp.equalsIgnoreCase("OS"))
						{
								baseHomesDirectory = File.separator + "opt"
										+ File.separator + "oracle"
										+ File.separator + "oak" + File.separator
										+ "osw" + File.separator + "archive" ;
							
							if (bd.startsWith(baseHomesDirectory)) 
							{
								including = true;
							}
						}
					}
				}
				
				// Membership is tested by file name through containsFile, not through the Set's
				// own equality.
				if (including)
				{
					if (!containsFile(extraFiles, fileEntity))
					{
						Output.printTrace("collecting extra file : " + fileEntity.getFileName(),
								3);
						extraFiles.add(fileEntity);
					}
				}
			}
		}
		fileEntities.close();		
	}

	/**
	 * Linear scan with a case-insensitive name match, so "a.log" and "A.LOG" count as the same
	 * file.
	 */
	private static boolean containsFile(Set<FileEntity> extraFiles, FileEntity fileEntity) 
	{	
		Iterator<FileEntity> i = extraFiles.iterator();
		while (i.hasNext())
		{
			FileEntity fe = i.next();
			if (fe.getFileName().equalsIgnoreCase(fileEntity.getFileName()))
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Runs tfactl from tfaHome/bin through /bin/sh with the subcommand, list path and user as
	 * separate arguments. It reads stdout to end-of-stream and traces each line, then returns.
	 * Failures are only printed, so CheckAccess goes on with its batch. CheckAccess reads the
	 * inaccessible names from the ".out" file next to the list.
	 */
	public static void executeReadAccessScript(File checkAccessListFile, String userName) 
	{
		try {
			Process p = null;
			
			StringBuilder path = new StringBuilder();
			Properties props = Properties.getInstance();
			path.append(props.tfaHome).append(File.separator).append("bin")
					.append(File.separator).append("tfactl");

			String scriptPath = path.toString();
			Output.printTrace("checkfileaccess sript : " + scriptPath,
					4);

			p = Runtime.getRuntime().exec(
					new String[] { "/bin/sh", scriptPath, "checkfileaccessusingsu", checkAccessListFile.getAbsolutePath(), userName });

			if (p != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String s = "";
				while ((s = reader.readLine()) != null) {
					Output.printTrace("checkfileaccess script --->>> " + s,
							4);
				}
				Output.printTrace("Out of while loop in checkfileaccess script ",
						4);
				reader.close();
			}

		} catch (Exception e) {
			Output.print("Exception in executeReadAccessScript: "
					+ e.getMessage());
		}

	}
	
	/**
	 * Consumer run on its own thread: it is handed to new Thread as a Runnable. Each batch takes
	 * up to 499 names, each poll waiting up to 1 second, and appends them to "<fileListName>.lst".
	 * It then runs the access script, drops the names listed in "<fileListName>.out", and puts the
	 * rest on mainQueue as new FileEntity objects. It stops after the batch in which "ALLDONE"
	 * arrives.
	 */
	public static class CheckAccess extends Thread
	{
		private LinkedBlockingQueue<String> checkaccessfiles;
		private String requestUser;
		private String fileListName;
		private LinkedBlockingQueue<FileEntity> mainQueue;
		
		public CheckAccess(LinkedBlockingQueue<String> checkaccessfiles, String requestUser, String fileListName, LinkedBlockingQueue<FileEntity> mainQueue)
		{
			this.checkaccessfiles = checkaccessfiles;
			this.requestUser = requestUser;
			this.fileListName = fileListName;
			this.mainQueue = mainQueue;
		}
		 
		@Override
		public void run()
		{
			Output.printTrace("In CheckAccess Thread", 1);
			BufferedWriter tempFileListAccess = null;
			File checkAccessListFile = null;
			Boolean isAllDone = false;
			Set<String> filestokeep = new HashSet<String>();
			String fileEntityName = null;
			
			Output.printTrace("Processing checkaccessfiles queue", 3);
			while (!isAllDone)
			{
				try {
					// Each batch starts with an empty set, because the previous batch was already
					// forwarded.
					filestokeep.clear();
					// The same list path is reused; deleting it at the end of a batch means the
					// next batch appends to an empty file.
					checkAccessListFile = new File(fileListName + ".lst");
					if (!checkAccessListFile.exists()) 
					{
						boolean isCreated = checkAccessListFile.createNewFile();
					}
					
					tempFileListAccess = new BufferedWriter(new FileWriter(checkAccessListFile, true));
					
				// i runs from 1 to 499, so an idle queue holds a batch open for up to about 499
				// seconds.
				for (int i = 1; i < 500; i++) {
					fileEntityName = checkaccessfiles.poll(1, TimeUnit.SECONDS);
					if (fileEntityName != null) {
						Output.printTrace("Taken file : " + fileEntityName.trim() + " from checkaccessfiles", 
								3);
						// The sentinel is compared after trimming. Breaking here still lets this
						// batch's collected names be checked and forwarded.
						if (fileEntityName.trim().equals("ALLDONE")) {
							isAllDone = true;
							Output.printTrace("Finshed Processing checkaccessfiles queue", 
									3);
							break;
						}

						Output.printTrace("Adding file : " + fileEntityName.trim() + " to filestokeep",
								3);
						

						filestokeep.add(fileEntityName.trim());
						if (checkAccessListFile != null && checkAccessListFile.exists() && tempFileListAccess != null) 
						{
							Output.printTrace(
									"Writing : " + fileEntityName.trim() + " to file " + checkAccessListFile,
									3);
							tempFileListAccess.write(fileEntityName.trim() + "\n");
						} 
					}
				}
					tempFileListAccess.close();
					
					Output.printTrace("Proceesing filestokeep set and tempFileListAccess", 
							3);

					if (checkAccessListFile != null && checkAccessListFile.exists()) 
					{
						// The script is run even for an empty batch, because the list file was
						// created above.
						executeReadAccessScript(checkAccessListFile, requestUser);
						File nonAccessFilesFile = new File(fileListName + ".out");
						Output.printTrace("CHecking Non Access File: " + nonAccessFilesFile,
								3);
						if (nonAccessFilesFile != null && nonAccessFilesFile.exists())
						{
							Output.printTrace("Reading Non Access File: " + nonAccessFilesFile, 
									3);
							BufferedReader br = new BufferedReader(new FileReader(nonAccessFilesFile));
							String entryToRemove;
							while ((entryToRemove = br.readLine()) != null)
							{
								Output.printTrace("Entry to be removed: " + entryToRemove, 
										3);
								// Removal matches the exact trimmed path; a different spelling of
								// the same file would not be removed.
								Boolean isRemoved = filestokeep.remove(entryToRemove.trim());
								Output.printTrace("FileEntity removed: " + entryToRemove.trim() + " " + isRemoved, 
										3);
							}
							br.close();
						}
						// Deleted so a stale result cannot remove names from the next batch.
						nonAccessFilesFile.delete();
					} 			

					Output.printTrace("Draining set to Main zip Queue", 
							3);
					
					// The HashSet removes duplicate names within a batch, and the forwarding order
					// is unspecified.
					for (String filestr : filestokeep) {
						File f = new File(filestr);
						FileEntity fe = new FileEntity(f);
							mainQueue.put(fe);
					}
					
					checkAccessListFile.delete();
					
				} catch (FileNotFoundException e) {
					Output.print("FileNotFoundException encountered in collecting private files");
				} catch (IOException e) {
					Output.print("IOException in check file permission: " + e.getMessage());
				} catch (Exception e) {
					Output.print("Exception in check file permission: " + e.getMessage());
				}
			}
			Output.printTrace("Leaving CheckAccess Thread", 3);
		}
	}

				/**
				 * With sh -c, the argument after the command string becomes $0 ("sh") and dataDir
				 * becomes $1. The quoted "$1" keeps spaces in the path intact. Only the first
				 * output line, the wc count, is parsed.
				 */
				public static long countFilesInDirectory(String dataDir) {
					String output = null;

					try {

						// The directory is passed to the shell as a positional parameter
						String cmd = "find \"$1\" -type f | wc -l";

						output = null;

						Process p = Runtime.getRuntime().exec(
								new String[] { "/bin/sh", "-c", cmd, "sh", dataDir });
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(p.getInputStream()));

						if ((output = reader.readLine()) != null) {

						}
						reader.close();

					} catch (Exception e) {
						Output.print("InventoryManager: Exception in countFilesInDirectory");
						e.printStackTrace();

					}
					// A failure before a line is read leaves output null and returns 0.
					// Non-numeric output makes parseLong throw here, outside the try.
					if (output != null)
						return Long.parseLong(output.trim());
					else
						return 0;

				}
				
	 /**
	  * fileListFor must be "inventory" or "addDirectory"; any other value leaves f null, and
	  * f.exists() then throws NullPointerException. Any existing list is deleted first so the
	  * result holds only this run's output.
	  */
	 public static File createFileList(String startDir, String fileListFor, long minutes)
	  {
		File f = null;
		if (fileListFor.equalsIgnoreCase("inventory"))
		{
			f = new File(Properties.tfaHome + File.separator + "filelist_inv");
		}
		else if (fileListFor.equalsIgnoreCase("addDirectory"))
		{
			f = new File(Properties.tfaHome + File.separator + "filelist_addDir");
		}
		if (f.exists()) {
			f.delete();
		}
		try {
			f.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		try {
			// Get absolute path
			String cpath = null;
			cpath = f.getAbsolutePath();

			// Start directory and output file are passed to the shell as positional parameters
			Process process;
			// "addDirectory" lists only the directory's own files (-maxdepth 1), while "inventory"
			// recurses. A nonzero minutes adds "-mmin -N", which keeps files modified less than N
			// minutes ago: minutes=60 gives "-mmin -60".
			if (fileListFor.equalsIgnoreCase("addDirectory"))
			{
				if (minutes==0)
				{
					String commandToRun = "find \"$1\" -maxdepth 1 -type f > \"$2\"";
					process = Runtime.getRuntime().exec(
						new String[] { "/bin/sh", "-c", commandToRun, "sh", startDir, cpath });
				}
				else
				{
					String commandToRun = "find \"$1\" -maxdepth 1 -type f -mmin -" + minutes + "  > \"$2\"";
					process = Runtime.getRuntime().exec(
						new String[] { "/bin/sh", "-c", commandToRun, "sh", startDir, cpath });
				}
			}
			else
			{
				if (minutes==0)
				{
					String commandToRun = "find \"$1\" -type f > \"$2\"";
					process = Runtime.getRuntime().exec(
						new String[] { "/bin/sh", "-c", commandToRun, "sh", startDir, cpath });
				}
				else
				{
					String commandToRun = "find \"$1\" -type f -mmin -" + minutes + "  > \"$2\"";
					process = Runtime.getRuntime().exec(
						new String[] { "/bin/sh", "-c", commandToRun, "sh", startDir, cpath });
				}
			}
			// Waiting ensures find has finished writing the list before the File is returned;
			// errors are only printed, and f is returned regardless.
			process.waitFor();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return f;
	  }
}
