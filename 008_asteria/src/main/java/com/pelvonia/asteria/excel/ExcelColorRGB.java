package com.pelvonia.asteria.excel;

/**
 * Excel RGB color.
 */
public class ExcelColorRGB extends ExcelColor
{
	private static final ExcelColorRGB EXCEL_COLOR_WHITE_RGB = new ExcelColorRGB(new byte[]{ (byte)255, (byte)255, (byte)255 });
	private static final ExcelColorRGB EXCEL_COLOR_BLACK_RGB = new ExcelColorRGB(new byte[]{ 0, 0, 0 });
	private byte[] _rgb; // either null, or a 3 byte array {r, g, b}, or a 4 byte array {a, r, g, b}.

	/**
	 * Construct an RGB color from either 3 bytes {red, green, blue}, or
	 * from 4 bytes {alpha, red, green, blue}.
	 * @param rgb byte[] - the 3 or 4 byte array.
	 */
	public ExcelColorRGB(final byte[] rgb)
	{
		_rgb = rgb;
	}

	/**
	 * Get the 6 character hex string "rrggbb".
	 * The string is 000000 if the array is invalid.
	 * @return String - the hex string.
	 */
	@Override
	public String getName()
	{
		// A null array, or any length other than 3 or 4, gives "000000", the same text as black.
		if (_rgb == null)
			return "000000";
		// %02x prints a negative byte as its unsigned value, so (byte)255 gives "ff" and white
		// yields "ffffff" in lower case. With 4 bytes the leading alpha byte is dropped.
		if (_rgb.length == 3)
			return String.format("%1$02x%2$02x%3$02x", _rgb[0], _rgb[1], _rgb[2]);
		else if (_rgb.length == 4)
			return String.format("%1$02x%2$02x%3$02x", _rgb[1], _rgb[2], _rgb[3]);
		return "000000";
	}

	public static ExcelColor getWhiteColor()
	{
		return EXCEL_COLOR_WHITE_RGB;
	}

	public static ExcelColor getBlackColor()
	{
		return EXCEL_COLOR_BLACK_RGB;
	}

	@Override
	public int getIndex()
	{
		// RGB colors have no palette index. AUTO (64) is returned, and getColor(int) maps that to
		// white.
		return AUTO;
	}

	/**
	 * Returns the same array the constructor received, so a change to it changes this color.
	 */
	public byte[] getRgb()
	{
		return _rgb;
	}
}
