package com.pelvonia.asteria.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Excel palette colors, indexed from 1-63.
 *
 */
public abstract class ExcelColor
{
	/**
	 * Index for white color.
	 */
	public static final int WHITE = 1;

	/**
	 * Index for red color.
	 */
	public static final int RED = 2;

	/**
	 * Index for a bright green color.
	 */
	public static final int BRIGHT_GREEN = 3;

	/**
	 * Index for a blue color.
	 */
	public static final int BLUE = 4;

	/**
	 * Index for a yellow color.
	 */
	public static final int YELLOW = 5;

	/**
	 * Index for a pink color.
	 */
	public static final int PINK = 6;

	/**
	 * Index for a turquoise color.
	 */
	public static final int TURQUOISE = 7;

	/**
	 * Index for a black color.
	 */
	public static final int BLACK = 8;

	/**
	 * Index for a white color. Alternative.
	 */
	public static final int WHITE2 = 9;

	/**
	 * Index for a red color. Alternative.
	 */
	public static final int RED2 = 10;

	/**
	 * Index for a bright green color. Alternative.
	 */
	public static final int BRIGHT_GREEN2 = 11;

	/**
	 * Index for a blue color. Alternative.
	 */
	public static final int BLUE2 = 12;

	/**
	 * Index for a yellow color. Alternative.
	 */
	public static final int YELLOW2 = 13;

	/**
	 * Index for a pink color. Alternative.
	 */
	public static final int PINK2 = 14;

	/**
	 * Index for a turquoise color. Alternative.
	 */
	public static final int TURQUOISE2 = 15;

	/**
	 * Index for a dark red color.
	 */
	public static final int DARK_RED = 16;

	/**
	 * Index for a green color.
	 */
	public static final int GREEN = 17;

	/**
	 * Index for a dark blue color.
	 */
	public static final int DARK_BLUE = 18;

	/**
	 * Index for a dark yellow color.
	 */
	public static final int DARK_YELLOW = 19;

	/**
	 * Index for a violet color.
	 */
	public static final int VIOLET = 20;

	/**
	 * Index for a teal color.
	 */
	public static final int TEAL = 21;

	/**
	 * Index for a gray 25% color.
	 */
	public static final int GRAY_25_PERCENT = 22;

	/**
	 * Index for a gray 50% color.
	 */
	public static final int GRAY_50_PERCENT = 23;

	/**
	 * Index for a periwinkle color.
	 */
	public static final int PERIWINKLE = 24;

	/**
	 * Index for a plum color. Alternative.
	 */
	public static final int PLUM2 = 25;

	/**
	 * Index for a ivory color.
	 */
	public static final int IVORY = 26;

	/**
	 * Index for a light turquoise color.
	 */
	public static final int LIGHT_TURQUOISE = 27;

	/**
	 * Index for a dark purple color.
	 */
	public static final int DARK_PURPLE = 28;

	/**
	 * Index for a coral color.
	 */
	public static final int CORAL = 29;

	/**
	 * Index for a ocean blue color.
	 */
	public static final int OCEAN_BLUE = 30;

	/**
	 * Index for a ice blue color.
	 */
	public static final int ICE_BLUE = 31;

	/**
	 * Index for a dark blue color. Alternative.
	 */
	public static final int DARK_BLUE2 = 32;

	/**
	 * Index for a pink color. Alternative.
	 */
	public static final int PINK3 = 33;

	/**
	 * Index for a yellow color. Alternative.
	 */
	public static final int YELLOW3 = 34;

	/**
	 * Index for a turquoise color. Alternative.
	 */
	public static final int TURQUOISE3 = 35;

	/**
	 * Index for a violet color. Alternative.
	 */
	public static final int VIOLET2 = 36;

	/**
	 * Index for a dark red color. Alternative.
	 */
	public static final int DARK_RED2 = 37;

	/**
	 * Index for a teal color. Alternative.
	 */
	public static final int TEAL2 = 38;

	/**
	 * Index for a blue color. Alternative.
	 */
	public static final int BLUE3 = 39;

	/**
	 * Index for a sky blue color.
	 */
	public static final int SKY_BLUE = 40;

