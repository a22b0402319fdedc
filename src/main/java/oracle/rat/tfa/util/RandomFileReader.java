/*
 * Finds byte offsets in a log file by the timestamps in its lines. getFirstTimestampInRange reads
 * lines forward from an offset and asks MatchDates for a date. binarySearch and
 * getNextHigherTimestampOffset build on it, and each opens the file into the shared input field.
 * getFirstTimestampInRange reads that field, so it needs one of them to have opened the file
 * first.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.type.DateFormatType;

public class RandomFileReader {
	
	/**
	 * Reopened by each search method; closeFile closes whichever handle is current.
	 */
	private RandomAccessFile input;
	private FileEntity fe;
	
	public RandomFileReader(FileEntity fe) {
		this.fe = fe;
	}
	
	/**
	 * Steps forward from starting past each line dated at or before timestamp. Returns the offset
	 * just after the first line dated later, or 0 when no such line exists. Each step reads from
	 * input.getFilePointer(), so it resumes where the previous probe stopped.
	 */
	public long getNextHigherTimestampOffset(java.util.Date timestamp, long starting) throws IOException {
		input = new RandomAccessFile(fe.getFileName(), "r");
		long fileMaxOffset = input.length();
		
		long scanOffset = starting; 
		input.seek(scanOffset);
		
		Timestamp ts = getFirstTimestampInRange(scanOffset, fileMaxOffset);
		
		if (ts.getDate() == null) return 0;
		
		while ( ts.getDate() != null ) {
			if (timestamp.compareTo(ts.getDate()) >= 0) {
				ts = getFirstTimestampInRange(input.getFilePointer(), fileMaxOffset);
			} else {
				break;
			}
		}
		
		input.close();
		
		if (ts.getDate() != null){
			Output.printTrace("Next higher timestamp : " + ts.getDate(), 3);
			return ts.getOffset();
		} else  {
			return 0;
		}
	}
	
	/**
	 * Narrows [low, high] by halving, probing the first dated line between mid and high. Returns
	 * the offset just after that line when its date equals timestamp. When a probe finds no dated
	 * line, it returns the offset from the last probe that did find one, or -1 if none has.
	 */
	public long binarySearch (Date timestamp) throws IOException {

		Output.printTrace("Doing binary search for " + timestamp, 3);
		input = new RandomAccessFile(fe.getFileName(), "r");
	
		long size = input.length();
		
		long low = 0;
		long high = size;
		long mid = 0;
		long lastSupportedOffset = -1;

		while(low <= high) {
			mid = (low + high) / 2 ;
			
			Timestamp ts = getFirstTimestampInRange(mid, high);
			Date dateFound = ts.getDate();
			
			if (dateFound == null) {
				input.close();
				return lastSupportedOffset;
			} else {
				lastSupportedOffset = ts.getOffset();
				Output.printTrace("dateFound ---->>> " + dateFound + " " + lastSupportedOffset, 3);
			}
						
			if ( dateFound.before(timestamp) )
			{
				low = mid;
			}else if (dateFound.after(timestamp) ){
				high = mid;
			} else {
				input.close();
				return lastSupportedOffset;
			}
		}
		
		input.close();
		
		return lastSupportedOffset;
	}
	
	/**
	 * The returned date is null when no line ending by rangeEnd holds a date; otherwise offset is
	 * the file position just after the dated line. The format found by the first successful
	 * searchForDate is reused through searchReuseFormat for the later lines.
	 */
	public Timestamp getFirstTimestampInRange(long rangeStart, long rangeEnd) throws IOException{
		Timestamp res = new Timestamp();
		String line = null;
		long lastOffset = -1;
		input.seek(rangeStart);
		MatchDates md = MatchDates.getInstance();
		DateFormatType dft = null;
		DateSearchResult dsr = null;
		Date date = null;
		// The line is read before the range check, so a line ending past rangeEnd is read but not
		// examined. The date is checked first, so no line is read past the dated one.
		while( date == null && ( line = input.readLine()) != null && input.getFilePointer() <= rangeEnd ) {
			long pos = input.getFilePointer();
			if (dft != null ) {
				dsr = md.searchReuseFormat(line, dft);
			} else {
				dsr = md.searchForDate(line, fe);
				if (dsr != null) {
					dft = dsr.getDft();
				}
			}
			if (dsr != null ) {
				date = dsr.getDateFound();
			}else {
				date = null;
			}
			if (date != null) {
				res.setDate(date);
				res.setOffset(pos);
			} 
		}
		
		return res;
		
	}
	
	public void closeFile() {
		try {
			if (input != null )
				input.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Holds a found date and the offset after its line; a fresh one has a null date and offset 0.
	 */
	private class Timestamp {
		private Date date;
		private long offset;
		
		/**
		 * Declared with void, so this is an ordinary method, not a constructor.
		 */
		public void Timestamp () {}
		
		public void setDate(Date date) {
			this.date = date;
		}
		public Date getDate() {
			return date;
		}
		
		public void setOffset(long offset) {
			this.offset = offset;
		}
		public long getOffset () {
			return offset;
		}
	}
	
	public static void main(String[] args) {
		try {
			RandomAccessFile raf = new RandomAccessFile(File.separator + "home" + File.separator + "jdoe" + File.separator + "Desktop" + File.separator + "traces" + File.separator + "cssd" + File.separator + "ocssd.l05", "r");
			raf.seek(26450721l);
			System.out.println(raf.readLine());
			
			raf.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
