package oracle.rat.tfa.type;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import oracle.rat.tfa.util.Output;

/**
 * One file type of file_type_patterns.xml: its name, the settings copied into each FileEntity of
 * the type, and the patterns that recognise its files. Name patterns are regular expressions that
 * must match a whole absolute path.
 */
public class FileType
{
	private String name;
	private String inventoryAction;
	private String datePattern;
	private String category;
	private String component;
	private String alsoCollectFor;
	private boolean useDfOnly = false;
	private long keepHeaderLines = 0;

	private List<String> namePatterns = new ArrayList<String>();
	private List<String> contentPatterns = new ArrayList<String>();
	private List<String> dirPathPatterns = new ArrayList<String>();

	/**
	 * Compiled name patterns, built on the first check. A pattern that does not compile is
	 * reported by checkNamePatterns, not by addNamePattern.
	 */
	private volatile Pattern[] compiledNamePatterns = null;

	public FileType()
	{
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setInventoryAction(String inventoryAction)
	{
		this.inventoryAction = inventoryAction;
	}

	/**
	 * "SAMPLE" makes the inventory look for the first and last timestamps of each file.
	 */
	public String getInventoryAction()
	{
		return inventoryAction;
	}

	/**
	 * The name of a date pattern group of date_patterns.xml, or null to try all of them.
	 */
	public void setDatePattern(String datePattern)
	{
		this.datePattern = datePattern;
	}

	public String getDatePattern()
	{
		return datePattern;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public String getCategory()
	{
		return category;
	}

	public void setComponent(String component)
	{
		this.component = component;
	}

	public String getComponent()
	{
		return component;
	}

	public void setAlsoCollectFor(String alsoCollectFor)
	{
		this.alsoCollectFor = alsoCollectFor;
	}

	public String getAlsoCollectFor()
	{
		return alsoCollectFor;
	}

	public void setUseDfOnly(boolean useDfOnly)
	{
		this.useDfOnly = useDfOnly;
	}

	public boolean isUseDfOnly()
	{
		return useDfOnly;
	}

	public void setKeepHeaderLines(long keepHeaderLines)
	{
		this.keepHeaderLines = keepHeaderLines;
	}

	public long getKeepHeaderLines()
	{
		return keepHeaderLines;
	}

	public synchronized void addNamePattern(String pattern)
	{
		namePatterns.add(pattern);
		compiledNamePatterns = null;
	}

	public synchronized void addContentPattern(String pattern)
	{
		contentPatterns.add(pattern);
	}

	public synchronized void addDirPathPattern(String pattern)
	{
		dirPathPatterns.add(pattern);
	}

	public synchronized int getNumberNamePatterns()
	{
		return namePatterns.size();
	}

	/**
	 * True when one of the name patterns matches the whole of fileName. A pattern with bad syntax
	 * throws PatternSyntaxException here.
	 */
	public boolean checkNamePatterns(String fileName)
	{
		if (fileName == null)
			return false;

		for (Pattern p : getCompiledNamePatterns())
		{
			if (p.matcher(fileName).matches())
				return true;
		}
		return false;
	}

	/**
	 * Lists the name, content and directory patterns of this type.
	 */
	public synchronized void listPatterns()
	{
		for (String p : namePatterns)
			Output.print("NAME_PATTERN: " + p);
		for (String p : contentPatterns)
			Output.print("CONTENTS_PATTERN: " + p);
		for (String p : dirPathPatterns)
			Output.print("DIRECTORY_PATTERN: " + p);
	}

	private Pattern[] getCompiledNamePatterns()
	{
		Pattern[] compiled = compiledNamePatterns;
		if (compiled == null)
		{
			synchronized (this)
			{
				compiled = new Pattern[namePatterns.size()];
				for (int i = 0; i < compiled.length; i++)
					compiled[i] = Pattern.compile(namePatterns.get(i));
				compiledNamePatterns = compiled;
			}
		}
		return compiled;
	}
}
