/*
 * Deletes the oldest log files whose names start with tfa. from the log directory until only
 * getMaxLogCount of them remain, ordering them by last-modified time. LogFile.writeLog starts this
 * thread each time it rolls over to a new log file.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class PurgeTFALogs extends Thread{
	
	PurgeTFALogs() {
		
	}
	
	public void run() {
		File f = new File(Properties.logDir);
		this.setName("PurgeTFALog");
		
		if ( f.exists() )
		{
			File[] files = f.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if (name.startsWith("tfa."))
						return true;
					else return false;
			    }
			});
			
			if (files.length > Properties.getMaxLogCount())
			{
				// Ascending modification time puts the oldest files first.
				Arrays.sort(files, new Comparator<File>() {
					public int compare(File f1, File f2) {
						return Long.valueOf(f1.lastModified()).compareTo(
								f2.lastModified());
					}
				});
				// purge records
				int toDel = files.length - Properties.getMaxLogCount() ;
				
				// With 12 files and a limit of 10, toDel is 2, so the two least recently modified
				// files are deleted.
				for (int i=0; i< toDel; i++)
				{
					if( files[i].delete())
					{ 
						Output.print("Removing TFA Log " + files[i]);
					} else {
						Output.print("Unable to remove TFA Log " + files[i]);
					}
				}
				
			}
		}
	}
}
