/*
 * Builds a fixed palette of indexed, named colors once in a static initializer and resolves either
 * an index or a case-insensitive name to the shared instances. Indexes 1 to 63 map to array
 * position index-1, and a few special indexes resolve to white or black. A name that appears more
 * than once in the palette maps to the first index carrying it, and extra aliases are added:
 * "grey" spellings, bare "gray" and "very light yellow". Instances built with the public
 * constructor stay outside the palette and the name map.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Color 를 나타내는 Class
 * 
 */
public class ExcelColor {
	
	public static final int WHITE                = 1;
	public static final int RED                  = 2;
	public static final int BRIGHT_GREEN         = 3;
	public static final int BLUE                 = 4;
	public static final int YELLOW               = 5;
	public static final int PINK                 = 6;
	public static final int TURQUOISE            = 7;
	public static final int BLACK                = 8;
	public static final int WHITE2               = 9;
	public static final int RED2                 = 10;
	public static final int BRIGHT_GREEN2        = 11;
	public static final int BLUE2                = 12;
	public static final int YELLOW2              = 13;
	public static final int PINK2                = 14;
	public static final int TURQUOISE2           = 15;
	public static final int DARK_RED             = 16;
	public static final int GREEN                = 17;
	public static final int DARK_BLUE            = 18;
	public static final int DARK_YELLOW          = 19;
	public static final int VIOLET               = 20;
	public static final int TEAL                 = 21;
	public static final int GRAY_25_PERCENT      = 22;
	public static final int GRAY_50_PERCENT      = 23;
	public static final int PERIWINKLE           = 24;
	public static final int PLUM2                = 25;
	public static final int IVORY                = 26;
	public static final int LIGHT_TURQUOISE      = 27;
	public static final int DARK_PURPLE          = 28;
	public static final int CORAL                = 29;
	public static final int OCEAN_BLUE           = 30;
	public static final int ICE_BLUE             = 31;
	public static final int DARK_BLUE2           = 32;
	public static final int PINK3                = 33;
	public static final int YELLOW3              = 34;
	public static final int TURQUOISE3           = 35;
	public static final int VIOLET2              = 36;
	public static final int DARK_RED2            = 37;
	public static final int TEAL2                = 38;
	public static final int BLUE3                = 39;
	public static final int SKY_BLUE             = 40;
	public static final int LIGHT_TURQUOISE2     = 41;
	public static final int LIGHT_GREEN          = 42;
	public static final int LIGHT_YELLOW         = 43;
	public static final int PALE_BLUE            = 44;
	public static final int ROSE                 = 45;
	public static final int LAVENDER             = 46;
	public static final int TAN                  = 47;
	public static final int LIGHT_BLUE           = 48;
	public static final int AQUA                 = 49;
	public static final int LIME                 = 50;
	public static final int GOLD                 = 51;
	public static final int LIGHT_ORANGE         = 52;
	public static final int ORANGE               = 53;
	public static final int BLUE_GRAY            = 54;
	public static final int GRAY_40_PERCENT      = 55;
	public static final int DARK_TEAL            = 56;
	public static final int SEA_GREEN            = 57;
	public static final int DARK_GREEN           = 58;
	public static final int OLIVE_GREEN          = 59;
	public static final int BROWN                = 60;
	public static final int PLUM                 = 61;
	public static final int INDIGO               = 62;
	public static final int GRAY_80_PERCENT      = 63;
	static final int AUTO                        = 64;
	
	
	/**
	 * These special indexes are accepted by getColor(int) beyond the 1 to 63 palette: 192, 0 and
	 * AUTO return white and DEFAULT_FOREGROUND returns black, while UNKNOWN has no case there and
	 * returns null.
	 */
	static final int DEFAULT_BACKGROUND  = 192;
	static final int DEFAULT_BACKGROUND1 = 0;
	static final int UNKNOWN             = 0x7FEE;
	static final int DEFAULT_FOREGROUND  = 0x7FFF;
	
	private static ExcelColor [] _excelColors;
	private static ExcelColor _excelColorWhite;
	private static ExcelColor _excelColorBlack;
	
	/**
	 * Keys are lower-case names and aliases, and values are the shared palette instances, so
	 * several keys can point to one color.
	 */
	private static final Map _colorMap = new HashMap();
	
