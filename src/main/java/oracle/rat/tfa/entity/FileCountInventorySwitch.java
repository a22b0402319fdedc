package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.db.DataAccessor.FileCountInventorySwitchDA;

/**
 * Create the persistence object using the Berkeley DB JE. It contains the
 * following fields: 1. hostname 2. file count inventory switch
 */
@Entity
public class FileCountInventorySwitch
{
	
	/**
	 * One record per host, keyed by the short lower-cased host name; storing again for the same
	 * host replaces the value.
	 */
	@PrimaryKey
	private String hostname;
	private long fileCountInventorySwitch;

	public FileCountInventorySwitch(long fileCountInventorySwitch) {
		// Uses the first label of the local host name, lower-cased and trimmed.
		this.hostname = new Host().getHostname().trim();
		this.fileCountInventorySwitch = fileCountInventorySwitch;
	}

	/**
	 * Needed by the persistence layer to rebuild stored instances.
	 */
	public FileCountInventorySwitch() {

	}

	/**
	 * Set the fileCountInventorySwitch
	 * 
	 * @param fileCountInventorySwitch
	 *            file count switch
	 */
	public void setFileCountInventorySwitch(long fileCountInventorySwitch) {
		this.fileCountInventorySwitch = fileCountInventorySwitch;
	}

	/**
	 * Get the fileCountInventorySwitch
	 */
	public long getFileCountInventorySwitch() {
		return fileCountInventorySwitch;
	}

	public void store() {
		FileCountInventorySwitchDA fileCountInventorySwitchDA = new FileCountInventorySwitchDA();
		fileCountInventorySwitchDA.pIdx.put(this);
	}
}
