/*
 * Extends the shared item base with text and font settings: font names, style, size, colour,
 * positions, a fit flag, the text itself and a decimal format, all as strings that start empty. No
 * setter checks or converts its value, so each getter returns exactly what was stored. Clone and
 * toString reuse the base behaviour and add nothing beyond this class's fields.
 */
package com.pelvonia.asteria.flowlibrary3.component.document.object;

public class Item extends ItemBase
{
	public Item() { }
	
	public Object clone()
	{
		// super.clone returns a field-by-field copy of this Item, so the cast cannot fail; the
		// copy shares the same String values, which cannot be modified.
		Item item = (Item)super.clone();
		return item;
	}
	
	public String toString()
	{
		// Appends the ten fields here to the base string as key=value pairs joined by colons; the
		// base part ends with no colon, so with layerno "2" the text reads
		// ...layerno=2pdffontname=...
		return super.toString() + 
			"pdffontname=" + this.pdffontname + ":" +
			"fontname=" + this.fontname + ":" +
			"fontstyle=" + this.fontstyle + ":" +
			"fontsize=" + this.fontsize + ":" +
			"fontcolor=" + this.fontcolor + ":" +
			"vposition=" + this.vposition + ":" +
			"hposition=" + this.hposition + ":" +
			"fitfont=" + this.fitfont + ":" +
			"textvalue=" + this.textvalue + ":" +
			"decimalformat=" + this.decimalformat;
	}
	
	private String pdffontname = "";
	private String fontname = "";
	private String fontstyle = "";
	private String fontsize = "";
	private String fontcolor = "";
	private String vposition = "";
	private String hposition = "";
	private String fitfont = "";
	private String textvalue = "";
	private String decimalformat = "";

	public void setPDFFontName(String value)
	{
		this.pdffontname = value;
	}

	public void setFontName(String value)
	{
		this.fontname = value;
	}

	public void setFontStyle(String value)
	{
		this.fontstyle = value;
	}
	
	public void setFontSize(String value)
	{
		this.fontsize = value;
	}
	
	public void setFontColor(String value)
	{
		this.fontcolor = value;
	}
	
	public void setDecimalFormat(String value)
	{
		this.decimalformat = value;
	}
	
	public void setVPosition(String value)
	{
		this.vposition = value;
	}
	
	public void setHPosition(String value)
	{
		this.hposition = value;
	}
	
	public void setFitFont(String value)
	{
		this.fitfont = value;
	}
	
	public void setTextValue(String value)
	{
		this.textvalue = value;
	}

	public String getPDFFontName()
	{
		return this.pdffontname;
	}
	
	public String getFontName()
	{
		return this.fontname;
	}

	public String getFontStyle()
	{
		return this.fontstyle;
	}
	
	public String getFontSize()
	{
		return this.fontsize;
	}
	
	public String getFontColor()
	{
		return this.fontcolor;
	}
	
	public String getDecimalFormat()
	{
		return this.decimalformat;
	}
	
	public String getVPosition()
	{
		return this.vposition;
	}
	
	public String getHPosition()
	{
		return this.hposition;
	}
	
	public String getFitFont()
	{
		return this.fitfont;
	}
	
	public String getTextValue()
	{
		return this.textvalue;
	}
}
