package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.File;
import java.io.PrintWriter;

import oracle.rat.tfa.util.GetFolderSize;
import oracle.rat.tfa.util.Output;

/**
 * <p>
 * Used to encapsulate the repository being used on this Collector.
 * Repositories hold all the collections pushed to this Collector.
 * Multiple repositories can be used on a single collector but should have different paths.
 * </p>
 */
@Entity
public class Repository {

	/**
	 * The directory path is the key, so two repositories must use different paths.
	 */
	@PrimaryKey
	private String directory;
	private long maxSizeMegabytes;
	private long currentSizeMegabytes;
	private long currentSizeBytes;
	private boolean isOpen = true;

	public Repository() {
	}

	public Repository(String directory, long maxSizeMegabytes) {
		this.directory = directory;
		this.maxSizeMegabytes = maxSizeMegabytes;
		// Measuring at construction may leave the repository closed at once.
		this.updateCurrentSize();
	}
	/**
	 * Calling this changes the isOpen state to false
	 */
	public void closeRepo()
	{
		this.isOpen = false;
	}
	/**
	 * Calling this changes the isOpen state to true
	 */
	public void openRepo()
	{
		this.isOpen = true;
	}
	/**
	 * Used to check if the repository is believed to have enough space
	 * @return
	 */
	public boolean isOpen()
	{
		return this.isOpen;
	}
	/**
	 * Every call rescans the directory and may change the open state.
	 */
	public long getCurrentSizeMegabytes()
	{
		this.updateCurrentSize();
		return this.currentSizeMegabytes;
	}
	public void setDirectory(String directory)
	{
		this.directory = directory;
	}
	public String getDirectory()
	{
		return this.directory;
	}
	/**
	 * Recomputes sizes and the open flag from disk. If the directory is missing, the repository is
	 * closed and the previous sizes are kept.
	 */
	public void updateCurrentSize() {
		GetFolderSize gfs = new GetFolderSize();
		File dir = new File(directory);
		
		if( ! dir.exists() ) {
			//If the repo was deleted just mark it closed.
			closeRepo();
			return;
		}
		this.currentSizeBytes = gfs.getFileSize(dir);
		// Division truncates before rounding, so 5,242,879 bytes gives 4 MB.
		this.currentSizeMegabytes = Math.round ( ( this.currentSizeBytes / 1024 / 1024 ) );
		
		// close repository if max size is reached
		if ( this.currentSizeMegabytes >= maxSizeMegabytes ) {
			closeRepo();
		}
		// close repository if min disk space is reached.
		long fsSizeKB = gfs.getAvailableDirSize(directory) / 1024;
	        // Closes when free space is at most 1024 KB.
	        if ( fsSizeKB <= 1024L ) {
			closeRepo();
	        }

		// open repository if it is less than max size and fs space is available.
                if ( (this.currentSizeMegabytes < maxSizeMegabytes) && (fsSizeKB > 1024L) ) {
			openRepo();
		}
	}
	public void setMaxSizeMegabytes( long maxSizeMegabytes )
	{
		this.maxSizeMegabytes = maxSizeMegabytes;
	}
	public long getMaxSizeMegabytes() {
		return maxSizeMegabytes;
	}
	/**
	 * Determines if the file with the supplied size will fit in the repository without
	 * going over its max size limit.
	 * @param size
	 * @return
	 */
        public boolean willFileFitInRepository(int size) {
		// Uses the cached size without rescanning, and the file size in bytes is truncated to
		// whole MB, so a file under 1 MB adds 0. Reaching exactly the maximum still fits.
		if( (this.currentSizeMegabytes + (size/1024/1024) ) > maxSizeMegabytes ) {
			return false;
		} else {
			return true;
		}
	}
	public void printRepository() {
		this.updateCurrentSize();
		Output.printTrace("#### Repository ####################################", 3);
		Output.printTrace("Location: " + directory, 3);
		Output.printTrace("Max Size: " + maxSizeMegabytes + " MB", 3);
		Output.printTrace("Current Size: " + currentSizeMegabytes +" MB", 3);
		Output.printTrace("####################################################", 3);
	}
	public void printRepository( PrintWriter writer ) {
		
		//Call this first since it might set the close flag
		this.updateCurrentSize();
		
		String status = "";
		if ( this.isOpen == true ) {
				status = "OPEN";
		} else {
			GetFolderSize gfs = new GetFolderSize();
			long fsSize = gfs.getAvailableDirSize(directory);
			long fsSizeKB = fsSize / 1024;
			// A negative free-space value is reported as a missing repository.
			if( fsSize < 0 ) {
				status = "REPOSITORY NOT FOUND";
			} else if ( fsSizeKB <= 1024L ) {
				status = "CLOSED - FILESYSTEM SPACE LOW ( Less than 1 GB )";
			} else if ( this.currentSizeMegabytes >= this.maxSizeMegabytes ) {
				status = "FULL AND CLOSED";
			}
		}
		String hostname = new Host().getHostname().trim();
		
		// Output is directory, max MB, current MB, current bytes, status and host, separated by
		// "!".
		writer.println(directory + "!" + maxSizeMegabytes + "!" + currentSizeMegabytes +"!"+ currentSizeBytes + "!" + status + "!" + hostname); 
	}
	public void setCurrentSizeBytes( long currentSizeBytes )
	{
		this.currentSizeBytes = currentSizeBytes;
	}
	public long getCurrentSizeBytes() {
		this.updateCurrentSize();
		return this.currentSizeBytes;
	}
}