	static {
		synchronized(_colorMap) {
			if (_colorMap.size() == 0) {
				// Position i holds the name for index i+1, matching the constants above; for
				// example position 24, "plum", is PLUM2 (25) and position 60, also "plum", is PLUM
				// (61).
				String [] cname = { 
					"white"              , "red"             ,
					"bright green"       , "blue"            ,
					"yellow"             , "pink"            ,
					"turquoise"          , "black"           ,
					"white"              , "red"             ,
					"bright green"       , "blue"            ,
					"yellow"             , "pink"            ,
					"turquoise"          , "dark red"        ,
					"green"              , "dark blue"       ,
					"dark yellow"        , "violet"          ,
					"teal"               , "gray 25%"        ,
					"gray 50%"           , "periwinkle"      ,
					"plum"               , "ivory"           ,
					"light turquoise"    , "dark purple"     ,
					"coral"              , "ocean blue"      ,
					"ice blue"           , "dark blue"       ,
					"pink"               , "yellow"          ,
					"turquoise"          , "violet"          ,
					"dark red"           , "teal"            ,
					"blue"               , "sky blue"        ,
					"light turquoise"    , "light green"     ,
					"light yellow"       , "pale blue"       ,
					"rose"               , "lavender"        ,
					"tan"                , "light blue"      ,
					"aqua"               , "lime"            ,
					"gold"               , "light orange"    ,
					"orange"             , "blue gray"       ,
					"gray 40%"           , "dark teal"       ,
					"sea green"          , "dark green"      ,
					"olive green"        , "brown"           ,
					"plum"               , "indigo"          ,
					"gray 80%"        
				};
				
				ArrayList list = new ArrayList();
				
				for (int i = 0; i < cname.length; ++i) {
					String s = cname[i];
					ExcelColor color = new ExcelColor(i + 1, s);
					list.add(color);
					// Only the first index with a given name is put in the map, so
					// getColor("plum") returns index 25 rather than 61 and "white" returns 1
					// rather than 9. Later duplicates still get array slots for lookup by index.
					if (_colorMap.containsKey(s) == false) {
						_colorMap.put(s, color);
						
						// also register the "grey" spelling when "gray" is a separate word
						int p = s.indexOf("gray");
						// The alias is made only when "gray" starts a word and also ends it, at
						// the end of the string or before a space. For example "gray 25%" gives
						// "grey 25%" and "blue gray" gives "blue grey".
						if (p != -1 && (p == 0 || s.charAt(p - 1) == ' ')) {
							if ((p + 4) < s.length() && s.charAt(p + 4) != ' ')
								continue;
							
							String s1 = s.substring(0, p) + "grey" + s.substring(p + 4);
							_colorMap.put(s1, color);
						}
					}
				}
				
				ExcelColor color;
				// Bare "gray" and "grey" resolve to gray 50%, index 23.
				if ((color = (ExcelColor)_colorMap.get("gray 50%")) != null) {
					_colorMap.put("gray", color);
					_colorMap.put("grey", color);
				}
				
				if ((color = (ExcelColor)_colorMap.get("light yellow")) != null)
					_colorMap.put("very light yellow", color);
				
				// The array follows list order, so _excelColors[k] has index k+1. White and black
				// are looked up only after the map is complete.
				_excelColors = (ExcelColor [])list.toArray(new ExcelColor [list.size()]);
				_excelColorWhite = getColor("white");
				_excelColorBlack = getColor("black");
			}
		}
	}
	
	public static ExcelColor getColor(int index) {
		// Indexes 1 to 63 map straight to the array. 0 fails index > 0 and 64 fails the bound, so
		// both fall through to the default cases; for example getColor(64) returns white (index
		// 1).
		if (index > 0 && (index - 1) < _excelColors.length) {
			return _excelColors[index - 1];
		}
		else if (index == DEFAULT_BACKGROUND || index == DEFAULT_BACKGROUND1 || index == AUTO) {
			return _excelColorWhite;
		}
		else if (index == DEFAULT_FOREGROUND) {
			return _excelColorBlack;
		}
		// Any other value, including UNKNOWN, negative values and 65 to 191, gives null.
		return null;
	}
	
	public static ExcelColor getColor(String name) {
		if (name != null) {
			// Lookup ignores case and surrounding spaces, so " Sky Blue " finds index 40. A null
			// name reaches the HashMap unchanged and finds nothing, because no null key is stored.
			name = name.toLowerCase().trim();
		}
		return (ExcelColor)_colorMap.get(name);
	}
	
	public static ExcelColor getWhiteColor() {
		return _excelColorWhite;
	}
	
	public static ExcelColor getBlackColor() {
		return _excelColorBlack;
	}
	
	private int 			_index;
	private String 			_name;
	
	/**
	 * Constructor
	 * @param index
	 * @param name
	 */
	public ExcelColor(int index, String name) {
		// The new instance is not registered, so getColor never returns a color made here.
		_index = index;
		_name  = name;
	}
	
	public int getIndex() {
		return _index;
	}
	
	public String getName() {
		return _name;
	}
}
