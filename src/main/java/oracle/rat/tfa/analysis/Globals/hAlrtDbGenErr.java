package oracle.rat.tfa.analysis.Globals;

/**
 * Class to keep track of DB General Errors
 */
public class hAlrtDbGenErr {

	private String fileString = null;
	/**
	 * Error state is kept as a string starting at "FALSE". Unlike hAlrtCluEviction, each instance
	 * holds its own copy of the fields.
	 */
	private String inError = "FALSE";
	private Boolean printEntity = false;

	/**
	 * Setter for fileString
	 * 
	 */
	public void setFileName(String fileName) {
		this.fileString = fileName;
	}

	/**
	 * Setter for printEntity
	 */
	public void setPrintEntity(Boolean newvalue) {
		this.printEntity = newvalue;

	}

	/**
	 * Setter for inError
	 */
	public void setParamValue(String newvalue) {
		this.inError = newvalue;

	}

	/**
	 * Getter/Checker for if struct in error.
	 */
	public String getParamValue() {
		return inError;
	}

	/**
	 * Getter for FileName
	 * 
	 */
	public String getFileName() {
		return fileString;
	}

	/**
	 * Getter for printEntity
	 */
	public Boolean isPrintEntity() {
		return printEntity;
	}
}
