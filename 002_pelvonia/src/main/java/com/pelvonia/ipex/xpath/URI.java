package com.pelvonia.ipex.xpath;

/**
 * URI - internal class.
 */

public class URI
{
	/**
	 * Two forms of the same reference, stored exactly as passed. Neither is checked or derived
	 * from the other here.
	 */
	private String _strURI;
	private String _strOriginalURI;

	//==================================================
	/**
	 * Constructor.
	 * @param strURI uri.
	 * @param strOriginalURI original uri.
	 */
	public URI(String strURI, String strOriginalURI)
	{
		_strURI = strURI;
		_strOriginalURI = strOriginalURI;
	}

	/**
	 * Return uri equivalent.
	 * @return uri.
	 */

	public String getURI()
	{
		return _strURI;
	}
	
	/**
	 * Return original uri.
	 * @return original uri.
	 */
	public String getOriginalURI()
	{
		return _strOriginalURI;
	}
}
