/*
 * Keeps a string error flag, starting as "FALSE", in static fields with a list of
 * AlertClusterEviction entries, so the instance accessors change one flag that all instances
 * share.
 */
package oracle.rat.tfa.analysis.Globals;

import java.util.List;

import oracle.rat.tfa.entity.AlertClusterEviction;

public class hAlrtCluEviction {

	static public String fileString = null;
	static public String inError = "FALSE";
	static public boolean printEntity = false;
	static public List<AlertClusterEviction> eviction;

	public String getParamValue() {
		return inError;
	}

	public void setParamValue(String newvalue) {
		hAlrtCluEviction.inError = newvalue;

	}
}
