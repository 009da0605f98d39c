/*
 * Holds the formatting and content attributes for one spreadsheet cell, together with a bit mask
 * that says which of them are in effect. The mask comes only from the constructor, and the unset
 * methods can only clear its bits. The set methods store values without touching the mask. Callers
 * therefore read the has-methods to decide which stored values to apply, and the getters return
 * stored values whether or not the matching bit is set.
 */
package com.pelvonia.asteria.excel;

public class ExcelCellAttributes
{
	/**
	 * Each flag is a distinct power of two, so flags are combined with bitwise OR. For example,
	 * CELLATTR_BACKGROUND_COLOR | CELLATTR_FONT_SIZE gives 0x0009, which makes hasBackgroundColor
	 * and hasFontSize true and every other single-flag check false.
	 */
	public static final int CELLATTR_BACKGROUND_COLOR = 0x0001;
	public static final int CELLATTR_FOREGROUND_COLOR = 0x0002;
	public static final int CELLATTR_FONT_NAME = 0x0004;
	public static final int CELLATTR_FONT_SIZE = 0x0008;
	public static final int CELLATTR_FONT_STYLE = 0x0010;
	public static final int CELLATTR_FORMAT = 0x0020;
	public static final int CELLATTR_FORMULA = 0x0040;
	public static final int CELLATTR_COMMENT = 0x0080;

	// font decoration attributes
	public static final int CELLATTR_STRUCK_OUT = 0x0100;
	public static final int CELLATTR_UNDERLINE_STYLE = 0x0200;

	public static final int CELLATTR_HYPERLINK = 0x0400;

	// other attributes
	public static final int CELLATTR_OTHER = 0x0800;

	/**
	 * The only record of which attributes apply; the constructor fills it and the unset methods
	 * clear bits from it.
	 */
	private int _mask;
	/**
	 * These fields start as null, 0 or false and change only through the setters; nothing ties
	 * them to the mask bits.
	 */
	private ExcelColor _writtenBackground;
	private String _writtenFontName;
	private int _writtenFontSize;
	private int _writtenFontStyle;
	private ExcelColor _writtenFontColor;
	private boolean _writtenStruckOut;
	private int _writtenUnderlineStyle;
	private String _writtenFormatPattern;
	private String _writtenFormula;
	private String _writtenComment;
	private String _writtenHyperlink;

	/**
	 * Border data is kept outside the mask, so there is no has-check for it; a null type or color
	 * means none was set or clearBorder was called.
	 */
	private String _borderColor;
	private String _borderType;

	// font styles
	public static final int PLAIN = 0;
	/**
	 * Font style values that setFontStyle stores and getFontStyle returns unchanged; nothing here
	 * validates them.
	 */
	public static final int BOLD = 1;
	public static final int ITALIC = 2;

	// underline styles
	public static final int UNDERLINE_NONE = 0;
	public static final int UNDERLINE_SINGLE = 1;
	public static final int UNDERLINE_DOUBLE = 2;
	public static final int UNDERLINE_ACCOUNTING = 32;

	public ExcelCellAttributes(int mask)
	{
		_mask = mask;
	}

	public boolean hasAttributes()
	{
		// Any set bit counts, including CELLATTR_OTHER, which none of the grouped checks below
		// include.
		return _mask != 0;
	}
	
	public boolean hasCellFormat()
	{
		// 0x033f covers background, foreground, font name, size, style, format, struck-out and
		// underline; formula, comment, hyperlink and other are left out. For example, a mask of
		// 0x0040 (formula only) returns false here.
		return ( _mask & 0x033f ) != 0;
	}
	
	public boolean hasFontFormat()
	{
		// 0x001e covers foreground color, font name, font size and font style; background (0x0001)
		// is not a font attribute here.
		return ( _mask & 0x001e ) != 0;
	}

	public boolean hasDecorationFormat()
	{
		// 0x300 is CELLATTR_STRUCK_OUT | CELLATTR_UNDERLINE_STYLE.
		return ( _mask & 0x300 ) != 0;
	}

	public boolean hasBackgroundColor()
	{
		return (_mask & CELLATTR_BACKGROUND_COLOR) != 0;
	}

	public void unsetBackgroundColor()
	{
		// Clears only the flag; the stored color stays, so getBackgroundColor still returns it
		// after this call.
		_mask &= ~CELLATTR_BACKGROUND_COLOR;
	}

	public boolean hasForegroundColor()
	{
		return (_mask & CELLATTR_FOREGROUND_COLOR) != 0;
	}

