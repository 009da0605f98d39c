/*
 * Treats digits and the letters I, i, A and a as one character class, storing one character's
 * class for comparison.
 */
package com.pelvonia.ipex.xslt;

class AlphaNumeric
{
	private boolean _alphanumeric;

	public AlphaNumeric (char c)
	{
		_alphanumeric = AlphaNumeric.isAlphanumeric (c);
	}

	public boolean isSameType (char c)
	{
		return AlphaNumeric.isAlphanumeric (c) != _alphanumeric;
	}

	public static boolean isAlphanumeric (char c)
	{
		return c >= '0' && c <= '9' || c == 'I' || c == 'i' || c == 'A' || c == 'a';
	}
}
