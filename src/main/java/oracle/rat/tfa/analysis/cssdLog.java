/*
 * Sets the properties home to a fixed path and looks up the stored entity for one alert log,
 * ignoring the result.
 */
package oracle.rat.tfa.analysis;

import java.io.File;

import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.util.Properties;

public class cssdLog

{
	public static void main (String args[])
	{
		Properties.getInstance("C:"+File.separator+"tfa_home");
		
		DbGet dbget = new DbGet();
		
		dbget.lookupFile(new File("C:"+File.separator+"temp"+File.separator+"alert"+File.separator+"alert_OVS1.log").getAbsolutePath());
	}
}
