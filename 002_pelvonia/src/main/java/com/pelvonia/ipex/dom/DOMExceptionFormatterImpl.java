/*
 * Turns a DOMException into a fixed message: "DEE", then the code zero-padded to four digits, a
 * colon, and a description looked up by code.
 */
package com.pelvonia.ipex.dom;

import org.w3c.dom.DOMException;

/** The actual implementation of DOMExceptionFormatter.
  * @see DOMExceptionFormatter
  */
public class DOMExceptionFormatterImpl implements DOMExceptionFormatter
{
	/** The DOMFramework messages for DOMException.
		* The message is makeed with prefix "DEE" + %04d. (DEE: DOMException Error.)
		*/
	private static String[] strDescriptions =
	{
		"The size of the index is not in an appropriate range.",
		"The size of this string is too large to be handled by the String class.",
		"Attempted to insert a child node into a node that cannot contain the specified type of child node, or attempted to insert itself into one of its children.",
		"Attempted to insert a node belonging to a different document.",
		"The string contains an invalid character.",
		"Operations to assign data here is not allowed.",
		"Operations to modify the node is not allowed.",
		"The specified node is not found.",
		"The operation is not supported.",
		"Attempted to assign an attribute already in use to another element.",
		"An undefined entity was referenced.",
		"An invalid namespace was referenced.",
		"The content of the entity is invalid."
	};

	/** Returns the formatted message from DOMException. */
	public String format(DOMException e)
	{
		// DOM codes start at 1, so code 5 reads slot 4, the invalid-character text; only codes 1
		// through 13 have entries.
		int nIndex = e.code - 1;
		// A code of 0, a negative code or a code above 13 yields an empty string rather than an
		// exception.
		if (nIndex < 0 || nIndex >= strDescriptions.length) return "";

		StringBuilder sb = new StringBuilder("DEE");
		String strCode = Integer.toString(e.code);
	  // Pads to four digits: code 5 gives "5", three zeros are added, and the result is DEE0005.
	  // Codes with four or more digits get no padding.
	  for (int i = strCode.length(); i < 4; ++i)
	  	sb.append('0');

		sb.append(strCode);
		sb.append(": ");
		sb.append(strDescriptions[nIndex]);

		return sb.substring(0);
	}
};
