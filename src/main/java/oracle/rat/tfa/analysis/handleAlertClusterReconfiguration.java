/*
 * Records cluster membership changes from an alert log: run turns a CRS-1601 reconfiguration line
 * or a CRS-1301 service start line into an AlertClusterReconfiguration holding the node list, code
 * and message. It stores the record and prints it when the global or per-class print flag is set.
 * The static methods read all stored reconfigurations back through a cursor on the primary index
 * to print them or write them as XML. The XML goes either to a given writer or, wrapped in a
 * reconfigurations element, to the alert log cluster XML file.
 */
package oracle.rat.tfa.analysis;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.Iterator;

import oracle.rat.tfa.ClassWrapper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.analysis.Globals.hAlrtCluReconfig;
import oracle.rat.tfa.db.DataAccessor.AlertClusterReconfigurationDA;
import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.db.DbPut;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.entitykey.AlertClusterReconfigurationKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Create the analyzer that will handle this type of search string.
 * This needs to be called by reflection by a wrapper.
 */
public class handleAlertClusterReconfiguration extends ClassWrapper {
	
	@Override
	public void run(FileEntity fileEntity, DbPut dbput, DbGet dbget, String line,Date time, SearchString ss) {
		
		String nodes = "";
		String message = "";
		String code = "";
		
		// Determine the code first
		if (line.contains("CRS-1601")) {
			// Keeps the text after the phrase, e.g. "...Active nodes are rac1 rac2 ." gives "rac1
			// rac2 .", which the dot removal below turns into "rac1 rac2"; dots inside host names
			// are removed too.
			nodes = line.replaceAll(".*CSSD Reconfiguration complete. Active nodes are ","");
			code = "CRS-1601";
			message = line.replaceAll(".*CRS-1601:","");
		}
		else if(line.contains("CRS-1301")) {
			nodes = line.replaceAll(".*Oracle High Availability Service started on node ","");
			code = "CRS-1301";
			message = line.replaceAll(".*CRS-1301:","");
		}
		
		// Reconfigurations
		nodes = nodes.replaceAll("\\.","").trim();
		
		// A line with neither code is still stored, with empty nodes, code and message.
		AlertClusterReconfiguration reconfig = 
			new AlertClusterReconfiguration(fileEntity.getFileName(),time,nodes,code,message);
		
		Output.printTrace("Created reconfig: "+ time.toString(), 3);
		reconfig.store();
		
		if(Global.printAllEntities || hAlrtCluReconfig.printEntity)
			reconfig.print();
	}
	
	public static void printAll() 
	{
		AlertClusterReconfigurationDA db = new AlertClusterReconfigurationDA();
		
		// The finally block closes the cursor even when printing throws.
		EntityCursor<AlertClusterReconfiguration> i = DbManager.getInstance()
				.getAllEntities(AlertClusterReconfiguration.class).entities();

		try
		{
			Iterator<AlertClusterReconfiguration> it = i.iterator();

			while (it.hasNext()) {
	
				AlertClusterReconfiguration s = it.next();
				
				s.print();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally {
			i.close();
		}
	}
	
	public static void dumpXml(DbGet dbget) {

		FileWriter fw = null;
		BufferedWriter bw = null;

		// The properties home is set to a fixed path before its alertlogClusterXMLFile is read.
		Properties.getInstance("C:"+File.separator+"tfa_home");
		
		try {
			// The eviction dumper writes to the same path, so the later call replaces the file.
			fw = new FileWriter(Properties.alertlogClusterXMLFile);
			bw = new BufferedWriter(fw);

			dumpXml(dbget, bw);

			// Closing bw flushes the buffered output into fw before fw is closed.
			bw.close();
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void dumpXml(DbGet dbget, BufferedWriter bw) {
		try {
			bw.write("<reconfigurations>\n");
			
			dumpreconfigXml(dbget, bw);
			
			bw.write("</reconfigurations>\n");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads through the store of the given DbGet rather than DbManager's, writing each record's
	 * XML with no surrounding element; write errors are caught here, so only a failure to open the
	 * index reaches the caller.
	 */
	public static void dumpreconfigXml(DbGet dbget, BufferedWriter bw) throws DatabaseException {

		Properties.getInstance("C:"+File.separator+"tfa_home");
	
		long count = 0;
	
		EntityStore es = dbget.getStore();
	
		AlertClusterReconfigurationDA db = new AlertClusterReconfigurationDA();
	
		AlertClusterReconfiguration a = null;
	
		EntityCursor<AlertClusterReconfiguration> i = es.getPrimaryIndex(
				AlertClusterReconfigurationKey.class, AlertClusterReconfiguration.class)
				.entities();
		
		try {
			Iterator<AlertClusterReconfiguration> it = i.iterator();
	
			while (it.hasNext()) {
				a = it.next();
				bw.write(a.dumpXml());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			i.close();
		}
	}
	
	
	/**
	 * Writes each stored reconfiguration's dumpSimileData to bw, which the caller must flush and
	 * close.
	 */
	public static void dumpSimileXml(BufferedWriter bw) {

		EntityStore es = DbManager.getInstance().getEntityStore();

		AlertClusterReconfigurationDA db = new AlertClusterReconfigurationDA();

		EntityCursor<AlertClusterReconfiguration> i = es.getPrimaryIndex(AlertClusterReconfigurationKey.class,
		AlertClusterReconfiguration.class).entities();

		try {
			Iterator<AlertClusterReconfiguration> it = i.iterator();

			while (it.hasNext()) {
				AlertClusterReconfiguration rec = it.next();

				bw.write(rec.dumpSimileData());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			i.close();
		}
	}
	
	
	/**
	 * Sets the properties home, prints every stored reconfiguration and writes them to the XML
	 * file.
	 */
	public static void main (final String args[]) {

		Properties.getInstance("C:"+File.separator+"tfa_home");

		DbGet dbget = DbManager.getInstance().getDbGet();

		printAll();

		dumpXml(dbget);
	}

}
