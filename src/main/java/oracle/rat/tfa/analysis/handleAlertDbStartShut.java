/*
 * Turns alert-log lines into stored instance startup and shutdown records, then reads those
 * records back to print them, write XML or build timeline event strings. run is called once per
 * log line, in time order, with the same hAlrtDbStartShut object for a file. That object carries
 * the state between calls: the found-startup and found-shutdown flags as "TRUE"/"FALSE" strings,
 * the file's first timestamp, and the last startup and shutdown stored. Records go to the store
 * reached through DbManager and the data accessors. The static methods only read that store, so
 * they are meaningful after the lines have been processed.
 */
package oracle.rat.tfa.analysis;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import oracle.rat.tfa.ClassWrapper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.analysis.Globals.hAlrtDbStartShut;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.InstanceShutdownDA;
import oracle.rat.tfa.db.DataAccessor.InstanceStartupDA;
import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.db.DbPut;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.entitykey.InstanceShutdownKey;
import oracle.rat.tfa.entity.entitykey.InstanceStartupKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

public class handleAlertDbStartShut extends ClassWrapper {


	/**
	 * Decides from the line text which event it is and stores records for it. A startup line can
	 * first close an open startup with a crash shutdown. A shutdown or termination line with no
	 * startup seen first creates a dummy startup at the file's first timestamp. Each shutdown is
	 * linked to a startup through that startup's time.
	 */
	@Override
	public void run(FileEntity FileEntityIn, DbPut dbPutIn, DbGet dbGetIn,
			String lineIn, Date inTimestamp, SearchString searchStringIn,
			hAlrtDbStartShut hADBSSIn) {


		String hostname = FileEntityIn.getHostname();
		String instance = FileEntityIn.getInstance();
		String database = FileEntityIn.getDatabase();
		if (hostname == null){
			hostname = "noHost";
		}
		if (instance == null){
			instance = "noInstance";
		}
		if (database == null){
			database = "noDatabase";
		}


		String fileName = FileEntityIn.getFileName();
		// Placeholder only: every path that stores a startup builds a new one first.
		InstanceStartup is = new InstanceStartup(fileName, inTimestamp, "FALSE");
		InstanceShutdown us = null;
		//If we see the first timestamp inside this file, save it in case this file shuts down without a startup
		if(hADBSSIn.getFirstTimestamp() == null) {
			// Set only once per state object, so it keeps the earliest timestamp passed in; dummy
			// startups and some crash records use it.
			hADBSSIn.setFirstTimestamp(inTimestamp);
		}
		try {

			Output.printTrace("foundShut : " + hADBSSIn.isShutdownFound(),3);
			Output.printTrace("foundStart : " + hADBSSIn.isStartupFound(),3);

			Output.printTrace(lineIn.toString(),2);
			if(lineIn.contains("Starting ORACLE instance")) {
				//If the last entry is a Startup and there is another startup coming, before a shutdown comes...
				//mark it as a crash
				if(hADBSSIn.isShutdownFound().equals("FALSE") && hADBSSIn.isStartupFound().equals("TRUE")){
					// Reached when a startup is already open and no shutdown has followed it. The
					// new startup's time becomes a crash shutdown of the previous startup, with an
					// empty process name and pid 0.
					String shutdownType="crash";
					us = new InstanceShutdown(fileName,inTimestamp,hADBSSIn.getStartup().getStartupTime(),shutdownType,"",0);
					Output.printTrace("Created Crash Shutdown: " + shutdownType + " -- " +inTimestamp.toString(),3);

					// Deletes this file's last stored shutdown if it has exactly this time and the
					// time is at least 7 days old. The record that follows then takes its place.
					replaceOldShutdown(inTimestamp, fileName);
					us.store();
					hADBSSIn.setShutdown(us);
					if (Global.printAllEntities ||  hADBSSIn.isPrintEntity() == true) {
						us.print();
					}
				}
				//If there was no shutdown in between and individual startups then mark the last found shutdown as crash
				if(hADBSSIn.isShutdownFound().equals("FALSE") && hADBSSIn.isStartupFound().equals("FALSE") && (hADBSSIn.getFirstTimestamp() != inTimestamp)){
						// Reached when both flags read FALSE and this line's Date is not the same
						// object as the stored first timestamp. Writes a dummy startup at the
						// first timestamp and a crash shutdown at this line that points back to
						// it.
						Output.print("Inside the loop where there is no startup or shutdown in hadbst : " + hADBSSIn.getFirstTimestamp() + " " + inTimestamp);
						String shutdownType="crash";
						us = new InstanceShutdown(fileName,inTimestamp,hADBSSIn.getFirstTimestamp(),shutdownType,null,0);
						is = new InstanceStartup(fileName, hADBSSIn.getFirstTimestamp(), "TRUE");
						is.store(DbManager.getInstance().getDbPut());
						Output.printTrace("Created Crash Shutdown: " + shutdownType + " -- " +inTimestamp.toString(),3);

						replaceOldShutdown(inTimestamp, fileName);
						us.store();
						hADBSSIn.setShutdown(us);
						if (Global.printAllEntities ||  hADBSSIn.isPrintEntity() == true) {
							us.print();
						}
				}
				String flag = "FALSE";
				// Marks an open startup, so that the next startup line is treated as following a
				// crash and the next shutdown line links to this startup.
				hADBSSIn.setFoundStartup("TRUE");
				hADBSSIn.setFoundShutdown("FALSE");
				is = new InstanceStartup(fileName, inTimestamp, flag);

				Output.printTrace("Found Startup: " + inTimestamp.toString(),3);

				replaceOldStartup(inTimestamp, fileName);

				// Startups are stored through the shared DbPut; shutdowns use their own store().
				is.store(DbManager.getInstance().getDbPut());
				hADBSSIn.setStartup(is);

				if (Global.printAllEntities ||  hADBSSIn.isPrintEntity() == true) {
					is.print();
				}
			}
			// The trailing space is part of the match.
			if(lineIn.contains("Shutting down instance ")) {
				// Set before the dummy check, so a later startup line sees a closed startup.
				hADBSSIn.setFoundShutdown("TRUE");
				//If there is no startup then make a dummy startup

				if(!hADBSSIn.isStartupFound().equals("TRUE")) {
					is = new InstanceStartup(fileName, hADBSSIn.getFirstTimestamp(), "TRUE");
					// Marked "TRUE" as a dummy, so the timeline code can tell it apart from a
					// startup seen in the log.
					Output.printTrace("Created Dummy Startup: " + hADBSSIn.getFirstTimestamp().toString(),3);

				    replaceOldStartup(inTimestamp, fileName);

					is.store(DbManager.getInstance().getDbPut());
					hADBSSIn.setStartup(is);

					if (Global.printAllEntities ||  hADBSSIn.isPrintEntity() == true) {
						is.print();
					}
				}
				// The first keyword found decides the type, and "immediate" is checked before
				// "abort". A line containing neither gives "normal".
				String shutdownType;
				if(lineIn.contains("immediate")) {
					shutdownType="immediate";
				} else if (lineIn.contains("abort")) {
					shutdownType="abort";
				} else {
					shutdownType="normal";
				}
				// The startup time comes from the last startup stored on the state, which is
				// either a real one or the dummy just created. User shutdowns record "USER" with
				// pid 0.
				us = new InstanceShutdown(fileName,inTimestamp,hADBSSIn.getStartup().getStartupTime(),shutdownType,"USER",0);

				Output.printTrace("Found Shutdown: " + shutdownType + " -- " +inTimestamp.toString(),3);

				replaceOldShutdown(inTimestamp, fileName);
				us.store();
				hADBSSIn.setShutdown(us);
				if (Global.printAllEntities ||  hADBSSIn.isPrintEntity() == true) {
					us.print();
				}

			}
			if(lineIn.contains("Instance terminated by USER")) {
				// For "Instance terminated by USER, pid = 1234", the name is the text before the
				// first comma ("USER"). The pid is everything after the first '=', trimmed
				// ("1234"). If that text is not all digits, Integer.valueOf throws and the outer
				// catch ends the handling of this line.
				String terminatedBy = lineIn.replace("Instance terminated by ","");
				String strpname = terminatedBy.substring(0, terminatedBy.indexOf(','));
				String strpid = lineIn.substring(lineIn.indexOf('=')+1, lineIn.length()).trim();
				Output.printTrace("strpid: " + strpid,4);
				Integer pid=Integer.valueOf(strpid);
				// see if a shutdown record was already found
				InstanceShutdownDA isda = new InstanceShutdownDA();
				// A shutdown is already recorded, so this line adds the terminating process to it.
				// The stored shutdown time, and so the key, stays the same.
				if(hADBSSIn.isShutdownFound().equals("TRUE")) {
					//Look up this record in the database
					InstanceShutdownKey isk = new InstanceShutdownKey(fileName,hADBSSIn.getShutdown().getShutdownTime());
					// Read back from the store by file name and shutdown time, so the update goes
					// to the persisted copy.
					us = isda.pIdx.get(isk);

					Output.printTrace("Updated abort record",4);
					us.setTerminatingProcessID(pid);
					us.setTerminatingProcessName(strpname);

					Output.printTrace("Saving Updated abort record",4);

					replaceOldShutdown(inTimestamp, fileName);
					us.store();
					hADBSSIn.setShutdown(us);
					if (Global.printAllEntities ||  hADBSSIn.isPrintEntity() == true) {
						us.print();
					}

				} else {
				//Shutdown was not found in this execution, so create a termination record
					hADBSSIn.setFoundShutdown("TRUE" );
					//If there is no startup then make a dummy startup

					if(hADBSSIn.isStartupFound().equals("FALSE")) {

						is = new InstanceStartup(fileName,hADBSSIn.getFirstTimestamp(),"TRUE");
						Output.printTrace("Created Dummy Startup: " + hADBSSIn.getFirstTimestamp().toString(),3);

					    replaceOldStartup(inTimestamp, fileName);

						is.store(DbManager.getInstance().getDbPut());
						hADBSSIn.setStartup(is);
						if (Global.printAllEntities ||  hADBSSIn.isPrintEntity() == true) {
							is.print();
						}
					}
					// No earlier shutdown exists, so the termination itself becomes the shutdown
					// record at this line's time. It is linked to the current startup, which may
					// be the dummy just made.
					String shutdownType = "termination";
					String terminatedBy2 = lineIn.replace("Instance terminated by ","");
					String strpname2 = terminatedBy2.substring(0, terminatedBy2.indexOf(','));
					String strpid2 = lineIn.substring(lineIn.indexOf('=')+1, lineIn.length()).trim();
					Output.printTrace("strpid: " + strpid2,4);
					Integer pid2 = Integer.valueOf(strpid2);
					us = new InstanceShutdown(fileName,inTimestamp,hADBSSIn.getStartup().getStartupTime(),shutdownType,strpname2,pid2);
					Output.printTrace("Found Instance Termination: " + shutdownType + " -by : " + strpname2 + " - " + inTimestamp.toString(),3);

					replaceOldShutdown(inTimestamp, fileName);
					us.store();
					hADBSSIn.setShutdown(us);
					if (Global.printAllEntities ||  hADBSSIn.isPrintEntity() == true) {
						us.print();
					}

				}
			}
			// Any "USER" anywhere in the line excludes it, so a line handled by the USER branch
			// above never reaches this block too.
			if(lineIn.contains("Instance terminated by ") && !lineIn.contains("USER")) {
				hADBSSIn.setFoundShutdown("TRUE");
				//If there is no startup then make a dummy startup

				if(!hADBSSIn.isStartupFound().equals("TRUE")) {

					is = new InstanceStartup(fileName,hADBSSIn.getFirstTimestamp(),"TRUE");
					Output.printTrace("Created Dummy Startup: " + hADBSSIn.getFirstTimestamp().toString(),3);

				    replaceOldStartup(inTimestamp, fileName);

					is.store(DbManager.getInstance().getDbPut());
					hADBSSIn.setStartup(is);
					if (Global.printAllEntities ||  hADBSSIn.isPrintEntity() == true) {
						is.print();
					}
				}
				String shutdownType = "termination";
				String terminatedBy = lineIn.replace("Instance terminated by ","");
				// Same parsing as the USER case: the name is before the first comma and the pid is
				// after the first '='.
				String strpname = terminatedBy.substring(0, terminatedBy.indexOf(','));
				String strpid = lineIn.substring(lineIn.indexOf('=')+1, lineIn.length()).trim();
				Output.printTrace("strpid: " + strpid,4);
				Integer pid = Integer.valueOf(strpid);
				us = new InstanceShutdown(fileName,inTimestamp,hADBSSIn.getStartup().getStartupTime(),shutdownType,strpname,pid);
				Output.printTrace("Found Instance Termination by non-USER: " + shutdownType + " -by : " + strpname + " - " + inTimestamp.toString(),3);

				replaceOldShutdown(inTimestamp, fileName);
				us.store();
				hADBSSIn.setShutdown(us);
				if (Global.printAllEntities ||  hADBSSIn.isPrintEntity() == true) {
					us.print();
				}

			}
		}
		catch (Exception ex) {
			// The failure is only printed, so flags and records changed earlier for this line stay
			// as they were when it happened.
			ex.printStackTrace();
		}
		//Done with shutdowns
	}


