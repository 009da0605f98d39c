/*
 * Builds a fixed table of 63 indexed spreadsheet colors once, during class initialization, and
 * serves lookups from it. A color is found either by its index number, through an array, or by a
 * lowercase name, through a map. The name map adds "grey" spellings for whole-word "gray" and a
 * few more aliases. Some special index values resolve to the shared white or black instance.
 * Concrete subclasses supply the index and name of each color.
 */
package com.pelvonia.asteria.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class ExcelColor
{
	/**
	 * Each constant equals its position in the static name table plus one; for example, BLACK = 8
	 * matches the eighth name, "black". The "2" and "3" variants are later entries that reuse an
	 * earlier name.
	 */
	public static final int WHITE = 1;
	public static final int RED = 2;
	public static final int BRIGHT_GREEN = 3;
	public static final int BLUE = 4;
	public static final int YELLOW = 5;
	public static final int PINK = 6;
	public static final int TURQUOISE = 7;
	public static final int BLACK = 8;
	public static final int WHITE2 = 9;
	public static final int RED2 = 10;
	public static final int BRIGHT_GREEN2 = 11;
	public static final int BLUE2 = 12;
	public static final int YELLOW2 = 13;
	public static final int PINK2 = 14;
	public static final int TURQUOISE2 = 15;
	public static final int DARK_RED = 16;
	public static final int GREEN = 17;
	public static final int DARK_BLUE = 18;
	public static final int DARK_YELLOW = 19;
	public static final int VIOLET = 20;
	public static final int TEAL = 21;
	public static final int GRAY_25_PERCENT = 22;
	public static final int GRAY_50_PERCENT = 23;
	public static final int PERIWINKLE = 24;
	public static final int PLUM2 = 25;
	public static final int IVORY = 26;
	public static final int LIGHT_TURQUOISE = 27;
	public static final int DARK_PURPLE = 28;
	public static final int CORAL = 29;
	public static final int OCEAN_BLUE = 30;
	public static final int ICE_BLUE = 31;
	public static final int DARK_BLUE2 = 32;
	public static final int PINK3 = 33;
	public static final int YELLOW3 = 34;
	public static final int TURQUOISE3 = 35;
	public static final int VIOLET2 = 36;
	public static final int DARK_RED2 = 37;
	public static final int TEAL2 = 38;
	public static final int BLUE3 = 39;
	public static final int SKY_BLUE = 40;
	public static final int LIGHT_TURQUOISE2 = 41;
	public static final int LIGHT_GREEN = 42;
	public static final int LIGHT_YELLOW = 43;
	public static final int PALE_BLUE = 44;
	public static final int ROSE = 45;
	public static final int LAVENDER = 46;
	public static final int TAN = 47;
	public static final int LIGHT_BLUE = 48;
	public static final int AQUA = 49;
	public static final int LIME = 50;
	public static final int GOLD = 51;
	public static final int LIGHT_ORANGE = 52;
	public static final int ORANGE = 53;
	public static final int BLUE_GRAY = 54;
	public static final int GRAY_40_PERCENT = 55;
	public static final int DARK_TEAL = 56;
	public static final int SEA_GREEN = 57;
	public static final int DARK_GREEN = 58;
	public static final int OLIVE_GREEN = 59;
	public static final int BROWN = 60;
	public static final int PLUM = 61;
	public static final int INDIGO = 62;
	public static final int GRAY_80_PERCENT = 63;
	
	// for POI
	static final int AUTO = 64;	// 자동
	/**
	 * getColor(int) resolves these special values: AUTO (64), DEFAULT_BACKGROUND (0xC0) and
	 * DEFAULT_BACKGROUND1 (0) return the white instance, and DEFAULT_FOREGROUND returns black.
	 * UNKNOWN matches none of those cases and is outside the table, so getColor(int) returns null
	 * for it.
	 */
	static final int DEFAULT_BACKGROUND = 0xC0;	// 자동
	static final int DEFAULT_BACKGROUND1 = 0;	// 자동
	static final int UNKNOWN = 0x7FEE;
	static final int DEFAULT_FOREGROUND = 0x7FFF;	// 자동

	/**
	 * Index n is stored at position n-1, so _excelColors[0] is color 1.
	 */
	private static ExcelColor[] _excelColors;
	private static ExcelColor _excelColorWhite;
	private static ExcelColor _excelColorBlack;

	/**
	 * The keys are lowercase names and aliases, and several keys can share one color instance.
	 */
	private static final Map<String,ExcelColor> _colorMap = new HashMap<String,ExcelColor>();
	
	static
	{
		synchronized(_colorMap)
		{
			// The table is filled only while the map is still empty, so the block populates it
			// once.
			if(_colorMap.size() == 0)
			{
				// for format setting
				String[] colorNames = {
						"white",       // 1
						"red",         // 2
						"bright green",// 3
						"blue",        // 4
						"yellow",      // 5
						"pink",        // 6
						"turquoise",   // 7
						"black",       // 8
						"white",       // 9
						"red",         // 10
						"bright green",// 11
						"blue",        // 12
						"yellow",      // 13
						"pink",        // 14
						"turquoise",   // 15
						"dark red",    // 16
						"green",       // 17
						"dark blue",   // 18
						"dark yellow", // 19
						"violet",      // 20
						"teal",        // 21
						"gray 25%",    // 22
						"gray 50%",    // 23
						"periwinkle",  // 24
						"plum",        // 25
						"ivory",       // 26
						"light turquoise", // 27
						"dark purple", // 28
						"coral",       // 29
						"ocean blue",  // 30
						"ice blue",    // 31
						"dark blue",   // 32
						"pink",        // 33
						"yellow",      // 34
						"turquoise",   // 35
						"violet",      // 36
						"dark red",    // 37
						"teal",        // 38
						"blue",        // 39
						"sky blue",    // 40
						"light turquoise", // 41
						"light green", // 42
						"light yellow",// 43
						"pale blue",   // 44
						"rose",        // 45
						"lavender",    // 46
						"tan",         // 47
						"light blue",  // 48
						"aqua",        // 49
						"lime",        // 50
						"gold",        // 51
						"light orange",// 52
						"orange",      // 53
						"blue gray",   // 54
						"gray 40%",    // 55
						"dark teal",   // 56
						"sea green",   // 57
						"dark green",  // 58
						"olive green", // 59
						"brown",       // 60
						"plum",        // 61
						"indigo",      // 62
						"gray 80%",    // 63
				};
				
				ArrayList<ExcelColor> excelColors = new ArrayList<ExcelColor>();
				
				for(int i = 0 ; i < colorNames.length ; i++)
				{
					String name = colorNames[i];
					
					// Index i+1 keeps the array position and the color number in step: i = 0 gives
					// color 1, "white".
					ExcelColor ec = new ExcelColorIndexed(i+1, name);
					excelColors.add(ec);
					
					// When a name repeats, the map keeps the first entry. So "white" maps to index
					// 1, not 9, and "dark blue" maps to 18, not 32. The later entries can still be
					// reached by number.
					if(!_colorMap.containsKey(name))
					{
						_colorMap.put(name, ec);
						
						/*
						 * check "gray" and add "grey" color
						 */
						int gray = name.indexOf("gray");
						// Matches "gray" only as a whole word. For "blue gray", gray = 5, the
						// character before it is a space, and 5 + 4 = 9 reaches the length, so
						// "blue grey" is added. For "gray 25%", gray = 0 and position 4 is a
						// space, so "grey 25%" is added.
						if(gray != -1 && (gray == 0 || name.charAt(gray - 1) == ' ') && (gray + 4 >= name.length() || name.charAt(gray + 4) == ' '))
						{
							name = name.substring(0, gray) + "grey" + name.substring(gray+4);
							_colorMap.put(name, ec);
						}
					}
				}
				
				// Plain "gray" and "grey" become aliases of index 23.
				ExcelColor gray50 = _colorMap.get("gray 50%");
				if(gray50 != null)
				{
					_colorMap.put("gray", gray50);
					_colorMap.put("grey", gray50);
				}
				
				ExcelColor lightYellow = _colorMap.get("light yellow");
				if(lightYellow != null)
				{
					_colorMap.put("very light yellow", lightYellow);
				}
				
				_excelColors = excelColors.toArray(new ExcelColor[excelColors.size()]);
				
				// These lookups run after the map is filled and resolve to the first occurrences,
				// which are indexes 1 and 8.
				_excelColorWhite = getColor("white");
				_excelColorBlack = getColor("black");
			}
		}
	}
	
	public static ExcelColor getColor(int n)
	{
		// Any n from 1 to the table size (63) maps directly to the array; other values fall
		// through to the special cases.
		if(n > 0 && n-1 < _excelColors.length)
			return _excelColors[n-1];
		
		if(n == DEFAULT_BACKGROUND || n == DEFAULT_BACKGROUND1 || n == AUTO)
			return _excelColorWhite;
		else if(n == DEFAULT_FOREGROUND)
			return _excelColorBlack;
		
		return null;
	}
	
	public static ExcelColor getColor(String name)
	{
		if(name != null)
		{
			// Lookup ignores case and surrounding spaces, so " Dark Blue " finds index 18. A null
			// name skips this step, and the map returns null because no null key is ever stored.
			name = name.toLowerCase().trim();
		}
		return _colorMap.get(name);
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
	 * Only subclasses can create instances, and they supply getIndex and getName.
	 */
	protected ExcelColor()
	{
		
	}
	
	public abstract int getIndex();
	public abstract String getName();
}
