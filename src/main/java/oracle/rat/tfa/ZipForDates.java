/*
 * Carries out one diagnostic collection request held by an Action: run parses its space-separated
 * argument string into a time window, component keys, zip name, tag and node filters, may forward
 * the request to other hosts over SSL sockets, then calls zipFilesForDate to build a zip under the
 * repository directory. That method takes files from a bounded queue filled by an
 * IdentifyFilesToCollect thread, while a CollectFilesThread runs a perl script whose output files
 * are zipped last, once the volatile extraFilesCollected flag turns true. Failures mark the Action
 * failed and delete the partial zip, its .txt and the temp folder.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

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
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.db.DataAccessor.ZipEntityDA;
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
import oracle.rat.tfa.entity.Repository;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.entity.entitykey.AdrIncidentKey;
import oracle.rat.tfa.singletons.CollectAllDirectories;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.singletons.MaskStrings;
import oracle.rat.tfa.type.CollectAllDirectoryByFile;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.type.MaskString;
import oracle.rat.tfa.util.DiagcollectLog;
import oracle.rat.tfa.util.FileList;
import oracle.rat.tfa.util.GenerateUUID;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TimeZoneUtil;

import org.apache.commons.io.FileUtils;

/**
 * Each instance serves one Action and one collection: extraFilesCollected is set but never
 * cleared, and collectionId is filled while run parses -logid and then read by zipFilesForDate for
 * the temp folder name.
 */
public class ZipForDates implements Runnable {

	/**
	 * Source of the request arguments and event metadata, and the only place outcomes are
	 * recorded: every failure path calls setActionFailed then store, and run ends with
	 * setActionComplete. It is assigned only by the one-argument constructor.
	 */
	private Action callingAction = null;
	/**
	 * Written by CollectFilesThread once the perl script returns or throws, and polled every 5
	 * seconds by zipFilesForDate before it zips the extra files; volatile so that a write made on
	 * the other thread is seen by the polling loop.
	 */
	private volatile boolean extraFilesCollected = false;
	/**
	 * Passed unchanged to IdentifyFilesToCollect; true when any metadata map has collectionType
	 * equal to manual.
	 */
	private boolean isManualCollection = false;
	/**
	 * Set from the value after -logid; names the temp folder and the collection log file. Without
	 * -logid it stays null, so the log file name becomes diagcollect_null_<host>.log while the
	 * temp folder falls back to the zip name.
	 */
	private String collectionId = null;

	public ZipForDates() {
	}

	public ZipForDates(Action a) {
		callingAction = a;
		// Null maps and a null list are skipped; the loop stops at the first manual entry, and the
		// comparison is a case-sensitive equals, so a value of Manual does not count.
		List<Map<String, String>> metadata = callingAction.getMetadata();
		Output.printTrace("metadata : " + metadata, 3);
		if (metadata != null) {
			for (Map<String, String> map : metadata) {
				if (map != null && map.containsKey("collectionType") && map.get("collectionType").equals("manual")) {
					isManualCollection = true;
					break;
				}
			}
		}
		Output.printTrace("isManualCollection : " + isManualCollection, 3);
	}

	/**
	 * Whole-value mask lookup used for host names: the first MaskString whose original equals str
	 * ignoring case supplies the result, so with a mask node1 to hostA both node1 and NODE1 become
	 * hostA, while node1.example comes back unchanged. With masking off or no masks the input is
	 * returned as is.
	 */
	private String getReplacementFor(String str) {
		if (Global.maskingOn) {
			Vector<MaskString> vMS = MaskStrings.getInstance().getMaskStrings();
			if (vMS != null) {
				for (Iterator it = vMS.iterator(); it.hasNext();) {
					MaskString m = (MaskString) it.next();
					String orig = m.getOriginal();
					String repl = m.getReplacement();

					if (str.equalsIgnoreCase(orig)) {
						return repl;
					}
				} // end for
			}
		}
		return str;
	}

	/**
	 * Builds a zip entry path: the part after the last separator-diag-separator marker is kept (6
	 * is that marker's length with a one-character separator), masks are applied, and zipEntryName
	 * is prefixed. For host1 and /u01/app/diag/rdbms/db1/trace/a.trc the result is
	 * host1/rdbms/db1/trace/a.trc; a path without the marker keeps its leading separator, giving
	 * host1//var/log/x.log.
	 */
	private String getFileName(String fileName, String zipEntryName) {
		if (fileName.contains(File.separator + "diag" + File.separator)) {
			fileName = fileName.substring(fileName.lastIndexOf(File.separator + "diag" + File.separator) + 6);
		}
		// check for masked strings
		if (Global.maskingOn) {
			Vector<MaskString> vMS = MaskStrings.getInstance().getMaskStrings();
			if (vMS != null) {
				for (Iterator it = vMS.iterator(); it.hasNext();) {
					MaskString m = (MaskString) it.next();
					String orig = m.getOriginal();
					String repl = m.getReplacement();

					if (fileName.contains(orig)) {
						Output.printTrace("Replacing all occurences of " + orig + " with " + repl + " in : " + fileName,
								3);
						// Unlike getReplacementFor this replaces substrings anywhere in the path,
						// and replaceAll reads orig as a regular expression and repl as a
						// replacement pattern, so a dot or dollar sign in a mask acts as regex
						// syntax. Masks run in vector order, so a later mask sees the output of
						// earlier ones.
						fileName = fileName.replaceAll(orig, repl);
					}
				} // end for
			}
		}
		return zipEntryName + File.separator + fileName;
	}

