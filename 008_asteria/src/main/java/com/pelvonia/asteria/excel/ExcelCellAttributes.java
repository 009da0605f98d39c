/*
 * Holds a set of cell attribute values with a bit mask that records which of them are present. The
 * mask is fixed at construction and afterwards can only lose bits, through the unset methods,
 * while the has methods and the grouping queries read it. Setters and getters store and return
 * values without consulting or changing the mask, so a caller must supply the mask and the
 * matching values separately. Border type and color sit outside the mask.
 */
package com.pelvonia.asteria.excel;

/**
 * ExcelCellAttributes represent selected attributes of a cell.
 * <p>
 * A mask tells which of the attributes are set. The attribute values
 * can be read and written using the getter and setter members of this object.
 */
public class ExcelCellAttributes
{
	/**
	 * Each flag is a distinct single bit, so flags combine with | and are tested with &; for
	 * example 0x0001 | 0x0008 = 0x0009 marks background color and font size as set.
	 */
	public static final int CELLATTR_BACKGROUND_COLOR = 0x0001;
	public static final int CELLATTR_FOREGROUND_COLOR = 0x0002;
	public static final int CELLATTR_FONT_NAME = 0x0004;
	public static final int CELLATTR_FONT_SIZE = 0x0008;
	public static final int CELLATTR_FONT_STYLE = 0x0010;
	public static final int CELLATTR_FORMAT = 0x0020;
	public static final int CELLATTR_FORMULA = 0x0040;
	public static final int CELLATTR_COMMENT = 0x0080;
	public static final int CELLATTR_STRUCK_OUT = 0x0100;
	public static final int CELLATTR_UNDERLINE_STYLE = 0x0200;
	public static final int CELLATTR_HYPERLINK = 0x0400;
	public static final int CELLATTR_OTHER = 0x0800;
	/**
	 * Bit set of CELLATTR_ flags; only the constructor assigns it whole, and the unset methods
	 * only clear bits.
	 */
	private int _mask;
	/**
	 * Values start at Java defaults (null, 0, false) and are kept whatever the mask says; font
	 * style and underline style therefore start at 0, equal to PLAIN and UNDERLINE_NONE.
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
	 * Border type and color have no mask bit and are null until setBorder is called or after
	 * clearBorder.
	 */
	private String _borderColor;
	private String _borderType;

	/**
	 * Hiding the no-argument constructor makes every instance start from an explicit mask.
	 */
	private ExcelCellAttributes()
	{
		// Disallow direct construction.
	}

	public ExcelCellAttributes(int mask)
	{
		_mask = mask;
	}

	/**
	 * True for any nonzero mask, even one holding only bits no grouping query covers, such as
	 * CELLATTR_OTHER.
	 */
	public boolean hasAttributes()
	{
		return _mask != 0;
	}

	public boolean hasCellFormat()
	{
		// Covers the formatting bits but not formula, comment, hyperlink or other; a mask of
		// 0x0040 (formula only) gives false here while hasAttributes gives true.
		return (_mask & (CELLATTR_BACKGROUND_COLOR
			| CELLATTR_FOREGROUND_COLOR
			| CELLATTR_FONT_NAME
			| CELLATTR_FONT_SIZE
			| CELLATTR_FONT_STYLE
			| CELLATTR_STRUCK_OUT
			| CELLATTR_UNDERLINE_STYLE
			| CELLATTR_FORMAT)) != 0;
	}

	public boolean hasFontFormat()
	{
		// Foreground color counts as a font attribute here; its value is stored in the font color
		// field.
		return (_mask & (CELLATTR_FOREGROUND_COLOR
			| CELLATTR_FONT_NAME
			| CELLATTR_FONT_SIZE
			| CELLATTR_FONT_STYLE)) != 0;
	}

	public boolean hasDecorationFormat()
	{
		return (_mask & (CELLATTR_STRUCK_OUT
			| CELLATTR_UNDERLINE_STYLE)) != 0;
	}

	public boolean hasBackgroundColor()
	{
		return (_mask & CELLATTR_BACKGROUND_COLOR) != 0;
	}

	public void unsetBackgroundColor()
	{
		// Other bits survive: mask 0x0003 becomes 0x0002. The stored color is left in place, so
		// getBackgroundColor still returns it.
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
		return (_mask & CELLATTR_STRUCK_OUT) != 0;
	}

	public void unsetStruckOut()
	{
		_mask &= ~CELLATTR_STRUCK_OUT;
	}

	public boolean hasUnderlineStyle()
	{
		return (_mask & CELLATTR_UNDERLINE_STYLE) != 0;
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

	/**
	 * Getters return the stored value whether or not the mask bit is set, so check the matching
	 * has method first.
	 */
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

	/**
	 * Plain.
	 */
	public static final int PLAIN = 0;

	/**
	 * Bold.
	 */
	public static final int BOLD = 1;

	/**
	 * Italic.
	 */
	public static final int ITALIC = 2;

	public int getFontStyle()
	{
		return _writtenFontStyle;
	}

	public boolean getStruckOut()
	{
		return _writtenStruckOut;
	}

	/**
	 * No underlining.
	 */
	public static final int UNDERLINE_NONE = 0;

	/**
	 * Single underline.
	 */
	public static final int UNDERLINE_SINGLE = 1;

	/**
	 * Double underline.
	 */
	public static final int UNDERLINE_DOUBLE = 2;

	/**
	 * Accounting underline style.
	 */
	public static final int UNDERLINE_ACCOUNTING = 0x20;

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

	/**
	 * Setters only store the value and never set the mask bit, so hasBackgroundColor stays as the
	 * constructor left it.
	 */
	public void setBackgroundColor(ExcelColor backgroundColor)
	{
		_writtenBackground = backgroundColor;
	}

	public void setFontName(String fontName)
	{
		_writtenFontName = fontName;
	}

	public void setFontSize(int size)
	{
		_writtenFontSize = size;
	}

	public void setFontStyle(int style)
	{
		_writtenFontStyle = style;
	}

	public void setForegroundColor(ExcelColor foreColor)
	{
		_writtenFontColor = foreColor;
	}

	public void setStruckOut(boolean b)
	{
		_writtenStruckOut = b;
	}

	public void setUnderlineStyle(int style)
	{
		_writtenUnderlineStyle = style;
	}

	public void setFormatPattern(String formatPattern)
	{
		_writtenFormatPattern = formatPattern;
	}

	public void setFormula(String formula)
	{
		_writtenFormula = formula;
	}

	public void setComment(String comment)
	{
		_writtenComment = comment;
	}

	public void setHyperlink(String hyperlink)
	{
		_writtenHyperlink = hyperlink;
	}

	/**
	 * Both values are replaced together; passing two nulls has the same effect as clearBorder.
	 */
	public void setBorder(String borderType, String borderColor)
	{
		_borderColor = borderColor;
		_borderType = borderType;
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
