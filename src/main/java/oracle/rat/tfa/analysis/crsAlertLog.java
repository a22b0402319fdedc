/*
 * Scans one log file line by line, tracking the first and latest dates found, and hands each line
 * that contains a configured search string to a handler class created by reflection from that
 * string's class name. The handler gets the file entity, the DbPut and DbGet from DbManager, the
 * line, the latest date seen so far and the matched SearchString. main runs it for one file looked
 * up in the database.
 */
package oracle.rat.tfa.analysis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import oracle.rat.tfa.ClassWrapper;
import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.db.DbPut;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.CrsAlertSearchStrings;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.DateSearchResult;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.xml.SearchStringPatternXMLReader;

public class crsAlertLog

{
	public static void read(FileEntity f)
	{
		
		DbPut dbput=DbManager.getInstance().getDbPut();
		DbGet dbget=DbManager.getInstance().getDbGet();
		
		String cssuserevict="FALSE";
		String tomannualreboot="FALSE";
		String removed="FALSE";
		
		String filename = f.getFileName();
		
		Date lastDate = null;
		Date firstDate = null;
		boolean printComplete=false;
        String search=null;


		Vector searchstrings = CrsAlertSearchStrings.getInstance()
				.getSearchStrings();
		Iterator i = searchstrings.iterator();
		
		SearchStringPatternXMLReader.listSearchStrings(searchstrings);
		
		
		String cluster="crs-clu1";
		String node="devhost1";
		
		try {
			
			BufferedReader reader = new BufferedReader(new FileReader(filename));

			Date d = null;
			
			MatchDates matchDates = MatchDates.getInstance();
			
			DateSearchResult dsr = null;
			
			String line = null;
			
			while((line = reader.readLine()) != null) 
			{
				line = line.trim();
				
				// process the line
				dsr = matchDates.searchForDate(line, f);

				if (dsr != null)
					d = dsr.getDateFound();
				
				/*
				 * Store the most recent date and the first date
				 * processed for this file
				 */
				if(d != null) 
				{
					lastDate = d;
					
					if(firstDate == null)
						firstDate = d;
				}

				search=null;
				i=searchstrings.iterator();
				
				// The search flag ends this loop at the first matching string, so each line goes
				// to at most one handler, picked by list order.
				while(i.hasNext() && search == null) 
				{

					SearchString ss = (SearchString)i.next();
	
					if(line.contains(ss.getSearchString())) 
					{

						search = "YES";

						// A new handler instance is built for every match; any exception,
						// including one thrown by a handler, ends the scan of the rest of the
						// file.
						Object classInstance=Class.forName(ss.getUseClass()).newInstance();
						((ClassWrapper)classInstance).run(f,dbput,dbget, line,lastDate,ss);

					}
				}
			}
			
			reader.close();
			
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		
		
	}
	
	public static void main(String[] args)
	{
		Properties.getInstance("C:"+File.separator+"tfa_home");
		
		DbGet dbget = new DbGet();
		
		FileEntity fe = dbget.lookupFile(new File("C:"+File.separator+"temp"+File.separator+"alert"+File.separator+"alertdevhost1.log").getAbsolutePath());
		
		crsAlertLog.read(fe);
	}
}
