package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GetFolderSize {
	/**
	 * Counters accumulate across getFileSize calls on the same instance.
	 */
	int totalFolder = 0;
	int totalFile = 0;

	// return the size in KB
	public long getAvailableDirSize(String newFoldername) {
		// Stays -1 when the folder does not exist or the command gives no output line.
		long size = -1;
		File newFolder = new File(newFoldername);

		if (newFolder.exists()) {
			// quote the path so the shell treats it as a single literal argument
			String quotedFoldername = "'" + newFoldername.replace("'", "'\\''") + "'";
			String cmd = "df -Pk " + quotedFoldername + " | awk '{ print $4 }'";
			// Solaris uses plain df -k. Column 4 is the available space in 1024-byte blocks.
			if (Properties.getInstance().isSolaris()) {
				cmd = "df -k " + quotedFoldername + " | awk '{ print $4 }'";
			}
			try {
				Process p = Runtime.getRuntime().exec(
						new String[] { "/bin/sh", "-c", cmd });
				// Output is drained before waitFor, so the child cannot block on a full pipe.
				size = handleStream(p.getInputStream());
				p.waitFor();
				p.destroy();
			} catch (Exception e) {
				Output.print("GetFolderSize : Exception encountered in executing command to get available space in "
						+ newFoldername);
			}
		}

		return size;
	}

	private long handleStream(InputStream is) {
		String line = null;
		long sizeofdir = -1;

		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		try {
			// With df's two-line output, the condition consumes the header and the body keeps the
			// data line. A non-numeric line makes parseLong throw, and the caller's catch leaves
			// -1.
			while (br.readLine() != null) {
				line = br.readLine(); // read the second line
			}
			br.close();
		} catch (IOException e) {

			Output.print("GetFolderSize : Exception in processing maxDirectorySize");
		}
		if (line != null) {
			sizeofdir = Long.parseLong(line);
		}
		return sizeofdir;

	} 
	
	/**
	 * Recursive total of file lengths in bytes, not KB. A folder that cannot be read, for which
	 * listFiles gives null, counts as empty.
	 */
	public long getFileSize(File folder) {
		totalFolder = totalFolder + 1;
		long foldersize = 0;

		File[] filelist = folder.listFiles();
		int filecount = filelist == null ? 0 : filelist.length;
		for (int i = 0; i < filecount; i++) {
			if (filelist[i].isDirectory()) {
				foldersize = foldersize + getFileSize(filelist[i]);
			} else {
				totalFile = totalFile + 1;
				foldersize += filelist[i].length();
			}
		}
		return foldersize;
	}

	public int getTotalFolder() {
		return totalFolder;
	}

	public int getTotalFile() {
		return totalFile;
	}

}
