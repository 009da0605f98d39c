/*
 * Holds the line-ending choices as fixed instances, each pairing separator text with an index.
 * getIndex and getInstance convert in both directions, so a stored index comes back as the same
 * constant.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

public class LineFeed
{
	private String _str;
	private int _index;

	private LineFeed(String str, int index)
	{
		_str = str;
		_index = index;
	}
	public final String toString()
	{
		return _str;
	}
	public int getIndex()
	{
		return _index;
	}
	
	public static final int IDX_SYSTEM = 0;
	public static final int IDX_LF = 1;
	public static final int IDX_CRLF = 2;
	public static final int IDX_CR = 3;
	public static final int IDX_NO_CONVERSION = 4;
	public static final int IDX_AUTO_DETECT = 5;
	/**
	 * SYSTEM, NO_CONVERSION and AUTO_DETECT all hold the platform separator, or a newline if that
	 * property is absent, so only their index tells them apart.
	 */
	public static final LineFeed SYSTEM = new LineFeed(System.getProperty("line.separator", "\n"), IDX_SYSTEM);
	public static final LineFeed LF = new LineFeed("\n", IDX_LF);
	public static final LineFeed CRLF = new LineFeed("\r\n", IDX_CRLF);
	public static final LineFeed CR = new LineFeed("\r", IDX_CR);
	public static final LineFeed NO_CONVERSION = new LineFeed(System.getProperty("line.separator", "\n"), IDX_NO_CONVERSION);
	public static final LineFeed AUTO_DETECT = new LineFeed(System.getProperty("line.separator", "\n"), IDX_AUTO_DETECT);

	/**
	 * The case labels repeat the IDX values as literals and must stay in step with them. Any index
	 * outside 0 to 5 throws IllegalStateException.
	 */
	static LineFeed getInstance(int index)
	{
		switch (index)
		{
			case 0: return SYSTEM;
			case 1: return LF;
			case 2: return CRLF;
			case 3: return CR;
			case 4: return NO_CONVERSION;
			case 5: return AUTO_DETECT;
			default: throw new IllegalStateException();
		}
	}
}