	public void unsetForegroundColor()
	{
		_mask &= ~CELLATTR_FOREGROUND_COLOR;
	}

	public boolean hasFontName()
	{
		return (_mask & CELLATTR_FONT_NAME) != 0;
	}

	public void unsetFontName()
	{
		_mask &= ~CELLATTR_FONT_NAME;
	}

	public boolean hasFontSize()
	{
		return (_mask & CELLATTR_FONT_SIZE) != 0;
	}

	public void unsetFontSize()
	{
		_mask &= ~CELLATTR_FONT_SIZE;
	}

	public boolean hasFontStyle()
	{
		return (_mask & CELLATTR_FONT_STYLE) != 0;
	}

	public void unsetFontStyle()
	{
		_mask &= ~CELLATTR_FONT_STYLE;
	}

	public boolean hasStruckOut()
	{
		return ( _mask & CELLATTR_STRUCK_OUT ) != 0;
	}
	
	public void unsetStruckOut()
	{
		_mask &= ~CELLATTR_STRUCK_OUT;
	}
	
	public boolean hasUnderlineStyle()
	{
		return ( _mask & CELLATTR_UNDERLINE_STYLE ) != 0;
	}
	
	public void unsetUnderlineStyle()
	{
		_mask &= ~CELLATTR_UNDERLINE_STYLE;
	}
	
	public boolean hasFormatPattern()
	{
		return (_mask & CELLATTR_FORMAT) != 0;
	}

	public void unsetFormatPattern()
	{
		_mask &= ~CELLATTR_FORMAT;
	}

	public boolean hasFormula()
	{
		return (_mask & CELLATTR_FORMULA) != 0;
	}

	public void unsetFormula()
	{
		_mask &= ~CELLATTR_FORMULA;
	}

	public boolean hasComment()
	{
		return (_mask & CELLATTR_COMMENT) != 0;
	}

	public void unsetComment()
	{
		_mask &= ~CELLATTR_COMMENT;
	}

	public boolean hasHyperlink()
	{
		return (_mask & CELLATTR_HYPERLINK) != 0;
	}

	public void unsetHyperlink()
	{
		_mask &= ~CELLATTR_HYPERLINK;
	}

	public ExcelColor getBackgroundColor()
	{
		return _writtenBackground;
	}

	public ExcelColor getForegroundColor()
	{
		return _writtenFontColor;
	}

	public String getFontName()
	{
		return _writtenFontName;
	}

	public int getFontSize()
	{
		return _writtenFontSize;
	}

	public int getFontStyle()
	{
		return _writtenFontStyle;
	}

	public boolean getStruckOut()
	{
		return _writtenStruckOut;
	}
	
	public int getUnderlineStyle()
	{
		return _writtenUnderlineStyle;
	}
	
	public String getFormatPattern()
	{
		return _writtenFormatPattern;
	}

	public String getFormula()
	{
		return _writtenFormula;
	}

	public String getComment()
	{
		return _writtenComment;
	}

	public String getHyperlink()
	{
		return _writtenHyperlink;
	}
	
	public void setBackgroundColor(ExcelColor background)
	{
		_writtenBackground = background;
	}

	public void setFontName(String fontName)
	{
		_writtenFontName = fontName;
	}

	public void setFontSize(int fontSize)
	{
		_writtenFontSize = fontSize;
	}

	public void setFontStyle(int fontStyle)
	{
		_writtenFontStyle = fontStyle;
	}

	public void setForegroundColor(ExcelColor foreground)
	{
		_writtenFontColor = foreground;
	}

	public void setStruckOut(boolean struckOut)
	{
		_writtenStruckOut = struckOut;
	}
	
	public void setUnderlineStyle(int underlineStyle)
	{
		_writtenUnderlineStyle = underlineStyle;
	}
	
	public void setFormatPattern(String format)
	{
		_writtenFormatPattern = format;
	}

	public void setFormula(String formula)
	{
		_writtenFormula = formula;
	}

	public void setComment(String comment)
	{
		_writtenComment = comment;
	}

	public void setHyperlink(String link)
	{
		_writtenHyperlink = link;
	}

	/**
	 * The parameters are in type-then-color order, which is the reverse of the field declaration
	 * order.
	 */
	public void setBorder(String type, String color)
	{
		_borderColor = color;
		_borderType = type;
	}

	public void clearBorder()
	{
		_borderColor = null;
		_borderType = null;
	}
	
	public String getBorderType()
	{
		return _borderType;
	}
	
	public String getBorderColor()
	{
		return _borderColor;
	}
}
