/*
 * Turns a month/day/year string, optionally followed by hour, minute and second, into a
 * java.util.Date by setting Calendar fields. The input is split into tokens in one of three
 * shapes: dot-separated, slash-separated date and colon-separated time joined by a space, or
 * slash-only. An unrecognized shape or a missing day or year throws EmptyStackException, and a
 * non-numeric token throws NumberFormatException.
 */
package oracle.rat.tfa.util;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.List;

public class StringUtil
{

    private static StringUtil instance = null;

    private StringUtil()
    {
    }

    public StringUtil getInstance()
    {
        if (instance == null)
        {
            instance = new StringUtil();
        }

        return instance;
    }

    /**
     * Parses a month, day and year with optional hour, minute and second.
     * 
     * @param dateTime
     * @return java.util.Date
     */
    public static Date getDateFromString(String dateTime)
    {
        String[] tokens = null;
        // Dots take precedence over every other separator, so "3.15.2024.10.30" yields the tokens
        // 3, 15, 2024, 10 and 30.
        if (dateTime.contains("."))
        {
            tokens = dateTime.split("\\.");
        }
        else if (dateTime.contains("/") && dateTime.contains(":"))
        {
            // Only the first two space-separated pieces are used. With no space, tokens stays null
            // and the length check below throws NullPointerException.
            String[] stringTokens = dateTime.split(" ");
            String[] dateTokens = null;
            String[] timeTokens = null;

            if (stringTokens.length > 1)
            {
                dateTokens = stringTokens[0].trim().split("/");
                timeTokens = stringTokens[1].trim().split(":");

                // For example, "03/15/24 10:30:05" becomes [03, 15, 24, 10, 30, 05].
                tokens = new String[dateTokens.length + timeTokens.length];
                for (int i = 0; i < dateTokens.length; i++)
                {
                    tokens[i] = dateTokens[i].trim();
                }

                for (int i = 0; i < timeTokens.length; i++)
                {
                    tokens[dateTokens.length + i] = timeTokens[i].trim();
                }
            }
        }
        else if (dateTime.contains("/"))
        {
            tokens = dateTime.split("/");
        }
        else
        {
            // EmptyStackException is the failure signal for a string with neither a dot nor a
            // slash.
            throw new EmptyStackException();
        }

        int index = 0;
        int mo = 0;
        int day = 0;
        int year = 0;
        int hour = 0;
        int min = 0;
        int sec = 0;

        // The Calendar starts at the current instant, and only month through second are set below,
        // so the milliseconds of the result are those of the current time.
        Calendar cal = Calendar.getInstance();

        if (tokens.length > 0)
        {
            List<String> months = Arrays.asList("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec");
            // Three-letter English month names are matched case-sensitively and give a 0-based
            // month, e.g. "Mar" gives 2.
            if (months.contains(tokens[index]))
            {
                mo = months.indexOf(tokens[index]);
            }
            else
            {
                // A token that is neither a month name nor an integer throws
                // NumberFormatException. A month number counts from 1, e.g. "3" gives 2.
                mo = Integer.valueOf(tokens[index]).intValue() - 1;
            }

            Output.print("Setting Month to " + mo);

            if (tokens.length > 1)
            {
                index++;
                day = Integer.valueOf(tokens[index]).intValue();

                Output.print("Setting Day to " + tokens[index]);

                if (tokens.length > 2)
                {
                    index++;
                    year = Integer.valueOf(tokens[index]).intValue();

                    // Years below 30 are read as 20xx, e.g. "24" gives 2024. Larger values are
                    // kept as they are, so "95" stays the year 95.
                    if (year < 30)
                    {
                        year = 2000 + year;
                    }

                    // String.split never yields null elements, so each of these checks depends
                    // only on the token count. With five tokens the hour and minute are set and
                    // the second stays 0.
                    if (tokens.length > 3 && tokens[index + 1] != null)
                    {
                        Output.print("Setting Hour to " + tokens[index + 1]);
                        index++;
                        hour = Integer.valueOf(tokens[index]).intValue();
                    }

                    if (tokens.length > 4 && tokens[index + 1] != null)
                    {
                        Output.print("Setting Minute to " + tokens[index + 1]);
                        index++;
                        min = Integer.valueOf(tokens[index]).intValue();
                    }

                    if (tokens.length > 5 && tokens[index + 1] != null)
                    {
                        Output.print("Setting Second to " + tokens[index + 1]);
                        index++;
                        sec = Integer.valueOf(tokens[index]).intValue();
                    }

                    // Calendar is lenient by default, so an out-of-range value such as day 32
                    // rolls over into the next month instead of failing.
                    cal.set(Calendar.MONTH, mo);
                    cal.set(Calendar.DATE, day);
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                    cal.set(Calendar.MINUTE, min);
                    cal.set(Calendar.SECOND, sec);
                }
                else
                {
                    Output.print("NO YEAR FOUND***");
                    throw new EmptyStackException();
                }
            }
            else
            {
                Output.print("NO DAY FOUND***");
                throw new EmptyStackException();
            }
        }
        else
        {
            Output.print("NO MONTH FOUND***");
            throw new EmptyStackException();

        }

        return cal.getTime();
    }

}
