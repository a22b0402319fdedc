/*
 * Parses alert-log lines for trace-file references and ORA- errors, stores each error as a
 * DatabaseGeneralError through DbPut, and later reads all stored errors back from the entity store
 * to print them or write them as XML or timeline JSON/XML. run is called once per line: an "Errors
 * in file" line records the trace file name on the passed hAlrtDbGenErr, and that object is handed
 * to every DatabaseGeneralError built from an ORA- line. Each reader method opens an EntityCursor
 * over the error primary index, iterates it and closes it. The parameterless dumpXml opens the
 * output file and delegates to dumpXml(BufferedWriter), which wraps dumpErrorsXml in a root
 * element.
 */
package oracle.rat.tfa.analysis;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.ClassWrapper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.analysis.Globals.hAlrtDbGenErr;
import oracle.rat.tfa.analysis.Globals.hAlrtDbStartShut;
import oracle.rat.tfa.db.DataAccessor.DatabaseGeneralErrorDA;
import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.db.DbPut;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.entitykey.DatabaseGeneralErrorKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/*
 * This class is for parsing and storing Database General Errors.
 * 
 */
public class handleAlertDbGeneralError extends ClassWrapper {

/*
 * Parse a logfile for Database general errors
 */
@Override
public void run(FileEntity fe, DbPut dbput, DbGet dbget, String line, 
	    java.util.Date lastDate,SearchString searchString, hAlrtDbGenErr currentErr, hAlrtDbStartShut currentStartup)
{

//--------------------------------------------------------
//Set Values for Database General Error
//--------------------------------------------------------
	String hostname = fe.getHostname();
	String instance = fe.getInstance();
	String database = fe.getDatabase();
	String fileName = fe.getFileName();
		
	// Set Defaults
	InstanceStartup currentStart = new InstanceStartup(fileName,lastDate,"TRUE");

	// The default startup takes the log file name and the line's date; it is replaced by the saved
	// startup only when that startup already has a key.
	if (currentStartup.getStartup().getKey() != null) {
		try {
			currentStart = currentStartup.getStartup();	
		}
		catch (Exception e) {
			Output.printTrace("Using Dummy Startup", 2);
			Output.print("Using Dummy Startup due to caught exception");
		}
	}
	
	if (hostname == null)
	{
		hostname = "noHost";
	}
	if(instance == null) 
	{
		instance = "noInstance";
	}
	if(database == null)
	{
		database = "noDatabase";
	}
	
	try
	{

		// The trace output is written before any parsing, so every line handed to run is logged at
		// trace level 3.
		Output.printTrace(line.toString(), 3);
		
		if (line.contains("Errors in file")) {
			// Trace for "Errors in file /d/orcl_ora_1.trc  (incident=5):": dropping the prefix
			// gives "/d/orcl_ora_1.trc  (incident=5):", the next regex cuts everything after "trc"
			// plus whitespace, trim removes edge blanks, and the last regex covers "…trc:" with no
			// space, leaving "/d/orcl_ora_1.trc".
			String traceFile = line.replaceAll("Errors in file ","");
			traceFile = traceFile.replaceAll("trc\\s.*","trc");
			traceFile = traceFile.trim();
			traceFile = traceFile.replaceAll("trc:.*","trc");
			// Replacing line with the bare path means the ORA- check below sees only the path, so
			// text after the trace name on this same line is never stored as an error.
			line = traceFile;
			
			currentErr.setFileName(traceFile);
			Output.printTrace("Saved Error File : " + traceFile + " to Global", 4);

		}

		if (line.contains("ORA-")) {
			// The code regex deletes from the first colon or whitespace onward, so "ORA-00600:
			// internal error" yields "ORA-00600"; the text regex is anchored at the start and
			// removes "ORA-00600: " or "ORA-00600 : ", yielding "internal error", and leaves a
			// line not starting with ORA- unchanged.
			String errorCodeRegex = "[:\\s].*";
			String errorTextRegex = "^ORA-\\d*(:\\s|\\s:\\s)";
			String error = line.replaceAll(errorCodeRegex,"");
			String errorText = line.replaceAll(errorTextRegex,"");
			Output.printTrace("Handling Error Code : " + error, 3);
			// The error is keyed to the current startup's file name and time plus the line's own
			// date, and takes its trace file from currentErr.
			DatabaseGeneralError dbGenError = new DatabaseGeneralError
					(currentStart.getFileName(), currentStart.getStartupTime(), lastDate, error, errorText, currentErr);
			//Store the Error
			dbGenError.store(dbput);

			// Printing happens when either the global flag or this handler's own flag is set.
			if(Global.printAllEntities || currentErr.isPrintEntity())
				dbGenError.print();
			
		}	

	}

	catch (Exception e) {
		// Any exception while parsing is printed and the line is dropped without storing anything.
		e.printStackTrace();
	}
}
	
	
	/*
	 * Custom function for printing all errors
	 */
	public static void printAll() {
		printErrors();
	}
	
