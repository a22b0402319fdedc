/*
 * Holds one ADR incident record and persists it in a Berkeley DB JE entity store, keyed by trace
 * file name and incident time. The full constructor builds the key and assigns an event id made
 * from the cluster name plus a random session id; store() writes the instance through the
 * AdrIncidentDA primary index. The static methods each open a transaction, walk every stored
 * incident with a cursor over the same primary index, then close the cursor and commit. They find
 * an incident by event id, print recent or all incidents, or delete all incidents or those for one
 * trace file. All five are synchronized on the class or are plain static, and on a failure each
 * closes the cursor and aborts the transaction.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import oracle.rat.tfa.db.DataAccessor.AdrIncidentDA;
import oracle.rat.tfa.entity.entitykey.AdrIncidentKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SessionIdentifierGenerator;

/**
 * <p>
 * This class represents an ADR Incident that would come from an ADR query
 * </p>
 *
 */
@Entity
public class AdrIncident {

	/**
	 * Two incidents with the same trace file name and incident time share a key, so storing the
	 * second replaces the first.
	 */
	@PrimaryKey
    private AdrIncidentKey key;
    /**
     * The event id is not part of the key, which is why getEvent has to scan every record to find
     * one.
     */
    private String eventId;
    private String incidentFileName;
    private String database;
    private String instance;
    private String adrHomePath;

    /**
     * The entity store needs this no-argument constructor to rebuild stored instances; their
     * fields, the event id included, come from the stored record.
     */
    public AdrIncident()
    {

    }

	public AdrIncident(String traceFileName, Date incidentTime, String incidentFileName, String adrHomePath, String database, String instance)
    {
		this.key = new AdrIncidentKey(traceFileName,incidentTime);
        this.incidentFileName = incidentFileName;
        this.adrHomePath = adrHomePath;
        this.database = database;
        this.instance = instance;
        
        // The event id is the cluster name followed directly by a random session id, with no
        // separator, and it stays fixed once assigned.
        SessionIdentifierGenerator rand = new SessionIdentifierGenerator();
        Properties.getInstance();
        eventId = Properties.getClusterName() + rand.nextSessionId();
		
    }



    public String getTraceFileName()
    {
        return key.getTraceFileName();
    }
    public Date getIncidentTime()
    {
        return key.getIncidentTime();
    }
    public String getIncidentFileName()
    {
        return incidentFileName;
    }

	public void setADRHomePath(String adrHomePath) {
		this.adrHomePath = adrHomePath;
	}


	public String getADRHomePath() {
		return adrHomePath;
	}


	public void setDatabase(String database) {
		this.database = database;
	}


	public String getDatabase() {
		return database;
	}


	public void setInstance(String instance) {
		this.instance = instance;
	}


	public String getInstance() {
		return instance;
	}


    public void store()
    {
        // A put on the primary index inserts the record, or overwrites the one already stored
        // under the same key.
        new AdrIncidentDA().pIdx.put(this);
    }

    public void print()
    {
    	Output.print("++++++ ADR Incident Start +++++");
    	Output.print("Event Id      : " + eventId);
    	Output.print("Trace File    : " + this.getTraceFileName());
    	Output.print("Database      : " + this.getDatabase());
    	Output.print("Instance      : " + this.getInstance());
    	// A null incident time makes this line throw before the remaining fields are printed.
    	Output.print("Incident Time : " + this.getIncidentTime().toString());
    	Output.print("Incident File : " + this.getIncidentFileName());
    	Output.print("ADR Home Path : " + this.getADRHomePath());
    	Output.print("++++++ ADR Incident End +++++");
    }  
    /**
     * Writes the same block as print() but to the given writer; printAll calls this once per
     * stored incident.
     */
    public void print( PrintWriter writer )
    {
    	writer.println("++++++ ADR Incident Start +++++");
    	writer.println("Event Id      : " + eventId);
    	writer.println("Trace File    : " + this.getTraceFileName());
    	writer.println("Database      : " + this.getDatabase());
    	writer.println("Instance      : " + this.getInstance());
    	writer.println("Incident Time : " + this.getIncidentTime().toString());
    	writer.println("Incident File : " + this.getIncidentFileName());
    	writer.println("ADR Home Path : " + this.getADRHomePath());
    	writer.println("++++++ ADR Incident End +++++");
    }
    
    /**
     * Returns the first scanned incident whose event id matches exactly, using case-sensitive
     * equals. It returns null when nothing matches, when the argument is null, or when the scan
     * throws; in that last case the stack trace is printed and the exception is not rethrown.
     */
    public static synchronized AdrIncident getEvent(String eventIdToFind) throws DatabaseException {
    	AdrIncident adrEvent = null;
    	Transaction txn = null;
    	AdrIncidentDA adrEventDA = new AdrIncidentDA();
    	EntityCursor<AdrIncident> cursor = null;
		txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);
		
		cursor = DbManager.getInstance().getEntityStore().getPrimaryIndex(AdrIncidentKey.class, AdrIncident.class).entities();
        
