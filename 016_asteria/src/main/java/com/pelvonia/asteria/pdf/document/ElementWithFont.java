/*
 * Base for document elements that carry a font, resolved once by setupFont from explicit values
 * with fallback to a page's default font.
 */
package com.pelvonia.asteria.pdf.document;

public class ElementWithFont {

	private Font font;

	ElementWithFont() {
		super();
	}

	/**
	 * A non-empty name with a positive size is used as given. Otherwise the missing parts come
	 * from the page font; for example, name "" and size 9 with a page font of Serif 10 gives Serif
	 * 9.
	 */
	void setupFont(Page page, String fontName, float size, boolean bold, boolean italic, UnderlineStyle under) {
		if (((fontName != null) && (fontName.length() > 0)) && (size > 0)) {
			font = new Font(fontName, size, bold, italic, under);				
		} else if (page != null) {
			Font pageFont = page.getFont();
			String thisFontName;
			if ((fontName == null) || (fontName.length() == 0)) {
				thisFontName  = pageFont.getName();
			} else {
				thisFontName = fontName;
			}
			float fontSize;
				if (size > 0) {
					fontSize = size;
				} else {
					fontSize = pageFont.getSize();
				}
			font = new Font(thisFontName, fontSize, bold, italic, under);				
		} else {
			// With no page to fall back on and an incomplete name or size, getFont returns null.
			font = null;
		}
		
	}

	/**
	 * @return Returns the font.
	 */
	public Font getFont() {
		return font;
	}
}