	/**
	 * method to get errors for a particular file
	 * @param fileName
	 * @return
	 */
	public static List<DatabaseGeneralError> getErrorsForFile(String fileName) {
		DbManager dbm = DbManager.getInstance();
		EntityStore es = dbm.getEntityStore();
		PrimaryIndex<DatabaseGeneralErrorKey,DatabaseGeneralError> dbGenErrPI =
				es.getPrimaryIndex(
					DatabaseGeneralErrorKey.class, DatabaseGeneralError.class);
		// A full scan of the primary index; the filter below is an exact, case-sensitive match,
		// and a file with no errors yields an empty list.
		EntityCursor<DatabaseGeneralError> egec = dbGenErrPI.entities();
		List<DatabaseGeneralError> errors = new ArrayList<DatabaseGeneralError>();
		for (DatabaseGeneralError error : egec) {
			
			if (error.getFileName().equals(fileName)) {
			errors.add(error);
			}
			
		}
		egec.close();
		
		return errors;
		
	}
	
	/**
	 * method to dump database errors in a format suitable for simile timeline
	 * @param tlPrinter
	 * @param dbParamNames
	 */
	public static void dumpSimileJSON(BufferedWriter tlPrinter, Map<String,Integer> dbParamNames) {
		
		for (String fileName : dbParamNames.keySet()) {
			// The map value is the timeline track, so all events for one file share a track.
			int trackNum = dbParamNames.get(fileName);
			List<DatabaseGeneralError> tempErrors = getErrorsForFile(fileName);
			System.out.println("fileName : " + fileName + " errors : " + tempErrors);
			// errors are bucketed into two minute windows
			Map<Integer,List<DatabaseGeneralError>> errorsByTime = new HashMap<Integer,List<DatabaseGeneralError>>();
			for (DatabaseGeneralError tempError : tempErrors) {
				long time = tempError.getKey().getErrorTime().getTime();
				// Milliseconds divided by 120000 puts errors into two-minute windows since the
				// epoch; for example 1,000,000,000 ms falls in bucket 8333, and every error in
				// that window is merged into one event.
				int timeBucket = (int)(time / 120000);
				System.out.println("errorTime : " + tempError.getKey().getErrorTime() + " " +  time + " " + timeBucket);
				if (errorsByTime.containsKey(timeBucket)) {
					errorsByTime.get(timeBucket).add(tempError);
				}
				else {
					List<DatabaseGeneralError> eBT =  new ArrayList<DatabaseGeneralError>();
					eBT.add(tempError);
					errorsByTime.put(timeBucket, eBT);
				}
			}
			System.out.println("errorBuckets : " + errorsByTime);
			for (Integer key : errorsByTime.keySet()) {
				List <DatabaseGeneralError> tempbucket = errorsByTime.get(key);
				
				String title = "";
				String caption = "";
				
				// The first error stored in a bucket gives the event its time; buckets are visited
				// in HashMap order, not time order.
				DatabaseGeneralError fError = tempbucket.get(0);
				for (DatabaseGeneralError errorBucket : tempbucket) {
					System.out.println("--->>> " + errorBucket.getKey().getErrorTime());
					// Double quotes become apostrophes so the JSON string literal stays intact,
					// and the doubled backslash writes a literal \r escape into the output.
					caption += errorBucket.getErrorCode() + " : " + errorBucket.getErrorText().replaceAll("\"", "'") + "\\r";
				}
				System.out.println("End of bucket");
				// A bucket with one error is titled by its code; several errors get the wildcard
				// title.
				if (tempbucket.size() == 1) {
					title = fError.getErrorCode();
					
				}
				else {
					title = "ORA-*";
				}
				Date endTime = fError.getKey().getErrorTime();
				caption += "Error Time : " + endTime + "\\r";
				caption += "TrackNum : " + trackNum + "\\r";
				
				// Start and end are equal and durationEvent is false, so each bucket is a point
				// event; the trailing comma leaves array brackets to the caller.
				String s = "{\"start\":\"" + endTime + "\", \"end\":\"" + endTime + "\", \"durationEvent\":false, \"trackNum\":\"" + trackNum + "\", \"title\":\"" + title + "\", \"caption\":\"" +  caption + "\"},";
				try {
					tlPrinter.write(s);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
	}
	
	/**
	 * method to dump database general errors in a format suitable for simile timeline
	 * method aims to club all errors in a single event if they occur at the same time.
	 * @param tlPrinter
	 */
	public static void dumpSimileData(BufferedWriter tlPrinter) {

		// Get Errors Index from Database
		DbManager dbm = DbManager.getInstance();
		EntityStore es = dbm.getEntityStore();
		DatabaseGeneralErrorDA dgeda = new DatabaseGeneralErrorDA();
		PrimaryIndex<DatabaseGeneralErrorKey,DatabaseGeneralError> dbGenErrPI =
				es.getPrimaryIndex(
					DatabaseGeneralErrorKey.class, DatabaseGeneralError.class);
		EntityCursor<DatabaseGeneralError> egec = dbGenErrPI.entities();
		// Setup map for organizing Errors by time
		Map<String,List<String>> errorsByTime = new HashMap<String, List<String>>();

		
		// Get Errors and group them by time
		try {

			// Grouping uses the exact error-time string, so only errors with identical timestamps
			// are merged, unlike the two-minute buckets above.
			for (DatabaseGeneralError dbGenError : egec){
				String errorTime = dbGenError.getErrorTime();
				
				if (errorsByTime.containsKey(errorTime)) {
					errorsByTime.get(errorTime).add(dbGenError.getErrorCode() + " : " + 
									dbGenError.getErrorText());
				}
				else {
					List<String> eBT =  new ArrayList<String>();
					eBT.add(dbGenError.getErrorCode() + " : " + 
								dbGenError.getErrorText());
					errorsByTime.put(errorTime, eBT);
				}
				
			}
			// Printing errors with dates
			for (String time : errorsByTime.keySet()) {
				String title = "";
				String caption = "";
				List <String> ePerT = errorsByTime.get(time);
				String description = "";
				if (ePerT.size() == 1) {
					// Getting the Error and Error Message
					String[] error = ePerT.get(0).split(":", 2);
					title = error[0];
					caption = error[1].replaceAll("\"", "'");
				}
				else {
					// Several errors at one time share the wildcard title, and their entries are
					// joined with an escaped line break.
					title = "ORA-*";
					// Collating errortext for one error time
					for (String s : ePerT) {
						String refString = s.replaceAll("\"", "'");
						caption += refString + "&lt;br/&gt;";						
					}
				}
				String imageName = "red-circle.png";
				// Every event uses the same icon and each record ends with ", ", so the caller
				// must supply the surrounding array.
				tlPrinter.write("{\"start\":\"" + time +"\", \"icon\":\"" + imageName + "\", " +
						"\"title\":\"" + title + "\", \"caption\":\"" + caption + "\", \"description\":\"" + caption  + "\"}, ");
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// The cursor is closed in finally, so it is released even when a write fails.
			egec.close();
		}
	}

	/**
	 * method to dump database general errors in xml format for simile timeline
	 * @param tlPrinter
	 */
	public static void dumpSimileXml(BufferedWriter tlPrinter) {

		// Get Errors Index from Database
		DbManager dbm = DbManager.getInstance();
		EntityStore es = dbm.getEntityStore();
		DatabaseGeneralErrorDA dgeda = new DatabaseGeneralErrorDA();
		PrimaryIndex<DatabaseGeneralErrorKey,DatabaseGeneralError> dbGenErrPI =
				es.getPrimaryIndex(
					DatabaseGeneralErrorKey.class, DatabaseGeneralError.class);
		EntityCursor<DatabaseGeneralError> egec = dbGenErrPI.entities();
		// Setup map for organizing Errors by time
		Map<String,List<String>> errorsByTime = new HashMap<String, List<String>>();

		
		// Get Errors and group them by time
		try {

			for (DatabaseGeneralError dbGenError : egec){
				String errorTime = dbGenError.getErrorTime();
				
				if (errorsByTime.containsKey(errorTime)) {
					errorsByTime.get(errorTime).add(dbGenError.getErrorCode() + " : " + 
									dbGenError.getErrorText());
				}
				else {
					List<String> eBT =  new ArrayList<String>();
					eBT.add(dbGenError.getErrorCode() + " : " + 
								dbGenError.getErrorText());
					errorsByTime.put(errorTime, eBT);
				}
				
			}
			// Printing errors with dates
			for (String time : errorsByTime.keySet()) {
				String title = "";
				String caption = "";
				List <String> ePerT = errorsByTime.get(time);
				String description = "";
				if (ePerT.size() == 1) {
					// Getting the Error and Error Message
					String[] error = ePerT.get(0).split(":", 2);
					title = error[0];
					caption = error[1];
				}
				else {
					title = "ORA-*";
					// Collating errortext for one error time
					for (String s : ePerT) {
						caption += s + "&lt;br/&gt;";						
					}
				}
				String imageName = "red-circle.png";
				// Each time group becomes one event element whose body is the caption, a single
				// error's text or the joined list.
				tlPrinter.write( 
				"<event start=\"" + time +"\" icon=\"" + imageName + "\" " +
				"title=\"" + title + "\">" + caption + "</event>\n");
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			egec.close();
		}
	}

	/**
	 * dumps all database general errors in xml format to the alert log xml file
	 */
	public static void dumpXml(){
		try {
			// FileWriter without append truncates the alert-log XML file, so this output replaces
			// whatever that file held.
			FileWriter wr = new FileWriter(Properties.alertlogXMLFile);
			BufferedWriter xmlPrinter = new BufferedWriter(wr);
			dumpXml(xmlPrinter);
			// The buffered writer is closed first so its content is flushed before the underlying
			// writer closes.
			xmlPrinter.close();
			wr.close();
		}	
		catch (Exception e ) {
			e.printStackTrace();
		}	
		
	}


	/**
	 * @param
	 * xmlPrinter : dumps the output from the code to the given stream
	 * 
	 */
	public static void dumpXml(BufferedWriter xmlPrinter){
		try {
			// The caller owns the writer; this method neither flushes nor closes it.
			xmlPrinter.write("<databasegeneralerrors>\n");
			dumpErrorsXml(xmlPrinter);
			xmlPrinter.write("</databasegeneralerrors>\n");
		}	
		catch (Exception e ) {
			e.printStackTrace();
		}	
	}
	

	/*
	 * Print all Database general Errors
	 */
	public static void printErrors() throws DatabaseException
	{
		
		
		DatabaseGeneralErrorDA dgeda = new DatabaseGeneralErrorDA();
		// This reads through DbManager's getAllEntities rather than opening the primary index
		// directly.
		EntityCursor<DatabaseGeneralError> egec = DbManager.getInstance().getAllEntities(DatabaseGeneralError.class).entities();
		try {
			for (DatabaseGeneralError dgea : egec){
				dgea.print();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			egec.close();
		}
	}
	
        /*

	 * Print all Database general Errors in XML format
	 * xmlPrinter : the filewriter to which output is written
	 */

	public static void dumpErrorsXml(BufferedWriter xmlPrinter) throws DatabaseException
	{
	// Errors are grouped into file elements by comparing each file name case-insensitively with
	// the previous one; "EMPTY" is a starting value that differs from real names.
	String lastFileName = "EMPTY" ;
	Boolean first = true ;
	DatabaseGeneralErrorDA dgeda = new DatabaseGeneralErrorDA();
	EntityCursor<DatabaseGeneralError> egec = DbManager.getInstance().getAllEntities(DatabaseGeneralError.class).entities();
	try {
	    for (DatabaseGeneralError dgea : egec){

		// Only consecutive errors are merged, so cursor order a, a, b gives two file elements,
		// while a, b, a gives three.
		if ( ! lastFileName.equalsIgnoreCase(dgea.getFileName() ))
		{
		    // The first flag suppresses a closing tag before the first file element is opened.
		    if ( first == false)
			xmlPrinter.write("</file>\n");
		    else
			first = false ;

		    lastFileName = dgea.getFileName();

		    xmlPrinter.write("<file name='"+lastFileName+"'>" + "\n" ) ;
		} 
		xmlPrinter.write(dgea.dumpXml());
	    }
	    // No file element is written when no errors are stored.
	    if ( first == false)
		xmlPrinter.write("</file>\n");

	}
	catch (Exception e) {
	    e.printStackTrace();
	    e.printStackTrace();
	}
	finally {
	       egec.close();
	    
	}
    }

	
	public static void main(String[] args){
            // Properties is initialised with a home directory before DbManager is obtained, then
            // errors are printed and the XML file is written.
            Properties.getInstance("C:"+File.separator+"tfa_home");
            DbManager dbman = DbManager.getInstance();
            DbGet dbget = dbman.getDbGet();
            handleAlertDbGeneralError.printAll();
            handleAlertDbGeneralError.dumpXml();

        }

}
