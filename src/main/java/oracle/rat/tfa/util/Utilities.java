/*
 * Formats the current time as "yyyy/MM/dd HH:mm:ss" in Properties.timezone, or in the JVM default
 * zone when that is unset.
 */
package oracle.rat.tfa.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utilities
{
    public static synchronized String getDateTime()
    {
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String timezone = Properties.timezone;
        if (timezone != null)
        {
            dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
        }
        return dateFormat.format(new Date());
    }
}