	/**
	 * Index for a light turquoise color. Alternative.
	 */
	public static final int LIGHT_TURQUOISE2 = 41;

	/**
	 * Index for a light green color.
	 */
	public static final int LIGHT_GREEN = 42;

	/**
	 * Index for a light yellow color.
	 */
	public static final int LIGHT_YELLOW = 43;

	/**
	 * Index for a pale blue color.
	 */
	public static final int PALE_BLUE = 44;

	/**
	 * Index for a rose color.
	 */
	public static final int ROSE = 45;

	/**
	 * Index for a lavender color.
	 */
	public static final int LAVENDER = 46;

	/**
	 * Index for a tan color.
	 */
	public static final int TAN = 47;

	/**
	 * Index for a light blue color.
	 */
	public static final int LIGHT_BLUE = 48;

	/**
	 * Index for a aqua color.
	 */
	public static final int AQUA = 49;

	/**
	 * Index for a lime color.
	 */
	public static final int LIME = 50;

	/**
	 * Index for a gold color.
	 */
	public static final int GOLD = 51;

	/**
	 * Index for a light orange color.
	 */
	public static final int LIGHT_ORANGE = 52;

	/**
	 * Index for a orange color.
	 */
	public static final int ORANGE = 53;

	/**
	 * Index for a blue gray color.
	 */
	public static final int BLUE_GRAY = 54;

	/**
	 * Index for a gray 40% color.
	 */
	public static final int GRAY_40_PERCENT = 55;

	/**
	 * Index for a dark teal color.
	 */
	public static final int DARK_TEAL = 56;

	/**
	 * Index for a sea green color.
	 */
	public static final int SEA_GREEN = 57;

	/**
	 * Index for a dark green color.
	 */
	public static final int DARK_GREEN = 58;

	/**
	 * Index for a olive green color.
	 */
	public static final int OLIVE_GREEN = 59;

	/**
	 * Index for a brown color.
	 */
	public static final int BROWN = 60;

	/**
	 * Index for a plum color.
	 */
	public static final int PLUM = 61;

	/**
	 * Index for a indigo color.
	 */
	public static final int INDIGO = 62;

	/**
	 * Index for a gray 80% color.
	 */
	public static final int GRAY_80_PERCENT = 63;

	/**
	 * An index to indicate the default color.
	 */
	static final int AUTO = 64;
	/**
	 * getColor(int) returns white for DEFAULT_BACKGROUND, DEFAULT_BACKGROUND1 and AUTO, and black
	 * for DEFAULT_FOREGROUND. UNKNOWN gets no special case, so it yields null.
	 */
	static final int DEFAULT_BACKGROUND = 192;
	static final int DEFAULT_BACKGROUND1 = 0;
	static final int UNKNOWN = 32750;
	static final int DEFAULT_FOREGROUND = 32767;
	private static ExcelColor[] _excelColors;
	private static ExcelColor _excelColorWhite;
	private static ExcelColor _excelColorBlack;
	/**
	 * Maps lower-case names, including the "grey" and other aliases, to palette colors. It is
	 * filled once in the static block below.
	 */
	private static final Map _colorMap = new HashMap();

