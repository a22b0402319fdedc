package oracle.rat.tfa.analysis.Globals;

import java.util.Date;

import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;

/**
 * Per-instance state for pairing startup and shutdown. The found flags are strings starting at
 * "FALSE", and firstTimestamp stays null until set.
 */
public class hAlrtDbStartShut {

	private String foundStartup = "FALSE";
	private String foundShutdown = "FALSE";
	private Date firstTimestamp = null;
	private Boolean printEntity = false;

	/**
	 * Startup and shutdown begin as new entities, so their getters return null only after a setter
	 * is given null.
	 */
	private InstanceShutdown shutdown = new InstanceShutdown();
	private InstanceStartup startup = new InstanceStartup();

	/**
	 * Setter for foundStartup
	 * 
	 */
	public void setFoundStartup(String startup) {
		this.foundStartup = startup;

	}

	/**
	 * Setter for foundShutdown
	 */
	public void setFoundShutdown(String shutdown) {
		this.foundShutdown = shutdown;

	}

	/**
	 * Setter for firstTimestamp
	 */
	public void setFirstTimestamp(Date newValue) {
		this.firstTimestamp = newValue;

	}

	/**
	 * Setter for printEntity
	 */
	public void setPrintEntity(Boolean newvalue) {
		this.printEntity = newvalue;
	}
	
	
	/**
	 * Setter for startup
	 */
	public void setStartup(InstanceStartup startup) {
		this.startup = startup;
	}
	
	/**
	 * Setter for shutdown
	 */
	public void setShutdown(InstanceShutdown shutdown) {
		this.shutdown = shutdown;
	}
	
	
	
	/**
	 * Getter/Checker for if startup is seen 
	 */
	public String isStartupFound() {
		return foundStartup;
	}

	
	
	/**
	 * Getter/Checker for if shutdown is seen 
	 */
	public String isShutdownFound() {
		return foundShutdown;
	}
	

	/**
	 * Getter for firstTimeStamp
	 */
	public Date getFirstTimestamp() {
		return firstTimestamp;
	}

    
	/**
	 * Getter for printEntity
	 */
	public Boolean isPrintEntity() {
		return printEntity;
	}
	
	
	/**
	 * Getter for startup
	 */
	public InstanceStartup getStartup() {
		return startup;
	}

	/**
	 * Getter for shutdown
	 */
	public InstanceShutdown getShutdown() {
		return shutdown;
	}
	
}