	/**
	 * Prints every stored startup, then every stored shutdown.
	 */
	public static void printAll() {

		printStartup();
		printShutdown();


	}

	public static void dumpXml(){
		// Sets up Properties with a home directory before its alertlogXMLFile path is read.
		Properties.getInstance("C:" + File.separator + "tfa_home");
		try {
			FileWriter fstream = new FileWriter(Properties.alertlogXMLFile);
			BufferedWriter xmloutstream = new BufferedWriter(fstream);
			// Only the startup section is written to this file.
			dumpStartXml(xmloutstream);
			// The BufferedWriter is closed first so its buffer is flushed into the FileWriter.
			xmloutstream.close();
			fstream.close();
	    } catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the per-file startup XML in startdb and startups elements. A write failure is printed
	 * and leaves the document unfinished.
	 */
	public static void dumpStartXml(BufferedWriter xml) {

	    try {
			xml.write("<startdb>" + "\n");
			xml.write("<startups>" + "\n");
			dumpStartupXml(xml);
			xml.write("</startups>" + "\n");
			xml.write("</startdb>" + "\n");

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Same wrapping as dumpStartXml, applied to the shutdown records.
	 */
	public static void dumpShutXml(BufferedWriter xml){
		   try {
				xml.write("<shutdb>" + "\n");
				xml.write("<shutdowns>" + "\n");
				dumpShutdownXml(xml);
				xml.write("</shutdowns>" + "\n");
				xml.write("</shutdb>" + "\n");

			}
			catch (Exception e) {
				e.printStackTrace();
			}
	}


	public static void printStartup() throws DatabaseException {

		Output.print("In printStartup");
		InstanceStartupDA isda = new InstanceStartupDA();

		// Prints the number of startup records before listing them.
		Output.print("aaa"+isda.pIdx.count());
		// The cursor is closed in finally, so it is released even if printing fails partway.
		EntityCursor<InstanceStartup> ecisda = DbManager.getInstance().getAllEntities(InstanceStartup.class).entities();

		try {
			for (InstanceStartup j : ecisda) {
				j.print();
			}
		}

		catch (Exception e) {e.printStackTrace(); }
		finally {ecisda.close();}

	}

	/**
	 * Same cursor handling as printStartup, for shutdown records.
	 */
	public static void printShutdown() throws DatabaseException {
		InstanceShutdownDA isda = new InstanceShutdownDA();
		EntityCursor<InstanceShutdown> ecisda = DbManager.getInstance().getAllEntities(InstanceShutdown.class).entities();

		try {
			for (InstanceShutdown j : ecisda) {
				j.print();
			}

		}

		catch (Exception e) {e.printStackTrace(); }
		finally {ecisda.close();}

	}


		/**
		 * Picks a random hue at full saturation and brightness.
		 */
		public static String generateHexColor() {
				 Random rand = new Random();

				 Color randColor = Color.getHSBColor(rand.nextFloat(),1f,1f);
				 // getRGB returns alpha in the top byte, so its hex form has 8 digits. Dropping
				 // the first two leaves RRGGBB. Pure red 0xFFFF0000 gives "ffff0000" and then
				 // "#FF0000".
				 return "#" + Integer.toHexString(randColor.getRGB()).substring(2).toUpperCase();
		}

		/**
		 * For each file with a date pattern and a track name, appends timeline events that run
		 * from the file's first time to its last time. Each startup-to-shutdown span gets an up
		 * icon. A gap from the file's start to the first real startup is drawn plain, and the span
		 * after the last shutdown gets a down icon. Every event ends with a comma, for the caller
		 * to wrap.
		 */
		public static void dumpSimileJSON(BufferedWriter xmloutstream , Map<String, String> fileName2TrackName, Map<String, Integer> availableTrackNames) {

			FileEntityDA fead = new FileEntityDA();
			EntityCursor<FileEntity> fecfe = fead.pIdx.entities();
			for (FileEntity fe : fecfe) {
				if(fe.getDatePattern() == null)
					continue;

				if (!fileName2TrackName.containsKey(fe.getFileName()))
					continue;

				//Sort the shutdowns first and keep in an array
				List<InstanceShutdown> sortediss = new ArrayList<InstanceShutdown>();
				// Shutdowns of this file, ordered by shutdown time.
				sortediss = getSortedShutdownsForFile(fe);
				InstanceStartup is = null;
				is = getIncompleteStartupForFile(fe);

				String JSONString = "";
				String key = fe.getFileName();
				String TrackName = fileName2TrackName.get(key);
				// The file name maps to a track name, and the track name maps to the number used
				// as trackNum.
				int TrackId = availableTrackNames.get(TrackName);
				Date fstamp = fe.getFirstTime();
				Date lstamp = fe.getLastTime();
				//Draw transparent span between startup and shutdown
				for (int i = 0; i < sortediss.size(); i++ ) {
					// A shutdown whose startup is not stored is drawn as after a dummy startup.
					InstanceStartupKey isk = new InstanceStartupKey(key,sortediss.get(i).getStartupTime());
					InstanceStartupDA isda = new InstanceStartupDA();
					InstanceStartup isup = null;
					// Null when no startup is stored under the shutdown's startup time.
					isup = isda.pIdx.get(isk);

					Date shutdown = sortediss.get(i).getShutdownTime();
					Output.print("shutdownTime : " + shutdown + " startupTime : " + sortediss.get(i).getStartupTime() + " instanceStartup : " + isup);
					Date startup = sortediss.get(i).getStartupTime();
					// The first shutdown either shows a real startup as a gap followed by an up
					// span, or is drawn as one plain span from the file's first time when its
					// startup is a dummy or missing.
					if( i == 0) {
						if(isup != null && isup.getDummyStartup().equals("FALSE")) {
							JSONString = JSONString + "{\"start\":\"" + fstamp + "\", \"end\":\"" + startup + "\", \"durationEvent\":true, \"trackNum\":\"" + TrackId + "\", \"title\":\"" + TrackName  + "\", \"caption\":\"" + TrackName  +"\"},";
							JSONString = JSONString  + "{\"start\":\"" + startup + "\", \"end\":\"" + shutdown + "\", \"durationEvent\":true, \"icon\":\"http://tfa-icons.example/tfaweb/icons/arrow-up-double-3.png\", \"trackNum\":\"" + TrackId + "\", \"title\":\"" + TrackName  + "\", \"caption\":\"" + TrackName  +"\"},";
						} else {
							Date fstamp1 = fe.getFirstTime();
							JSONString = JSONString + "{\"start\":\"" + fstamp1 + "\", \"end\":\"" + shutdown + "\", \"durationEvent\":true, \"trackNum\":\"" + TrackId + "\", \"title\":\"" + TrackName  + "\", \"caption\":\"" + TrackName  +"\"},";

						}
					} else if(i == sortediss.size()-1) {
						//Draw the span between the shutdown and the last timestamp only if there was no incomplete startup
						JSONString = JSONString + "{\"start\":\"" + startup + "\", \"end\":\"" + shutdown + "\", \"durationEvent\":true, \"icon\":\"http://tfa-icons.example/tfaweb/icons/arrow-up-double-3.png\", \"trackNum\":\"" + TrackId + "\", \"title\":\"" + TrackName  + "\", \"caption\":\"" + TrackName  +"\"},";
						// With an open startup the file ends on that startup's span instead,
						// written below.
						if(is == null) {
							JSONString = JSONString + "{\"start\":\"" + shutdown + "\", \"end\":\"" + lstamp + "\",";
							JSONString = JSONString + "\"durationEvent\":true, \"icon\":\"http://tfa-icons.example/tfaweb/icons/arrow-down-double-3.png\", \"trackNum\":\"";
							JSONString = JSONString + TrackId + "\", \"title\":\"" + TrackName + "\", \"caption\":\"" + TrackName +"\"},";
						}
					} else {
						// Middle shutdowns draw only their own startup-to-shutdown span.
						JSONString = JSONString + "{\"start\":\"" + startup + "\", \"end\":\"" + shutdown + "\", \"durationEvent\":true, \"icon\":\"http://tfa-icons.example/tfaweb/icons/arrow-up-double-3.png\", \"trackNum\":\"" + TrackId + "\", \"title\":\"" + TrackName  + "\", \"caption\":\"" + TrackName  +"\"},";
					}
				}
				// An open startup runs to the file's last time. With no shutdowns at all, the time
				// before it is drawn first as a plain span.
				if(is != null) {
					Output.print("Incomplete startup time :  " +  is.getStartupTime());
					if( sortediss.size() == 0) {
						JSONString = JSONString + "{\"start\":\"" + fstamp + "\", \"end\":\"" + is.getStartupTime() + "\", \"durationEvent\":true, \"trackNum\":\"" + TrackId + "\", \"title\":\"" + TrackName  + "\", \"caption\":\"" + TrackName  +"\"},";
					}
					JSONString = JSONString + "{\"start\":\"" + is.getStartupTime() + "\", \"end\":\"" + lstamp + "\", \"durationEvent\":true, \"icon\":\"http://tfa-icons.example/tfaweb/icons/arrow-up-double-3.png\", \"trackNum\":\"" + TrackId + "\", \"title\":\"" + TrackName  + "\", \"caption\":\"" + TrackName  +"\"},";
				}
				// A file with neither shutdowns nor an open startup gets one plain span over its
				// whole time range.
				if( sortediss.size() == 0 && is == null) {
					JSONString = JSONString + "{\"start\":\"" + fstamp + "\", \"end\":\"" + lstamp + "\", \"durationEvent\":true, \"trackNum\":\"" + TrackId + "\", \"title\":\"" + TrackName  + "\", \"caption\":\"" + TrackName  +"\"},";
				}

				try {
					// Written once per file; a write error is printed and the next file is still
					// processed.
					xmloutstream.write(JSONString);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			fecfe.close();

		}

		/**
		 * Works in two passes over the store. The first assigns track numbers from 1, in the order
		 * file names first appear among the shutdowns, and writes one span per shutdown. The
		 * second writes a span to the file's last time for each real startup that no shutdown
		 * references by startup time.
		 */
		public static void dumpSimileXml(BufferedWriter xmloutstream){

			EntityStore estGlobalStartup = DbManager.getInstance().getEntityStore();
			PrimaryIndex<InstanceShutdownKey, InstanceShutdown> pIdxGlobalShutdown = estGlobalStartup.getPrimaryIndex(
				    InstanceShutdownKey.class, InstanceShutdown.class);

			PrimaryIndex<InstanceStartupKey, InstanceStartup> pIdxGlobalStartup = estGlobalStartup.getPrimaryIndex(
				    InstanceStartupKey.class, InstanceStartup.class);

			EntityCursor<InstanceShutdown> ecipidxShutdown = pIdxGlobalShutdown.entities();
			EntityCursor<InstanceStartup> ecipidxStartup = pIdxGlobalStartup.entities();


			//Loop through all the shutdown entries in the db:

			Map<String, String> fileName2TrackName = new HashMap<String, String>();
			int lastGivenTrackId = 1;
			for (InstanceShutdown  is : ecipidxShutdown) {
				Date startTimestamp = is.getStartupTime();
				Date endTimestamp = is.getShutdownTime();
				String key          = is.getFileName();



				String TrackName    = "";
				String JSONString = "";
				String TrackId;
				if(fileName2TrackName.containsKey(key)) {
					 TrackId = fileName2TrackName.get(key);
				} else {
					 //Assign each file a new track name
					 TrackId = new Integer(lastGivenTrackId).toString();
					 lastGivenTrackId++;
					 fileName2TrackName.put (key, TrackId);
					 }
				System.out.println ("fileName : " + key + " shutdown = " + endTimestamp + " startup = " + startTimestamp + " isdummy = " + startTimestamp.equals(endTimestamp));
				// Equal startup and shutdown times are drawn only when the startup is a dummy.
				// Otherwise this record writes an empty string.
				if(startTimestamp.equals(endTimestamp)) {
					InstanceStartupKey isk = new InstanceStartupKey(key,startTimestamp);
					InstanceStartup isup = pIdxGlobalStartup.get(isk);
					if (isup.getDummyStartup().equals("TRUE")) {
						String fileName = key;
						FileEntity ent = estGlobalStartup.getPrimaryIndex(String.class,FileEntity.class).get(fileName);
						Date timeStamp = ent.getFirstTime();
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(timeStamp);
						// The dummy startup is shown as a 5-minute blue span from the file's first
						// time. For a first time of 10:00 that is 10:00 to 10:05, followed by a
						// span from 10:05 to the shutdown.
						calendar.add(Calendar.MINUTE, 5);
						JSONString =  "{\"start\":\"" + timeStamp + "\", \"end\":\"" + calendar.getTime() + "\", \"durationEvent\":true, \"trackNum\":\"" + TrackId + "\", \"color\":\"" + "blue" + "\", \"title\":\"" + key + "\", \"caption\":\"" + key  +"\"},";
						JSONString = JSONString  + "{\"start\":\"" + calendar.getTime() + "\", \"end\":\"" + endTimestamp + "\", \"durationEvent\":true, \"trackNum\":\"" + TrackId + "\", \"title\":\"" + key + "\", \"caption\":\"" + key  +"\"},";
					}
				} else {
					JSONString = JSONString + "{\"start\":\"" + startTimestamp + "\", \"end\":\"" + endTimestamp + "\", \"durationEvent\":true, \"trackNum\":\"" + TrackId + "\", \"title\":\"" + key + "\", \"caption\":\"" + key  +"\"},";
				}

				try {
					xmloutstream.write(JSONString);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Closed here because the second pass opens a fresh shutdown cursor for each startup.
			ecipidxShutdown.close();

			//Now draw the startups for which there are no corresponding shutdowns
			for (InstanceStartup  isp : ecipidxStartup) {
				Date startTimestamp = isp.getStartupTime();
				String fileName = isp.getFileName();
				int startupMatchedUp = 0;
				System.out.println ("startup = " + startTimestamp  + "isdummy = " + isp.getDummyStartup().equals("FALSE"));
				if (isp.getDummyStartup().equals("FALSE")) {
					// A cursor iterator resumes from the cursor's position, so open a fresh one for each startup
					ecipidxShutdown = pIdxGlobalShutdown.entities();
					for (InstanceShutdown  is : ecipidxShutdown) {
						 // Matching is by startup time alone, across the shutdowns of every file.
						 if (is.getStartupTime().equals(startTimestamp)){
							 startupMatchedUp = 1;
						 }

					}
					ecipidxShutdown.close();
					if (startupMatchedUp == 0 ){
						//There is no matching shutdown
						FileEntity ent = estGlobalStartup.getPrimaryIndex(String.class,FileEntity.class).get(fileName);
						Date lastTimeStamp = ent.getLastTime();
						// Reuses the track number given to this file in the first pass.
						String TrackId = fileName2TrackName.get(fileName);
						String JSONString = "{\"start\":\"" + startTimestamp + "\", \"end\":\"" + lastTimeStamp + "\", \"durationEvent\":true, \"trackNum\":\"" + TrackId + "\", \"title\":\"" + fileName + "\", \"caption\":\"" + fileName  +"\"},";
						try {
							xmloutstream.write(JSONString);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}
			}
			ecipidxStartup.close();
		}

		/**
		 * Gives each file a track number from 1 and a random color, both in the order the file
		 * first appears among the shutdowns. Each shutdown then writes its own event text through
		 * dumpSimileData. Colors change from run to run.
		 */
		public static void dumpShutdownSimileXml(BufferedWriter xmloutstream){

			EntityStore estGlobalShutdown = DbManager.getInstance().getEntityStore();
			InstanceShutdownDA isda = new InstanceShutdownDA();
			EntityCursor<InstanceShutdown> ecipidx = estGlobalShutdown.getPrimaryIndex(
				    InstanceShutdownKey.class, InstanceShutdown.class).entities();

			//Loop through all the entries in the db
			Map<String, String> fileName2TrackName = new HashMap<String, String>();
			Map<String, String> trackColor = new HashMap<String, String>();
			int lastGivenTrackId = 1;
			String fileNameOld = null;
			String fileNametemp = null;
			String TrackName = null;
			String fileName = null;
			String TrackColor = null;

			try {
				for (InstanceShutdown  is : ecipidx) {
					if (fileName == null) {
						fileName = is.getFileName();
					} else {
						fileName = is.getFileName();
					}

					String JSONString = "";
					String TrackIdtemp;
					if(fileName2TrackName.containsKey(fileName)) {
						 TrackIdtemp = fileName2TrackName.get(fileName);
					} else {
						 //Assign each file a new track name
						 TrackIdtemp = new Integer(lastGivenTrackId).toString();
						 fileName2TrackName.put (fileName, TrackIdtemp);
						 lastGivenTrackId++;
						 }

					if(trackColor.containsKey(fileName)) {
						TrackColor = trackColor.get(fileName);
					} else {
						// Chosen once per file, so all of that file's shutdowns share a color.
						TrackColor = generateHexColor();
						trackColor.put(fileName, TrackColor);
					}
					System.out.println("SIMILE --->>> " + fileName  + " " + TrackIdtemp + " " + TrackColor);
					JSONString = is.dumpSimileData(TrackIdtemp,fileName,TrackColor);

					// An IOException here is caught outside the loop, so the remaining shutdowns
					// are skipped. The cursor is still closed in finally.
					xmloutstream.write(JSONString);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {ecipidx.close();
			System.out.println("tracks --->>> " + fileName2TrackName);
			}


		}

	/**
	 * Writes one file element per run of equal file names, compared ignoring case. This relies on
	 * one file's records arriving together. An empty store writes no file element.
	 */
	public static void dumpStartupXml(BufferedWriter xmloutstream) throws DatabaseException {

		InstanceStartupDA isda = new InstanceStartupDA();
		String fname = "EMPTY";
		// True until the first file element opens. It decides whether a closing tag must come
		// before the next opening tag, and whether one is needed at the end.
		Boolean initialLoop = true;
		EntityCursor<InstanceStartup> ecipidx = isda.pIdx.entities();

		try {
			for(InstanceStartup is : ecipidx) {
				if(!fname.equalsIgnoreCase(is.getFileName())){
					if(initialLoop==false){
						xmloutstream.write("</file>"+"\n");
					}
					else {
						initialLoop = false;
					}
					fname = is.getFileName();
					xmloutstream.write("<file name='"+fname+"'>"+"\n");
				}

				// Each record's own XML goes inside the current file element.
				xmloutstream.write(is.dumpXml());
			}
			if(initialLoop==false){
				xmloutstream.write("</file>"+"\n");
			}
		}
		catch (Exception ex) {
				ex.printStackTrace();
		}
		finally {
			// Close the cursor before exit.
			ecipidx.close();
			}

	}

	/**
	 * Groups shutdown records into file elements in the same way as dumpStartupXml, with a closing
	 * tag at each change of file name and once at the end.
	 */
	public static void dumpShutdownXml(BufferedWriter xmloutstream) throws DatabaseException {

		InstanceShutdownDA isda = new InstanceShutdownDA();
		String fname = "EMPTY";
		Boolean initialLoop = true;
		EntityCursor<InstanceShutdown> ecipidx = isda.pIdx.entities();

		try {
			for(InstanceShutdown is : ecipidx) {
				Output.printTrace("fileName         : " + fname,3);
				Output.printTrace("fileName from DB : " + is.getFileName(),3);

				if(!fname.equalsIgnoreCase(is.getFileName())){
					if(initialLoop==false){
						xmloutstream.write("</file>"+"\n");
					}
					else {
						initialLoop = false;
					}
					fname = is.getFileName();
					xmloutstream.write("<file name='"+fname+"'>"+"\n");
				}

				xmloutstream.write(is.dumpXml());

			}
			if(initialLoop==false){
				xmloutstream.write("</file>"+"\n");
			}
		}
		catch (Exception ex) {
				ex.printStackTrace();
		}
		finally {
			// Close the cursor before exit.
			ecipidx.close();
			}

	}

    /**
     * Prints all records and then writes the startup XML, using a fixed home directory.
     */
    public static void main(String[] args) {
		Properties.getInstance("C:" + File.separator + "tfa_home");
		printAll();
		dumpXml();
    }

    /**
     * Collects the shutdowns whose key file name equals this file's name, ignoring case, and sorts
     * their times. Each record is then inserted at the index of its own time in that sorted list.
     */
    private static List<InstanceShutdown> getSortedShutdownsForFile(FileEntity FileEntityIn) {
    	String fn = FileEntityIn.getFileName();
    	InstanceShutdownDA isda = new InstanceShutdownDA();
    	List<Date> sorteddates = new ArrayList<Date>();
    	List<InstanceShutdown> unsortedtis = new ArrayList<InstanceShutdown>();
    	List<InstanceShutdown>sortedtis = new ArrayList<InstanceShutdown>();
    	EntityCursor<InstanceShutdown> ecipidx = isda.pIdx.entities();
    	//Find all instances of shutdown for this file and save the dates of all the sorted shutdowns
    	for (InstanceShutdown  is : ecipidx) {
    		if(fn.equalsIgnoreCase(is.getKey().getFileName())){
    			sorteddates.add(is.getShutdownTime());
    			unsortedtis.add(is);
    			}
    	}
    	ecipidx.close();
    	Collections.sort(sorteddates);
    	for(InstanceShutdown isi : unsortedtis) {
			int index = sorteddates.indexOf(isi.getShutdownTime());
			sortedtis.add(index,isi);
		}
    	return sortedtis;
    }

    /**
     * For each non-dummy startup whose file name matches exactly, scans all stored shutdowns for
     * one with the same startup time. Returns the last unmatched startup in cursor order, or null
     * if there is none.
     */
    private static InstanceStartup getIncompleteStartupForFile(FileEntity FileEntityIn) {
    	InstanceStartup rs = null;

    	String fn = FileEntityIn.getFileName();
    	InstanceStartupDA isda = new InstanceStartupDA();
    	EntityCursor<InstanceStartup> ecipidx = isda.pIdx.entities();
    	//Find the non-dummy startups of this file that have no corresponding shutdown
    	for (InstanceStartup  is : ecipidx) {
    		int matchedupstartup = 0;
    		if(fn.equals(is.getKey().getFileName()) && is.getDummyStartup().equals("FALSE")){

    	    	InstanceShutdownDA idsda = new InstanceShutdownDA();
    			// A fresh cursor for each startup, closed after the scan.
    			EntityCursor<InstanceShutdown> dipidx = idsda.pIdx.entities();
    			//Look for a shutdown that belongs to this startup
    			for (InstanceShutdown  ds : dipidx) {
    		    		if(ds.getStartupTime().equals(is.getStartupTime())){
    		    			matchedupstartup = 1;
    			    			}
    			}
    			dipidx.close();
    			if(matchedupstartup == 0) {
    				//This is a startup that was not shutdown
    				rs = is;
    			}

    		}
    	}
    	ecipidx.close();
    	return rs;
    }

    /**
     * Numbers the files that have a date pattern from 1, in cursor order. A file name seen again
     * keeps its first number.
     */
    public static Map<String, Integer> getSimileTracks() {

    	//Loop through all the entries in the db

		Map<String, Integer> availableTrackNames = new HashMap<String, Integer>();

		int lastGivenTrackId = 1;


		FileEntityDA fead = new FileEntityDA();
		EntityCursor<FileEntity> fecfe = fead.pIdx.entities();
		for (FileEntity fe : fecfe) {
			if(fe.getDatePattern() == null)
				continue;
			String key = fe.getFileName();
			if(availableTrackNames.containsKey(key)) {
				continue;
			} else {
					//Assign each file a new track name
					availableTrackNames.put (key, lastGivenTrackId);
					lastGivenTrackId++;
				 }


		}

		fecfe.close();

		return availableTrackNames;

	}

	/**
	 * Acts only on timestamps in the past by at least 604800 seconds (7 days). Example: 8 days
	 * back is 691200 s, so the file's last stored startup is deleted if it has this same time;
	 * exactly 604800 s also deletes. Earlier startups of the file are kept. Timestamps in the
	 * future or less than 7 days old change nothing.
	 */
	public void replaceOldStartup(Date timestamp, String fileName) {

		Calendar cal = Calendar.getInstance();
		Date today = cal.getTime();

		if (today.after(timestamp)){   //Check that this startup timestamp is not in the future
			long diff = today.getTime() - timestamp.getTime();
			long ageSeconds =diff/1000;
			if (ageSeconds < 604800) {  //Nothing to replace if this startup timestamp is less than 7 days (604800 seconds) old
				return;
			}
			// Only the most recent stored startup of the file is compared, and it is deleted only
			// if its time equals this one exactly.
			InstanceStartup oldStartup = InstanceStartup.getLastStartup(fileName);
			if(oldStartup != null && timestamp.equals(oldStartup.getStartupTime()))
				InstanceStartup.deleteStartup(oldStartup);
		}

	}


	/**
	 * Same age and time rule as replaceOldStartup, applied to the file's last stored shutdown.
	 */
	public void replaceOldShutdown(Date timestamp, String fileName) {
		Calendar cal = Calendar.getInstance();
		Date today = cal.getTime();

		if (today.after(timestamp)){   //Check that this shutdown timestamp is not in the future
			long diff = today.getTime() - timestamp.getTime();
			long ageSeconds =diff/1000;
			if (ageSeconds < 604800) {  //Nothing to replace if this shutdown timestamp is less than 7 days (604800 seconds) old
				return;
			}
			// Only the most recent stored shutdown of the file is compared, and it is deleted only
			// on an exact time match.
			InstanceShutdown oldShutdown = InstanceShutdown.getLastShutdown(fileName);
			if(oldShutdown != null && timestamp.equals(oldShutdown.getShutdownTime()))
				InstanceShutdown.deleteShutdown(oldShutdown);
		}

	}

}