	/**
	 * Containment test used by run on the tag and zip name; a null name counts as inside, since no
	 * tag means the repository itself. Both paths are canonicalised, which resolves .. segments
	 * and symbolic links, before they are compared.
	 */
	private boolean isWithinDirectory(String dir, String name) throws IOException {
		if (name == null) {
			return true;
		}
		String basePath = new File(dir + File.separator).getCanonicalPath();
		String path = new File(dir + File.separator + name).getCanonicalPath();
		// The trailing separator on the prefix stops a sibling such as /repo2/x from passing for
		// base /repo; with dir /repo, name ../etc resolves to /etc and gives false, while name t1
		// gives /repo/t1 and true.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	/**
	 * Returns <repository>/<host>.<zipName>, or the same name inside <repository>/<tag> when a tag
	 * is given: host1, 123.zip and tag t1 give <repository>/t1/host1.123.zip. The tag directory is
	 * created here with a single mkdir; if that fails and the directory still does not exist, the
	 * zip falls back to the repository root.
	 */
	private String getTargetName(String name, String zipName, String tagName) {

		Repository r = RepositoryManager.getRepository();
		String target = r.getDirectory() + File.separator + name + "." + zipName;
		if (tagName != null) {
			String tagDir = r.getDirectory() + File.separator + tagName;

			File dirObj = new File(tagDir);
			boolean success = dirObj.mkdir();
			if (!success) {
				if (new File(tagDir).exists()) {
					// directory already exists
					target = tagDir + File.separator + name + "." + zipName;
				}
			} else {
				target = tagDir + File.separator + name + "." + zipName;
			}
		}
		return target;
	}

	/**
	 * Creates the readable <target>.txt, replacing any old one because the FileWriter is not in
	 * append mode; zipFilesForDate later appends bucket and directory sections and finally copies
	 * the file into the zip. Only the host name is masked; the location and dates are written as
	 * the ZipEntity holds them.
	 */
	private void writeZipInfo(String target, ZipEntity ze, String zipName, Map<String, List<String>> toCompare)
			throws IOException {

		BufferedWriter txtFile = new BufferedWriter(new FileWriter(target + ".txt"));
		// print details of the zipped file
		txtFile.write("TFA Version : " + Properties.tfaVersion + "\n");
		txtFile.write("Build ID : " + Properties.getTFABuildID() + "\n\n");
		txtFile.write("Zip file name : " + zipName + "\n");
		txtFile.write("Zip file location : " + ze.getFileNameFull() + "\n");
		txtFile.write("Zip file creation date : " + ze.getDateCreated() + "\n");
		txtFile.write("Host name : " + getReplacementFor(ze.getHostname()) + "\n");
		txtFile.write("Duration of Diagnostics :\n");
		if (ze.getStartDate() != null) {
			txtFile.write("  Start date : " + ze.getStartDate() + "\n");
		} else {
			txtFile.write("  Start date : Not specified \n");
		}
		if (ze.getEndDate() != null) {
			txtFile.write("  End date : " + ze.getEndDate() + "\n");
		} else {
			txtFile.write("  End date : Not specified \n");
		}

		// Components are written in this fixed order and only for the keys tested here, so keys
		// such as noextra, collectalldirs or cell never appear. A database key with a non-empty
		// list prints it, e.g. DATABASE = [db1, db2]; a null or empty list prints just DATABASE.
		txtFile.write("Component(s) in zip file :");
		if (toCompare.containsKey("database")) {
			if (toCompare.get("database") != null) {
				if (toCompare.get("database").size() > 0) {
					txtFile.write(" DATABASE = " + toCompare.get("database") + " ");
				} else {
					txtFile.write(" DATABASE ");
				}
			} else {
				txtFile.write(" DATABASE ");
			}
		}
		if (toCompare.containsKey("asm")) {
			txtFile.write(" ASM ");
		}
		if (toCompare.containsKey("crs")) {
			txtFile.write(" CRS ");
		}
		if (toCompare.containsKey("os")) {
			txtFile.write(" OS ");
		}
		if (toCompare.containsKey("install")) {
			txtFile.write(" INSTALL ");
		}
		if (toCompare.containsKey("cfgtools")) {
			txtFile.write(" CFGTOOLS ");
		}
		if (toCompare.containsKey("acfs")) {
			txtFile.write(" ACFS ");
		}
		if (toCompare.containsKey("sundiag")) {
			txtFile.write(" SUNDIAG ");
		}
		if (toCompare.containsKey("oda")) {
			txtFile.write(" ODA ");
		}
		if (toCompare.containsKey("odastorage")) {
			txtFile.write(" ODASTORAGE ");
		}
		if (toCompare.containsKey("tns")) {
			txtFile.write(" TNS ");
		}
		if (toCompare.containsKey("chmos")) {
			txtFile.write(" CHMOS ");
		}
		txtFile.write("\n");

		List<Map<String, String>> metadata = ze.getEvents();
		Output.printTrace("metadata : " + metadata, 3);
		if (metadata != null) {
			if (metadata.size() > 0) {
				// Only the first event map decides: if it is marked manual the whole list is
				// reported as User initiated, otherwise every map is printed as an event block
				// with its search string, time, file and matching text. A null or empty list is
				// also reported as User initiated.
				if (metadata.get(0).containsKey("collectionType") && metadata.get(0).get("collectionType").equals("manual")) {
					txtFile.write("User initiated\n");
				} else {
					txtFile.write("\nEvents triggering collection\n");
					txtFile.write("-----------------------------\n");
					for (Map<String, String> eventInfo : metadata) {
						txtFile.write("Event: " + eventInfo.get("searchString") + "\n");
						txtFile.write("Event time: " + ((Map) eventInfo).get("timestamp") + "\n");
						txtFile.write("File containing event: " + eventInfo.get("fileName") + "\n");
						txtFile.write("String containing event: " + eventInfo.get("str") + "\n\n");
					}
				}
			} else {
				txtFile.write("User initiated\n");
			}
		} else {
			txtFile.write("User initiated\n");
		}

		txtFile.close();
	}

	/**
	 * Writes the details of all inventoried files to the zip file.
	 */
	private void addInventoryFilesToZip(ZipOutputStream zipFile, String repoDirName, String tmpAddress)
			throws IOException {
		FileInputStream in = null;
		byte[] buf = new byte[1024];
		int len;
		Repository r = RepositoryManager.getRepository();
		String repoDir = r.getDirectory() + File.separator;

		String outputfileName = tmpAddress + File.separator + GenerateUUID.getUUID();
		File outputToDelete = new File(outputfileName);
		EntityCursor<FileEntity> myFiles = DbManager.getInstance().getAllEntities(FileEntity.class).entities();

		FileWriter fstream = new FileWriter(outputfileName);
		BufferedWriter out = new BufferedWriter(fstream);
		for (FileEntity fe : myFiles) {
			fe.writeFileDetails(out);
		}
		out.close();

		fstream.close();

		myFiles.close();

		in = new FileInputStream(outputfileName);
		ZipEntry zipEntry = new ZipEntry(repoDirName + ".full_inventory.txt");
		zipFile.putNextEntry(zipEntry);

		while ((len = in.read(buf)) > 0) {
			zipFile.write(buf, 0, len);
		}

		zipFile.closeEntry();

		in.close();
		outputToDelete.delete();
	}

	/**
	 * Runs the perl collector script and is called only from CollectFilesThread, so it works
	 * alongside the main zipping loop. The script writes into tempDir, the collection's temp
	 * folder, whose top-level files addExtraFilesToZip zips later. Three cases are tried in order:
	 * a CRS home is set, the node type is CELL, or neither; the first and last build a full option
	 * list, while the CELL case only asks for storage metrics or sundiag.
	 */
	private void collectExtraFiles(String replacedHostName, String tempDir, String startDate, String endDate,
			Map<String, List<String>> toCompare, String chmosStartDate, String chmosEndDate, String logFileName,
			String cellStartDate, String cellEndDate) throws IOException {
		Process p = null;
		// A missing CRS home is only traced; control then goes on to the CELL or default branch
		// below.
		if (Properties.getInstance().getCRSHome() == null) {
			Output.printTrace("CRS home is not set. Cannot collect extra files.", 3);
		}
		// path of the perl script collecting the extra files
		String pathToScript = new StringBuilder().append(Properties.tfaHome).append(File.separator).append("bin")
				.append(File.separator).append("collectfiles.pl").toString();
		Output.printTrace("pathToScript : " + pathToScript, 3);

		if (Properties.getInstance().getCRSHome() != null) {
			DiagcollectLog.writeLog("Collecting extra files...", logFileName);
			List<String> cmdList = new ArrayList<String>();
			cmdList.add(Properties.perlexe);
			cmdList.add(pathToScript);
			cmdList.add("-crshome");
			cmdList.add(Properties.getInstance().getCRSHome());
			cmdList.add("-hostname");
			cmdList.add(replacedHostName);
			cmdList.add("-repository");
			cmdList.add(tempDir);
			cmdList.add("-tfahome");
			cmdList.add(Properties.tfaHome);
			cmdList.add("-TZ");
			cmdList.add(Properties.timezone);

			// Options mirror toCompare keys; only chmos, sundiag, odastorage and database are
			// passed in this branch, and other component keys do not reach the script.
			if (toCompare.containsKey("chmos")) {
				cmdList.add("-chmos");
			}

			if (toCompare.containsKey("sundiag")) {
				cmdList.add("-sundiag");
			}

			if (toCompare.containsKey("odastorage")) {
				cmdList.add("-odastorage");
			}

			if (toCompare.containsKey("database")) {
				// A null database list means all databases and is sent as the value all; a list is
				// joined with a trailing comma, so [db1, db2] is sent as db1,db2, on the command
				// line.
				String databases = "";
				if (toCompare.get("database") == null) {
					databases = "all";
				} else {
					for (String database : toCompare.get("database")) {
						databases = databases + database + ",";
					}
				}
				cmdList.add("-database");
				cmdList.add(databases);
			}

			// The chmos window is used when both its ends are set, which only -for does; otherwise
			// the main window is used. The double quotes become part of the argument text, because
			// exec with an array starts the program directly, without a shell that would strip
			// them.
			if (chmosStartDate != null && chmosEndDate != null) {
				cmdList.add("-starttime");
				cmdList.add("\"" + chmosStartDate + "\"");
				cmdList.add("-endtime");
				cmdList.add("\"" + chmosEndDate + "\"");
			} else {
				cmdList.add("-starttime");
				cmdList.add("\"" + startDate + "\"");
				cmdList.add("-endtime");
				cmdList.add("\"" + endDate + "\"");
			}
			String[] cmdArr = new String[cmdList.size()];
			cmdArr = cmdList.toArray(cmdArr);
			try {
				Output.printTrace("Command to execute : " + Arrays.toString(cmdArr), 3);
				p = Runtime.getRuntime().exec(cmdArr);
				// read the script's output before waiting, so a full pipe cannot block it
				BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
				for (String s = stdInput.readLine(); s != null; s = stdInput.readLine()) {
					Output.printTrace("From collectfiles.pl ----->>> " + s, 3);
				}
				// Exit values 0 and 1 both count as success; only values above 1 are reported. Any
				// exception from exec or waitFor is printed and swallowed, so the calling thread
				// still goes on to set extraFilesCollected.
				int retval = p.waitFor();
				Output.printTrace("Command Exit Value : " + retval, 3);

				if (retval > 1) {
					Output.print("Command : " + cmdList + " FAILED with Exit Code : " + retval);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (Properties.getInstance().getNodeType().equals("CELL")) {
			DiagcollectLog.writeLog("Collecting storage metrics...", logFileName);
			if (cellStartDate != null && cellEndDate != null) {
				if (toCompare.containsKey("sundiag")) {
					p = Runtime.getRuntime().exec(
							new String[] { "perl", pathToScript, "-hostname", replacedHostName, "-repository",
									tempDir, "-tfahome", Properties.tfaHome, "-starttimeforcellmetrics",
									"\"" + cellStartDate + "\"", "-endtimeforcellmetrics", "\"" + cellEndDate + "\"",
									"-sundiag" });

				} else {
					p = Runtime.getRuntime().exec(
							new String[] { "perl", pathToScript, "-hostname", replacedHostName, "-repository",
									tempDir, "-tfahome", Properties.tfaHome, "-starttimeforcellmetrics",
									"\"" + cellStartDate + "\"", "-endtimeforcellmetrics", "\"" + cellEndDate + "\"" });
				}
			} else {
				if (toCompare.containsKey("sundiag")) {
					p = Runtime.getRuntime().exec(
							new String[] { "perl", pathToScript, "-hostname", replacedHostName, "-repository",
									tempDir, "-tfahome", Properties.tfaHome, "-sundiag" });
				}
			}
		} else {
			// Default branch for nodes that have no CRS home and are not CELL; it matches the
			// first branch except that -crshome, -sundiag and -odastorage are not passed.
			List<String> cmdList = new ArrayList<String>();
			cmdList.add(Properties.perlexe);
			cmdList.add(pathToScript);
			cmdList.add("-hostname");
			cmdList.add(replacedHostName);
			cmdList.add("-repository");
			cmdList.add(tempDir);
			cmdList.add("-tfahome");
			cmdList.add(Properties.tfaHome);
			cmdList.add("-TZ");
			cmdList.add(Properties.timezone);

			if (toCompare.containsKey("chmos")) {
				cmdList.add("-chmos");
			}

			if (toCompare.containsKey("database")) {
				String databases = "";
				if (toCompare.get("database") == null) {
					databases = "all";
				} else {
					for (String database : toCompare.get("database")) {
						databases = databases + database + ",";
					}
				}
				cmdList.add("-database");
				cmdList.add(databases);
			}

			if (chmosStartDate != null && chmosEndDate != null) {
				cmdList.add("-starttime");
				cmdList.add("\"" + chmosStartDate + "\"");
				cmdList.add("-endtime");
				cmdList.add("\"" + chmosEndDate + "\"");
			} else {
				cmdList.add("-starttime");
				cmdList.add("\"" + startDate + "\"");
				cmdList.add("-endtime");
				cmdList.add("\"" + endDate + "\"");
			}
			String[] cmdArr = new String[cmdList.size()];
			cmdArr = cmdList.toArray(cmdArr);
			try {
				Output.printTrace("Command to execute : " + Arrays.toString(cmdArr), 3);
				p = Runtime.getRuntime().exec(cmdArr);
				// read the script's output before waiting, so a full pipe cannot block it
				BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
				for (String s = stdInput.readLine(); s != null; s = stdInput.readLine()) {
					Output.printTrace("From collectfiles.pl ----->>> " + s, 3);
				}
				int retval = p.waitFor();
				Output.printTrace("Command Exit Value : " + retval, 3);

				if (retval > 1) {
					Output.print("Command : " + cmdList + " FAILED with Exit Code : " + retval);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// For the CELL branch this loop is where the script's output is read, ending when the
		// script closes its output; in the other two branches the output was already read to its
		// end before waitFor, so this loop reads nothing more.
		if (p != null) {
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String s = null;
			while ((s = stdInput.readLine()) != null) {
				Output.printTrace("From collectfiles.pl ----->>> " + s, 3);
			}

			Output.printTrace("Completed execution of script", 3);
			stdInput.close();
		}
	}

	/**
	 * Masks a file in place by running perl -p -i -e s/orig/repl/g once per MaskString and waiting
	 * for each run before the next, so later masks act on the output of earlier ones. Mask text is
	 * placed into the substitution as given, so perl reads it as a pattern and a replacement. An
	 * interrupt while waiting becomes an IOException that the caller reports.
	 */
	private void applyMasksOnFile(String trimmedFileName) throws IOException {
		Vector<MaskString> vMS = MaskStrings.getInstance().getMaskStrings();
		if (vMS != null) {
			try {
				for (Iterator it = vMS.iterator(); it.hasNext();) {
					MaskString m = (MaskString) it.next();
					String orig = m.getOriginal();
					String repl = m.getReplacement();
					String cmd = "s/" + orig + "/" + repl + "/g";
					Process p = Runtime.getRuntime().exec(new String[] { "perl", "-p", "-i", "-e", cmd, trimmedFileName });
					p.waitFor();
				} // end for
			} catch (InterruptedException e) {
				throw new IOException("Masking of " + trimmedFileName + " was interrupted");
			}
		}
	}

	/**
	 * Copies inputFile into tempDir under its base name and masks the copy, leaving the original
	 * untouched, then returns the copy's path. Two inputs with the same base name reuse one path;
	 * this works because each caller reads a copy fully before the next one is made.
	 */
	private String maskStringsInFile(String inputFile, String tempDir) {
		// stays null when the file cannot be copied and masked, so no unmasked copy is zipped
		String outputFile = null;

		FileChannel in;
		FileChannel out;

		try {

			File f = new File(inputFile);
			String file = f.getName();
			String outputFileName = tempDir + File.separator + file;

			in = new FileInputStream(inputFile).getChannel();
			out = new FileOutputStream(outputFileName).getChannel();

			Output.printTrace("Transferring from " + inputFile + " to " + outputFileName, 3);

			// transferFrom copies the source from position 0 for its whole size; masking must
			// follow the copy, since perl rewrites the copy in place.
			out.transferFrom(in, 0, in.size());

			applyMasksOnFile(outputFileName);

			outputFile = outputFileName;

			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			Output.print("ZipForDates : File not found ");
		} catch (IOException e) {
			Output.print("ZipForDates : IOException in maskStringsInFile : " + e.getMessage());
		}
		return outputFile;
	}

	/**
	 * Removes the temp folder two levels deep: each top-level entry, and for each subdirectory the
	 * files directly inside it, then the folder itself. File.delete does not remove a directory
	 * that still has entries, which is why files go before their directory.
	 */
	private void deleteTempFiles(File tempDir) {

		Output.printTrace("Deleting temp files...", 3);
		// iterate over all subdirectories and files and delete them
		for (File f : tempDir.listFiles()) {
			if (f.isDirectory()) {
				// delete all files in this directory and then delete the
				// directory itself
				File[] files = f.listFiles();
				for (File file : files) {
					file.delete();
				}
			}
			f.delete();
		}

		Output.printTrace("Deleting temp directory", 3);
		tempDir.delete();
	}

	/**
	 * Groups short file names by base directory for the Directory Structure section written near
	 * the end of zipFilesForDate. Duplicates are kept, and the put in the first branch stores the
	 * same list object again without changing anything.
	 */
	private void addFileInfo(Map<String, List<String>> tempMap, FileEntity file) {
		if (tempMap.containsKey(file.getBaseDirectory())) {
			List<String> fileNames = tempMap.get(file.getBaseDirectory());
			fileNames.add(file.getShortName());
			tempMap.put(file.getBaseDirectory(), fileNames);
		} else {
			List<String> fileNames = new ArrayList<String>();
			fileNames.add(file.getShortName());
			tempMap.put(file.getBaseDirectory(), fileNames);
		}
	}

	/**
	 * Builds this host's zip. Steps run in this order: node filter, wait for a running inventory,
	 * create temp folders, register the ZipEntity and write <target>.txt, open the zip and start
	 * the extra-files thread, add bucket and collect-all directories, drain the file queue, add
	 * the acfs trace and by-file directories, the XML index, ADR incidents, the .txt and marker
	 * file, then the extra files, delete the temp folder and close. Failures are reported only
	 * through callingAction, never thrown.
	 */
	private void zipFilesForDate(Date startDate, Date endDate, String zipFileShortName, String uid,
			Map<String, List<String>> toCompare, Map<String, List<String>> nodeFilters, String tagForZip, boolean isTrimOn,
			String requestUser, Date chmosStartDate, Date chmosEndDate, String logFileName, boolean updateEndDate) {
		// Seconds since the epoch at the start; subtracted at the end for the total time logged.
		long tmValueForCheck = System.currentTimeMillis() / 1000; // start Time when prepared for zipping files

		int filesInRange = 0;
		long filesInRangeSize = 0;
		String outputDir = RepositoryManager.getRepository().getDirectory();
		// a collection without -logid works in a folder named after its zip, so two at once do not share one
		String tmpAddress = outputDir + File.separator + "temp_" + (collectionId != null ? collectionId : zipFileShortName);
		File tmp = new File(tmpAddress);
		// A folder left by an earlier run with the same logid or zip name is cleared before reuse;
		// the three folders are created only later, after the node check and the inventory wait.
		if (tmp.exists()) {
			deleteTempFiles(tmp);
		}
		// collections receives masked copies and the acfs consolidation files; trimmedFiles
		// receives trimmed copies, each deleted right after it is zipped.
		File collectionsDir = new File(tmpAddress + File.separator + "collections");
		File trimmedFilesDir = new File(tmpAddress + File.separator + "trimmedFiles");
		Host host = new Host();
		String responseHostName = host.getHostname().trim();
		String hostname = responseHostName;
		Output.printTrace("Returned Hostname : " + hostname, 3);
		// Only the first label is used for entry names and the zip name, so node1.example.com
		// becomes node1; the full returned name stays in responseHostName for the node filter, the
		// inventory lookup and the ZipEntity.
		if (responseHostName.contains(".")) {
			hostname = responseHostName.split("\\.")[0];
			Output.printTrace("Adjusted  Hostname : " + hostname, 3);
		}

		// replace the hostname with masked value if required
		String replacedHostName = getReplacementFor(hostname);

		String target = getTargetName(replacedHostName, zipFileShortName, tagForZip);
		String fileName;

		try {
			byte[] buf = new byte[1024];
			int len;
			// A node list that does not hold this host's full name exactly ends the method with no
			// zip and no failure status; a null list from -node all, or no -node option at all,
			// lets every host go on.
			if (nodeFilters.containsKey("node")) {
				List<String> nodes = nodeFilters.get("node");
				if (nodes != null) {
					if (!nodes.contains(responseHostName)) {
						return;
					}
				}
			}

			// wait for the inventory to complete if it is in progress
			InventoryRunDA runDA = new InventoryRunDA();
			// The inventory run record is keyed by the full host name and read again every 5
			// seconds until its status is no longer RUNNING; an interrupt during the sleep is only
			// traced and the wait continues.
			InventoryRun inventoryRun = runDA.pIdx.get(responseHostName);
			if (inventoryRun.isRunning()) {
				DiagcollectLog.writeLog("Waiting for inventory to complete ...", logFileName);

				while (inventoryRun.getStatus().equalsIgnoreCase("RUNNING")) {
					Output.printTrace("Inside ZipForDates, waiting for inventory to complete", 3);
					try {
						Thread.sleep(5000);
						inventoryRun = runDA.pIdx.get(responseHostName);
					} catch (InterruptedException e) {
						Output.printTrace(
								"DiagCollection : InterruptedException in sleep thread while waiting to check invrun status",
								3);
					}
				}
				Output.printTrace("Out of while loop, run inventory completed...", 3);
				DiagcollectLog.writeLog("Run inventory completed locally ...", logFileName);
			}

			/**
			 * Update the endDate
			 */
			if (updateEndDate) {
				// Set by -since and -updateendtime: the end of the window moves to the moment the
				// inventory wait finished, so files written while waiting still fall in range, and
				// the ZipEntity below records this new end.
				endDate = Calendar.getInstance().getTime();
				LogFile.writeLog("Updating endDate after inventory : " + endDate);
			}

			tmp.mkdir();
			collectionsDir.mkdir();
			trimmedFilesDir.mkdir();

			// make entry in zipTable
			ZipEntity ze = new ZipEntity(target, replacedHostName + "." + zipFileShortName, responseHostName, startDate,
					endDate);
			ze.setEvents(callingAction.getMetadata());
			// The zip is stored in the entity store before any file is added. A uid passed with
			// -uid replaces the generated one, so this record carries the id the initiating host
			// gave its remote placeholder in remoteZips.
			if (uid != null) {
				ze.changeUuid(uid);
			}
			new ZipEntityDA().pIdx.put(ze);

			// write zip info to a text file
			try {
				writeZipInfo(target, ze, zipFileShortName, toCompare);
			} catch (IOException e) {
				e.printStackTrace();
				Output.print("IOException encountered while creating zip metadata file : " + e.getMessage());
			}

			// The zip stream is opened before the extra-files thread starts; that thread runs the
			// perl script in parallel with everything up to the wait near the end, and its files
			// land directly in tmpAddress. With noextra neither the thread nor the later wait
			// happens.
			ZipOutputStream dest = new ZipOutputStream(new FileOutputStream(target));
			if (!toCompare.containsKey("noextra")) {
				executeCollectFilesScript(target, replacedHostName, tmpAddress, startDate, endDate, toCompare,
						chmosStartDate, chmosEndDate, logFileName);
			}
			// bundle the rest of the files in a for loop according to their database entry
			boolean isExcessive;
			String trimmedFileName = null;

			// The session time zone only changes how the window is printed in the log; the Date
			// values themselves are not shifted here.
			String sessionTZ = Properties.timezone;
			Output.printTrace("Session TZ : " + sessionTZ, 3);
			if (sessionTZ != null) {
				DateFormat sessionFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
				sessionFormat.setTimeZone(TimeZone.getTimeZone(sessionTZ));
				DiagcollectLog.writeLog("Getting list of files satisfying time range [" + sessionFormat.format(startDate) + ", "
						+ sessionFormat.format(endDate) + "]", logFileName);
			} else {
				DiagcollectLog.writeLog("Getting list of files satisfying time range [" + startDate + ", " + endDate
						+ "]", logFileName);
			}
			File diagnosticsToCollectDir = new File(Properties.tfaHome + File.separator + "diagnostics_to_collect");
			// The bucket directory lives under the home directory by default, and under
			// <base>/tfa/<full host>/diagnostics_to_collect for GI or DB install types with a base
			// directory set. Its files are zipped and then deleted, so each one is collected once,
			// while the directory itself is kept.
			if ((Properties.installType.equals("GI") || Properties.installType.equals("DB")) && Properties.getOracleBase() != null) {
				diagnosticsToCollectDir = new File(Properties.getOracleBase() + File.separator + "tfa" + File.separator
						+ responseHostName + File.separator + "diagnostics_to_collect");
			}

			if (diagnosticsToCollectDir.exists() && diagnosticsToCollectDir.list().length > 0) {
				Output.printTrace("Adding all files from bucket directory : "
						+ diagnosticsToCollectDir.getAbsolutePath() + " to zip...", 3);
				// Opened in append mode so this section adds to the .txt written by writeZipInfo;
				// addAllFilesInDirectoryToZip writes each added short name to it.
				BufferedWriter txtFileBucketDirectory = new BufferedWriter(new FileWriter(target + ".txt", true));
				txtFileBucketDirectory.write("\nBucket Directory: " + responseHostName + File.separator
						+ diagnosticsToCollectDir.getAbsolutePath() + "\n");
				addAllFilesInDirectoryToZip(diagnosticsToCollectDir, dest, txtFileBucketDirectory, requestUser, tmp,
						replacedHostName);
				txtFileBucketDirectory.write("\n");
				txtFileBucketDirectory.close();
				deleteAllFilesFromBucketDirectory(diagnosticsToCollectDir);
			} else {
				Output.printTrace("No Files in Bucket directory", 3);
			}

			if (toCompare.containsKey("collectalldirs")) {
				List<String> dirsToCollectAllFiles = toCompare.get("collectalldirs");
				Output.printTrace("collectalldirs : " + dirsToCollectAllFiles, 3);
				// A null list comes from -collectalldirs and is resolved to the directories
				// configured for it; a list comes from -collectdir. Directories that do not exist
				// are skipped without a message.
				if (dirsToCollectAllFiles == null) {
					dirsToCollectAllFiles = TFADirectoryManager.getDirectoriesWithCollectAll(toCompare);
				}
				Output.printTrace("dirsToCollectAllFiles : " + dirsToCollectAllFiles, 3);
				for (String dirToCollectAllFile : dirsToCollectAllFiles) {
					File dirToCollectFiles = new File(dirToCollectAllFile);
					if (dirToCollectFiles.exists()) {
						Output.printTrace("Adding all files from " + dirToCollectAllFile + " to zip...", 3);
						BufferedWriter txtFileCollectAllDir = new BufferedWriter(new FileWriter(target + ".txt", true));
						txtFileCollectAllDir.write("\n" + responseHostName + File.separator + dirToCollectFiles.getAbsolutePath()
								+ "\n");
						addAllFilesInDirectoryToZip(dirToCollectFiles, dest, txtFileCollectAllDir, requestUser, tmp, replacedHostName);
						txtFileCollectAllDir.write("\n");
						txtFileCollectAllDir.close();
					}
				}
			}

			DiagcollectLog.writeLog("Starting Thread to identify stored files to collect", logFileName);
			// Bounded queue, at most 20000 entries, shared with the producer thread:
			// IdentifyFilesToCollect adds matching FileEntity objects and this thread removes
			// them, so zipping starts before the full list is known.
			LinkedBlockingQueue<FileEntity> files = new LinkedBlockingQueue<FileEntity>(20000);
			FileInputStream fin = null;

			// create thread here
			Thread identifyFiles = new Thread(new IdentifyFilesToCollect(files, startDate, endDate, toCompare,
					requestUser, isManualCollection, tmp, logFileName), "Identifyfiles");
			// The IdentifyFilesToCollect object runs inside a new wrapping Thread, so the isAlive
			// checks below refer to that wrapper.
			identifyFiles.start();

			FileEntity f = null;
			fileName = null;
			fin = null;
			len = 0;
			long fileSizeDiff = 0;
			int trimCount = 0;
			Set<String> directories = new HashSet<String>();
			Map<String, List<String>> tmpMap = new HashMap<String, List<String>>();
			BufferedWriter txtFile = null;
			FileWriter fstream = null;
			String acfs_consolidated = null;
			String acfs_prunedFileName = null;
			// Temporary XML index with a random name in the temp folder: opened with <files> and
			// time zone tags, given one element per dequeued file, closed with </files>, then
			// zipped as <host>.zip_inventory.xml and deleted.
			String outputfileName = tmpAddress + File.separator + GenerateUUID.getUUID();
			File outputToDelete = new File(outputfileName);
			fstream = new FileWriter(outputfileName);
			txtFile = new BufferedWriter(fstream);
			txtFile.write("<files>\n");
			String crsTZ = TimeZoneUtil.getCRSTimeZone();
			if (crsTZ != null) {
				txtFile.write("<CRS_TZ>" + crsTZ + "</CRS_TZ>" + "\n");
			}
			if (sessionTZ != null) {
				txtFile.write("<session_TZ>" + sessionTZ + "</session_TZ>" + "\n");
			}
			txtFile.write("<system_TZ>" + TimeZone.getDefault().getDisplayName() + "</system_TZ>" + "\n");

			Host localhost = new Host();
			String temp_hostname = localhost.getHostname().trim();

			if (identifyFiles.isAlive()) {

				Output.printTrace("iidentifyFiles is Alive : ", 3);
				Output.printTrace("Size of Queue : " + files.size(), 3);
			}

			// Runs until the producer thread has ended and the queue is empty; anything it queued
			// before ending is still drained. The 1-second poll timeout returns null when nothing
			// is queued, so liveness is tested again instead of blocking.
			while (identifyFiles.isAlive() || !files.isEmpty()) {
				try {
					f = files.poll(1, TimeUnit.SECONDS);
					if (f == null) {
						continue;
					}

					// stop if the repository has been closed
					if (!RepositoryManager.isRepositoryOpen()) {
						// Checked for every file: if the repository was closed meanwhile, the
						// action fails and the partial zip, its .txt and the temp folder are
						// deleted before returning.
						Output.print("Cannot complete diagcollection due to insufficient space in repository");
						callingAction.setActionFailed("Repository is full and closed in node " + responseHostName);
						callingAction.store();
						deleteIncompleteZip(tmp, target);
						return;
					}
					fin = null;

					// write the details of f to xml file
					txtFile.write(f.dumpXML());

					// The XML index and these counters take every dequeued file, including ones
					// that no longer exist or later fail to zip.
					filesInRange++;
					filesInRangeSize = filesInRangeSize + f.getFileSize();

					long tm1 = System.currentTimeMillis() / 1000;
					Output.printTrace("Zipping File: " + f.getFileName(), 3);

					// Progress is written to the collection log every 100 files, e.g. after the
					// 100th, 200th and 300th.
					if ((filesInRange % 100 == 0)) {
						DiagcollectLog.writeLog(temp_hostname + ": Zipped " + filesInRange + " Files so Far",
								logFileName);
					}

					// Files that feed the acfs consolidation are never treated as excessive, so
					// they are always zipped whole.
					boolean isAcfsConsolidated = isAcfsConsolidationFile(f);
					isExcessive = false;
					if (!isAcfsConsolidated) {
						isExcessive = f.isExcessive(startDate, endDate);
					}
					fin = null;
					String maskedFile = null;
					fileName = null;
					// Three cases choose the stream: an excessive file with trimming enabled both
					// globally and for the request (no -notrim) is zipped from a trimmed copy; an
					// excessive file with trimming off, or a file inside the window, is zipped
					// whole. With masking on, the chosen source is first copied into collections
					// and masked.
					if (f.fileExists()) {
						if (isExcessive) {
							if (Global.isTrimmingOn() && isTrimOn) {
								DiagcollectLog.writeLog(
										"Trimming file : " + f.getFileName() + " with original file size : "
												+ numberFormat(f.getFileSize(), 0), logFileName);

								Output.printTrace("**File Is Excessive *** " + f.getFileName() + " " + f.getFileSize(), 3);
								trimCount++;
								// The trimmed copy holds only the part of the file inside the
								// window; a null result is logged and leaves fin null, so no bytes
								// are written for this file.
								FileEntity fe = f.createTrimmedFile(startDate, endDate, trimmedFilesDir);

								if (fe != null) {

									trimmedFileName = fe.getFileName();
									if (new File(trimmedFileName).exists()) {
										if (Global.maskingOn) {
											// A null return from maskStringsInFile makes the
											// FileInputStream constructor throw, which the catch
											// at the end of the loop logs as a failed file.
											maskedFile = maskStringsInFile(trimmedFileName, collectionsDir.getAbsolutePath());
											fin = new FileInputStream(maskedFile);
										} else {
											fin = new FileInputStream(trimmedFileName);
										}
										directories.add(f.getBaseDirectory());
										addFileInfo(tmpMap, f);
										// The entry name comes from the original path, not the
										// trimmed copy, so a trimmed file sits in the zip where
										// the whole file would have been.
										fileName = getFileName(f.getFileName(), replacedHostName);
									}
								} else {
									LogFile.writeLog("Could not create trim file for " + f.getFileName());
									DiagcollectLog.writeLog("Could not create trim file for " + f.getFileName(),
											logFileName);
								}
							} else {
								if (Global.maskingOn) {
									maskedFile = maskStringsInFile(f.getFileName(), collectionsDir.getAbsolutePath());
									fin = new FileInputStream(maskedFile);
								} else {
									fin = new FileInputStream(f.getFileName());
								}
								directories.add(f.getBaseDirectory());
								addFileInfo(tmpMap, f);
								fileName = getFileName(f.getFileName(), replacedHostName);
							}
						} else {
							if (Global.maskingOn) {
								maskedFile = maskStringsInFile(f.getFileName(), collectionsDir.getAbsolutePath());
								fin = new FileInputStream(maskedFile);
							} else {
								fin = new FileInputStream(f.getFileName());
							}
							directories.add(f.getBaseDirectory());
							addFileInfo(tmpMap, f);
							fileName = getFileName(f.getFileName(), replacedHostName);
						}

						// Bytes are copied only when writeNextEntry managed to open an entry,
						// possibly under a suffixed name.
						if (fin != null) {
							if (writeNextEntry(dest, f, fileName)) {
								// write the current file to the ZipOutputStream
								while ((len = fin.read(buf)) > 0) {
									dest.write(buf, 0, len);
								}
							}
						}
						// Each consolidation file is both zipped on its own and appended, masked
						// if a masked copy exists, to one shared acfs_consolidated.trc. Its entry
						// name takes the directory of the first such entry:
						// host1/acfs/log/acfsutil_1.trc gives
						// host1/acfs/log/acfs_consolidated.trc.
						if (isAcfsConsolidated) {
							int lastIndex = fileName.lastIndexOf(File.separator);
							if (acfs_consolidated == null) {
								acfs_consolidated = collectionsDir.getAbsolutePath() + File.separator
										+ "acfs_consolidated.trc";
								Output.printTrace("acfs_consolidated: " + acfs_consolidated, 3);
							}
							if (acfs_prunedFileName == null) {
								acfs_prunedFileName = fileName.substring(0, lastIndex + 0) + File.separator
										+ "acfs_consolidated.trc";
								Output.printTrace("acfs_prunedFileName: " + acfs_prunedFileName, 3);
							}
							if (acfs_consolidated != null) {
								if (maskedFile != null) {
									appendAcfsLog(acfs_consolidated, maskedFile);
								} else {
									appendAcfsLog(acfs_consolidated, f.getFileName());
								}
							}
						}
						// Set only when a trimmed copy was zipped: the bytes saved go into
						// fileSizeDiff, e.g. a 50,000,000-byte original trimmed to 2,000,000 adds
						// 48,000,000, and the copy is deleted at once. Resetting it to null keeps
						// the next file from reusing it.
						if (trimmedFileName != null) {
							File t = new File(trimmedFileName);
							long trimmedFileLength = t.length();
							File original = new File(f.getFileName());
							fileSizeDiff = fileSizeDiff + (original.length() - trimmedFileLength);
							// delete the trimmed file
							t.delete();
							trimmedFileName = null;
						}
						dest.closeEntry();

						try {
							fin.close();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					long tm2 = System.currentTimeMillis() / 1000;
					Output.printTrace("Time taken to zip in seconds : " + (tm2 - tm1), 3);

				} catch (ZipException zipEx) {
					// Per-file failures are logged and the loop moves on to the next queued file;
					// only the repository check above ends the collection early.
					if (fin != null) {
						fin.close();
					}
					Output.printTrace("ZipException: " + zipEx.getMessage() + " Failed to zip file: " + f.getFileName(), 1);
				} catch (Exception ex) {
					if (fin != null) {
						fin.close();
					}
					Output.printTrace("Exception: " + ex.getMessage() + " Failed to zip file: " + f.getFileName(), 1);
				}
			}

			txtFile.write("</files>");

			txtFile.close();
			fstream.close();

			// The consolidated acfs trace is added once, after all files, as its lines sorted by
			// the external sort command, under the pruned entry name.
			if (acfs_consolidated != null && new File(acfs_consolidated).exists() && acfs_prunedFileName != null) {
				dest.putNextEntry(new ZipEntry(acfs_prunedFileName));
				String acfs_sorted = collectionsDir.getAbsolutePath() + File.separator + "acfs_sorted.trc";
				sortAcfs(acfs_consolidated, acfs_sorted);
				if (new File(acfs_sorted).exists()) {
					FileInputStream outin = new FileInputStream(acfs_sorted);
					byte[] outbuf = new byte[1024];
					int outlen;
					while ((outlen = outin.read(outbuf)) > 0) {
						dest.write(outbuf, 0, outlen);
					}
					dest.closeEntry();
					outin.close();
				}
			}
			// Directories configured to be collected whole are added only when their component,
			// lowercased, is one of the requested keys; their listed exception subdirectories are
			// skipped.
			if (Global.isCollectAllDirsByFile()) {
				for (CollectAllDirectoryByFile dbf : CollectAllDirectories.getInstance().getExclusionDirectories()) {
					if (toCompare.containsKey(dbf.getComponent().toLowerCase())) {
						Output.printTrace("Collecting all files from directory: " + dbf.getDirectory()
								+ " with component: " + dbf.getComponent(), 3);
						addNoExclusionsDirectoryToZip(dbf, dest, requestUser, tmp, replacedHostName);
					}
				}
			}

			fin = new FileInputStream(outputfileName);
			dest.putNextEntry(new ZipEntry(replacedHostName + ".zip_inventory.xml"));

			while ((len = fin.read(buf)) > 0) {
				dest.write(buf, 0, len);
			}

			dest.closeEntry();

			fin.close();

			outputToDelete.delete();

			String repoDirName = replacedHostName;
			// A repository closed after the loop also fails the collection; otherwise the
			// directory listing is appended to the .txt, each directory shortened after the diag
			// marker the way getFileName shortens entry paths, followed by its short file names on
			// one line.
			if (RepositoryManager.isRepositoryOpen()) {

				BufferedWriter txtFileDirStructure = new BufferedWriter(new FileWriter(target + ".txt", true));
				txtFileDirStructure.write("\nDirectory Structure in zip file : \n");
				txtFileDirStructure.write(repoDirName + File.separator + "\n");
				for (String dir : tmpMap.keySet()) {
					Output.printTrace("----> " + dir + " " + tmpMap.get(dir), 3);
					String updDir = dir;
					if (dir.contains(File.separator + "diag" + File.separator)) {
						updDir = dir.substring(dir.lastIndexOf(File.separator + "diag" + File.separator) + 6);
					}
					txtFileDirStructure.write("\n" + repoDirName + File.separator + updDir + "\n");
					for (String file : tmpMap.get(dir)) {
						txtFileDirStructure.write(file + " ");
					}
					txtFileDirStructure.write("\n");
				}

				txtFileDirStructure.close();
				// ADR incident files are added only when the database key is present; its null or
				// listed value selects all or some databases.
				if (toCompare != null && toCompare.size() > 0) {
					if (toCompare.containsKey("database")) {
						// we need to add the corresponding ADR Incident files
						// also
						Output.printTrace("Adding ADR incident files to zip ", 3);
						DiagcollectLog.writeLog("Collecting ADR incident files...", logFileName);
						addAdrIncidentFilesToZip(toCompare, startDate, endDate, dest, repoDirName);
					}
				}

			} else {
				Output.print("Could not collect extra files due to insufficient space in repository");
				callingAction.setActionFailed("Repository is full and closed in node " + responseHostName);
				callingAction.store();
				deleteIncompleteZip(tmp, target);
				return;
			}

			Output.printTrace("Adding zip info file to " + target, 3);
			// The .txt is zipped at this point, so it holds every section appended so far and
			// nothing added later.
			addZipInfoFileToZip(target, dest);

			Output.printTrace("Adding TFA dummy file to zip " + target, 3);
			// The marker file is written with a relative path, so it lands in the process's
			// working directory, where the helper below reads it back as a root entry of the same
			// name.
			txtFile = new BufferedWriter(new FileWriter("TFA.txt"));
			txtFile.write("This is a TFA collection.\n");
			txtFile.close();
			addTFADummyFileToZip(target, dest);

			if (!toCompare.containsKey("noextra")) {
				Output.printTrace("Checking if extra files is collected or not : " + this.extraFilesCollected, 3);
				if (!this.extraFilesCollected) {
					DiagcollectLog.writeLog("Waiting for collection of extra files", logFileName);
				}
				// No timeout: the wait lasts until CollectFilesThread sets the flag, checked every
				// 5 seconds; an interrupt here reaches the outer catch and fails the collection.
				while (!this.extraFilesCollected) {
					// sleep for 5 seconds
					Output.printTrace("Collection of extra files is not completed...sleeping for 5 seconds", 3);
					Thread.sleep(5000);
				}
				Output.printTrace("Collection of extra files is completed...", 3);

				Output.printTrace("Adding extra files to zip...", 3);
				try {
					// Errors while adding extra files are reported but do not fail the collection.
					addExtraFilesToZip(tmpAddress, dest, replacedHostName);
				} catch (IOException e) {
					e.printStackTrace();
					Output.print("Encountered IOException while adding extra files to zip : " + e.getMessage());
				}
			}

			DiagcollectLog.writeLog("Completed Zipping of all files", logFileName);

			// delete the temp directory with all its contents and then
			// close the stream
			DiagcollectLog.writeLog("Cleaning up temporary files", logFileName);
			Output.printTrace("Deleting temp files and Directory...", 3);
			// The temp folder is removed recursively only after the extras are zipped, since they
			// are read from it; closing the zip afterwards writes its central directory.
			FileUtils.deleteDirectory(tmp);
			DiagcollectLog.writeLog("Finished Cleaning up temporary files", logFileName);
			DiagcollectLog.writeLog("Finalizing the Collection Zip File", logFileName);

			dest.close();

			DiagcollectLog.writeLog("Finished Finalizing the Collection Zip File", logFileName);

			DiagcollectLog.writeLog("Total Number of Files checked : " + FileList.fileCount, logFileName);

			DiagcollectLog.writeLog("Total Size of all Files Checked : " + numberFormat(FileList.totalFileSize, 0),
					logFileName);

			DiagcollectLog.writeLog("Number of files containing required range : " + filesInRange, logFileName);

			DiagcollectLog.writeLog("Total Size of Files containing required range : " + numberFormat(filesInRangeSize, 0),
					logFileName);
			DiagcollectLog.writeLog("Number of files trimmed : " + trimCount, logFileName);
			long dataSize = 0;
			long fileLength = 0;
			// The finished zip is reopened to sum compressed (stored) sizes and uncompressed sizes
			// over all entries; this needs dest closed first so the central directory exists.
			ZipFile zipFile = new ZipFile(target);
			Enumeration entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				fileLength += entry.getCompressedSize();
				dataSize += entry.getSize();
			}
			Output.printTrace("Total Size of data prior to zip : " + dataSize, 3);
			Output.printTrace("Zip file size : " + fileLength, 3);

			// report the complete time taken for doing operation
			Output.printTrace("Total time taken : " + (System.currentTimeMillis() / 1000 - tmValueForCheck), 3);

			DiagcollectLog.writeLog("Total Size of data prior to zip : " + numberFormat(dataSize, 0), logFileName);
			DiagcollectLog.writeLog("Saved " + numberFormat(fileSizeDiff, 0) + " by trimming files", logFileName);
			DiagcollectLog.writeLog("Zip file size : " + numberFormat(fileLength, 0), logFileName);
			DiagcollectLog.writeLog("Total time taken : " + (System.currentTimeMillis() / 1000 - tmValueForCheck) + "s",
					logFileName);

		} catch (Exception e) {
			// Any exception, including an interrupt during a sleep, fails the action and removes
			// the partial zip, its .txt and the temp folder.
			e.printStackTrace();
			Output.print("Cannot complete diagcollection due to exception in execution of Thread.");
			callingAction.setActionFailed("Exception in Execution");
			callingAction.store();
			deleteIncompleteZip(tmp, target);
			return;
		}
	}

	/**
	 * Unit labels for numberFormat by powers of 1000; index 0 is kB because the first step already
	 * divides bytes by 1000.
	 */
	static private String units[] = { "kB", "MB", "GB", "TB" };

	/**
	 * Formats a byte count for the log, truncating to tenths of the current unit by (long) size /
	 * 100 and then / 10. Below 1000 one decimal is shown only when the value is under 9.99 and not
	 * whole, else the integer part: 5678 gives 5.6kB, 45678 gives 45kB, 123456 gives 123kB, 5000
	 * gives 5kB. At 1000 or more it recurses with the next unit: 2,500,000 gives 2500.0, then
	 * 2.5MB.
	 */
	private String numberFormat(double size, int unitIndex) {
		double totalFileSize = (long) size / 100;
		totalFileSize = totalFileSize / 10;
		boolean isRound = totalFileSize * 10 % 10 == 0;
		return ((totalFileSize < 1000) ? ((!((totalFileSize > 99.9) || (isRound)) ? ((isRound) || (totalFileSize > 9.99)) ? String.valueOf((int) (((int) totalFileSize) * 10) / 10) : String.valueOf(totalFileSize)
				: String.valueOf((int) totalFileSize)) + "" + units[unitIndex]) : numberFormat(totalFileSize, unitIndex + 1));
	}

	/**
	 * Parses the date text of -s, -e, -for, -from and -to into a Date in the JVM default time
	 * zone. Each form is first rearranged into month, day, year, hour, minute, second order and
	 * then read by position. Accepted forms are MM.dd.yyyy.HH.mm.ss with dots (remoteZips sends
	 * this without seconds), yyyy-MM-dd HH:mm:ss, yyyy-MM-dd, M/d/yyyy H:m:s and M/d/yyyy;
	 * anything else throws EmptyStackException.
	 */
	private Date getDateFromString(String dateStr) {
		String[] dateArr = null;
		String tmpStr = dateStr.trim();
		// The dot form is tested first, so any text holding a dot is split on dots even if it also
		// holds other separators.
		if (tmpStr.contains(".")) {
			// From '01.30.2012.13.15.30' format
			dateArr = tmpStr.split("\\.");
		} else if (tmpStr.contains("-") && tmpStr.contains(":")) {
			// 2013-06-05 13:20:32 format
			String[] dtArr = tmpStr.split(" ");
			if (dtArr.length > 1) {
				dateArr = dtArr[0].trim().split("-");
				String[] timeArr = dtArr[1].trim().split(":");
				String[] tmp = new String[dateArr.length + timeArr.length];
				// Year-first input is reordered so the shared code below can always read month,
				// day and year from positions 0, 1 and 2, with time fields after them.
				tmp[0] = dateArr[1].trim();
				tmp[1] = dateArr[2].trim();
				tmp[2] = dateArr[0].trim();
				for (int i = 0; i < timeArr.length; i++) {
					tmp[dateArr.length + i] = timeArr[i].trim();
				}
				dateArr = tmp;
			}
		} else if (tmpStr.contains("-")) {
			dateArr = tmpStr.split("-");
			String[] tmp = new String[dateArr.length];
			tmp[0] = dateArr[1].trim();
			tmp[1] = dateArr[2].trim();
			tmp[2] = dateArr[0].trim();
			dateArr = tmp;
		} else if (tmpStr.contains("/") && tmpStr.contains(":")) {
			// 9/30/2014 15:30:00 format
			String[] dtArr = tmpStr.split(" ");
			if (dtArr.length > 1) {
				dateArr = dtArr[0].trim().split("/");
				String[] timeArr = dtArr[1].trim().split(":");
				String[] tmp = new String[dateArr.length + timeArr.length];
				for (int i = 0; i < dateArr.length; i++) {
					tmp[i] = dateArr[i].trim();
				}
				for (int i = 0; i < timeArr.length; i++) {
					tmp[dateArr.length + i] = timeArr[i].trim();
				}
				dateArr = tmp;
			}
		} else if (tmpStr.contains("/")) {
			// 9/30/2014 format
			dateArr = tmpStr.split("/");
		} else {
			throw new EmptyStackException();
		}
		int month = 0;
		int day = 0;
		int year = 0;
		int hr = 0;
		int min = 0;
		int sec = 0;
		Calendar gc = Calendar.getInstance();

		if (dateArr.length > 0) {
			// get the month value
			String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
			String[] months2 = { "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" };
			List<String> listMonths = Arrays.asList(months);
			List<String> listMonths2 = Arrays.asList(months2);
			// The month may be a three-letter name spelled exactly as Jan or jan, or a number from
			// 1 to 12 shifted to the zero-based month Calendar uses; any other text fails in the
			// Integer parse.
			if (listMonths.contains(dateArr[0])) {
				month = listMonths.indexOf(dateArr[0]);
			} else if (listMonths2.contains(dateArr[0])) {
				month = listMonths2.indexOf(dateArr[0]);
			} else {
				// check if we have an integral value for month
				month = new Integer(dateArr[0]) - 1;
			}

			// listMonths.get also rejects a numeric month outside 1 to 12, since the index must
			// lie between 0 and 11.
			Output.printTrace("Setting Month to " + listMonths.get(month), 3);

			if (dateArr.length > 1) {
				day = new Integer(dateArr[1]);
				Output.printTrace("Setting Day to " + dateArr[1], 3);

				if (dateArr.length > 2) {
					year = new Integer(dateArr[2]);
					// two-digit years below 30 belong to this century
					if (year < 30) {
						year = 2000 + year;
					}

					Output.printTrace("Setting Year to " + year, 3);

					if (dateArr.length > 3) {
						if (dateArr[3] != null) {
							Output.printTrace("Setting Hour to " + dateArr[3], 3);
							hr = new Integer(dateArr[3]);
						}

					}
					if (dateArr.length > 4) {
						if (dateArr[4] != null) {
							Output.printTrace("Setting Minute to " + dateArr[4], 3);
							min = new Integer(dateArr[4]);
						}

					}

					if (dateArr.length > 5) {
						if (dateArr[5] != null) {
							Output.printTrace("Setting Second to " + dateArr[5], 3);
							sec = new Integer(dateArr[5]);
						}

					}
				} else {
					Output.printTrace("NO YEAR FOUND***", 1);
					throw new EmptyStackException();
				}
			} else {
				Output.printTrace("NO DAY FOUND***", 1);
				throw new EmptyStackException();
			}
		} else {
			Output.printTrace("NO MONTH FOUND***", 1);
			throw new EmptyStackException();
		}
		// The default Calendar is lenient, so out-of-range fields roll over into the next unit;
		// milliseconds keep the value of the moment getInstance was called, since only these six
		// fields are set.
		gc.set(Calendar.MONTH, month);
		gc.set(Calendar.DAY_OF_MONTH, day);
		gc.set(Calendar.YEAR, year);
		gc.set(Calendar.HOUR_OF_DAY, hr);
		gc.set(Calendar.MINUTE, min);
		gc.set(Calendar.SECOND, sec);

		return gc.getTime();
	}

	/**
	 * Parses arguments, fans the request out when this host started it, builds the local zip,
	 * reports back to the initiator when asked, and marks the action complete. Early returns after
	 * a failure skip everything below, including the inventory restart at the end.
	 */
	@Override
	public void run() {

		try {

			long startSeconds = System.currentTimeMillis() / 1000; // now in seconds

			// Get Arguments
			String requestArguments = callingAction.getActionRequestArgs();
			Output.printTrace("Evaluating Zip Trace Argument: " + requestArguments, 3);
			requestArguments = requestArguments.trim();
			// Arguments are split on single spaces and flags matched ignoring case; a flag's value
			// is read from the next token, while options taking free text (-z, -tag, -user and the
			// event of -duration) scan the whole string again.
			String[] argsArr = requestArguments.split(" ");
			// Default zip name is the current time in milliseconds plus .zip, e.g. 123.zip; -z
			// replaces it.
			String zipFileShortName = new Long(System.currentTimeMillis()).toString() + ".zip";

			Date startDate = null;
			Date endDate = null;
			Date chmosStartDate = null;
			Date chmosEndDate = null;
			boolean isClusterRequest = false;
			boolean isTrimOn = true;
			String uid = "";
			boolean isRemoteRequest = false;
			boolean copyToMaster = false;
			Map<String, List<String>> toCompare = new HashMap<String, List<String>>();
			Map<String, List<String>> nodeFilters = new HashMap<String, List<String>>();
			Map<String, String> remoteHosts = null;
			String tagForZip = null;
			// root skips the read-access check in the whole-directory collectors; -user sets
			// another name.
			String requestUser = "root";
			boolean updateEndDate = false;

			// The session time zone goes into a static field that zipFilesForDate and the perl
			// script options read later.
			Properties.timezone = TimeZoneUtil.getSessionTimeZone();

			for (int i = 0; i < argsArr.length; i++) {
				String tmpArg = argsArr[i].trim();
				// -since makes the window end now and start 2 days back for 2d or 5 hours back for
				// 5h; a value with neither letter leaves start equal to end. The end is later
				// moved to after the inventory wait.
				if (tmpArg.equalsIgnoreCase("-since")) {
					String s = argsArr[i + 1];
					Calendar c = Calendar.getInstance();
					endDate = c.getTime();
					if (s.contains("d")) {
						int d = Integer.parseInt(s.substring(0, s.indexOf("d")));
						c.add(Calendar.DATE, -d);
					} else if (s.contains("h")) {
						int h = Integer.parseInt(s.substring(0, s.indexOf("h")));
						c.add(Calendar.HOUR, -h);
					}
					startDate = c.getTime();
					updateEndDate = true;
				} else if (tmpArg.equalsIgnoreCase("-updateendtime")) {
					updateEndDate = true;
				} else if (tmpArg.equalsIgnoreCase("-duration")) {
					// determine the endDate and startDate by looking at
					// the time of the given eventId
					if (requestArguments.contains("-event")) {
						// -duration acts only when -event is also present: the event id is the
						// text after -event up to the next option, and the window is centred on
						// that event's time.
						String eventId = null;
						// Prefixing a space and splitting on space-dash yields one field per
						// option, each starting with the option name without its dash, e.g. event
						// 42 or z my diag; a value containing a space-dash is cut there.
						String[] fields = (" " + requestArguments).split(" -");
						for (int j = 0; j < fields.length; j++) {
							String tmp = fields[j];
							if (tmp.startsWith("event ")) {
								eventId = tmp.replaceFirst("event ", "").trim();
								break;
							}
						}
						Output.printTrace("eventId : " + eventId, 3);
						// scan through all events instances
						// and find the matching event id
						Date d = null;
						String fileName = null;
						// Event kinds are tried in a fixed order and the first one that yields a
						// time wins, together with the file it came from; no match fails the
						// action.
						InstanceStartup is = InstanceStartup.getEvent(eventId);
						if (is != null) {
							// startup event
							d = is.getStartupTime();
							fileName = is.getFileName();
						}
						if (d == null) {
							InstanceShutdown ish = InstanceShutdown.getEvent(eventId);
							if (ish != null) {
								// shutdown event
								d = ish.getShutdownTime();
								fileName = ish.getFileName();
							}
						}
						if (d == null) {
							AlertClusterEviction ace = AlertClusterEviction.getEvent(eventId);
							if (ace != null) {
								// cluster eviction event
								d = ace.getEvictStartTime();
								fileName = ace.getFileName();
							}
						}
						if (d == null) {
							AlertClusterReconfiguration acr = AlertClusterReconfiguration.getEvent(eventId);
							if (acr != null) {
								// cluster reconfiguration event
								d = acr.getreconfigTime();
								fileName = acr.getFileName();
							}
						}
						if (d == null) {
							DatabaseGeneralError de = DatabaseGeneralError.getEvent(eventId);
							if (de != null) {
								// database error event
								d = de.getErrorTimeObj();
								fileName = de.getFileName();
							}
						}
						if (d == null) {
							DatabaseParameter dp = DatabaseParameter.getEvent(eventId);
							if (dp != null) {
								// database parameter event
								d = dp.getSetTime();
								fileName = dp.getFileName();
							}
						}
						if (d == null) {
							Generic event = Generic.getEvent(eventId);
							if (event != null) {
								// generic event
								d = event.getEventTime();
								fileName = event.getFileName();
							}
						}
						if (d == null) {
							Output.printTrace("No event time found for event id : " + eventId, 3);

							callingAction.setActionFailed("Event time could not be determined for event id : " + eventId);
							callingAction.store();
							return;
						}

						// With 2h the window runs from two hours before the event to two hours
						// after; c is reset to the event time between the two shifts.
						Calendar c = Calendar.getInstance();
						c.setTime(d);
						String s = argsArr[i + 1];
						if (s.contains("d")) {
							int dint = Integer.parseInt(s.substring(0, s.indexOf("d")));
							c.add(Calendar.DATE, -dint);
						} else if (s.contains("h")) {
							int h = Integer.parseInt(s.substring(0, s.indexOf("h")));
							c.add(Calendar.HOUR, -h);
						}
						startDate = c.getTime();
						c.setTime(d);
						if (s.contains("d")) {
							int dint = Integer.parseInt(s.substring(0, s.indexOf("d")));
							c.add(Calendar.DATE, dint);
						} else if (s.contains("h")) {
							int h = Integer.parseInt(s.substring(0, s.indexOf("h")));
							c.add(Calendar.HOUR, h);
						}
						endDate = c.getTime();
						Output.printTrace("startDate : " + startDate + " endDate : " + endDate, 3);

						// get the file entity of the matching
						// event and add component to tocompare
						FileEntity fe = TFAInventoryManager.getFileEntity(fileName);
						// The event's file in the inventory picks one component key; RDBMS is
						// compared ignoring case and narrows to that file's database, while the
						// other names compare exactly.
						if (fe != null) {
							String component = fe.getComponent();
							if (component.equalsIgnoreCase("RDBMS")) {
								String db = fe.getDatabase();
								List<String> databases = new ArrayList<String>();
								databases.add(db);
								toCompare.put("database", databases);
							} else if (component.equals("ASM")) {
								toCompare.put("asm", null);
							} else if (component.equals("CRS")) {
								toCompare.put("crs", null);
							} else if (component.equals("OS")) {
								toCompare.put("os", null);
							} else if (component.equals("INSTALL")) {
								toCompare.put("install", null);
							}
						}
					}
				} else if (tmpArg.equalsIgnoreCase("-s")) {
					Output.printTrace("Found Start Date Flag", 3);
					// -s and -e are taken as given in the JVM time zone, without the session zone
					// shift that -for, -from and -to apply.
					startDate = getDateFromString(argsArr[i + 1]);

					Output.printTrace("Start Date: " + startDate.toString(), 3);

				} else if (tmpArg.equalsIgnoreCase("-e")) {
					Output.printTrace("Found End Date Flag", 3);
					endDate = getDateFromString(argsArr[i + 1]);

					Output.printTrace("End Date: " + endDate.toString(), 3);

				} else if (tmpArg.equalsIgnoreCase("-z")) {
					// -z keeps spaces by reading the option's whole field, turns them into
					// underscores and ensures a .zip ending, so -z my diag becomes my_diag.zip.
					String zipName = "";
					String[] fields = (" " + requestArguments).split(" -");
					for (int j = 0; j < fields.length; j++) {
						String tmp = fields[j];
						if (tmp.startsWith("z ")) {
							zipName = tmp.replaceFirst("z ", "").trim();
							zipName = zipName.replaceAll(" ", "_");
							break;
						}
					}
					if (zipName.endsWith(".zip")) {
						zipFileShortName = zipName;
					} else {
						zipFileShortName = zipName + ".zip";
					}
					Output.printTrace("Found Zip name Flag " + zipFileShortName, 3);
				} else if (tmpArg.equalsIgnoreCase("-uid")) {

					uid = argsArr[i + 1];
					Output.printTrace("Found the UID flag " + uid, 3);
					// A uid marks a request sent by remoteZips; it counts as remote when its
					// originating host differs from this host.
					if (!callingAction.getKey().getActionRequestHost().trim().equals(new Host().getHostname().trim())) {
						isRemoteRequest = true;
					}
				} else if (tmpArg.equalsIgnoreCase("-c")) {
					Output.printTrace("Found Cluster Flag", 3);
					isClusterRequest = true;
				} else if (tmpArg.equalsIgnoreCase("-notrim")) {
					isTrimOn = false;
				} else if (tmpArg.equalsIgnoreCase("-for")) {
					// With a time (a colon in the token two places on) the window is 12 hours
					// either side of it and the chmos window 2 hours either side; the lenient
					// Calendar carries negative or overflowing hours into the adjacent day. With a
					// date only, both windows cover that whole day from 00:00:00 to 23:59:59.
					if (requestArguments.contains(":") && argsArr[i + 2].contains(":")) {
						// time has been specified in the request
						Date d = getDateFromString(argsArr[i + 1] + " " + argsArr[i + 2]);
						Calendar srt = Calendar.getInstance();
						srt.setTime(d);
						srt.set(Calendar.HOUR_OF_DAY, srt.get(Calendar.HOUR_OF_DAY) - 12);
						Calendar end = Calendar.getInstance();
						end.setTime(d);
						end.set(Calendar.HOUR_OF_DAY, end.get(Calendar.HOUR_OF_DAY) + 12);

						/* chmosStartDate/chmosEndDate */
						Calendar chmosSrt = Calendar.getInstance();
						chmosSrt.setTime(d);
						chmosSrt.set(Calendar.HOUR_OF_DAY, chmosSrt.get(Calendar.HOUR_OF_DAY) - 2);
						Calendar chmosEnd = Calendar.getInstance();
						chmosEnd.setTime(d);
						chmosEnd.set(Calendar.HOUR_OF_DAY, chmosEnd.get(Calendar.HOUR_OF_DAY) + 2);

						startDate = srt.getTime();
						endDate = end.getTime();
						chmosStartDate = chmosSrt.getTime();
						chmosEndDate = chmosEnd.getTime();
					} else {
						// time has not been specified
						startDate = getDateFromString(argsArr[i + 1]);
						chmosStartDate = startDate;
						Calendar c = Calendar.getInstance();
						c.setTime(startDate);
						c.set(Calendar.HOUR_OF_DAY, 23);
						c.set(Calendar.MINUTE, 59);
						c.set(Calendar.SECOND, 59);
						endDate = c.getTime();
						chmosEndDate = endDate;
					}

					// The hour difference between the default and session time zones is added to
					// all four bounds, so times typed in the session zone become Dates in the
					// default zone.
					int diff = TimeZoneUtil.getDifferenceBetweenDefaultAndSessionTZ();
					/* startDate */
					Calendar cal = Calendar.getInstance();
					cal.setTime(startDate);
					Output.printTrace("startDate : " + startDate, 3);
					cal.add(Calendar.HOUR_OF_DAY, diff);
					startDate = cal.getTime();
					Output.printTrace("startDate after : " + startDate, 3);
					/* endDate */
					Calendar calendar2 = Calendar.getInstance();
					calendar2.setTime(endDate);
					Output.printTrace("endDate : " + endDate, 3);
					calendar2.add(Calendar.HOUR_OF_DAY, diff);
					endDate = calendar2.getTime();
					Output.printTrace("endDate after : " + endDate, 3);
					/* chmosStartDate */
					Calendar cal1 = Calendar.getInstance();
					cal1.setTime(chmosStartDate);
					Output.printTrace("chmosStartDate : " + chmosStartDate, 3);
					cal1.add(Calendar.HOUR_OF_DAY, diff);
					chmosStartDate = cal1.getTime();
					Output.printTrace("chmosStartDate after : " + chmosStartDate, 3);
					/* chmosEndDate */
					Calendar cal2 = Calendar.getInstance();
					cal2.setTime(chmosEndDate);
					Output.printTrace("chmosEndDate : " + chmosEndDate, 3);
					cal2.add(Calendar.HOUR_OF_DAY, diff);
					chmosEndDate = cal2.getTime();
					Output.printTrace("chmosEndDate after : " + chmosEndDate, 3);
				} else if (tmpArg.equalsIgnoreCase("-from")) {
					String dateText = "";
					// -from and -to accept a date with an optional time as -for does, and apply
					// the same time zone shift to the single bound each sets.
					if (requestArguments.contains(":") && argsArr[i + 2].contains(":")) {
						dateText = argsArr[i + 1] + " " + argsArr[i + 2];
					} else {
						dateText = argsArr[i + 1];
					}
					Date startDateValue = getDateFromString(dateText);
					int diff = TimeZoneUtil.getDifferenceBetweenDefaultAndSessionTZ();
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(startDateValue);
					Output.printTrace("startDate : " + startDateValue, 3);
					calendar.add(Calendar.HOUR_OF_DAY, diff);
					startDate = calendar.getTime();
					Output.printTrace("startDate after : " + startDate, 3);
				} else if (tmpArg.equalsIgnoreCase("-to")) {
					String dateText = "";
					if (requestArguments.contains(":") && argsArr[i + 2].contains(":")) {
						dateText = argsArr[i + 1] + " " + argsArr[i + 2];
					} else {
						dateText = argsArr[i + 1];
					}
					Date endDateValue = getDateFromString(dateText);
					Output.printTrace("endDate : " + endDateValue, 3);
					int diff = TimeZoneUtil.getDifferenceBetweenDefaultAndSessionTZ();
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(endDateValue);
					calendar.add(Calendar.HOUR_OF_DAY, diff);
					endDate = calendar.getTime();
					Output.printTrace("endDate after : " + endDate, 3);
				} else if (tmpArg.equalsIgnoreCase("-copy")) {
					copyToMaster = true;
				} else if (tmpArg.equalsIgnoreCase("-collectdir")) {
					List<String> directories = new ArrayList<String>();
					// -collectdir takes a comma-separated list of directories to collect whole,
					// stored under collectalldirs; a null value under that key means the
					// configured set instead.
					String[] dirs = argsArr[i + 1].split(",");
					for (String dir : dirs) {
						directories.add(dir.trim());
					}
					if (directories.size() > 0) {
						toCompare.put("collectalldirs", directories);
					}
				} else if (tmpArg.equalsIgnoreCase("-database")) {
					// a null database list means all databases
					toCompare.put("database", null);
					// A next token of all, or one starting with a dash, keeps the null list;
					// otherwise its comma-separated names become the list, in the case given.
					if (argsArr[i + 1].equalsIgnoreCase("all")) {
						toCompare.put("database", null);

					} else if (!argsArr[i + 1].startsWith("-")) {
						// specific databases are to be added
						List<String> databases = new ArrayList<String>();
						String[] dbs = argsArr[i + 1].split(",");
						for (String dbName : dbs) {
							databases.add(dbName.trim());
						}
						if (databases.size() > 0) {
							toCompare.put("database", databases);
						}
					}

				} else if (tmpArg.equalsIgnoreCase("-asm")) {
					toCompare.put("asm", null);
				} else if (tmpArg.equalsIgnoreCase("-collectalldirs")) {
					toCompare.put("collectalldirs", null);
				} else if (tmpArg.equalsIgnoreCase("-exadata")) {
					toCompare.put("exadata", null);
				} else if (tmpArg.equalsIgnoreCase("-computenode")) {
					toCompare.put("computenode", null);
				} else if (tmpArg.equalsIgnoreCase("-asmio")) {
					toCompare.put("asmio", null);
				} else if (tmpArg.equalsIgnoreCase("-asmproxy")) {
					toCompare.put("asmproxy", null);
				} else if (tmpArg.equalsIgnoreCase("-chmos")) {
					toCompare.put("chmos", null);
				} else if (tmpArg.equalsIgnoreCase("-noextra")) {
					toCompare.put("noextra", null);
				} else if (tmpArg.equalsIgnoreCase("-storagemetrics")) {
					toCompare.put("storagemetrics", null);
				} else if (tmpArg.equalsIgnoreCase("-sundiag")) {
					toCompare.put("sundiag", null);
				} else if (tmpArg.equalsIgnoreCase("-crs")) {
					toCompare.put("crs", null);
				} else if (tmpArg.equalsIgnoreCase("-dbwlm")) {
					toCompare.put("dbwlm", null);
				} else if (tmpArg.equalsIgnoreCase("-acfs")) {
					// Some components imply others: acfs adds crs, asm and os; oda adds os;
					// odastorage adds oda, os and asm.
					toCompare.put("acfs", null);
					toCompare.put("crs", null);
					toCompare.put("asm", null);
					toCompare.put("os", null);
				} else if (tmpArg.equalsIgnoreCase("-install")) {
					toCompare.put("install", null);
				} else if (tmpArg.equalsIgnoreCase("-cfgtools")) {
					toCompare.put("cfgtools", null);
				} else if (tmpArg.equalsIgnoreCase("-os")) {
					toCompare.put("os", null);
				} else if (tmpArg.equalsIgnoreCase("-tns")) {
					toCompare.put("tns", null);
				} else if (tmpArg.equalsIgnoreCase("-oda")) {
					toCompare.put("oda", null);
					toCompare.put("os", null);
				} else if (tmpArg.equalsIgnoreCase("-odastorage")) {
					toCompare.put("odastorage", null);
					toCompare.put("oda", null);
					toCompare.put("os", null);
					toCompare.put("asm", null);
				} else if (tmpArg.equalsIgnoreCase("-node")) {
					// all and an explicit list make this a cluster request; all stores a null list
					// meaning every node, local stores this host's full name without fanning out,
					// and an explicit list is lowercased.
					if (argsArr[i + 1].equalsIgnoreCase("all")) {
						// all cluster nodes need to collect zips
						isClusterRequest = true;
						nodeFilters.put("node", null);
					} else if (argsArr[i + 1].equalsIgnoreCase("local")) {
						// only local node
						List<String> nodes = new ArrayList<String>();
						nodes.add(new Host().getHostname().trim());
						nodeFilters.put("node", nodes);

					} else {
						isClusterRequest = true;
						List<String> nodes = new ArrayList<String>();
						String[] nod = argsArr[i + 1].split(",");
						for (String nodeName : nod) {
							nodes.add(nodeName.trim().toLowerCase());
						}
						nodeFilters.put("node", nodes);

					}

				} else if (tmpArg.equalsIgnoreCase("-tag")) {
					// -tag is read like -z, with spaces turned into underscores; it names a
					// repository subfolder for the zip, the .txt and the log.
					String[] fields = (" " + requestArguments).split(" -");
					for (int j = 0; j < fields.length; j++) {
						String tmp = fields[j];
						if (tmp.startsWith("tag ")) {
							String localTag = tmp.replaceFirst("tag ", "").trim();
							localTag = localTag.replaceAll(" ", "_");
							tagForZip = localTag;
							break;
						}
					}
					Output.printTrace("tagForZip : " + tagForZip, 3);
				} else if (tmpArg.equalsIgnoreCase("-user")) {
					String localTag = "";
					// This scan splits on every dash rather than on space-dash, so the user value
					// ends at the next dash anywhere in the string, and without a break the last
					// field starting with user wins.
					String[] fields = requestArguments.split("-");
					for (int j = 0; j < fields.length; j++) {
						String tmp = fields[j];

						if (tmp.startsWith("user ")) {
							localTag = tmp.replaceFirst("user ", "").trim();
							requestUser = localTag;
							LogFile.writeLog("current user of diagcollect command : " + requestUser);
						}

					}
				} else if (tmpArg.equalsIgnoreCase("-logid")) {
					collectionId = argsArr[i + 1];
					Output.printTrace("logid : " + collectionId, 3);
				}
			}

			// if it is a cell node we will add cell specific metrics
			// to
			// tocompare
			if (Properties.getInstance().getNodeType().equalsIgnoreCase("CELL")) {
				// CELL nodes always add the cell key locally; remoteZips does not forward it.
				toCompare.put("cell", null);
			}

			String repoDirectory = RepositoryManager.getRepository().getDirectory();
			String zipDirectory = (tagForZip == null) ? repoDirectory : repoDirectory + File.separator + tagForZip;
			// Both the tag and the zip name must stay inside the repository after
			// canonicalisation; -z ../x gives ../x.zip, which resolves outside and fails the
			// action before any file is written.
			if (!isWithinDirectory(repoDirectory, tagForZip) || !isWithinDirectory(zipDirectory, zipFileShortName)) {
				Output.printTrace("Invalid zip name or tag : " + zipFileShortName + " " + tagForZip, 1);
				callingAction.setActionFailed("Invalid zip file name or tag");
				callingAction.store();
				return;
			}

			// A missing end defaults to now; the start may stay null when no date option was
			// given.
			if (endDate == null) {
				endDate = Calendar.getInstance().getTime();
				Output.printTrace("Setting endDate : " + endDate, 3);
			}
			// Ensuring logfile location
			String outputDir = RepositoryManager.getRepository().getDirectory() + File.separator;
			Host localhost = new Host();
			String temp_hostname = localhost.getHostname().trim();
			String logFileName = outputDir + "diagcollect_" + collectionId + "_" + temp_hostname + ".log";
			if (tagForZip != null) {
				logFileName = outputDir + tagForZip + File.separator + "diagcollect_" + collectionId + "_" + temp_hostname
						+ ".log";
			}
			Output.printTrace("ZipForDates logFileName : " + logFileName, 3);
			Output.printTrace("startDate : " + startDate + " endDate : " + endDate + " zipFileShortName : "
					+ zipFileShortName + " toCompare : " + toCompare + " remoteHosts : " + remoteHosts
					+ " isClusterRequest : " + isClusterRequest + " isTrimOn : " + isTrimOn + " request user : "
					+ requestUser, 3);

			// First send a zip trace request to all nodes in a cluster if
			// we
			// are the initiator of the request
			if ((isClusterRequest) && (callingAction.getKey().getActionRequestHost().trim().equals(new Host().getHostname().trim()))) {
				// Fan-out happens only when the action's request host equals this host's name, and
				// it runs before the local repository check below.
				remoteZips(startDate, endDate, zipFileShortName, toCompare, nodeFilters, copyToMaster, tagForZip,
						isTrimOn, requestUser, collectionId, updateEndDate);
			}

			if (!RepositoryManager.isRepositoryOpen()) {
				Output.printTrace("Repository is full and closed.", 1);
				DiagcollectLog.writeLog("Repository is full and closed", logFileName);
				callingAction.setActionFailed("Repository is full and closed in node " + temp_hostname);
				callingAction.store();
				return;
			}

			zipFilesForDate(startDate, endDate, zipFileShortName, uid, toCompare, nodeFilters, tagForZip, isTrimOn,
					requestUser, chmosStartDate, chmosEndDate, logFileName, updateEndDate);

			// zipFilesForDate reports failure only through the action's status. A host excluded by
			// the node filter returns without a FAILED status and still reaches the completion
			// below.
			if (callingAction.getActionStatus().startsWith("FAILED")) {
				return;
			}

			// A remote host asked with -copy tells the initiator its zip is ready in one line:
			// host:donebuildingremotezip:uid:zip bytes:txt bytes:log bytes:collectionId, plus :tag
			// when tagged. File.length gives 0 for a file that does not exist. The file path uses
			// the masked host name, the message the real one.
			if ((isRemoteRequest) && (copyToMaster)) {
				// Send a confirmation msg back with uid of request
				String remoteAddress = callingAction.getKey().getActionRequestHost();
				Output.printTrace("Send back to master : " + remoteAddress, 3);

				Host h = new Host();
				String hostname = h.getHostname().trim();
				String replacedHostName = getReplacementFor(hostname);
				File zipFile = null;
				if (tagForZip == null) {
					zipFile = new File(RepositoryManager.getRepository().getDirectory() + File.separator
							+ replacedHostName + "." + zipFileShortName);
				} else {
					zipFile = new File(RepositoryManager.getRepository().getDirectory() + File.separator + tagForZip
							+ File.separator + replacedHostName + "." + zipFileShortName);
				}

				File txtFile = new File(zipFile.getAbsolutePath() + ".txt");
				File localLogFile = new File(logFileName);
				String message = null;
				if (tagForZip == null) {
					message = hostname + ":donebuildingremotezip:" + uid + ":" + zipFile.length() + ":" + txtFile.length()
							+ ":" + localLogFile.length() + ":" + collectionId;
				} else {
					message = hostname + ":donebuildingremotezip:" + uid + ":" + zipFile.length() + ":" + txtFile.length()
							+ ":" + localLogFile.length() + ":" + collectionId + ":" + tagForZip;
				}

				try {
					Output.printTrace("Making Socket connection to :" + remoteAddress, 3);
					SSLSocket sock = SocketManager.getSecureSocketConnection(remoteAddress, Global.getSocketPort(),
							Properties.trustStore, Properties.trustStorePassword);
					if (sock == null) {
						Output.printTrace("Unable to connect to " + remoteAddress, 3);
					} else {

						PrintWriter outstr = new PrintWriter(sock.getOutputStream(), true);

						outstr.println(message);
						if (!(sock.isClosed())) {
							sock.close();
						}
					}
				} catch (Exception e) {
					Output.print("ZipForDates : Exception in sending message to initiating host that zip file creation is completed");
				}
			}
			// Mark the action as complete
			callingAction.setActionComplete();
			callingAction.store();

			// done Zipping the files
			long endSeconds = System.currentTimeMillis() / 1000; // now in
																	// seconds
			Output.printTrace("************************* Saved Action Complete ZIPFORDATES ******************** "
					+ (endSeconds - startSeconds), 3);

			Output.printTrace("Time taken to zipfilesfordate in seconds : " + (endSeconds - startSeconds), 3);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Now after completion of diagcollect, resume inventory
		if (Global.inventoryAborted == true) {
			// create an action
			Action inventoryAction = new Action("runinventory", new Host().getHostname().trim(), "DiagCollectionThread", "");
			// Reached only when the global flag shows an inventory was aborted, and only after
			// completion or an exception caught above, not after an early return; a new inventory
			// thread is started, stored in the globals, and the flag is cleared.
			TFAInventoryManager invManager = new TFAInventoryManager(inventoryAction);
			Thread inventoryThread = new Thread(invManager, "InventoryThread");
			// set the static variables
			Global.inventoryManagerThread = invManager;
			Global.inventoryThread = inventoryThread;
			// set flag to false
			Global.inventoryAborted = false;
			Output.printTrace("Inventory Thread resuming on Host : " + new Host().getHostname(), 3);
			// run inventory
			inventoryThread.start();
		}
	}

	/**
	 * Re-encodes the request as option text and sends it to every other registered host that
	 * passes the node filter, storing a placeholder ZipEntity for each host reached. Dates go out
	 * as MM.dd.yyyy.HH.mm, so seconds are dropped and the receiver parses them with the dot form
	 * as -s and -e, without a time zone shift.
	 */
	private void remoteZips(Date startDate, Date endDate, String zipFileShortName,
			Map<String, List<String>> toCompare, Map<String, List<String>> nodeFilters, boolean copyToMaster,
			String tagForZip, boolean isTrimOn, String requestUser, String collectionId, boolean updateEndDate) {
		// if we are initiating the call for a zip file, we should
		// first
		// initiate the same across a cluster
		PrintWriter outstr = null;
		SSLSocket sock = null;
		String currentHost = null;
		// Scan through the list of hosts and
		// start zip traces
		// remote hosts would store their zip files in their local
		// repository.
		Host h = new Host();
		String hostname = h.getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		String arg = "";
		SimpleDateFormat sdf = new SimpleDateFormat("MM.dd.yyyy.HH.mm");
		if (startDate != null) {
			StringBuilder sdt = new StringBuilder(sdf.format(startDate));
			arg = arg + " -s " + sdt;
		}
		if (endDate != null) {
			StringBuilder edt = new StringBuilder(sdf.format(endDate));
			arg = arg + " -e " + edt;
		}
		if (updateEndDate) {
			arg = arg + " -updateendtime ";
		}
		if (zipFileShortName != null) {
			arg = arg + " -z " + zipFileShortName;
		}
		if (tagForZip != null) {
			arg = arg + " -tag " + tagForZip;
		}
		if (collectionId != null) {
			arg = arg + " -logid " + collectionId;
		}
		// Each component key becomes its option again; collectalldirs becomes -collectalldirs when
		// null or -collectdir with a trailing-comma list, and database lists are joined as in
		// collectExtraFiles.
		if (toCompare != null && toCompare.size() > 0) {
			if (toCompare.containsKey("database")) {
				String databases = "";
				if (toCompare.get("database") == null) {
					databases = "all";
				} else {
					for (String database : toCompare.get("database")) {
						databases = databases + database + ",";
					}
				}
				arg = arg + " -database " + databases;
			}
			if (toCompare.containsKey("asm")) {
				arg = arg + " -asm ";
			}
			if (toCompare.containsKey("collectalldirs")) {
				String dirs = "";
				if (toCompare.get("collectalldirs") == null) {
					arg = arg + " -collectalldirs ";
				} else {
					for (String dir : toCompare.get("collectalldirs")) {
						dirs = dirs + dir + ",";
					}
					arg = arg + " -collectdir " + dirs;
				}
			}
			if (toCompare.containsKey("chmos")) {
				arg = arg + " -chmos ";
			}
			if (toCompare.containsKey("noextra")) {
				arg = arg + " -noextra ";
			}
			if (toCompare.containsKey("storagemetrics")) {
				arg = arg + " -storagemetrics";
			}
			if (toCompare.containsKey("sundiag")) {
				arg = arg + " -sundiag";
			}
			if (toCompare.containsKey("crs")) {
				arg = arg + " -crs ";
			}
			if (toCompare.containsKey("dbwlm")) {
				arg = arg + " -dbwlm ";
			}
			if (toCompare.containsKey("acfs")) {
				arg = arg + " -acfs ";
			}
			if (toCompare.containsKey("os")) {
				arg = arg + " -os ";
			}
			if (toCompare.containsKey("oda")) {
				arg = arg + " -oda ";
			}
			if (toCompare.containsKey("odastorage")) {
				arg = arg + " -odastorage ";
			}
			if (toCompare.containsKey("tns")) {
				arg = arg + " -tns ";
			}
			if (toCompare.containsKey("install")) {
				arg = arg + " -install ";
			}
			if (toCompare.containsKey("cfgtools")) {
				arg = arg + " -cfgtools ";
			}
			if (toCompare.containsKey("exadata")) {
				arg = arg + " -exadata ";
			}
			if (toCompare.containsKey("computenode")) {
				arg = arg + " -computenode ";
			}
			if (toCompare.containsKey("asmproxy")) {
				arg = arg + " -asmproxy ";
			}
			if (toCompare.containsKey("asmio")) {
				arg = arg + " -asmio ";
			}
			if (nodeFilters.containsKey("node")) {
				String nodes = "";
				if (nodeFilters.get("node") == null) {
					nodes = "all";
				} else {
					for (String node : nodeFilters.get("node")) {
						nodes = nodes + node + ",";
					}
				}
				arg = arg + " -node " + nodes;
			}
		}
		if (copyToMaster) {
			arg = arg + " -copy";
		}
		if (!isTrimOn) {
			arg = arg + " -notrim";
		}
		// The user is always sent, since requestUser starts as root in run, so receivers apply the
		// same access rule.
		if (requestUser != null) {
			arg = arg + " -user " + requestUser;
		}
		String outputDir = RepositoryManager.getRepository().getDirectory() + File.separator;
		// Connection warnings go to this host's own collection log, named the same way as in run.
		String localLogFileName = outputDir + "diagcollect_" + collectionId + "_" + hostname + ".log";
		if (tagForZip != null) {
			localLogFileName = outputDir + tagForZip + File.separator + "diagcollect_" + collectionId + "_" + hostname
					+ ".log";
		}

		String TRUSTSTORE_FILE = Properties.trustStore;
		String TRUSTSTORE_PASSWORD = Properties.trustStorePassword;

		ZipEntityDA zipEntityDA = new ZipEntityDA();

		// set default options for db retrieval
		CursorConfig cc = new CursorConfig();
		// Read-uncommitted isolation lets the host scan read records that other writers have not
		// yet committed, rather than waiting on their locks.
		cc.setReadUncommitted(true);

		try {
			cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);

			for (TFAHost tfaHost : cursor) {
				currentHost = tfaHost.getHostname().trim();

				// This host is skipped by a name match ignoring case; the node list test is an
				// exact contains against the names as run stored them, lowercased.
				if (!(currentHost.equalsIgnoreCase(hostname))) {
					if ((nodeFilters.containsKey("node")) && (nodeFilters.get("node") != null)
							&& (!nodeFilters.get("node").contains(currentHost))) {
						continue;
					}

					Output.printTrace("Making Socket connection to :" + currentHost, 3);
					sock = SocketManager.getSecureSocketConnection(currentHost.trim(), Global.getSocketPort(), TRUSTSTORE_FILE,
							TRUSTSTORE_PASSWORD);

					if (sock == null) {
						Output.printTrace("Unable to connect to " + currentHost, 3);
						DiagcollectLog.writeLog("WARNING: Unable to connect to Node " + currentHost, localLogFileName);
					} else {
						// register the zip of the remote host, named after its
						// masked hostname
						String cHost = getReplacementFor(currentHost);
						// The placeholder zip is named with the receiver's masked name and marked
						// remote; its generated uuid goes out as -uid, and the receiver adopts it
						// for its own ZipEntity.
						ZipEntity zipEntity = new ZipEntity(cHost + "." + zipFileShortName, cHost + "."
								+ zipFileShortName, currentHost, startDate, endDate);
						zipEntity.setIsRemote(true);
						zipEntity.setEvents(callingAction.getMetadata());
						zipEntityDA.pIdx.put(zipEntity);

						String uid = zipEntity.getUuid();
						String argument = arg + " -uid " + uid;
						// Message format is <this host>:ziptracesfordates:<options> -uid <uuid>,
						// sent as one line on a fresh connection that is closed right after.
						String message = hostname + ":ziptracesfordates:" + argument;

						DiagcollectLog.writeLog("Sending diagcollect request to host : " + cHost, localLogFileName);
						Output.printTrace("Remote Request: " + message, 3);

						outstr = new PrintWriter(sock.getOutputStream(), true);

						outstr.println(message);
						if (!(sock.isClosed())) {
							sock.close();
						}
					}
				} else {
					Output.printTrace("Not sending Zip Request to myself - I am : " + tfaHost.getHostname(), 3);
				}
			}
		} catch (UnknownHostException e) {
			// The catch blocks sit outside the loop, so an unknown host or I/O error ends the scan
			// for the hosts that follow; the cursor is closed in every case.
			Output.printTrace("Don't know about host: " + currentHost, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : " + currentHost, 1);
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
				Output.print("ZipForDates : Exception encountered in closing cursor");
			}
		}
	}

	private String processArgs(String arg) {
		return null;
	}

	/**
	 * Adds ADR incident files whose time lies strictly inside the window, so an incident exactly
	 * at either bound is left out. With a null database list every incident qualifies; otherwise
	 * the incident name in lower or upper case must be in the list, so list entry db1 matches
	 * incidents named db1, DB1 or Db1, while a list entry Db1 matches none.
	 */
	private void addAdrIncidentFilesToZip(Map<String, List<String>> toCompare, Date startDate, Date endDate,
			ZipOutputStream zipStream, String dirName) {
		// find the ADR incidents within the time range and write
		// their files to the zip
		List<String> dbs = toCompare.get("database");
		List<AdrIncident> files = new ArrayList<AdrIncident>();

		Transaction t = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);

		// Matching incidents are gathered first, and the cursor is closed and the transaction
		// committed before any file is read, so no store cursor stays open while files are copied.
		EntityCursor<AdrIncident> adrCursor = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(AdrIncidentKey.class, AdrIncident.class).entities();
		try {
			for (AdrIncident ai : adrCursor) {
				Date incTime = ai.getIncidentTime();
				Output.printTrace("Comparing ADR incident time : " + incTime + " with : " + startDate + " and " + endDate, 3);
				if ((incTime.after(startDate)) && (incTime.before(endDate))) {
					String adrDatabase = ai.getDatabase();
					Output.printTrace("Comparing incident database : " + adrDatabase + " with " + dbs, 3);
					if (dbs == null) {
						// all databases are requested
						files.add(ai);
					} else if ((dbs.contains(adrDatabase.toLowerCase())) || (dbs.contains(adrDatabase.toUpperCase()))) {
						// the current database is contained in dbs
						files.add(ai);
					}
				}
			} // end for
			adrCursor.close();
			adrCursor = null;
			t.commit();
			t = null;
		} catch (Exception e) {
			if (adrCursor != null) {
				adrCursor.close();
			}
			if (t != null) {
				t.abort();
				t = null;
			}
			e.printStackTrace();
		}

		// iterate over all files and write them to the zip
		Output.printTrace("List of incidents satisfying our time range : " + files, 3);

		try {
			FileInputStream in;
			byte[] buf = new byte[1024];
			int len;
			String srcFileName = null;
			for (AdrIncident af : files) {
				srcFileName = af.getIncidentFileName();
				Output.printTrace(srcFileName, 3);
				try {
					// Incident files are named through getFileName under dirName, the masked host
					// name, and shortened after the diag marker; a file that cannot be read or
					// added is logged and skipped.
					String trcFile = getFileName(srcFileName, dirName);
					in = new FileInputStream(srcFileName);
					zipStream.putNextEntry(new ZipEntry(trcFile));
					while ((len = in.read(buf)) > 0) {
						zipStream.write(buf, 0, len);
					}
					zipStream.closeEntry();
					in.close();
				} catch (ZipException zipEx) {
					Output.printTrace("ZipException: " + zipEx.getMessage() + " Failed to zip file: " + srcFileName, 1);
				} catch (Exception ex) {
					Output.printTrace("Exception: " + ex.getMessage() + " Failed to zip file: " + srcFileName, 1);
				}
			} // end for
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds <target>.txt under its base name, e.g. host1.123.zip.txt, at the zip's root; errors are
	 * printed and not rethrown.
	 */
	private void addZipInfoFileToZip(String target, ZipOutputStream dest) {

		// add the zip info file generated for ReadMe
		FileInputStream fin;
		byte[] buf = new byte[1024];
		int len;
		try {
			File txtFileObj = new File(target + ".txt");
			fin = new FileInputStream(txtFileObj);
			dest.putNextEntry(new ZipEntry(txtFileObj.getName()));
			while ((len = fin.read(buf)) > 0) {
				dest.write(buf, 0, len);
			}
			dest.closeEntry();
			fin.close();
		} catch (FileNotFoundException e) {
			Output.print("ZipForDates : FileNotFoundException in addInfoFileToZip");
		} catch (IOException e) {
			Output.print("ZipForDates : IOException in addInfoFileToZip");
		}
	}

	/**
	 * Adds all files within a directory structure to the Zip File
	 *
	 * @param diagnosticsToCollectDir
	 * @param dest
	 */
	private void addAllFilesInDirectoryToZip(File diagnosticsToCollectDir, ZipOutputStream dest,
			BufferedWriter txtFileBucketDirectory, String requestUser, File tmp, String replacedHostName) {
		// Collects every readable non-empty file under the directory, each entry named by
		// getFileName and stamped with the file's modification time, and writes each added short
		// name to the caller's writer, which the caller closes. A request by a user other than
		// root first drops files that user cannot read.
		if (!diagnosticsToCollectDir.exists())
			return;
		String fileName;
		FileInputStream in = null;
		byte[] buf = new byte[1024];
		int len;

		List<FileEntity> bucketDirFiles = new ArrayList<FileEntity>();
		if (requestUser.equalsIgnoreCase("root")) {
			bucketDirFiles = listAllFiles(diagnosticsToCollectDir, null);
		} else {
			bucketDirFiles = checkReadAccess(diagnosticsToCollectDir, tmp, requestUser, null);
		}

		FileEntity bucketFile = null;

		for (FileEntity bucketFile_tmp : bucketDirFiles) {
			bucketFile = bucketFile_tmp;
			try {
				fileName = getFileName(bucketFile.getFileName(), replacedHostName);
				in = new FileInputStream(new File(bucketFile.getFileName()));
				ZipEntry zipEntry = new ZipEntry(fileName);
				zipEntry.setTime(bucketFile.getLastModified().getTime());
				dest.putNextEntry(zipEntry);
				while ((len = in.read(buf)) > 0) {
					dest.write(buf, 0, len);
				}
				dest.closeEntry();
				in.close();
				txtFileBucketDirectory.write(bucketFile.getShortName() + " ");

			} catch (FileNotFoundException e) {
				Output.printTrace("FileNotFoundException: " + e.getMessage() + " Failed to zip file: "
						+ bucketFile.getFileName(), 1);
			} catch (ZipException zipEx) {
				Output.printTrace("ZipException: " + zipEx.getMessage() + " Failed to zip file: "
						+ bucketFile.getFileName(), 1);
			} catch (IOException e){
				Output.printTrace("IOException: " + e.getMessage() + " Failed to zip file: "
						+ bucketFile.getFileName(), 1);
			} catch (Exception ex) {
				Output.printTrace("Exception: " + ex.getMessage() + " Failed to zip file: " + bucketFile.getFileName(), 1);
				ex.printStackTrace();
			}

		} // end for loop

		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Works like addAllFilesInDirectoryToZip for one configured directory, except that
	 * subdirectories listed as its exceptions are skipped and nothing is written to the .txt.
	 */
	private void addNoExclusionsDirectoryToZip(CollectAllDirectoryByFile dbf, ZipOutputStream dest, String requestUser,
			File tmp, String replacedHostName) {
		File diagnosticsToCollectDir = new File(dbf.getDirectory());
		if (!diagnosticsToCollectDir.exists())
			return;
		String fileName;
		FileInputStream in = null;
		byte[] buf = new byte[1024];
		int len;

		List<FileEntity> bucketDirFiles = new ArrayList<FileEntity>();
		if (requestUser.equalsIgnoreCase("root")) {
			bucketDirFiles = listAllFiles(diagnosticsToCollectDir, dbf.getExceptions());
		} else {
			bucketDirFiles = checkReadAccess(diagnosticsToCollectDir, tmp, requestUser, dbf.getExceptions());
		}

		FileEntity bucketFile = null;

		for (FileEntity bucketFile_tmp : bucketDirFiles) {
			bucketFile = bucketFile_tmp;
			try {
				fileName = getFileName(bucketFile.getFileName(), replacedHostName);
				in = new FileInputStream(new File(bucketFile.getFileName()));
				ZipEntry zipEntry = new ZipEntry(fileName);
				zipEntry.setTime(bucketFile.getLastModified().getTime());
				dest.putNextEntry(zipEntry);
				while ((len = in.read(buf)) > 0) {
					dest.write(buf, 0, len);
				}
				dest.closeEntry();
				in.close();

			} catch (FileNotFoundException e) {
				Output.printTrace("FileNotFoundException: " + e.getMessage() + " Failed to zip file: "
						+ bucketFile.getFileName(), 1);
			} catch (ZipException zipEx) {
				Output.printTrace("ZipException: " + zipEx.getMessage() + " Failed to zip file: "
						+ bucketFile.getFileName(), 1);
			} catch (IOException e){
				Output.printTrace("IOException: " + e.getMessage() + " Failed to zip file: "
						+ bucketFile.getFileName(), 1);
			} catch (Exception ex) {
				Output.printTrace("Exception: " + ex.getMessage() + " Failed to zip file: " + bucketFile.getFileName(), 1);
				ex.printStackTrace();
			}

		} // end for loop

		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Recursive listing: entries with length 0 or not readable are skipped, a subdirectory is
	 * descended unless its absolute path is exactly one of the exceptions, and each regular file
	 * becomes a FileEntity. The starting directory itself is not checked against the exceptions.
	 */
	private List<FileEntity> listAllFiles(File fileGivenAsArg, Vector<String> exceptions) {
		List<FileEntity> fileList = new ArrayList<FileEntity>();
		if (!fileGivenAsArg.exists())
			return fileList;
		File[] fListArray = fileGivenAsArg.listFiles();
		for (File file : fListArray) {
			if (file.length() != 0 && file.canRead()) {
				if (file.isDirectory()) {
					// only add files for directories that are not part of exclusions
					if (exceptions == null || (exceptions != null && !exceptions.contains(file.getAbsolutePath()))) {
						fileList.addAll(listAllFiles(file, exceptions));
					}
				} else {
					FileEntity fileEntity = new FileEntity(file);
					fileList.add(fileEntity);
				}
			}
		}
		return fileList;
	}

	/**
	 * This is required for collectdir - since for this a check is to be done on read access
	 *
	 * @param fileGivenAsArg
	 * @param fileList
	 * @param bw
	 * @return
	 */
	private List<FileEntity> listAllFiles(File fileGivenAsArg, File fileList, BufferedWriter bw, Vector<String> exceptions) {
		// Same traversal as the two-argument form, but each candidate's absolute path is also
		// written to the .lst through bw, one per line. Files with a private directory mapping or
		// no mapping at all are listed for checking; files with another mapped permission are
		// returned without being listed. An error on one entry is ignored and the scan continues.
		List<FileEntity> fileToZips = new ArrayList<FileEntity>();
		if (!fileGivenAsArg.exists())
			return fileToZips;
		File[] fListArray = fileGivenAsArg.listFiles();
		for (File file : fListArray) {
			try {
				if (file.length() != 0 && file.canRead()) {
					if (file.isDirectory()) {
						if (exceptions == null || (exceptions != null && !exceptions.contains(file.getAbsolutePath()))) {
							fileToZips.addAll(listAllFiles(file, fileList, bw, exceptions));
						}
					} else {
						DirectoryMappingType dmt = DirectoryMappings.getInstance().lookForDirectory(file.getAbsolutePath());
						if (dmt != null) {
							if (dmt.permission.equals("private")) {
								if (fileList != null && fileList.exists() && bw != null) {
									/**
									 * File name to be added in the ".lst"
									 */
									bw.write(file.getAbsolutePath() + "\n");
								}
							}
						} else {
							if (fileList != null && fileList.exists() && bw != null) {
								/**
								 * File name to be added in the ".lst"
								 */
								bw.write(file.getAbsolutePath() + "\n");
							}
						}
						FileEntity fileEntity = new FileEntity(file);
						fileToZips.add(fileEntity);
					}
				}
			} catch (Exception ex) {
			}
		}
		return fileToZips;
	}

	/**
	 * This method checks whether file are readable from given list, before putting them into zip
	 *
	 * @param fileGivenAsArg
	 * @param tmp
	 * @param requestUser
	 * @return
	 */
	private List<FileEntity> checkReadAccess(File fileGivenAsArg, File tmp, String requestUser, Vector<String> exceptions) {
		// Filters candidates by the requesting user's read access: their paths go to a timestamped
		// .lst in the temp folder, FileList.executeReadAccessScript checks them for requestUser,
		// and each path it writes to the matching .out is removed from the result. Removal relies
		// on FileEntity equality between the listed entity and one rebuilt from the path; both
		// files are deleted afterwards.
		List<FileEntity> filesToCompress = new ArrayList<FileEntity>();

		File fileList = null;
		File resultFile = null;

		try {
			Calendar calendar = Calendar.getInstance();
			// Get the name of temp file with file list
			String listOfFiles = tmp.getAbsolutePath() + File.separator + "checkFileListAccessCollectdir" + calendar.getTimeInMillis();

			fileList = new File(listOfFiles + ".lst");
			if (!fileList.exists()) {
				fileList.createNewFile();
			}

			FileWriter fileWritter = new FileWriter(fileList,true);
			BufferedWriter bufferWritter = new BufferedWriter(fileWritter);

			filesToCompress = listAllFiles(fileGivenAsArg, fileList, bufferWritter, exceptions);

			if (bufferWritter != null) {
				// The writer is closed before the script runs so that the .lst is complete on disk
				// when it is read.
				bufferWritter.close();
				bufferWritter = null;
			}
			FileList.executeReadAccessScript(fileList, requestUser);

			// Read the files reported in the ".out" file and drop them from the list
			resultFile = new File(listOfFiles + ".out");
			Object ret = null;
			if (resultFile != null && resultFile.exists()) {
				BufferedReader br;
				String line;
				br = new BufferedReader(new FileReader(resultFile));
				while ((line = br.readLine()) != null) {
					Output.printTrace("Entry to be removed: "+line, 4);
					FileEntity f = new FileEntity(new File(line.trim()));
					if (f != null) {
						ret = filesToCompress.remove(f);
						Output.printTrace("FileEntity removed: " + f.getFileName()+" "+ret, 4);
					}
				} // end while
				br.close();
			}
			fileList.delete();
			resultFile.delete();
		} // end try
		catch (Exception e) {
			Output.printTrace("Exception in chechReadAccess: " + e.getMessage(), 1);
		}
		return filesToCompress;
	}

	/**
	 * Copies the marker file just written to the working directory into the zip root under the
	 * same name; errors are printed only.
	 */
	private void addTFADummyFileToZip(String target, ZipOutputStream dest) {
		// add the dummy tfa file
		FileInputStream fin;
		byte[] buf = new byte[1024];
		int len;
		try {
			File txtFileObj = new File("TFA.txt");
			fin = new FileInputStream(txtFileObj);
			dest.putNextEntry(new ZipEntry(txtFileObj.getName()));
			while ((len = fin.read(buf)) > 0) {
				dest.write(buf, 0, len);
			}
			dest.closeEntry();
			fin.close();
		} catch (FileNotFoundException e) {
			Output.print("ZipForDates : FileNotFoundException in adding TFA file to zip");
		} catch (IOException e) {
			Output.print("ZipForDates : IOException in adding TFA file to zip");
		}

	}

	/**
	 * Starts the extra-files thread and returns at once; its completion is signalled only through
	 * extraFilesCollected.
	 */
	private void executeCollectFilesScript(String target, String replacedHostName, String tempDir, Date startDate, Date endDate,
			Map<String, List<String>> toCompare, Date chmosStartDate, Date chmosEndDate, String logFileName) {

		new CollectFilesThread(replacedHostName, tempDir, startDate, endDate, toCompare, chmosStartDate, chmosEndDate,
				logFileName).start();
	}

	/**
	 * Adds each plain file at the top level of the temp folder as <host>/<name>; subfolders such
	 * as collections, trimmedFiles and extras are not descended. With masking on, a masked copy is
	 * made in extras; if that fails the entry is still opened and stays empty.
	 */
	private void addExtraFilesToZip(String tempDir, ZipOutputStream dest, String hostname) throws IOException {
		String extrasDir = tempDir + File.separator + "extras";
		new File(extrasDir).mkdir();
		byte[] buf = new byte[1024];
		int len;
		// add every plain file of the temp directory under the hostname of the other entries
		for (File extraFile : new File(tempDir).listFiles()) {
			if (extraFile.exists() && !extraFile.isDirectory()) {
				Output.printTrace("Adding " + extraFile + " to zip file", 3);
				dest.putNextEntry(new ZipEntry(hostname + File.separator + extraFile.getName()));
				FileInputStream fin;
				if (Global.maskingOn) {
					String maskedFile = maskStringsInFile(extraFile.getAbsolutePath(), extrasDir);
					fin = maskedFile == null ? null : new FileInputStream(maskedFile);
				} else {
					fin = new FileInputStream(extraFile.getAbsolutePath());
				}
				if (fin != null) {
					while ((len = fin.read(buf)) > 0) {
						dest.write(buf, 0, len);
					}
					fin.close();
				}
				dest.closeEntry();
			}
		}
	}

	/**
	 * Empties the bucket directory depth first, deleting each subdirectory once its contents are
	 * gone; the bucket directory itself remains.
	 */
	private void deleteAllFilesFromBucketDirectory(File bucketDir) {
		for (File f : bucketDir.listFiles()) {
			if (f.isDirectory()) {
				deleteAllFilesFromBucketDirectory(f);
				f.delete();
			} else {
				f.delete();
			}
		}
	}

	/**
	 * Runs collectExtraFiles on its own thread with the dates turned into strings, and ends by
	 * setting extraFilesCollected, which the zipping thread waits for.
	 */
	private class CollectFilesThread extends Thread {

		private String replacedHostName;
		private String tempDir;
		private Date startDate;
		private Date endDate;
		private Map<String, List<String>> toCompare;
		private Date chmosStartDate;
		private Date chmosEndDate;
		private String logFileName;

		private CollectFilesThread(String replacedHostName, String tempDir, Date startDate, Date endDate,
				Map<String, List<String>> toCompare, Date chmosStartDate, Date chmosEndDate, String logFileName) {

			this.replacedHostName = replacedHostName;
			this.tempDir = tempDir;
			this.startDate = startDate;
			this.endDate = endDate;
			this.toCompare = toCompare;
			this.chmosStartDate = chmosStartDate;
			this.chmosEndDate = chmosEndDate;
			this.logFileName = logFileName;
		}

		public void run() {
			Output.printTrace("Started new thread for collecting extra files...", 3);

			// Dates are formatted in the JVM default zone: the plain form feeds the main and chmos
			// windows, and the form with a T and numeric offset is made only when storagemetrics
			// was requested, for the cell-metrics options.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			DateFormat cellMetricsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			String sDate = dateFormat.format(startDate);
			String eDate = dateFormat.format(endDate);
			String startTimeForCellMetrics = null;
			String endTimeForCellMetrics = null;
			if (toCompare.containsKey("storagemetrics")) {
				startTimeForCellMetrics = cellMetricsFormat.format(startDate);
				endTimeForCellMetrics = cellMetricsFormat.format(endDate);
			}
			Output.printTrace("startTimeForCellMetrics : " + startTimeForCellMetrics + " endTimeForCellMetrics : "
					+ endTimeForCellMetrics, 3);
			String sChmosDate = null;
			String eChmosDate = null;
			// The chmos strings stay null unless both chmos dates are set, which only -for does;
			// collectExtraFiles then uses the main window.
			if (chmosStartDate != null && chmosEndDate != null) {
				sChmosDate = dateFormat.format(chmosStartDate);
				eChmosDate = dateFormat.format(chmosEndDate);

				Output.printTrace("For collecting CHMOS data, startTime : " + sChmosDate + " endTime : " + eChmosDate, 3);
			} else {
				Output.printTrace("For collecting CHMOS data, startTime : " + sDate + " endTime : " + eDate, 3);
			}
			try {
				collectExtraFiles(replacedHostName, tempDir, sDate, eDate, toCompare, sChmosDate, eChmosDate, logFileName,
						startTimeForCellMetrics, endTimeForCellMetrics);
			} catch (Exception e1) {
				// The flag is also set here so the waiting zipper is released even when collection
				// threw; it is set again below in either case.
				extraFilesCollected = true;
				e1.printStackTrace();
			}

			Output.printTrace("Completed collection of extra files...", 3);
			DiagcollectLog.writeLog("Completed collection of extra files...", logFileName);

			extraFilesCollected = true;
		}

	}

	private void handleStream(InputStream in, BufferedWriter fstream) throws IOException {
		Output.printTrace("Inside handleStream...", 3);
		BufferedReader stdInput = new BufferedReader(new InputStreamReader(in));

		String s = null;
		while ((s = stdInput.readLine()) != null) {
			Output.printTrace("From metricsScript ----->>> " + s, 3);
			fstream.write(s + "\n");

		}
		Output.printTrace("Completed execution of metrics script", 3);
		stdInput.close();
		fstream.close();
	}

	/**
	 * Removes what a failed collection left behind: the temp folder, the zip and its .txt; whether
	 * each delete succeeds is only traced.
	 */
	public void deleteIncompleteZip(File tmp, String target) {
		deleteTempFiles(tmp);
		Output.printTrace("Deleting " + target, 3);
		File targetFile = new File(target);
		if (targetFile.delete()) {
			Output.printTrace(target + " deleted successfully.", 3);
		}
		Output.printTrace("Deleting " + target + ".txt", 3);
		File targetTxtFile = new File(target + ".txt");
		if (targetTxtFile.delete()) {
			Output.printTrace(target + ".txt deleted successfully", 3);
		}
	}

	/**
	 * Appends one file to the consolidated acfs trace, dropping lines with either header prefix
	 * tested below so only trace lines remain for the later sort. The target is opened in append
	 * mode and each kept line is written with a newline ending.
	 */
	public void appendAcfsLog(String acfs_consolidated, String fileName) {
		try {
			String line;
			BufferedReader in1 = null;
			BufferedWriter out1 = null;
			in1 = new BufferedReader(new FileReader(fileName));
			out1 = new BufferedWriter(new FileWriter(acfs_consolidated, true));
			while ((line = in1.readLine()) != null) {
				if (!line.startsWith("Trace file") && !line.startsWith("Oracle Database")) {
					out1.write(line);
					out1.write("\n");
				}
			}
			in1.close();
			out1.close();
		} catch (FileNotFoundException e) {
			Output.print("FileNotFoundException encountered in ACFS log file consolidation");
		} catch (IOException e) {
			Output.print("IOException encountered in  ACFS log file consolidation");
		}
	}

	/**
	 * A file feeds the consolidation when its component is acfs ignoring case and its full path
	 * matches a prefix followed anywhere later by any character and trc; the prefix may sit
	 * anywhere in the path, even in a directory name, so /x/acfs/mount_7.trc matches.
	 */
	public boolean isAcfsConsolidationFile(FileEntity file) {
		String acfsConsolidationFilePrefixes[] = { "acfsutil_", "mkfs_", "mount_", "umount_", "acfsformat",
				"acfsmountvol", "acfsdismount" };
		if (file.getComponent() == null) {
			return false;
		}
		if (file.getComponent().equalsIgnoreCase("acfs")
				&& (file.getFileName().matches("(.*)" + acfsConsolidationFilePrefixes[0] + "(.*).trc")
						|| file.getFileName().matches("(.*)" + acfsConsolidationFilePrefixes[1] + "(.*).trc")
						|| file.getFileName().matches("(.*)" + acfsConsolidationFilePrefixes[2] + "(.*).trc")
						|| file.getFileName().matches("(.*)" + acfsConsolidationFilePrefixes[3] + "(.*).trc")
						|| file.getFileName().matches("(.*)" + acfsConsolidationFilePrefixes[4] + "(.*).trc")
						|| file.getFileName().matches("(.*)" + acfsConsolidationFilePrefixes[5] + "(.*).trc")
						|| file.getFileName().matches("(.*)" + acfsConsolidationFilePrefixes[6] + "(.*).trc"))) {
			return true;
		}
		return false;
	}

	/**
	 * Sorts the consolidated trace by running sort directly, with its standard output redirected
	 * to outputFileName, and waits for it; a failure is only traced, and the caller then skips the
	 * entry when no output file exists.
	 */
	private void sortAcfs(String inputFileName, String outputFileName) {
		int exitValue = 99;

		try {
			// run sort without a shell so the file names are passed verbatim
			ProcessBuilder pb = new ProcessBuilder("sort", inputFileName);
			pb.redirectOutput(new File(outputFileName));
			Process proc = pb.start();
			exitValue = proc.waitFor();
			proc.destroy();
			proc = null;
		} catch (Exception e) {
			Output.printTrace("Exception in sorting acfs consolidated trace: " + e.getMessage(), 1);
		}
	}

	/**
	 * Producer side of the file queue: runs FileList.getFilesForDates, which fills the queue with
	 * files matching the window and components, and ends when that call returns, which the zipping
	 * loop sees through the wrapping thread's isAlive.
	 */
	public class IdentifyFilesToCollect extends Thread {

		private LinkedBlockingQueue files;
		private Date startDate;
		private Date endDate;
		private Map<String, List<String>> toCompare;
		private String requestUser;
		private boolean isManualCollection;
		private File tmp;
		private String logFileName;

		public IdentifyFilesToCollect(LinkedBlockingQueue files, Date startDate, Date endDate,
				Map<String, List<String>> toCompare, String requestUser, boolean isManualCollection, File tmp,
				String logFileName) {
			this.files = files;
			this.startDate = startDate;
			this.endDate = endDate;
			this.toCompare = toCompare;
			this.requestUser = requestUser;
			this.isManualCollection = isManualCollection;
			this.tmp = tmp;
			this.logFileName = logFileName;
		}

		public void run() {
			Output.printTrace("Started new thread for Getting Files to Collect from BDB", 3);
			DiagcollectLog.writeLog("Getting List of Files to Collect ", logFileName);
			FileList.getFilesForDates(files, startDate, endDate, toCompare, requestUser, isManualCollection, tmp,
					logFileName);
			DiagcollectLog.writeLog("Finshed Getting List of Files to Collect", logFileName);
			Output.printTrace("Completed Getting Files to Collect from BDB", 3);
		}

	}

	/**
	 * Opens a zip entry stamped with the file's modification time, retrying on ZipException, such
	 * as a duplicate name, with a growing suffix: a.trc, then a.trc_1, a.trc_1_2, a.trc_1_2_3;
	 * after those four tries it returns false. Any other exception returns false at once.
	 */
	private static boolean writeNextEntry(ZipOutputStream dest, FileEntity f, String fileName) {
		boolean add = true;
		int count = 0;

		while (add) {
			try {
				ZipEntry zipEntry = new ZipEntry(fileName);
				zipEntry.setTime(f.getLastModified().getTime());
				dest.putNextEntry(zipEntry);
				add = false;
				Output.printTrace("Successfully added file to Zip File", 3);
			} catch (ZipException zipEx) {

				if (count < 3) {
					Output.printTrace("ZipException: " + zipEx.getMessage(), 3);
					count = count + 1;
					fileName += "_" + count;
				} else {
					Output.printTrace("Failed Adding file to Zip File" + f.getFileName().trim(), 1);
					return false;

				}
			} catch (IOException e) {
				Output.printTrace("IO Exception writing Zip File", 1);
				return false;
			} catch (Exception ex) {
				Output.printTrace("Exception writing Zip File", 1);
				Output.print("Exception writing Zip File" + ex.getMessage());
				return false;
			}

		}
		return true;
	}

}
