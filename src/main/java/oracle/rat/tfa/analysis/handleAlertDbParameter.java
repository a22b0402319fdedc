package oracle.rat.tfa.analysis;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.ClassWrapper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.analysis.Globals.hAlrtDbParam;
import oracle.rat.tfa.analysis.Globals.hAlrtDbStartShut;
import oracle.rat.tfa.db.DataAccessor.DatabaseParameterDA;
import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.db.DbPut;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Collects the lines that follow a "System parameters with non-default values" header and stores
 * each one as a DatabaseParameter.
 */
public class handleAlertDbParameter extends ClassWrapper {

	/*
	 * Parse a logfile for Database Parameter settings
	 */
	@Override
	public void run(FileEntity fe, DbPut dbput, DbGet dbget, String line, 
			java.util.Date lastDate, SearchString searchString, hAlrtDbParam currentParam, hAlrtDbStartShut currentStartup)
	{

		//--------------------------------------------------------
		//Set Values for Database Parameter
		//--------------------------------------------------------
		String fileName = fe.getFileName();
		// Set Defaults
		InstanceStartup currentStart = new InstanceStartup(fileName,lastDate,"FALSE");
		
		//If a startup was already found then pick it up here.
		try
		{	
			Output.printTrace("inparams : " + currentParam.getParamValue(), 4);
			Output.printTrace(line.toString(), 3);
			// isStartupFound is a string flag, and only the exact value "TRUE" loads the saved
			// startup.
			if ((currentStartup.isStartupFound() != null) && (currentStartup.isStartupFound().equals("TRUE"))) {
				currentStart = currentStartup.getStartup();
				Output.printTrace("Loaded startup from saved Global", 4);
			}
			
			/*If the paramValue is set to true, read the params, else ignore the parameters*/
			if (currentParam.getParamValue().equals("TRUE")) {
				Output.printTrace("Inside the TRUE loop" + line + line.contains("=") + currentParam.getParamValue(), 3);
				if (line.contains("="))
				{
					// The line is split at the first '=' without trimming, so "processes    = 300"
					// gives name "processes    " and value " 300". Any later '=' stays in the
					// value.
					String k = line.substring(0,line.indexOf('='));
					String v = line.substring(line.indexOf('=')+1, line.length());
					// Each parameter is stored against the startup's file name and startup time.
					DatabaseParameter currentDbParameter = new DatabaseParameter
						(currentStart.getFileName(), currentStart.getStartupTime(), k, v, "TRUE");
					//Store the Parameter Setting
					currentDbParameter.store(dbput);
					Output.printTrace("Creating and storing DatabaseParameter : ", 3);
					
					if(Global.printAllEntities || currentParam.isPrintEntity())
						currentDbParameter.print();
                }
				else {
					// Line doesnt contain = so it cannot be a parameter so set to false
					currentParam.setParamValue("FALSE");
					Output.printTrace("Stopped Params", 3);
				}
			}
			// This check runs after the block above, so the header line itself is never parsed and
			// reading starts with the next line.
			if(line.contains("System parameters with non-default values")) {
				Output.printTrace("Inside System parameters with non-default values : " + currentParam.getParamValue(), 3);
				currentParam.setParamValue("TRUE");
				Output.printTrace("Found Start Params : " + currentParam.getParamValue(), 3);
			}
	
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}
	


	/*
	 * Print all DB Parameter Settings
	 */
	public static void printAll(DbGet dbget)
	{
		printParams();
	}
	
	/**
	 * method to dump out all database parameters in xml format
	 */
	public static void dumpXml() {
		
		try {
			// This truncates the same alertlogXMLFile that the error dump writes.
			FileWriter wr = new FileWriter(Properties.alertlogXMLFile);
			BufferedWriter xml = new BufferedWriter(wr);
			dumpXml(xml);
			xml.close();
			wr.close();
		}	
		catch (Exception e ) {
			e.printStackTrace();
		}	
	}
		
	/**
	 * method to dump database parameters in a format suitable for simile timeline
	 * method aims to club all parmeters in a single event if they have to be dumped at the same time.
	 * @param tlPrinter
	 */
	public static void dumpSimileData(BufferedWriter tlPrinter) {

		// Parameters with equal set times are merged into one timeline event; Date.equals compares
		// to the millisecond.
		Map<Date,List<String>> dbParamByTime = new HashMap<Date,List<String>>();

					
		//code to get params and setting time
		DatabaseParameterDA dba = new DatabaseParameterDA();

		EntityCursor<DatabaseParameter> ppc = dba.pIdx.entities();
		try {
			for (DatabaseParameter parameter : ppc){
				Date setTime = parameter.getSetTime();
				
				if (dbParamByTime.containsKey(setTime)) {
					dbParamByTime.get(setTime).add(parameter.getParameterName() + " : " + parameter.getParameterValue());
				}
				else {
					List<String> dbParamByName =  new ArrayList<String>();
					dbParamByName.add(parameter.getParameterName() + " : " + parameter.getParameterValue());
					dbParamByTime.put(setTime, dbParamByName);
				}
				
			}

			for (Date setTime : dbParamByTime.keySet()) {
				List<String> tempParams = dbParamByTime.get(setTime);
				String description = "";
				for (String param : tempParams) {
					// escaping for simile
					String refString = param.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
					refString = refString.replaceAll("\"", "'");
					description += refString + " &lt;br/&gt;";
				}
				String caption = "";
				// Every event has the fixed title "Non-Def Params" and an empty caption. Each
				// object is followed by a comma.
				tlPrinter.write(
					"{\"start\":\"" + setTime +"\", \"icon\":\"gray-circle.png\", " +
					"\"title\":\"Non-Def Params\", \"description\":\"" + description + "\", \"caption\":\"" + caption + "\"},");
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			ppc.close();
		}
	}	

	/**
	 * method to dump database parameters in xml format for simile timeline
	 * method aims to club all parmeters in a single event if they have to be dumped at the same time.
	 * @param tlPrinter
	 */
	public static void dumpSimileXml(BufferedWriter tlPrinter) {

		Map<Date,List<String>> dbParamByTime = new HashMap<Date,List<String>>();
		
		//code to get params and setting time
		DatabaseParameterDA dba = new DatabaseParameterDA();

		EntityCursor<DatabaseParameter> ppc = dba.pIdx.entities();
		try {
			for (DatabaseParameter parameter : ppc){
				Date setTime = parameter.getSetTime();
				
				if (dbParamByTime.containsKey(setTime)) {
					dbParamByTime.get(setTime).add(parameter.getParameterName() + " : " + parameter.getParameterValue());
				}
				else {
					List<String> dbParamByName =  new ArrayList<String>();
					dbParamByName.add(parameter.getParameterName() + " : " + parameter.getParameterValue());
					dbParamByTime.put(setTime, dbParamByName);
				}
				
			}
			
			for (Date setTime : dbParamByTime.keySet()) {
				List<String> tempParams = dbParamByTime.get(setTime);
				tlPrinter.write("<event start=\"" + setTime +"\" icon=\"gray-circle.png\" " +
					"title=\"Non-Def Params\">\n");
			
				for (String param : tempParams) {
					// escaping for simile
					String refString = param.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
					
					tlPrinter.write(refString + " &lt;br/&gt;\n");
				}
				
				tlPrinter.write("</event>\n");
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			ppc.close();
		}
	}	

	/**
	 * method to dump out all database parameters in a particular format
	 * 
	 */
	public static void dumpXml(BufferedWriter xml) {
		
		try {
			xml.write("<databaseparameters>\n");
			dumpParamsXml(xml);
			xml.write("</databaseparameters>\n");
		}
		catch (Exception e ) {
			e.printStackTrace();
		}

	}
	
	/*
	 * Print all Database Parameter Settings
	 */
	public static void printParams() throws DatabaseException
	{
		DatabaseParameterDA dba = new DatabaseParameterDA();

		EntityCursor<DatabaseParameter> ppc = dba.pIdx.entities();
		try {
			for (DatabaseParameter parameter : ppc){
				parameter.print();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			ppc.close();
		}
	}
	
        /*
	 * Print all Database Parameter Settings in XML format

	 */

	public static void dumpParamsXml(BufferedWriter xml) throws DatabaseException
	{
	    // This uses the same grouping as the error dump: consecutive records with equal file
	    // names, compared ignoring case, share one file element.
	    String lastFileName = "EMPTY" ;
	    Boolean first = true ;
            DatabaseParameterDA dba = new DatabaseParameterDA();

            EntityCursor<DatabaseParameter> ppc = dba.pIdx.entities();
            try {
		for (DatabaseParameter parameter : ppc){
		    if ( ! lastFileName.equalsIgnoreCase(parameter.getFileName() ))
		    {
			if ( first == false)
			    xml.write("</file>\n");
			else
			    first = false ;

			lastFileName = parameter.getFileName();

			xml.write("<file name='"+lastFileName+"'>" + "\n" ) ;
		    } 
		    xml.write(parameter.dumpXml());
		}
		// No file element is written when no parameters are stored.
		if ( first == false)
		    xml.write("</file>\n");

            }
            catch (Exception e) {
		e.printStackTrace();
            }
            finally {
		ppc.close();
            }
	}
	public static void main(String[] args){
            Properties.getInstance("C:"+File.separator+"tfa_home");
            DbManager dbman = DbManager.getInstance();
            DbGet dbget = dbman.getDbGet();
            handleAlertDbParameter.printAll(dbget);
            handleAlertDbParameter.dumpXml();
            // Connections are closed only after both dumps have finished.
            dbman.closeConnections();

        }

}
