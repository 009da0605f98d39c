package com.pelvonia.asteria.flowengine2.flow;

/**
 * Kinds of flow named by the "type" attribute of a flow template.
 */
public class FlowType
{
	/** Not a known flow type. */
	public static final int UNKNOWN = 0;

	/** An ordinary flow; the type a flow creator uses by default. */
	public static final int NORMAL = 1;

	public static final String STR_NORMAL = "Normal";

	/**
	 * Converts the attribute text to a flow type: "Normal" (any letter case) or the type number
	 * itself. Anything else, and null, gives UNKNOWN.
	 */
	public static int strToType(String str)
	{
		if (str == null) return UNKNOWN;
		str = str.trim();
		if (str.equalsIgnoreCase(STR_NORMAL)) return NORMAL;
		try
		{
			int n = Integer.parseInt(str);
			return (n > 0) ? n : UNKNOWN;
		}
		catch (NumberFormatException e)
		{
			return UNKNOWN;
		}
	}
}
