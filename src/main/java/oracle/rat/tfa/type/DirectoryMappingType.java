/*
 * Holds one registered directory's values in public fields. The constructor only assigns its ten
 * arguments in order, without checks, so nulls stay null. Callers must keep the argument order,
 * because most arguments are Strings and a swap still compiles.
 */
package oracle.rat.tfa.type;

/**
 * What is known about one registered directory, copied from its TFADirectory. Callers read the
 * fields directly.
 */
public class DirectoryMappingType
{
	public String directoryPath;
	public String database;
	public String instance;
	public String component;
	public String cluster;
	public String srNumber;
	public String permission;
	public String owner;
	public String collectionPolicy;
	public boolean collectAll;

	public DirectoryMappingType(String directoryPath, String database, String instance, String component,
			String cluster, String srNumber, String permission, String owner, String collectionPolicy,
			boolean collectAll)
	{
		this.directoryPath = directoryPath;
		this.database = database;
		this.instance = instance;
		this.component = component;
		this.cluster = cluster;
		this.srNumber = srNumber;
		this.permission = permission;
		this.owner = owner;
		this.collectionPolicy = collectionPolicy;
		this.collectAll = collectAll;
	}
}
