/*
 * Sends diagnostic messages either to standard output or to the log file. In offline mode print
 * routes the message through LogFile.writeLog; otherwise it writes a console line stamped with
 * time and thread name and id. The printTrace overloads filter by trace level, globally or per
 * category, and tag messages by severity before writing them to the log file.
 */
package oracle.rat.tfa.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import oracle.rat.tfa.analysis.Globals.Global;

public class Output {

	/**
	 * Private and never reassigned in this class, so print always gets past this check.
	 */
	private static Boolean tracingOn = true;

	public static void print(String msg) {
		
		if (tracingOn) {
			if (Global.offlineMode) {
					
				String message = Thread.currentThread().getName() + " "
						+ msg;
				LogFile.writeLog("OFFLINE : " + message);
			} else {
				// Console timestamps carry milliseconds.
				DateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss.SSS");
				if (Properties.timezone != null)
					format.setTimeZone(TimeZone.getTimeZone(Properties.timezone));
		
				Date now = new Date();
				System.out.println(format.format(now) + "  ["
						+ Thread.currentThread().getName() + "-"
						+ Thread.currentThread().getId() + "] " + msg);
			}
		}
	}

	/**
	 * Writes only when global tracing is on and level is at most Global.traceLevel; a traceLevel
	 * of 3 admits levels 1 to 3. Level 1 is tagged ERROR, 2 WARNING, 3 and 4 MESSAGE, and any
	 * other level writes nothing.
	 */
	public static void printTrace(String msg, Integer level) {
		if (Global.tracingOn) {
			if (Global.traceLevel >= level) {
				// The bracket before the thread name comes from the tag string, giving for example
				// [ERROR] [main] text.
				String message = Thread.currentThread().getName() + "] " + msg;
				if (level == 1)
					LogFile.writeLog( "[ERROR] [" + message );
				if (level == 2)
					LogFile.writeLog( "[WARNING] [" + message );
				if (level == 3)
					LogFile.writeLog( "[MESSAGE] [" + message );
				if (level == 4)
					LogFile.writeLog( "[MESSAGE] [" + message );
				
				
			}
		}
	}

	public static void printTrace(String msg, String category, Integer level) {
		if (Global.tracingOn) {
			
			String message = null;
			
			// Level 1 is written for every category whatever that category's level, and without
			// the thread name.
			if (level == 1) {
				LogFile.writeLog( "[ERROR] [" + msg );
			} else if (category.equalsIgnoreCase("INVENTORY") && Global.getInventorytraceLevel() >= level) {
				message = Thread.currentThread().getName() + "] " + msg;
				
				if (level == 2) {
					LogFile.writeLog( "[WARNING] [" + message );
				} else {
					LogFile.writeLog( "[MESSAGE] [" + message );
				}
				
			} else if (category.equalsIgnoreCase("COLLECT") && Global.getCollectiontraceLevel() >= level) {
				message = Thread.currentThread().getName() + "] " + msg;
				
				if (level == 2) {
					LogFile.writeLog( "[WARNING] [" + message );
				} else {
					LogFile.writeLog( "[MESSAGE] [" + message );
				}
			} else if (category.equalsIgnoreCase("SCAN") && Global.getScantraceLevel() >= level) {
				message = Thread.currentThread().getName() + "] " + msg;
				
				if (level == 2) {
					LogFile.writeLog( "[WARNING] [" + message );
				} else {
					LogFile.writeLog( "[MESSAGE] [" + message );
				}
				
			} else if (category.equalsIgnoreCase("OTHER") && Global.getOthertraceLevel() >= level) {
				message = Thread.currentThread().getName() + "] " + msg;
				if (level == 2) {
					LogFile.writeLog( "[WARNING] [" + message);
				} else {
					LogFile.writeLog( "[MESSAGE] [" + message);
				}
				
			}
		}
	}
}
