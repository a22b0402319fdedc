/*
 * Works out a time zone string from the TZ= line of crs/install/crsconfig_params under
 * Properties.crsHome, from the TZ environment variable, or from the display name of the JVM
 * default zone. getCRSTimeZone reads only the file, and getSessionTimeZone applies the file,
 * environment and JVM fallbacks. getDifferenceBetweenDefaultAndSessionTZ compares the JVM default
 * zone with Properties.timezone in whole hours.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeZoneUtil
{

    public static String getCRSTimeZone()
    {
        String tz = null;
        if (Properties.crsHome != null)
        {
            // For example, crsHome "/u01/grid" gives "/u01/grid/crs/install/crsconfig_params" on a
            // Unix-like system.
            File crsconfig = new File(Properties.crsHome + File.separator + "crs" + File.separator + "install" + File.separator
                    + "crsconfig_params");
            if (crsconfig.exists())
            {
                BufferedReader reader = null;
                try
                {
                    reader = new BufferedReader(new FileReader(crsconfig.getAbsolutePath()));
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        // The first TZ= line wins, and its value is taken verbatim without
                        // trimming, e.g. "TZ=America/New_York" gives "America/New_York".
                        if (line.startsWith("TZ="))
                        {
                            tz = line.substring(3);
                            Output.printTrace("TZ in crsconfig_params file : " + tz, 3);
                            break;
                        }
                    }
                    reader.close();
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Null when crsHome is unset, the file is absent, no line starts with "TZ=", or reading
        // fails.
        return tz;
    }

    public static String getTZInEnvironment()
    {
        return System.getenv("TZ");
    }

    /**
     * Prefers the crsconfig_params file when crsHome is set and the file exists. Otherwise it uses
     * the TZ environment variable and then the JVM default zone.
     */
    public static String getSessionTimeZone()
    {
        BufferedReader reader = null;
        String tz = null;
        if (Properties.crsHome != null)
        {
            File crsconfig = new File(Properties.crsHome + File.separator + "crs" + File.separator + "install" + File.separator
                    + "crsconfig_params");
            if (crsconfig.exists())
            {

                try
                {
                    reader = new BufferedReader(new FileReader(crsconfig.getAbsolutePath()));
                    String line;
                    // If the file exists but has no TZ= line, tz stays null; the environment
                    // fallback applies only when the file is absent.
                    while ((line = reader.readLine()) != null)
                    {
                        if (line.startsWith("TZ="))
                        {
                            tz = line.substring(3);
                            Output.printTrace("TZ in crsconfig_params file : " + tz, 3);
                            break;
                        }
                    }
                    reader.close();
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                tz = System.getenv("TZ");
                Output.printTrace("TZ in env : " + tz, 3);
                if (tz == null)
                {
                    // getDisplayName gives a long human-readable name such as "Pacific Standard
                    // Time", not a zone ID.
                    tz = TimeZone.getDefault().getDisplayName();
                    Output.printTrace("Default timezone in JVM : " + tz, 3);
                }
            }
        }
        else
        {
            tz = System.getenv("TZ");
            Output.printTrace("TZ in env : " + tz, 3);
            if (tz == null)
            {
                tz = TimeZone.getDefault().getDisplayName();
                Output.printTrace("Default timezone in JVM : " + tz, 3);
            }
        }

        // A "localtime" value from the file or the environment is replaced by the display name of
        // the JVM default zone.
        if (tz != null && tz.equals("localtime"))
        {
            tz = TimeZone.getDefault().getDisplayName();
            Output.printTrace("Default timezone in JVM : " + tz, 3);
        }

        return tz;
    }

    /**
     * Whole-hour difference between the current time in the JVM default zone and in
     * Properties.timezone; 0 when that is unset. Example: default 10:xx and session 07:xx give 3,
     * and so do default 01:00 and session 22:00 of the day before. An unrecognized ID is treated
     * as GMT by TimeZone.getTimeZone.
     */
    public static int getDifferenceBetweenDefaultAndSessionTZ()
    {
        int diff = 0; // use the hours for now .
        TimeZone defaultTimeZone = TimeZone.getDefault();

        if (Properties.timezone == null)
        {
            return diff;
        }
        TimeZone sessionTimeZone = TimeZone.getTimeZone(Properties.timezone);
        Calendar dfltCal = new GregorianCalendar();
        dfltCal.setTimeZone(defaultTimeZone);
        int dflt_hour = dfltCal.get(Calendar.HOUR_OF_DAY);

        Calendar dbCal = new GregorianCalendar();
        dbCal.setTimeZone(sessionTimeZone);
        int db_hour = dbCal.get(Calendar.HOUR_OF_DAY);

        diff = dflt_hour - db_hour;
        // the zones can be on different calendar days, so add the whole days between them
        diff += 24 * Math.round((defaultTimeZone.getOffset(dfltCal.getTimeInMillis())
                - sessionTimeZone.getOffset(dfltCal.getTimeInMillis()) - diff * 3600000L) / 86400000.0);

        return diff;
    }
}
