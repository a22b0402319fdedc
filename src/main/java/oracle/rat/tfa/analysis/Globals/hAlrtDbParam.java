/*
 * Holds one per-instance string flag, starting as "FALSE", and a print switch behind the
 * GlobalWrapper accessors.
 */
package oracle.rat.tfa.analysis.Globals;

public class hAlrtDbParam extends GlobalWrapper {

	private String inparams = "FALSE";
	private Boolean printEntity = false;

	@Override
	public String getParamValue() {
		return inparams;
	}
	
	/**
	 * The argument is not consulted; this overload returns the same stored flag as the no-argument
	 * one.
	 */
	@Override
	public String getParamValue(String string) {
		return inparams;
	}

	public void setParamValue(String newvalue) {
		this.inparams = newvalue;

	}

	public Boolean isPrintEntity() {
		return printEntity;
	}

	public void setPrintEntity(Boolean newvalue) {
		this.printEntity = newvalue;

	}

}