		try {
			for (AdrIncident event : cursor) {
				if(event.eventId.equals(eventIdToFind)) {
					adrEvent = event;
					break;
				}
			}
			// The references are nulled once they are closed and committed, so the catch block
			// does not close or abort them a second time.
			cursor.close();
			cursor = null;
			txn.commit();
			txn = null;
		} catch (Exception ex) {
			if (cursor != null) {
				cursor.close();
			}
			if (txn != null) {
				txn.abort();
				txn = null;
			}
			ex.printStackTrace();
		}
        return adrEvent;
    }
    
    /**
     * Writes one line per incident no older than allowableSeconds, in the form
     * eventId!hostname!ADR Incident!time!traceFile, then a total line. For example, with
     * allowableSeconds 3600 an incident from 30 minutes ago (age 1800) is written, and one from
     * two hours ago (age 7200) is skipped.
     */
    public static synchronized void printEvents(PrintWriter writer, long allowableSeconds ) throws DatabaseException {
    	
    	Transaction txn = null;
		long totalCount = 0;
		
		EntityCursor<AdrIncident> cursor = null;
		// The pattern gives the abbreviated month, the day, the hours and the minutes, with no
		// year and no seconds, using the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
		String hostname = new Host().getHostname().trim();
        
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cursorConfig = new CursorConfig();
			cursorConfig.setReadUncommitted(true);
			
			cursor = DbManager.getInstance().getEntityStore().getPrimaryIndex(AdrIncidentKey.class, AdrIncident.class).entities();

			try {
				for (AdrIncident event : cursor) {
					long incidentTimeInMillis = event.getIncidentTime().getTime();
					// The current time is read again for each record. Integer division truncates,
					// so an incident 1999 ms old counts as 1 second old, and a future incident
					// gets a negative age and is always written.
					long age = (Calendar.getInstance().getTimeInMillis() - incidentTimeInMillis ) /1000;
					if( age <= allowableSeconds ) {
						writer.println(event.eventId + "!" + hostname + "!" + "ADR Incident" + "!" + 
							sdf.format(event.getIncidentTime()) + "!" + event.getTraceFileName() );
						totalCount++;
					}
				}
				writer.println("Total ADR Incidents found in database: " + totalCount ); 

				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception ex) {
				if (cursor != null) {
					cursor.close();
				}
				if (txn != null) {
					txn.abort();
					txn = null;
				}
			}
		} catch (DatabaseException e) {
			Output.print(e.toString());
		}
	}
    
    /**
     * Performs the same scan as printEvents with no age filter, writing the full multi-line block
     * for every incident followed by the count.
     */
    public static synchronized void printAll(PrintWriter writer) throws DatabaseException {
    	Transaction txn = null;
		long totalCount = 0;
		EntityCursor<AdrIncident> cursor = null;
		
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cursorConfig = new CursorConfig();
			cursorConfig.setReadUncommitted(true);
			
			cursor = DbManager.getInstance().getEntityStore().getPrimaryIndex(AdrIncidentKey.class, AdrIncident.class).entities();

			try {
				for (AdrIncident event : cursor) {
					event.print(writer);
					totalCount++;
				}
				writer.println("Total ADR Incidents found in database: " + totalCount ); 

				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception ex) {
				if (cursor != null) {
					cursor.close();
				}
				if (txn != null) {
					txn.abort();
					txn = null;
				}
			}
		} catch (DatabaseException e) {
			Output.print(e.toString());
		}
	}
    
    /**
	 * Delete all ADR Incident records
	 */
	public static boolean deleteAllADRIncidents() {
		// The flag becomes true only when at least one delete call is reached, so an empty store
		// returns false even though the transaction commits.
		boolean success = false;
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cursorConfig = new CursorConfig();
			cursorConfig.setReadUncommitted(true);
			
			PrimaryIndex<AdrIncidentKey,AdrIncident> idx = DbManager.getInstance().getEntityStore().getPrimaryIndex(AdrIncidentKey.class, AdrIncident.class);
			// The cursor is bound to the same transaction as the deletes, so each record is read
			// and removed inside one unit of work.
			EntityCursor<AdrIncident> cursor = idx.entities(txn,cursorConfig);

			try {
				for (AdrIncident event : cursor) {
					idx.delete(txn, event.key);
					success = true;
				}

				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception ex) {
				Output.print("Exception in deleteAllADRIncidents: " + ex.getMessage() );
				ex.printStackTrace();
				if (cursor != null) {
					cursor.close();
				}
				if (txn != null) {
					// Aborting undoes the deletes already made in this transaction; the returned
					// flag is whatever value was reached before the failure.
					txn.abort();
					txn = null;
				}
				return success;
			}

		} catch (Exception e) {
			Output.print("Exception in deleteAllADRIncidents: " + e.getMessage() );
			e.printStackTrace();
		}
		return success;
	}
	
	/**
	 * Delete a specific ADR Incident record
	 * @param traceFileName unique trace file for the ADR
	 */
	public static boolean deleteADRIncident(String traceFileName) {
		// Deletes every record whose trace file name matches, possibly several that differ only in
		// incident time. It returns true if any were deleted, and false for a null name or when
		// nothing matches.
		boolean success = false;
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cursorConfig = new CursorConfig();
			cursorConfig.setReadUncommitted(true);

			PrimaryIndex<AdrIncidentKey,AdrIncident> idx = DbManager.getInstance().getEntityStore().getPrimaryIndex(AdrIncidentKey.class, AdrIncident.class);
			EntityCursor<AdrIncident> cursor = idx.entities(txn,cursorConfig);

			try {
				for (AdrIncident event : cursor) {
					// The match ignores case, so a record stored as TRACE.trc is deleted when
					// asked for trace.trc.
					if(event.getTraceFileName().equalsIgnoreCase(traceFileName)) {
						idx.delete(txn, event.key);
						success = true;
					}
				}

				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception ex) {
				Output.print("Exception in deleteADRIncident: " + ex.getMessage() );
				ex.printStackTrace();
				if (cursor != null) {
					cursor.close();
				}
				if (txn != null) {
					txn.abort();
					txn = null;
				}
				return success;
			}

		} catch (Exception e) {
			Output.print("Exception in deleteADRIncident: " + e.getMessage() );
			e.printStackTrace();
		}
		return success;
	}
}
