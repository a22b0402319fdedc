/*
 * Holds a static string error flag, starting as "FALSE"; setParamValue on any instance changes the
 * value that every instance returns.
 */
package oracle.rat.tfa.analysis.Globals;

public class hAlrtCluReconfig {

	static public String fileString = null;
	static public String inError = "FALSE";
	static public Boolean printEntity = false;

	public String getParamValue() {
		return inError;
	}

	public void setParamValue(String newvalue) {
		hAlrtCluReconfig.inError = newvalue;

	}
}
