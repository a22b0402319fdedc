package oracle.rat.tfa.util;

import java.util.Date;

import oracle.rat.tfa.type.DateFormatType;

/**
 * A date found in a line by MatchDates, with the date pattern that found it so later lines of the
 * same file can reuse that pattern.
 */
public class DateSearchResult
{
	private Date dateFound;
	private DateFormatType dft;

	public DateSearchResult(Date dateFound, DateFormatType dft)
	{
		this.dateFound = dateFound;
		this.dft = dft;
	}

	public Date getDateFound()
	{
		return dateFound;
	}

	public DateFormatType getDft()
	{
		return dft;
	}
}
