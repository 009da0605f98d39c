package com.pelvonia.asteria.pdf.document;

/**
 * Holds one resolved font; there are no setters, so values are fixed at construction.
 */
public class Font {
	
	private String name;
	private float size;
	private boolean isBold;
	private boolean isItalic;
	private UnderlineStyle underlineStyle;
	
	/**
	 * @param name font name
	 * @param size font size in points
	 * @param bold true if the font should be displayed in bold
	 * @param italic true if the font should be displayed in italics
	 * @param underline style in which the font should be underlined
	 */
	Font(String name, float size, boolean bold, boolean italic, UnderlineStyle underline) {
		super();
		this.name = name;
		this.size = size;
		this.isBold = bold;
		this.isItalic = italic;
		this.underlineStyle = underline;
	}

	/**
	 * @return Returns true if the font should be displayed in bold.
	 */
	public boolean isBold() {
		return isBold;
	}

	/**
	 * @return Returns true if the font should be displayed in italics.
	 */
	public boolean isItalic() {
		return isItalic;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return Returns the size in points.
	 */
	public float getSize() {
		return size;
	}
	
	public UnderlineStyle getUnderlineStyle() {
		return underlineStyle;
	}
}
