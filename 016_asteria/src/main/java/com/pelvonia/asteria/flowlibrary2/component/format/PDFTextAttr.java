/*
 * Holds the text formatting of one PDF text cell: font name, size, bold and italic, horizontal and
 * vertical alignment, and the wrap and shrink flags. setDefault fills these from page defaults,
 * then parseTextAttr overrides them from XML attribute pairs. getWrappedText and setShrunkFontSize
 * measure with the Font that mapFont resolves, and getFontHeight returns the height mapFont
 * stores, so mapFont has to run between parsing and measuring. getWrappedText gives a caller one
 * line at a time, and pointsToString turns sizes and coordinates into the one-decimal strings
 * written back into output elements.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.pdf.font.FontMapper;
import com.lowagie.text.Font;

import java.text.BreakIterator;

import org.w3c.dom.Element;

class PDFTextAttr implements Cloneable {
	protected static final String _A_TEXT_HALIGN = "position";
	protected static final String _A_TEXT_VALIGN = "valign";
	protected static final String  
		_S_ALIGN_LEFT			= "left",
		_S_ALIGN_CENTER			= "center",
		_S_ALIGN_RIGHT			= "right",
		_S_ALIGN_TOP			= "top",
		_S_ALIGN_BOTTOM			= "bottom";
	/**
	 * Underline values are only checked against these five names in parseTextAttr; no field keeps
	 * the choice.
	 */
	protected static final String _A_TEXT_UNDERLINE = "under";
	protected static final String  
		_S_UNDERLINE_NONE		= "xlUnderlineStyleNone",
		_S_UNDERLINE_SINGLE		= "xlUnderlineStyleSingle",
		_S_UNDERLINE_DOUBLE		= "xlUnderlineStyleDouble",
		_S_UNDERLINE_SINGLE_ACC	= "xlUnderlineStyleSingleAccounting",
		_S_UNDERLINE_DOUBLE_ACC	= "xlUnderlineStyleDoubleAccounting";
	protected static final String _A_TEXT_FONT = "font";
	protected static final String _A_TEXT_SIZE = "size";
	protected static final String _A_TEXT_BOLD = "bold";
	protected static final String _A_TEXT_ITALIC = "italic";
	protected static final String _A_TEXT_WRAP = "wrap";
	protected static final String _A_TEXT_SHRINK = "shrink";
	/**
	 * Colour attributes are likewise only checked for a '#' plus hex digits form and are not
	 * stored.
	 */
	protected static final String 
		_A_TEXT_COLOR		= "color",
		_A_TEXT_BACKGROUND	= "bgcolor";

	private Font _font;
	private String _fontName;
	private float _fontSize;
	private float _fontHeight;
	private boolean _bold;
	private boolean _italic;

	/**
	 * Horizontal and vertical codes share numbers: left and bottom are 0, center is 1 for both,
	 * right and top are 2, so a code has meaning only together with the field it was read from.
	 */
	static final int ALIGN_LEFT = 0;
	static final int ALIGN_BOTTOM = 0;
	static final int ALIGN_CENTER = 1;
	static final int ALIGN_RIGHT = 2;
	static final int ALIGN_TOP = 2;

	private int _halign = ALIGN_LEFT;
	private int _valign = ALIGN_BOTTOM;

	private boolean _wrap;
	private boolean _shrink;

	void setDefault(PDFPageMapping page) {
		_fontName = page.getDefaultFontName();
		_fontSize = page.getDefaultFontSize();
		_italic = false;
		_bold = false;
		_shrink = false;
		_wrap = false;
		_halign = ALIGN_LEFT;
		_valign = ALIGN_BOTTOM;
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException _e_) {
			throw new IllegalStateException();
		}
	}

	/**
	 * Compares only the parsed settings; _font and _fontHeight are left out because mapFont
	 * derives them from the compared name, size, bold and italic. _fontName must be non-null, as
	 * setDefault or a font attribute sets it.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof PDFTextAttr))
			return false;
		PDFTextAttr ta = (PDFTextAttr)o;
		return _fontName.equals(ta._fontName)
			&& _fontSize == ta._fontSize
			&& _bold == ta._bold
			&& _italic == ta._italic
			&& _halign == ta._halign
			&& _valign == ta._valign
			&& _wrap == ta._wrap
			&& _shrink == ta._shrink;
	}

	final boolean wrap() { return _wrap; }
	final boolean shrink() { return _shrink; }
	final int verticalAlignment() { return _valign; }

	/**
	 * When FontMapper returns no font, wrap and shrink are switched off so that no later step
	 * measures text with a missing font; _fontHeight then keeps its previous value.
	 */
	void mapFont() {
		_font = FontMapper.getFont(_fontName, _fontSize, _bold, _italic);
		if (_font == null) {
			_shrink = false;
			_wrap = false;
		} else {
			_fontHeight = FontMapper.getFontHeight(_font, _fontSize);
		}
	}

	/**
	 * Every rejected name or value raises PDFMappingException code 6 with the name and value.
	 * Booleans follow Boolean.valueOf, so anything other than a case-insensitive "true" means
	 * false rather than an error.
	 */
	void parseTextAttr(String attrName, String attrValue)
		throws PDFMappingException
	{
		if (attrName.equals(_A_TEXT_FONT)) {
			_fontName = attrValue;
		} else if (attrName.equals(_A_TEXT_HALIGN)) {
			if (attrValue.equals(_S_ALIGN_LEFT))
				_halign = ALIGN_LEFT;
			else if (attrValue.equals(_S_ALIGN_CENTER))
				_halign = ALIGN_CENTER;
			else if (attrValue.equals(_S_ALIGN_RIGHT))
				_halign = ALIGN_RIGHT;
			else
				throw new PDFMappingException(6, attrName, attrValue);
		} else if (attrName.equals(_A_TEXT_VALIGN)) {
			if (attrValue.equals(_S_ALIGN_TOP))
				_valign = ALIGN_TOP;
			else if (attrValue.equals(_S_ALIGN_CENTER))
				_valign = ALIGN_CENTER;
			else if (attrValue.equals(_S_ALIGN_BOTTOM))
				_valign = ALIGN_BOTTOM;
			else
				throw new PDFMappingException(6, attrName, attrValue);
		} else if (attrName.equals(_A_TEXT_UNDERLINE)) {
			if (!attrValue.equals(_S_UNDERLINE_NONE) &&
				!attrValue.equals(_S_UNDERLINE_SINGLE) &&
				!attrValue.equals(_S_UNDERLINE_DOUBLE) &&
				!attrValue.equals(_S_UNDERLINE_SINGLE_ACC) &&
				!attrValue.equals(_S_UNDERLINE_DOUBLE_ACC))
			{
				throw new PDFMappingException(6, attrName, attrValue);
			}
		} else if (attrName.equals(_A_TEXT_SIZE)) {
			try {
				float d = Float.parseFloat(attrValue);
				_fontSize = d;
			} catch (NumberFormatException nfe) {
				throw new PDFMappingException(6, attrName, attrValue);
			}
		} else if (attrName.equals(_A_TEXT_BOLD)
			|| attrName.equals(_A_TEXT_ITALIC)
			|| attrName.equals(_A_TEXT_WRAP)
			|| attrName.equals(_A_TEXT_SHRINK))
		{
			boolean b = Boolean.valueOf(attrValue).booleanValue();
			attrValue = String.valueOf(b);
			if (attrName.equals(_A_TEXT_BOLD))
				_bold = b;
			else if (attrName.equals(_A_TEXT_ITALIC))
				_italic = b;
			else if (attrName.equals(_A_TEXT_WRAP))
				_wrap = b;
			else if (attrName.equals(_A_TEXT_SHRINK))
				_shrink = b;
		} else if (attrName.equals(_A_TEXT_COLOR)
			|| attrName.equals(_A_TEXT_BACKGROUND))
		{
			// Requires '#' followed by text that Integer.parseInt accepts in base 16: "#ff8800"
			// passes, "#" and "red" fail. The parsed number is discarded.
			if (attrValue.length() <= 1 || attrValue.charAt(0) != '#')
				throw new PDFMappingException(6, attrName, attrValue);
			try {
				Integer.parseInt(attrValue.substring(1), 16);
			} catch (NumberFormatException nfe) {
				throw new PDFMappingException(6, attrName, attrValue);
			}
		} else {
			throw new PDFMappingException(6, attrName, attrValue);
		}
	}

	/**
	 * Changes the element only when the text is wider than the cell, scaling the size by
	 * cellWidth/width: size 10, text 120 wide and cell 90 give "7.5".
	 */
	void setShrunkFontSize(Element elemText, String text, float cellWidth) {
		float width = FontMapper.getTextWidth(_font, text, _fontSize);
		if (width <= cellWidth)
			return;
		elemText.setAttribute(_A_TEXT_SIZE,
			pointsToString(_fontSize * cellWidth / width));
	}

	/**
	 * Returns the first line to emit separately, or null when no split is needed. Text is first
	 * cut after its first newline, which stays in the returned line so the caller can strip it by
	 * length. Without wrapping, or when the cut text fits or has at most one character, the cut
	 * text is returned only if a newline was found. Otherwise a start index comes from the width
	 * ratio (40 characters, width 200, cell 100 give 20) and is refined by measuring prefixes.
	 */
	String getWrappedText(String text, float cellWidth) {
		int lf = text.indexOf('\n');
		if (lf != -1) {
			text = text.substring(0, lf + 1);
		}

		if (!wrap()) {
			return lf == -1 ? null : text;
		}

		float width = FontMapper.getTextWidth(_font, text, _fontSize);
		if (width <= cellWidth) {
			return  lf == -1 ? null : text;
		}

		if (text.length() <= 1) {
			return  lf == -1 ? null : text;
		}

		// 대략적인 자리에서 시작
		int approxPos = (int)(text.length() * (cellWidth / width));
		// A zero estimate would give an empty prefix, so at least one character is measured.
		if (approxPos == 0) approxPos = 1;
		String approxStr = text.substring(0, approxPos);
		width = FontMapper.getTextWidth(_font, approxStr, _fontSize);

		if (width > cellWidth) { // 주어진 폭보다 크다면
			// Backs off first over line-break boundaries, then one character at a time; if even a
			// single character is too wide, control falls through to return null.
			BreakIterator bi = BreakIterator.getLineInstance();
			bi.setText(text);
			// 앞으로 가면서 적당한 경계 찾음
			int pos = bi.preceding(approxPos);
			while (pos > 0) {
				String substr = text.substring(0, pos);
				width = FontMapper.getTextWidth(_font, substr, _fontSize);
				if (width <= cellWidth) return substr;
				pos = bi.preceding(pos);
			}
			// 아무 경계도 없다면 임의의 자리 찾음
			pos = approxPos - 1;
			while (pos > 0) {
				String substr = text.substring(0, pos);
				width = FontMapper.getTextWidth(_font, substr, _fontSize);
				if (width <= cellWidth) return substr;
				pos--;
			}
		} else { // 주어진 폭보다 작다면
			// The estimate fits, so the line is grown: over later break boundaries while the
			// prefix still fits, or one character at a time when no boundary precedes the
			// estimate.
			BreakIterator bi = BreakIterator.getLineInstance();
			bi.setText(text);
			// 한글자 이전 글자가 경계인지 체크
			int prev = bi.preceding(approxPos);
			String prevstr;
			if(prev>0) {
				prevstr= text.substring(0, prev);
				// Stops before the end of the text, since the whole cut text is already known to
				// be wider than the cell.
				int pos = bi.following(approxPos);
				// 다음 경계 찾아서 맞춤
				while (pos < text.length()) {
					String substr = text.substring(0, pos);
					width = FontMapper.getTextWidth(_font, substr, _fontSize);
					if (width > cellWidth) break;
					prevstr = substr;
					pos = bi.following(pos);
				}
				return prevstr;
			} else {
				prevstr = approxStr;
				//아무 경계도 없었다면, 남은 폭에 문자를 넣기
				int pos = approxPos + 1;
				while (pos < text.length()) {
					String substr = text.substring(0, pos);
					width = FontMapper.getTextWidth(_font, substr, _fontSize);
					if (width > cellWidth)  return prevstr;
					prevstr = substr;
					pos++;
				}
				return approxStr;
			}
		}
		// Reached only when no prefix fits; the caller then takes the rest of the text as one last
		// line.
		return null;
	}

	float getFontHeight() { return _fontHeight; }

	/**
	 * Rounds to tenths and prints one decimal: 9.96 gives 100 tenths and "10.0", 12.34 gives
	 * "12.3".
	 */
	static String pointsToString(float f) {
		int i = Math.round(f * 10f);
		return String.valueOf(i / 10) + '.'
			+ String.valueOf(Math.abs(i) % 10);
	}
}
