package oracle.rat.tfa.type;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.rat.tfa.analysis.Globals.GlobalWrapper;
import oracle.rat.tfa.util.Output;

/**
 * One scan rule of searchStrings.xml: the text looked for in lines of one file type, the handler
 * class (entityclass) that a matching line is given to, the holder class (globalclass) that keeps
 * the handler's state between lines, and the settings of the event it raises.
 */
public class SearchString
{
	private String searchString;
	private String searchFile;
	private String useClass;
	private String useGlobalClass;
	private String eventId;
	private String linesToProcess;
	private String searchEndString;
	private long eventStartTrimBuffer = 0;
	private long eventEndTrimBuffer = 0;
	private boolean generateTrim = false;
	private List<String> extraFilesToCollect = null;
	private List<String> actionStrings = new ArrayList<String>();

	/**
	 * The holder of the scan in progress; set before each line is matched.
	 */
	private GlobalWrapper globalWrapper = null;

	/**
	 * The search text compiled as a regular expression; null until first used, or when the text
	 * is not a valid expression and is then looked for as plain text.
	 */
	private Pattern searchPattern = null;
	private boolean patternChecked = false;

	public SearchString()
	{
	}

	/**
	 * A regular expression found anywhere in a line. Rules of handleGeneric give one that matches
	 * the whole line.
	 */
	public void setSearchString(String searchString)
	{
		this.searchString = searchString;
		this.searchPattern = null;
		this.patternChecked = false;
	}

	public String getSearchString()
	{
		return searchString;
	}

	/**
	 * The name of the file type whose files this rule scans.
	 */
	public void setSearchFile(String searchFile)
	{
		this.searchFile = searchFile;
	}

	public String getSearchFile()
	{
		return searchFile;
	}

	public void setClass(String useClass)
	{
		this.useClass = useClass;
	}

	public String getUseClass()
	{
		return useClass;
	}

	public void setGlobalClass(String useGlobalClass)
	{
		this.useGlobalClass = useGlobalClass;
	}

	public String getUseGlobalClass()
	{
		return useGlobalClass;
	}

	public void setEventId(String eventId)
	{
		this.eventId = eventId;
	}

	public String getEventId()
	{
		return eventId;
	}

	public void setLinesToProcess(String linesToProcess)
	{
		this.linesToProcess = linesToProcess;
	}

	public String getLinesToProcess()
	{
		return linesToProcess;
	}

	/**
	 * A regular expression matching a whole line that ends the event (handleGeneric rules).
	 */
	public void setSearchEndString(String searchEndString)
	{
		this.searchEndString = searchEndString;
	}

	public String getSearchEndString()
	{
		return searchEndString;
	}

	public void setEventStartTrimBuffer(long eventStartTrimBuffer)
	{
		this.eventStartTrimBuffer = eventStartTrimBuffer;
	}

	public long getEventStartTrimBuffer()
	{
		return eventStartTrimBuffer;
	}

	public void setEventEndTrimBuffer(long eventEndTrimBuffer)
	{
		this.eventEndTrimBuffer = eventEndTrimBuffer;
	}

	public long getEventEndTrimBuffer()
	{
		return eventEndTrimBuffer;
	}

	/**
	 * True for a critical event, which may start an automatic collection.
	 */
	public void setGenerateTrim(boolean generateTrim)
	{
		this.generateTrim = generateTrim;
	}

	public boolean getGenerateTrim()
	{
		return generateTrim;
	}

	public void setExtraFilesToCollect(List<String> extraFilesToCollect)
	{
		this.extraFilesToCollect = extraFilesToCollect;
	}

	public List<String> getExtraFilesToCollect()
	{
		return extraFilesToCollect;
	}

	public void addActionString(String actionString)
	{
		actionStrings.add(actionString);
	}

	public void setGlobalWrapper(GlobalWrapper globalWrapper)
	{
		this.globalWrapper = globalWrapper;
	}

	/**
	 * True when the search text is found in the line, or when the rule's holder is still
	 * collecting the lines that follow an earlier match (its getParamValue for this rule's event
	 * id is "TRUE"), so that those lines reach the handler too.
	 */
	public boolean ismatch(String line)
	{
		if (line == null || searchString == null)
			return false;

		Pattern p = getSearchPattern();
		boolean found = (p != null) ? p.matcher(line).find() : line.contains(searchString);
		if (found)
			return true;

		GlobalWrapper wrapper = globalWrapper;
		return wrapper != null && "TRUE".equalsIgnoreCase(wrapper.getParamValue(eventId));
	}

	/**
	 * Traces the handler and holder classes, the event id and the actions of this rule.
	 */
	public void listClasses()
	{
		Output.printTrace("Class: " + useClass, 3);
		Output.printTrace("Global Class: " + useGlobalClass, 3);
		Output.printTrace("Event ID: " + eventId, 3);
		Output.printTrace("Lines To Process: " + linesToProcess, 3);
		Output.printTrace("Search End: " + searchEndString, 3);
		for (String action : actionStrings)
			Output.printTrace("Action: " + action, 3);
	}

	private synchronized Pattern getSearchPattern()
	{
		if (!patternChecked)
		{
			try
			{
				searchPattern = Pattern.compile(searchString);
			}
			catch (PatternSyntaxException e)
			{
				Output.printTrace("Search string is not a regular expression, matching it as text : "
						+ searchString, 2);
				searchPattern = null;
			}
			patternChecked = true;
		}
		return searchPattern;
	}
}
