/*
 * Writes timestamped lines to a diagnostic collection log. startLog overwrites the file with one
 * line to open a run, and writeLog appends each later line. Both use the given path or, when it is
 * null, the configured diagcollectFile, so calling startLog first gives each run a fresh file.
 */
package oracle.rat.tfa.util;

import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DiagcollectLog {

	public static void startLog(String logMsg, String printDiagnosisFile) {

		String diagnosisFile = "";
		
		if(printDiagnosisFile != null)
			diagnosisFile = printDiagnosisFile;
		else	
			diagnosisFile = Properties.getInstance().diagcollectFile;
		
		try {
			String NEWLINE = System.getProperty("line.separator");
			// The pattern gives year/month/day, 24-hour time and a zone abbreviation. The zone is
			// Properties.timezone when set, otherwise the JVM default.
			DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");
			if (Properties.timezone != null)
				format.setTimeZone(TimeZone.getTimeZone(Properties.timezone));
			Date now = new Date();
			// false truncates, so any content from an earlier run is discarded.
			FileOutputStream outFile = new FileOutputStream(diagnosisFile,
					false);
			outFile.write((format.format(now) + " : " + logMsg + NEWLINE)
					.getBytes());
			outFile.close();
		} catch (Exception e) {
			// Failures are only reported, never thrown, so the caller carries on without the log
			// line.
			Output.print("Exception in starting log for new diagcollection run "
					+ e.getMessage() );
		}
	}

	public static void writeLog(String logMsg, String printDiagnosisFile) {

		String diagnosisFile = "";
		
		if(printDiagnosisFile != null)
			diagnosisFile = printDiagnosisFile;
		else	
			diagnosisFile = Properties.getInstance().diagcollectFile;
		
		try {
			String NEWLINE = System.getProperty("line.separator");
			DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");
			if (Properties.timezone != null)
				format.setTimeZone(TimeZone.getTimeZone(Properties.timezone));
			Date now = new Date();
			// true appends, and the file is created if it does not exist.
			FileOutputStream outFile = new FileOutputStream(diagnosisFile, true);
			outFile.write((format.format(now) + " : " + logMsg + NEWLINE).getBytes());
			outFile.close();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}
}
