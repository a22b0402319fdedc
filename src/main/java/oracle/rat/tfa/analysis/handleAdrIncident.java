/*
 * Handles an ADR incident line: it takes the incident file name from the line and the diag
 * directory from the log's path, then stores them as an AdrIncident with the database and
 * instance.
 */
package oracle.rat.tfa.analysis;

import java.io.File;
import java.util.Date;

import oracle.rat.tfa.ClassWrapper;
import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.db.DbPut;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Output;

public class handleAdrIncident extends ClassWrapper {
	
	@Override
	public void run(FileEntity fileEntity, DbPut dbput, DbGet dbget, String line,Date time, SearchString ss) 
	{
		// Drops as many leading characters as the prefix has, so the line must start with
		// "Incident details in: ".
		String incidentFileName = line.substring("Incident details in: ".length()).trim();

		String incidentDir = null;
		
		String fileName = fileEntity.getFileName();
		String database = fileEntity.getDatabase();
		String instance = fileEntity.getInstance();
		
		if(fileName != null)
			incidentDir = fileName.substring(fileName.indexOf("diag"), fileName.indexOf(File.separator+"trace"));

		new AdrIncident(fileName,time,incidentFileName,incidentDir,database,instance).store();
		
		Output.printTrace("Found ADR Incident in file : "+fileEntity.getFileName(),3);
		Output.printTrace("ADR Incident String : "+line,3);
		Output.printTrace("Timestamp for ADR Incident : "+time,3);
		Output.printTrace("SearchString for ADR Incident : "+ss.getSearchString(),3);
		Output.printTrace("Incident File Name : "+incidentFileName,3);
		Output.printTrace("Database : "+database,3);
		Output.printTrace("Instance : "+instance,3);
	}

}