	static
	{
		synchronized(_colorMap)
		{
			if (_colorMap.size() == 0)
			{
				// Position i holds the name for palette index i + 1, so this order must match the
				// constants above. For example, "black" sits at position 7 and BLACK is 8. The 63
				// names give indices 1 to 63.
				String[] excelColorNames =
				{
					// 1-based indexing
					"white", "red", "bright green", "blue", "yellow", "pink", "turquoise", "black",
					"white", "red", "bright green", "blue", "yellow", "pink", "turquoise", "dark red",
					"green", "dark blue", "dark yellow", "violet", "teal", "gray 25%", "gray 50%",
					"periwinkle", "plum", "ivory", "light turquoise", "dark purple", "coral", "ocean blue",
					"ice blue", "dark blue", "pink", "yellow", "turquoise", "violet", "dark red", "teal",
					"blue", "sky blue", "light turquoise", "light green", "light yellow", "pale blue",
					"rose", "lavender", "tan", "light blue", "aqua", "lime", "gold", "light orange", "orange",
					"blue gray", "gray 40%", "dark teal", "sea green", "dark green", "olive green", "brown",
					"plum", "indigo", "gray 80%"
				};
				List excelColors = new ArrayList();
				for (int i = 0; i < excelColorNames.length; i++)
				{
					String colorName = excelColorNames[i];
					// Every position gets its own object, even a repeated name. getColor(WHITE)
					// and getColor(WHITE2) therefore return different objects with indices 1 and
					// 9.
					ExcelColor excelColor = (ExcelColor)new ExcelColorIndexed(i + 1, colorName);
					excelColors.add(excelColor);
					// For a repeated name the first index wins. "white" resolves to 1, not 9, and
					// "plum" resolves to PLUM2 (25), not PLUM (61).
					if (!_colorMap.containsKey(colorName))
					{
						_colorMap.put(colorName, excelColor);
						// Add "grey" alternative if "gray".
						int gray = colorName.indexOf("gray");
						// "gray" must be a whole word, at the start or after a space and at the
						// end or before a space. "gray 25%" gains "grey 25%" and "blue gray" gains
						// "blue grey".
						if (gray != -1
						&& (gray == 0 || colorName.charAt(gray - 1) == ' ')
						&& (gray + 4 >= colorName.length() || colorName.charAt(gray + 4) == ' '))
						{
							// "grey".
							colorName = colorName.substring(0, gray) + "grey" + colorName.substring(gray + 4);
							_colorMap.put(colorName, excelColor);
						}
					}
				}
				// Add the plain names "gray" and "grey" as aliases for "gray 50%".
				ExcelColor gray50Percent = (ExcelColor)_colorMap.get("gray 50%");
				if (gray50Percent != null)
				{
					// Plain "gray" and "grey" are not in the name list. They are added here for
					// index 23.
					_colorMap.put("gray", gray50Percent);
					_colorMap.put("grey", gray50Percent);
				}
				// Add an alternative for "light yellow".
				ExcelColor lightYellow = (ExcelColor)_colorMap.get("light yellow");
				if (lightYellow != null)
					_colorMap.put("very light yellow", lightYellow);
				// The array length, 63, is the upper bound that getColor(int) checks against.
				_excelColors = (ExcelColor[])excelColors.toArray(new ExcelColor[excelColors.size()]);
				// getColor(String) reads _colorMap, so these lookups must stay after the map is
				// filled.
				_excelColorWhite = getColor("white");
				_excelColorBlack = getColor("black");
			}
		}
	}

	/**
	 * Index 1 to 63 returns the palette entry, and 0, 64 and 192 return white. 32767 returns
	 * black, and any other value returns null. index > 0 is tested first, so index - 1 cannot
	 * underflow.
	 */
	public static ExcelColor getColor(int index)
	{
		if (index > 0 && index - 1 < _excelColors.length)
			return _excelColors[index - 1];
		else if (index == DEFAULT_BACKGROUND || index == DEFAULT_BACKGROUND1 || index == AUTO)
			return _excelColorWhite;
		else if (index == DEFAULT_FOREGROUND)
			// Treated as the foreground color default, black.
			return _excelColorBlack;
		else
			return null;
	}

	/**
	 * The name is lower-cased and trimmed, so " Light Yellow " finds "light yellow". A null name
	 * stays null and finds nothing, because no null key is ever stored.
	 */
	public static ExcelColor getColor(final String name)
	{
		String s = name;
		// Ignore case where searching for color by name.
		if (s != null)
			s = s.toLowerCase().trim();
		return (ExcelColor)_colorMap.get(s);
	}

	public static ExcelColor getWhiteColor()
	{
		return _excelColorWhite;
	}

	public static ExcelColor getBlackColor()
	{
		return _excelColorBlack;
	}

	/**
	 * Protected constructor of an abstract class.
	 */
	protected ExcelColor() {}

	/**
	 * The index of the color must be specified.
	 * @return int - the color index.
	 */
	public abstract int getIndex();

	/**
	 * Get name. For alternative names only one is returned.
	 * @return String - the name.
	 */
	public abstract String getName();
}
