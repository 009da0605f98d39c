/*
 * Holds the formatting values to write into one spreadsheet cell, together with a bit mask saying
 * which of them apply. The mask is fixed by the constructor from the CELLATTR_ flags, and
 * afterwards it can only lose bits through the unset methods. The set methods store values without
 * touching the mask, so callers check a has method before trusting the matching get value.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

/**
 * Cell 의 Property 를 나타내는 Class
 * 
 */
public class ExcelCellAttributes {
	
	/**
	 * Each CELLATTR_ constant is a distinct bit, so flags are OR-ed into one mask; for example
	 * BACKGROUND_COLOR | FONT_SIZE = 1 | 8 = 9.
	 */
	public static final int 	CELLATTR_BACKGROUND_COLOR = 1;
	public static final int 	CELLATTR_FOREGROUND_COLOR = 2;
	public static final int 	CELLATTR_FONT_NAME       = 4;
	public static final int 	CELLATTR_FONT_SIZE       = 8;
	public static final int 	CELLATTR_FONT_STYLE      = 16;
	public static final int 	CELLATTR_FORMAT          = 32;
	public static final int 	CELLATTR_FORMULA         = 64;
	public static final int 	CELLATTR_COMMENT         = 128;
	
	/**
	 * Only the constructor sets bits here and only the unset methods clear them; no setter changes
	 * this field.
	 */
	private int              _mask;

	/*
	 * writing
	 */
	private ExcelColor       _writtenBackground;
	private String           _writtenFontName;
	private int              _writtenFontSize;
	private int              _writtenFontStyle;
	/**
	 * Holds the value for the CELLATTR_FOREGROUND_COLOR flag; getForegroundColor and
	 * setForegroundColor read and write this field.
	 */
	private ExcelColor       _writtenFontColor;
	private String           _writtenFormatPattern;
	private String           _writtenFormula;
	private String           _writtenComment;

	/*
	 * font styles
	 */
	public static final int 	PLAIN  = 0;
	public static final int 	BOLD   = 1;
	public static final int 	ITALIC = 2;

	private ExcelCellAttributes() { }
	
	/**
	 * Constructor
	 */
	public ExcelCellAttributes(int mask) {
		_mask = mask;
	}
	
	public boolean hasCellFormat() {
		// 0x3F covers bits 1 to 32, the six attributes from background color through format
		// pattern, so a mask holding only formula (64) or comment (128) gives false: 64 & 0x3F =
		// 0.
		return (_mask & 0x3F) != 0;
	}
	
	public boolean hasFontFormat() {
		// 0x1E = 2+4+8+16, so foreground color, font name, size and style count as font formatting
		// but background color (1) does not; hasFontAttributes uses the same test.
		return (_mask & 0x1E) != 0;
	}
	
	public boolean hasBackgroundColor() {
		return (_mask & 0x01) != 0;
	}
	
	public void unsetBackgroundColor() {
		// Clears bit 1 and keeps the other flags; for example mask 9 becomes 8.
		_mask = _mask & (~0x01);
	}
	
	public boolean hasFontAttributes() {
		return (_mask & 0x1E) != 0;
	}
	
	public boolean hasForegroundColor() {
		return (_mask &  0x02) != 0;
	}
	
	public void unsetForegroundColor() {
		_mask = _mask & (~0x02);
	}
	
	public boolean hasFontName() {
		return (_mask &  0x04) != 0;
	}
	
	public void unsetFontName() {
		_mask = _mask & (~0x04);
	}
	
	public boolean hasFontSize() {
		return (_mask &  0x08) != 0;
	}
	
	public void unsetFontSize() {
		_mask = _mask & (~0x08);
	}
	
	public boolean hasFontStyle() {
		return (_mask &  0x10) != 0;
	}
	
	public void unsetFontStyle() {
		_mask = _mask & (~0x10);
	}
	
	public boolean hasFormatPattern() {
		return (_mask &  0x20) != 0;
	}
	
	public void unsetFormatPattern() {
		_mask = _mask & (~0x20);
	}
	
	public boolean hasFormula() {
		return (_mask &  0x40) != 0;
	}
	
	public void unsetFormula() {
		_mask = _mask & (~0x40);
	}
	
	public boolean hasComment() {
		return (_mask &  0x80) != 0;
	}
	
	public void unsetComment() {
		_mask = _mask & (~0x80);
	}
	
	public ExcelColor getBackgroundColor() {
		return _writtenBackground;
	}
	
	public ExcelColor getForegroundColor() {
		return _writtenFontColor;
	}
	
	public String getFontName() {
		return _writtenFontName;
	}
	
	public int getFontSize() {
		return _writtenFontSize;
	}
	
	public int getFontStyle() {
		return _writtenFontStyle;
	}
	
	public String getFormatPattern() {
		return _writtenFormatPattern;
	}
	
	public String getFormula() {
		return _writtenFormula;
	}
	
	public String getComment() {
		return _writtenComment;
	}
	
	public void setBackgroundColor(ExcelColor color) {
		_writtenBackground  = color;
	}
	
	public void setComment(String comment) {
		_writtenComment = comment;
	}
	
	public void setFontName(String fontName) {
		_writtenFontName = fontName;
	}
	
	public void setFontSize(int fontSize) {
		// Stored without a range check; hasFontSize still depends only on the mask.
		_writtenFontSize = fontSize;
	}
	
	public void setFontStyle(int fontStyle) {
		_writtenFontStyle = fontStyle;
	}
	
	public void setForegroundColor(ExcelColor color) {
		_writtenFontColor = color;
	}
	
	public void setFormatPattern(String formatPattern) {
		_writtenFormatPattern = formatPattern;
	}
	
	public void setFormula(String formula) {
		_writtenFormula = formula;
	}
}
