/*
 * Tracks node evictions in an alert log through their stages and stores each stage as an
 * AlertClusterEviction. run keeps one record per node in the caller's events.eviction list:
 * CRS-1612 starts or restarts the record at 50 percent, CRS-1611 and CRS-1610 raise it to 75 and
 * 90 percent, and CRS-1607 sets its completion time, creating a record when none is saved for the
 * node. Each change is stored again, so the database holds the latest state. The static methods
 * read every stored eviction back through an entity cursor to print it or write it as XML.
 */
package oracle.rat.tfa.analysis;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import oracle.rat.tfa.ClassWrapper;
import oracle.rat.tfa.analysis.Globals.hAlrtCluEviction;
import oracle.rat.tfa.db.DataAccessor.AlertClusterEvictionDA;
import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.db.DbPut;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.entitykey.AlertClusterEvictionKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

public class handleAlertClusterEviction extends ClassWrapper {
	
	@Override
	public void run(FileEntity fileEntity, DbPut dbput, DbGet dbget, String line,Date time, SearchString ss,hAlrtCluEviction events) {

		Properties.getInstance();
		
		String fileName = fileEntity.getFileName();
		int percentageReached = 0;
		float timeToEvict=Float.parseFloat("0.0");
		float timeReached=Float.parseFloat("0.0");
		String code = null;
		String message = null;
		
		boolean foundSavedEviction=false;
		int foundSaveEvictionIndex=0;
		// Null when the line has no "node " or "Node "; such a line matches no saved eviction.
		String nodeName = this.getNodeNameFromString(line);
		Output.printTrace("cluster eviction in node : "+nodeName,3);
		/*
		* Look for the entity we were storing for this node, if any
		*/
		if(events.eviction != null && nodeName != null)
		{	
			// The loop does not stop at a match, so when several saved entries contain the node
			// name the last one is used.
			for(int it=0;it<events.eviction.size();it++)
			{
				if((events.eviction.get(it)).getNode().contains(nodeName) ){
					Output.printTrace("We have an Eviction saved for this node",3);
					foundSavedEviction=true;
					foundSaveEvictionIndex=it;
				}
			}
		}
		
		Date eventTime = time;
		
		try {
			
			if(line.contains("CRS-1612"))
			{	
				percentageReached = 50;
				// Takes the number before " seconds", e.g. "...Removal of this node from cluster
				// in 14.340 seconds" gives 14.34; any text after "seconds" makes valueOf throw,
				// which the catch below reports without storing anything.
				Float f = Float.valueOf(line.replaceAll(".*Removal of this node from cluster in ","").replace(" seconds","").trim());
				
				timeToEvict = f;
				timeReached = f;
				code = "CRS-1612";
				// Keeps only the text after the code as the message.
				message = line.replaceAll(".*CRS-1612:","");
				
				AlertClusterEviction eviction = new AlertClusterEviction(fileName,eventTime,nodeName,percentageReached,timeReached,timeToEvict,code,message);
				
				//store it
				Output.printTrace("Created eviction @ "+percentageReached+" : "+eventTime.toString(),3);
				eviction.store();
				eviction.print();
				
				
				// A new CRS-1612 starts a fresh record, so it replaces the saved one for this node
				// instead of updating it; the list is created on first use.
				if(foundSavedEviction){
					events.eviction.set(foundSaveEvictionIndex,eviction);
				}
				else
				{
					if(events.eviction == null)
						events.eviction= new ArrayList<AlertClusterEviction>();
					
					events.eviction.add(eviction);
					
				}
				
				
							
			}
			else if(line.contains("CRS-1611") || line.contains("CRS-1610"))
			{
				
				if(line.contains("CRS-1611"))
				{
					percentageReached = 75;
					code = "CRS-1611";
					message = line.replaceAll(".*CRS-1611:","");
				}
				else if(line.contains("CRS-1610"))
				{
					percentageReached = 90;
					code = "CRS-1610";
					message = line.replaceAll(".*CRS-1610:","");

				}
						
				Float f = Float.valueOf(line.replaceAll(".*Removal of this node from cluster in ","").replace(" seconds","").trim());
				
				// timeReached is not set at this stage, so a record created here uses timeToEvict
				// for both times.
				timeToEvict = f;
				
				/*
				 * implement saved eviction logic:
				 * first 1612
				 * 	save
				 * subsequent states
				 * 	find saved eviction, update and replace with old array
				 */
				if(foundSavedEviction){
					// Only the percentage and time to evict change; the saved record keeps the
					// start time, time reached, code and message of the stage that created it.
					events.eviction.get(foundSaveEvictionIndex).setPercentHeartbeat(percentageReached);
					events.eviction.get(foundSaveEvictionIndex).setTimeToEvict(timeToEvict);
					events.eviction.get(foundSaveEvictionIndex).store();
					
					Output.printTrace("Stored saved eviction for @ "+percentageReached+" : "+eventTime.toString(),3);
					(events.eviction.get(foundSaveEvictionIndex)).print();
				}
				else
				{
					// No saved eviction for this node, create a new one
					AlertClusterEviction eviction = new AlertClusterEviction(fileName,eventTime,nodeName,percentageReached,timeToEvict,timeToEvict,code,message);
					Output.printTrace("Created new eviction for @ "+percentageReached+" : "+eventTime.toString(),3);
					
					eviction.store();
					eviction.print();
					
					if(events.eviction == null)
						events.eviction=new ArrayList<AlertClusterEviction>();
					events.eviction.add(eviction);
				}								
				
			}
			else if(line.contains("CRS-1607"))
			{
				Output.printTrace("Eviction Completed: "+eventTime.toString(),3);
				/**
				 * Find the Eviction, find the matching timestamp and update accordingly
				 */
				if(foundSavedEviction){
					// Only the completion time is added; the percentage stays at the last stage
					// reached.
					events.eviction.get(foundSaveEvictionIndex).setEvictCompleteTime(eventTime);
					events.eviction.get(foundSaveEvictionIndex).store();
					
					Output.printTrace("Stored saved Completed eviction  @ "+eventTime.toString(),3);
					(events.eviction.get(foundSaveEvictionIndex)).print();
				}
				else{
					
					// No saved eviction for this node, create a completed one
					percentageReached = 100;
								
					// With no saved start for the node, the record is marked 100 percent with both
					// times zero.
					timeToEvict = Float.valueOf("0.0");
					timeReached = Float.valueOf("0.0");
					
					code = "CRS-1607";
					message = line.replaceAll(".*CRS-1607:","");
					
					AlertClusterEviction eviction = new AlertClusterEviction(fileName,eventTime,nodeName,percentageReached,timeReached,timeToEvict,code,message);
					
					Output.printTrace("Created new eviction Completion  @  : "+eventTime.toString(),3);
					eviction.setEvictCompleteTime(eventTime);
					eviction.store();
					eviction.print();
					
					if(events.eviction == null)
						events.eviction=new java.util.ArrayList<AlertClusterEviction>();
					events.eviction.add(eviction);

				}				
				
			}
				
				
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}	
	}
	
	

