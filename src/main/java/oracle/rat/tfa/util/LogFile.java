package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import oracle.rat.tfa.analysis.Globals.Global;

public class LogFile {

	/**
	 * Appends to Properties.logFile. Once that file exceeds the max size, this write and later
	 * ones go to a new dated name, and a purge thread is started.
	 */
	public static void writeLog(String logMsg) {
		try {
			String NEWLINE = System.getProperty("line.separator");
			String logFileName = Properties.logFile;
			
			File l = new File(logFileName);
			
			// The size is checked before writing, so a file can pass the limit by one message.
			if ( l.exists()  && (l.length() ) > Properties.getMaxLogSize())
			{
				logFileName = Properties.logDir + File.separator + "tfa." +  Properties.getCurrentDate() + ".log";
				Properties.logFile = logFileName;
				// call purge TFA logs thread
				new PurgeTFALogs().start();
			}
			
			FileOutputStream outFile = new FileOutputStream(logFileName, true);
			outFile.write( (Properties.getLogTime() + "  " + logMsg + NEWLINE).getBytes());
			outFile.close();
		} catch(Exception e) { 
			e.printStackTrace();
			
		}
	}
	
	/**
	 * Copies the last 10 lines of the log to pw via an external tail; a null pw does nothing.
	 */
	public static void printLog(PrintWriter pw) {
		 
		if (pw != null)
		{
		
		
			try {
		
				File f = new File(Properties.getInstance().logFile);
				
				if (f.exists() && f.isFile())
				{
					Process p = Runtime.getRuntime().exec("tail -10 " + f.getAbsolutePath());
					BufferedReader bre = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line = null;
					
					while ((line = bre.readLine()) != null )
					{
						pw.println(line);
					}
					bre.close();
					
				}
				
			} catch(Exception e) { 
				e.printStackTrace();
				
			}
			
		}
		
	}
	
	/**
	 * Relays tail -f output to pw until the stream ends or pw fails, e.g. when the client is gone,
	 * blocking the calling thread; then tail is stopped. The command is logged even when pw is null.
	 */
	public static void tailLog(PrintWriter pw) {
		
		String command = "tail -f " + Properties.getInstance().logFile;
		Output.print("Executing : " + command);
		
		if (pw != null)
		{
			pw.println ("Executing command : " + command);
		
			try {
		
				File f = new File(Properties.getInstance().logFile);
				
				if (f.exists() && f.isFile())
				{
					Process p = Runtime.getRuntime().exec("tail -f " + f.getAbsolutePath());
					BufferedReader bre = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line = null;
					
					while ((line = bre.readLine()) != null && !pw.checkError())
					{
						// offline mode logs to the tailed file, so relayed lines are not logged again
						if (!Global.offlineMode)
							Output.print("line ----> " + line);
						pw.println(line);
					}
					bre.close();
					p.destroy();
					
				}
				
			} catch(Exception e) { 
				e.printStackTrace();
				
			}
		}		
	}
}
