package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.db.DataAccessor.InventoryThreadPoolSizeDA;

/**
 * Create the persistence object using the Berkeley DB JE. It contains the
 * following fields: 1. hostname 2. inventory thread pool size
 */
@Entity
public class InventoryThreadPoolSize
{
	
	/**
	 * One record per host, keyed by the short lower-cased host name; a later store for the same
	 * host overwrites the size.
	 */
	@PrimaryKey
	private String hostname;
	private int inventoryThreadPoolSize;

	/**
	 * The size is stored as given, with no range check.
	 */
	public InventoryThreadPoolSize(int numInventoryThreadPoolSize) {
		this.hostname = new Host().getHostname().trim();
		this.inventoryThreadPoolSize = numInventoryThreadPoolSize;
	}

	/**
	 * Needed by the persistence layer to rebuild stored instances.
	 */
	public InventoryThreadPoolSize() {

	}

	/**
	 * Set the inventoryThreadPoolSize
	 * 
	 * @param inventoryThreadPoolSize
	 *            inventory thread pool size
	 */
	public void setInventoryThreadPoolSize(int inventoryThreadPoolSize) {
		this.inventoryThreadPoolSize = inventoryThreadPoolSize;
	}

	/**
	 * Get the inventoryThreadPoolSize
	 */
	public int getInventoryThreadPoolSize() {
		return inventoryThreadPoolSize;
	}

	public void store() {
		InventoryThreadPoolSizeDA thpsDA = new InventoryThreadPoolSizeDA();
		thpsDA.pIdx.put(this);
	}
}
