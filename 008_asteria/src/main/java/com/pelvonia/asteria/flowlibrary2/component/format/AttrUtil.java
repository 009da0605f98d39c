/*
 * Converts between a bit mask of cell attributes, the name suffixes for those attributes, flat
 * Value arrays and ExcelCellAttributes objects. All four methods walk the attributes in one fixed
 * order: background, font color, font name, size, style, struck-out, underline, format, formula,
 * comment, hyperlink. Because of that shared order, slot i of a value array lines up with suffix
 * i. The mask checks are not in ascending order, since 0x100 and 0x200 come before 0x20, so any
 * change has to be made in all four methods together.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.excel.ExcelCellAttributes;
import com.pelvonia.asteria.excel.ExcelColor;
import com.pelvonia.asteria.excel.ExcelColorRGB;
import com.pelvonia.asteria.value.Value;

import java.util.List;

public class AttrUtil {
	/**
	 * Counts only the recognised bits and ignores any others; 0x21 gives 2 and 0 gives 0. The
	 * result sizes the arrays passed to the next two methods.
	 */
	static int getCellAttrCount(int attrMask) {
		int n = 0;
		if ((attrMask & 0x1) != 0)
			n++;
		if ((attrMask & 0x2) != 0)
			n++;
		if ((attrMask & 0x4) != 0)
			n++;
		if ((attrMask & 0x8) != 0)
			n++;
		if ((attrMask & 0x10) != 0)
			n++;

		if ((attrMask & 0x100) != 0)
			n++;
		if ((attrMask & 0x200) != 0)
			n++;

		if ((attrMask & 0x20) != 0)
			n++;

		if ((attrMask & 0x40) != 0)
			n++;

		if ((attrMask & 0x80) != 0)
			n++;

		if ((attrMask & 0x400) != 0)
			n++;

		return n;
	}

	/**
	 * Fills the caller's array from index 0 in the same order as the count, so it must hold at
	 * least getCellAttrCount(attrMask) slots, and the same array is returned. For example, 0x21
	 * yields "_Background" then "_Format".
	 */
	static String[] getCellAttrSuffix(int attrMask, String[] suffix) {
		int n = 0;
		if ((attrMask & 0x1) != 0)
			suffix[n++] = "_Background";
		if ((attrMask & 0x2) != 0)
			suffix[n++] = "_FontColor";
		if ((attrMask & 0x4) != 0)
			suffix[n++] = "_FontName";
		if ((attrMask & 0x8) != 0)
			suffix[n++] = "_FontSize";
		if ((attrMask & 0x10) != 0)
			suffix[n++] = "_FontStyle";
		if ((attrMask & 0x100) != 0)
			suffix[n++] = "_StruckOut";
		if ((attrMask & 0x200) != 0)
			suffix[n++] = "_UnderlineStyle";
		if ((attrMask & 0x20) != 0)
			suffix[n++] = "_Format";
		if ((attrMask & 0x40) != 0)
			suffix[n++] = "_Formula";
		if ((attrMask & 0x80) != 0)
			suffix[n++] = "_Comment";
		if ((attrMask & 0x400) != 0)
			suffix[n++] = "_Hyperlink";
		return suffix;
	}

	/**
	 * Writes one Value for each attribute present in attr, starting at index start and in suffix
	 * order, so values needs room for start plus that count. A color that is present but null is
	 * stored as a Value built from null.
	 */
	static Value[] getCellAttrValues(ExcelCellAttributes attr, Value[] values, int start) {
		int n = start;

		if (attr.hasBackgroundColor()) {
			ExcelColor color = attr.getBackgroundColor();
			values[n++] = new Value(color == null ? null : color.getName());
		}
		if (attr.hasForegroundColor()) {
			ExcelColor color = attr.getForegroundColor();
			values[n++] = new Value(color == null ? null : color.getName());
		}
		if (attr.hasFontName()) {
			values[n++] = new Value(attr.getFontName());
		}
		if (attr.hasFontSize()) {
			values[n++] = new Value(attr.getFontSize());
		}
		if (attr.hasFontStyle()) {
			values[n++] = new Value(attr.getFontStyle());
		}
		if (attr.hasStruckOut()) {
			values[n++] = new Value(attr.getStruckOut());
		}
		if (attr.hasUnderlineStyle()) {
			values[n++] = new Value(attr.getUnderlineStyle());
		}
		if (attr.hasFormatPattern()) {
			values[n++] = new Value(attr.getFormatPattern());
		}
		if (attr.hasFormula()) {
			values[n++] = new Value(attr.getFormula());
		}
		if (attr.hasComment()) {
			values[n++] = new Value(attr.getComment());
		}
		if (attr.hasHyperlink()) {
			values[n++] = new Value(attr.getHyperlink());
		}

		return values;
	}

	/**
	 * Rebuilds attributes from values read in suffix order, starting at index 0. Each attribute
	 * the mask enables consumes exactly one slot, and a null Value unsets that attribute instead
	 * of setting it.
	 */
	static ExcelCellAttributes getCellAttributes(int mask, Value[] values,
			List warnings) {
		ExcelCellAttributes attr = new ExcelCellAttributes(mask);

		int n = 0;
		if (attr.hasBackgroundColor()) {
			if (values[n].isNull())
				attr.unsetBackgroundColor();
			else {
				String s = values[n].strValue();

				// A color string is first looked up by name, and only when that lookup fails is it
				// parsed as hexadecimal RGB.
				ExcelColor color = ExcelColor.getColor(s);
				if (color == null)
					try {
						long iRGB = Long.parseLong(s, 16);
						// Only the low 24 bits are kept, so "FF8000" becomes the bytes 0xFF, 0x80,
						// 0x00.
						byte[] rgb = {
								(byte) ((iRGB & 0xff0000) >> 16),
								(byte) ((iRGB & 0x00ff00) >> 8),
								(byte) (iRGB & 0x0000ff)
						};
						color = new ExcelColorRGB(rgb);
					}
					catch (NumberFormatException e) {
						// Text that cannot be parsed is added to warnings, and the background
						// falls back to white rather than failing.
						warnings.add(s);
						color = ExcelColor.getWhiteColor();
					}
				attr.setBackgroundColor(color);
			}
			n++;
		}

		if (attr.hasForegroundColor()) {
			if (values[n].isNull())
				attr.unsetForegroundColor();
			else {
				String s = values[n].strValue();

				ExcelColor color = ExcelColor.getColor(s);
				if (color == null)
					try {
						long iRGB = Long.parseLong(s, 16);
						byte[] rgb = {
								(byte) ((iRGB & 0xff0000) >> 16),
								(byte) ((iRGB & 0x00ff00) >> 8),
								(byte) (iRGB & 0x0000ff)
						};
						color = new ExcelColorRGB(rgb);
					}
					catch (NumberFormatException e) {
						// Uses the same fallback as the background, except that the font color
						// defaults to black.
						warnings.add(s);
						color = ExcelColor.getBlackColor();
					}
				attr.setForegroundColor(color);
			}
			n++;
		}

		if (attr.hasFontName()) {
			if (values[n].isNull())
				attr.unsetFontName();
			else
				attr.setFontName(values[n].strValue());
			n++;
		}

		if (attr.hasFontSize()) {
			if (values[n].isNull())
				attr.unsetFontSize();
			else
				attr.setFontSize(values[n].intValue());
			n++;
		}

		if (attr.hasFontStyle()) {
			if (values[n].isNull())
				attr.unsetFontStyle();
			else
				attr.setFontStyle(values[n].intValue());
			n++;
		}

		if (attr.hasStruckOut()) {
			if (values[n].isNull())
				attr.unsetStruckOut();
			else
				attr.setStruckOut(values[n].booleanValue());
			n++;
		}

		if (attr.hasUnderlineStyle()) {
			if (values[n].isNull())
				attr.unsetUnderlineStyle();
			else
				attr.setUnderlineStyle(values[n].intValue());
			n++;
		}

		if (attr.hasFormatPattern()) {
			if (values[n].isNull())
				attr.unsetFormatPattern();
			else
				attr.setFormatPattern(values[n].strValue());
			n++;
		}

		if (attr.hasFormula()) {
			if (values[n].isNull())
				attr.unsetFormula();
			else
				attr.setFormula(values[n].strValue());
			n++;
		}

		if (attr.hasComment()) {
			if (values[n].isNull())
				attr.unsetComment();
			else
				attr.setComment(values[n].strValue());
			n++;
		}

		if (attr.hasHyperlink()) {
			if (values[n].isNull())
				attr.unsetHyperlink();
			else
				attr.setHyperlink(values[n].strValue());
			n++;
		}

		return attr;
	}
}