	public static void printAll() 
	{
		// The cursor has to be closed, which the finally block does even when printing fails.
		EntityCursor<AlertClusterEviction> i = DbManager.getInstance()
				.getAllEntities(AlertClusterEviction.class).entities();

		try {
			Iterator<AlertClusterEviction> it = i.iterator();

			while (it.hasNext()) {
				AlertClusterEviction CluEviction = it.next();

				CluEviction.print();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			i.close();
		}
	}
	
	
	/**
	 * Writes each stored eviction's dumpSimileData to bw; the caller owns bw and must flush and
	 * close it.
	 */
	public static void dumpSimileXml(BufferedWriter bw) {

		EntityStore es = DbManager.getInstance().getEntityStore();

		AlertClusterEvictionDA db = new AlertClusterEvictionDA();

		EntityCursor<AlertClusterEviction> i = es.getPrimaryIndex(AlertClusterEvictionKey.class,
		AlertClusterEviction.class).entities();

		try {
			Iterator<AlertClusterEviction> it = i.iterator();

			while (it.hasNext()) {
				AlertClusterEviction evi = it.next();

				bw.write(evi.dumpSimileData());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			i.close();
		}
	}
	
	
	public static void dumpXml() {

		FileWriter fw = null;
		BufferedWriter bw = null;

		try {
			// handleAlertClusterReconfiguration.dumpXml writes to the same
			// Properties.alertlogClusterXMLFile path, so whichever runs last replaces the file.
			fw = new FileWriter(Properties.alertlogClusterXMLFile);
			bw = new BufferedWriter(fw);

			dumpXml(bw);

			// Closing bw flushes the buffered output into fw before fw is closed.
			bw.close();
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void dumpXml(BufferedWriter bw) {
		try {
			bw.write("<evictions>\n");
			
			// dumpEvictionXml catches write errors itself, so the closing tag is skipped only if
			// opening the primary index throws.
			dumpEvictionXml(bw);
			
			bw.write("</evictions>\n");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the XML of every stored eviction in primary key order, with no surrounding element.
	 */
	public static void dumpEvictionXml(BufferedWriter bw) throws DatabaseException {
		EntityStore es = DbManager.getInstance().getEntityStore();
		
		EntityCursor<AlertClusterEviction> i = es.getPrimaryIndex(
				AlertClusterEvictionKey.class, AlertClusterEviction.class)
				.entities();
		
		try {
			Iterator<AlertClusterEviction> it = i.iterator();

			while (it.hasNext()) {
				AlertClusterEviction evict = it.next();
				bw.write(evict.dumpXml());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			i.close();
		}
	}
	
	
	/**
	 * Prints every stored eviction, then writes them all to the eviction XML file.
	 */
	public static void main (final String args[]) {

		Properties.getInstance();

		printAll();

		handleAlertClusterEviction.dumpXml();

	}

	
	/**
	 * Takes the word after the first "node " (or "Node " when the line has no "node ") up to the
	 * next space or dot, e.g. "with node rac2. Removal" gives "rac2".
	 */
	private String getNodeNameFromString(String line){
		int index = -1;
		String rtn=null;
		if(line.contains("node "))
		{
			index = line.indexOf("node ");
		}
		else if(line.contains("Node"))
		{
			index = line.indexOf("Node ");
		}
		if(index != -1) {
			// The offset 5 skips "node " itself; the regex then cuts from the first whitespace or
			// dot onward.
			rtn=line.substring(index+5).replaceAll("[\\s\\.].*", "").trim();
			Output.printTrace("node : "+rtn, 3);
		}
		return rtn;
	}

}
