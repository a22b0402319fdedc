package oracle.rat.tfa.type;

/**
 * One masking rule of mask_strings.xml: text to hide in collected files and what replaces it.
 */
public class MaskString
{
	private String original;
	private String replacement;

	public MaskString()
	{
	}

	public void setOriginal(String original)
	{
		this.original = original;
	}

	public String getOriginal()
	{
		return original;
	}

	public void setReplacement(String replacement)
	{
		this.replacement = replacement;
	}

	public String getReplacement()
	{
		return replacement;
	}
}
