/*
 * Reads the last lines of text files and decides whether a file is text. tail walks backwards
 * through a RandomAccessFile in fixed-size windows. It hands each window to parseLinesFromLast,
 * which adds lines newest-first to one Vector shared across windows. isValidASCII and
 * getCurrentPosition keep windows from running past characters outside 1..254. isAsciiText accepts
 * a file by name pattern or by counting control bytes at its start.
 */
package oracle.rat.tfa.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class FileHelper {
	
	/**
	 * Uses a 10000-byte window.
	 */
	public static Vector tail( String file, int lines) {
	    return tail(file, lines, 10000 );
	}
	
	public static boolean parseLinesFromLast(byte[] buffer, int lines, Vector result) {
		String str = new String(buffer);
		StringBuffer b = new StringBuffer(str);
		String revStr = b.reverse().toString();
		
		StringTokenizer tkz = new StringTokenizer(revStr, "\n");
		
		while(tkz.hasMoreTokens()) {
			String line = tkz.nextToken();
			b = new StringBuffer(line);
			line = b.reverse().toString();
			result.add(line);
			if (result.size() == lines) { return true; }
		}
		
		return false;
	}
	
	/**
	 * Returns up to lines lines, newest first, or null when the file cannot be opened or reading
	 * fails.
	 */
	public static Vector tail( String file, int lines, int buffer) {
	    try {
	    	RandomAccessFile fileHandler = null; 
			try{
				fileHandler = new RandomAccessFile( file, "r" );
			} catch(Exception e) {
	    		Output.print("Cannot read file " + file);
	    		return null;
	    	}
	   
	        // Each window covers [filePointer - buffer, filePointer), so the file's final byte,
	        // typically its last newline, is never read. An empty file gives -1.
	        long fileLength = fileHandler.length() - 1;
	       
	       
	        Vector result = new Vector();
	        int linesTotal = 0;
	        long filePointer = fileLength;
	        
	        // Loops only while a whole window fits above offset 0; the remaining head of the file
	        // is read in one piece below.
	        while(filePointer - buffer > 0) {
	        	fileHandler.seek(filePointer - buffer);
	        	byte[] buf = new byte[buffer];
	        	fileHandler.readFully(buf);
	        	
	        	if (! FileHelper.isValidASCII(buf)) {
	        		// This is the count of valid characters before the first invalid one. The new
	        		// filePointer is the window start plus that count, so the next window ends
	        		// just before the bad byte. With filePointer 50000, buffer 10000 and a bad
	        		// byte at index 300, filePointer becomes 40300.
	        		long currentPos = FileHelper.getCurrentPosition(buf);
	        		filePointer = filePointer - (buffer - currentPos);
	        	} else if (FileHelper.parseLinesFromLast(buf, lines, result) ) {
	    			break;
	    		} else {
	    			// didn't get lines as requested on this buffer size
	    			// remove the last item in result, as it may be a incomplete line,
	    			// and read again up to its end; a window holding no complete line
	    			// is fetched again with a bigger buffer
	    			String str = (String)result.get(result.size() - 1);
	    			result.remove(result.size() - 1);
	    			// The window start plus the line's first index in the window plus its length.
	    			// With the window at 40000 and the partial line "abc" at index 0, lineEnd is
	    			// 40003, so the next window ends there and reads that line whole.
	    			long lineEnd = filePointer - buffer + new String(buf).indexOf(str) + str.length();
	    			if (lineEnd == filePointer) { buffer = buffer * 2; }
	    			filePointer = lineEnd;
	    		}
	        	
	        }
	        
	        // After a break this condition is false, so the head is read only when the loop ran
	        // out of room. The return value is ignored because nothing earlier is left to read.
	        if (filePointer - buffer <= 0) {
	        	fileHandler.seek(0);
	        	byte[] buf = new byte[(int)filePointer];
	        	fileHandler.readFully(buf);
	        	
	        	FileHelper.parseLinesFromLast(buf, lines, result);
	        }
	        
	        fileHandler.close();
	        
	        return result;
	    }
	    catch( Exception e ) {
	    	e.printStackTrace();
	    	return null;
	    }
	}
	
	
	/**
	 * Names matching any listed pattern, both upper-cased and trimmed so case is ignored, pass
	 * without the file being opened. Any other file is judged by its first 200 bytes.
	 */
	public static boolean isAsciiText(String file) throws IOException {

		List alist= new ArrayList();
		
		alist.add(".*_CELLSRVSTAT_.*\\.DAT\\.(BZ2|GZ)");
		alist.add(".*_INFINIBAND_.*\\.DAT\\.(BZ2|GZ)");
		alist.add(".*_EXADATAOSW_.*\\.DAT\\.(BZ2|GZ)");
		alist.add(".*_IPMITOOL_.*\\.DAT\\.(BZ2|GZ)");
		alist.add(".*_LSOF_.*\\.DAT\\.(BZ2|GZ)");
		alist.add(".*_EXADATARDS_.*\\.DAT\\.(BZ2|GZ)");
		alist.add(".*_DISKIO_.*\\.DAT\\.(BZ2|GZ)");
	
		alist.add(".*_IOSTAT_.*\\.DAT\\.(BZ2|GZ)");
		alist.add(".*_MEMINFO_.*\\.DAT\\.(BZ2|GZ)");
		alist.add(".*_MPSTAT_.*\\.DAT\\.(BZ2|GZ)");
		alist.add(".*_NETSTAT_.*\\.DAT\\.(BZ2|GZ)");
		alist.add(".*_NETSTATUDP_.*\\.DAT\\.(BZ2|GZ)");
		alist.add(".*_PRVTNET_.*\\.DAT\\.(BZ2|GZ)");
		alist.add(".*_PS_.*\\.DAT\\.(BZ2|GZ)");
		alist.add(".*_PSEO_.*\\.DAT\\.(BZ2|GZ)");
		alist.add(".*_SLABINFO_.*\\.DAT\\.(BZ2|GZ)");
		
		alist.add(".*_TOP_.*\\.DAT\\.(BZ2|GZ)");
		alist.add(".*_VMSTAT_.*\\.DAT\\.(BZ2|GZ)");
		alist.add(".*ExaWatcher_.*\\.DAT\\.(BZ2|GZ)");
		
		alist.add(".*afd\\.file\\.order");
		alist.add(".*acfs\\.file\\.order");
		alist.add(".*binlog\\.config");
		alist.add(".*advm\\.bin\\.0");
		alist.add(".*advm\\.bin\\.dbg");
		alist.add(".*advm\\.bin\\.file\\.order");
		
		
		alist.add(".*asm_volumes\\.out");

		for (Iterator iterator = alist.iterator(); iterator.hasNext();) {
 			 String pattern = (String) iterator.next();
			 pattern = pattern.toUpperCase().trim();
			 
			 if (file.toUpperCase().trim().matches(pattern))
			 {
				Output.printTrace("Passed ASCII test : " + file , 3);
			 	return true;
			 }
		}

		InputStream input = new FileInputStream(file);
		byte data[] = new byte[200];
		input.read(data, 0, data.length);

		int position = 0;
		short count = 0;

		// Five non-whitespace control characters fail the test. Bytes above 127 cast to chars from
		// U+FF80 up, which are not control characters and so are not counted.
		for (byte b : data) {
			char ch = (char) b;
			if (!Character.isWhitespace(ch) && Character.isISOControl(ch)) {
				count++;
			}
			if (count >= 5) {
				input.close();
				Output.printTrace("Failed ASCII test : " + file , 3);
				return false;
			}
			position++;
		}
		
		input.close();
		Output.printTrace("Passed ASCII test : " + file , 3);
		return true;
	}
	
	/**
	 * A character is valid when its code is in 1..254. The bytes are first decoded with the
	 * platform charset, so undecodable bytes become U+FFFD and fail.
	 */
	public static boolean isValidASCII(byte[] buffer) {
		String s = new String(buffer);
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if ( ! (ch > 0 && ch< 255)) return false;
		}
		return true;
	}
	
	/**
	 * With one byte per character, the count is the offset of the first invalid byte in the
	 * buffer, or the buffer length when there is none.
	 */
	public static long getCurrentPosition(byte[] buffer) {
		long count = 0;
		String s = new String(buffer);
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if ( ! (ch > 0 && ch< 255)) return count;
			else  count++;
		}
		return count;
	}
}
