/*
 * Stand-in for com.extentech.ExtenXLS.FormatHandle of ExtenXLS (Extentech), a commercial Excel
 * library that no public registry serves. Only the members the project calls are present. The
 * format starts from a cell's (or the workbook's default) Apache POI cell style; pack() makes a
 * POI style of the changed format, shared by all equal formats of the workbook.
 */
package com.extentech.ExtenXLS;

import com.extentech.formats.XLS.Font;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

public class FormatHandle {

	private static final int NO_COLOR = IndexedColors.AUTOMATIC.getIndex();

	private final WorkBookHandle book;
	private final CellStyle base;
	private final org.apache.poi.ss.usermodel.Font baseFont;
	private int background;
	private int fontColor;
	private String fontName;
	private int fontHeight;
	private boolean bold;
	private boolean italic;
	private boolean stricken;
	private int underline;
	private String pattern;
	/** The style of this format: the base one until a setter changes something, then pack()'s. */
	private CellStyle style;

	public FormatHandle(CellHandle cell) {
		this(cell.sheet.book, cell.cell.getCellStyle());
	}

	public FormatHandle(WorkBookHandle book) {
		this(book, book.wb.getCellStyleAt(0));
	}

	private FormatHandle(WorkBookHandle book, CellStyle base) {
		this.book = book;
		this.base = base;
		style = base;
		baseFont = book.wb.getFontAt(base.getFontIndex());
		background = base.getFillPattern() == FillPatternType.NO_FILL ? NO_COLOR : base.getFillForegroundColor();
		fontColor = baseFont.getColor();
		fontName = baseFont.getFontName();
		fontHeight = baseFont.getFontHeight();
		bold = baseFont.getBold();
		italic = baseFont.getItalic();
		stricken = baseFont.getStrikeout();
		underline = baseFont.getUnderline();
		pattern = base.getDataFormatString();
	}

	/**
	 * Settles the format on a style of the workbook: one made earlier for an equal format, or a
	 * new copy of the base style with the changes.
	 */
	public void pack() {
		if (style != null) {
			return;
		}
		String key = base.getIndex() + "|" + background + "|" + fontColor + "|" + fontName + "|" + fontHeight + "|" + bold
				+ "|" + italic + "|" + stricken + "|" + underline + "|" + pattern;
		style = book.packedStyles.get(key);
		if (style == null) {
			Workbook wb = book.wb;
			style = wb.createCellStyle();
			style.cloneStyleFrom(base);
			if (background != NO_COLOR) {
				style.setFillForegroundColor((short) background);
				style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			}
			org.apache.poi.ss.usermodel.Font font = wb.findFont(bold, (short) fontColor, (short) fontHeight, fontName, italic,
					stricken, baseFont.getTypeOffset(), (byte) underline);
			if (font == null) {
				font = wb.createFont();
				font.setBold(bold);
				font.setColor((short) fontColor);
				font.setFontHeight((short) fontHeight);
				font.setFontName(fontName);
				font.setItalic(italic);
				font.setStrikeout(stricken);
				font.setTypeOffset(baseFont.getTypeOffset());
				font.setUnderline((byte) underline);
			}
			style.setFont(font);
			style.setDataFormat(wb.createDataFormat().getFormat(pattern));
			book.packedStyles.put(key, style);
		}
	}

	/** The style to give a cell. */
	CellStyle style() {
		pack();
		return style;
	}

	/** The fill colour's palette index; IndexedColors.AUTOMATIC (64) when the cell has no fill. */
	public int getCellBackgroundColor() {
		return background;
	}

	public void setCellBackgroundColor(int color) {
		background = color;
		style = null;
	}

	public Font getFont() {
		return new Font(fontColor);
	}

	public void setFontColor(int color) {
		fontColor = color;
		style = null;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String name) {
		fontName = name;
		style = null;
	}

	public double getFontHeightInPoints() {
		return fontHeight / 20.0;
	}

	/** The height in twentieths of a point. */
	public void setFontHeight(int twips) {
		fontHeight = twips;
		style = null;
	}

	public boolean getBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
		style = null;
	}

	public boolean getItalic() {
		return italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
		style = null;
	}

	public boolean getStricken() {
		return stricken;
	}

	public void setStricken(boolean stricken) {
		this.stricken = stricken;
		style = null;
	}

	/** POI's underline byte: 0 none, 1 single, 2 double, 0x21 and 0x22 accounting. */
	public int getUnderlineStyle() {
		return underline;
	}

	public void setUnderlineStyle(int style) {
		underline = style;
		this.style = null;
	}

	public String getFormatPattern() {
		return pattern;
	}

	public void setFormatPattern(String pattern) {
		this.pattern = pattern;
		style = null;
	}
}
