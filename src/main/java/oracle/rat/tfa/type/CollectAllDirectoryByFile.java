package oracle.rat.tfa.type;

import java.util.Vector;

/**
 * A directory of collect_all_directories.xml whose files are all collected, whatever their type,
 * when a collection asks for its component. Subdirectories named in the exceptions (absolute
 * paths) are left out.
 */
public class CollectAllDirectoryByFile
{
	private String directory;
	private String component;
	private Vector<String> exceptions = new Vector<String>();

	public CollectAllDirectoryByFile(String directory, String component, Vector<String> exceptions)
	{
		this.directory = directory;
		this.component = component;
		if (exceptions != null)
			this.exceptions = exceptions;
	}

	public String getDirectory()
	{
		return directory;
	}

	/**
	 * A component name as collections name it, e.g. "crs" or "database" (compared lower-cased).
	 */
	public String getComponent()
	{
		return component;
	}

	public Vector<String> getExceptions()
	{
		return exceptions;
	}
}
