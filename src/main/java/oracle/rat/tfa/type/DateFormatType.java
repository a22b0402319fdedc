package oracle.rat.tfa.type;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One date pattern of date_patterns.xml: a regular expression that matches only the date text of
 * a line, and the format (java.time pattern letters, English names, case ignored) that turns that
 * text into a Date. Dates without an offset are read in the local time zone. A format without a
 * year takes the year this object is bound to, else the current year.
 */
public class DateFormatType
{
	private final String name;
	private final String datePatternExpression;
	private final String dateFormat;
	private final Pattern pattern;
	private final DateTimeFormatter formatter;
	private final boolean hasYear;
	private final int year;

	/**
	 * Throws PatternSyntaxException or IllegalArgumentException when the expression or the format
	 * is not valid.
	 */
	public DateFormatType(String name, String datePatternExpression, String dateFormat)
	{
		this.name = name;
		this.datePatternExpression = datePatternExpression;
		this.dateFormat = dateFormat;
		this.pattern = Pattern.compile(datePatternExpression);
		this.formatter = new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(dateFormat)
				.toFormatter(Locale.US);
		this.hasYear = dateFormat.contains("y") || dateFormat.contains("u");
		this.year = 0;
	}

	private DateFormatType(DateFormatType other, int year)
	{
		this.name = other.name;
		this.datePatternExpression = other.datePatternExpression;
		this.dateFormat = other.dateFormat;
		this.pattern = other.pattern;
		this.formatter = other.formatter;
		this.hasYear = other.hasYear;
		this.year = year;
	}

	/**
	 * The name of the group this pattern belongs to, as named by a file type's date_format.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * The regular expression of the date text; split on it, a line holding only its date leaves
	 * no non-empty piece.
	 */
	public String getDatePatternExpression()
	{
		return datePatternExpression;
	}

	/**
	 * True when the format carries no year, so the date takes the year of its file.
	 */
	public boolean isYearless()
	{
		return !hasYear;
	}

	/**
	 * A copy that gives year-less dates the given year. Formats with a year return themselves.
	 */
	public DateFormatType withYear(int year)
	{
		if (hasYear || year == this.year)
			return this;
		return new DateFormatType(this, year);
	}

	/**
	 * The date of the first date text in the line, or null when there is none or it does not
	 * form a valid date.
	 */
	public Date findDate(String line)
	{
		if (line == null)
			return null;

		Matcher m = pattern.matcher(line);
		if (!m.find())
			return null;

		try
		{
			TemporalAccessor parsed = formatter.parse(m.group().trim());
			LocalTime time = LocalTime.from(parsed);
			LocalDate date;
			if (hasYear)
			{
				date = LocalDate.from(parsed);
			}
			else
			{
				int y = (year != 0) ? year : LocalDate.now().getYear();
				date = LocalDate.of(y, (int) parsed.getLong(ChronoField.MONTH_OF_YEAR),
						(int) parsed.getLong(ChronoField.DAY_OF_MONTH));
			}
			LocalDateTime ldt = LocalDateTime.of(date, time);

			Instant instant;
			if (parsed.isSupported(ChronoField.OFFSET_SECONDS))
				instant = ldt.toInstant(ZoneOffset.ofTotalSeconds(parsed.get(ChronoField.OFFSET_SECONDS)));
			else
				instant = ldt.atZone(ZoneId.systemDefault()).toInstant();
			return Date.from(instant);
		}
		catch (DateTimeException e)
		{
			return null;
		}
	}
}
