/*
 * Holds the settings for one paper definition as plain strings: size, layout and scale, four
 * margins, header and footer flags, PDF display options, permission flags and two passwords. Every
 * field starts as an empty string. Each setter stores its argument as given, including null, with
 * no parsing or validation, so the matching getter returns exactly what was stored.
 */
package com.pelvonia.asteria.flowlibrary3.component.document.object;

public class Paper
{
	private String name = "";
	private String size = "";
	private String layout = "";
	/**
	 * Scale factors are kept as text; no numeric range or format is enforced here.
	 */
	private String xscale = "";
	private String yscale = "";
	/**
	 * The four margin fields are independent of one another, and nothing in this class ties them
	 * to size or layout.
	 */
	private String upperspace = "";
	private String underspace = "";
	private String leftspace = "";
	private String rightspace = "";
	private String information = "";
	private String showheader = "";
	private String showfooter = "";
	private String pdflayout = "";
	private String pdfmode = "";
	private String pdfnotfullmode = "";
	private String fitwindow = "";
	private String hidemenubar = "";
	private String hidetoolbar = "";
	private String hidewindowui = "";
	private String centerwindow = "";
	/**
	 * Like the permission fields below it, this field is stored with no fixed set of allowed
	 * values checked here.
	 */
	private String strength = "";
	private String print = "";
	private String copy = "";
	private String contents = "";
	private String annotations = "";
	/**
	 * Both passwords are held as plain strings in this object and returned by their getters
	 * exactly as stored.
	 */
	private String ownerpassword = "";
	private String userpassword = "";
	
	public Paper() { }
	
	/**
	 * Each setter replaces its field outright, so calling one twice keeps only the last value.
	 */
	public void setName(String value)
	{
		this.name = value;
	}
	
	public void setSize(String value)
	{
		this.size = value;
	}
	
	public void setLayout(String value)
	{
		this.layout = value;
	}
	
	public void setXScale(String value)
	{
		this.xscale = value;
	}
	
	public void setYScale(String value)
	{
		this.yscale = value;
	}
	
	public void setUpperSpace(String value)
	{
		this.upperspace = value;
	}
	
	public void setUnderSpace(String value)
	{
		this.underspace = value;
	}
	
	public void setLeftSpace(String value)
	{
		this.leftspace = value;
	}
	
	public void setRightSpace(String value)
	{
		this.rightspace = value;
	}
	
	public void setInformation(String value)
	{
		this.information = value;
	}
	
	public void setShowHeader(String value)
	{
		this.showheader = value;
	}
	
	public void setShowFooter(String value)
	{
		this.showfooter = value;
	}
	
	public void setPDFLayout(String value)
	{
		this.pdflayout = value;
	}
	
	public void setPDFMode(String value)
	{
		this.pdfmode = value;
	}
	
	public void setPDFNotFullMode(String value)
	{
		this.pdfnotfullmode = value;
	}
	
	public void setFitWindow(String value)
	{
		this.fitwindow = value;
	}
	
	public void setHideMenuBar(String value)
	{
		this.hidemenubar = value;
	}
	
	public void setHideToolbar(String value)
	{
		this.hidetoolbar = value;
	}
	
	public void setHideWindowUI(String value)
	{
		this.hidewindowui = value;
	}
	
	public void setCenterWindow(String value)
	{
		this.centerwindow = value;
	}
	
	public void setStrength(String value)
	{
		this.strength = value;
	}
	
	public void setPrint(String value)
	{
		this.print = value;
	}
	
	public void setCopy(String value)
	{
		this.copy = value;
	}
	
	public void setContents(String value)
	{
		this.contents = value;
	}
	
	public void setAnnotations(String value)
	{
		this.annotations = value;
	}
	
	public void setOwnerPassword(String value)
	{
		this.ownerpassword = value;
	}
	
	public void setUserPassword(String value)
	{
		this.userpassword = value;
	}
	
	/**
	 * Getters return the stored string itself, which stays the empty default until the matching
	 * setter runs.
	 */
	public String getName()
	{
		return this.name;
	}
	
	public String getSize()
	{
		return this.size;
	}
	
	public String getLayout()
	{
		return this.layout;
	}
	
	public String getXScale()
	{
		return this.xscale;
	}
	
	public String getYScale()
	{
		return this.yscale;
	}
	
	public String getUpperSpace()
	{
		return this.upperspace;
	}
	
	public String getUnderSpace()
	{
		return this.underspace;
	}
	
	public String getLeftSpace()
	{
		return this.leftspace;
	}
	
	public String getRightSpace()
	{
		return this.rightspace;
	}
	
	public String getInformation()
	{
		return this.information;
	}
	
	public String getShowHeader()
	{
		return this.showheader;
	}
	
	public String getShowFooter()
	{
		return this.showfooter;
	}
	
	public String getPDFLayout()
	{
		return this.pdflayout;
	}
	
	public String getPDFMode()
	{
		return this.pdfmode;
	}
	
	public String getPDFNotFullMode()
	{
		return this.pdfnotfullmode;
	}
	
	/**
	 * From here several getters lower-case the later words (getFitwindow against setFitWindow,
	 * getHidemenubar against setHideMenuBar), so bean-style property lookups see different names
	 * for the getter and setter of the same field.
	 */
	public String getFitwindow()
	{
		return this.fitwindow;
	}
	public String getHidemenubar()
	{
		return this.hidemenubar;
	}
	public String getHidetoolbar()
	{
		return this.hidetoolbar;
	}
	public String getHidewindowui()
	{
		return this.hidewindowui;
	}
	public String getCenterwindow()
	{
		return this.centerwindow;
	}
	public String getStrength()
	{
		return this.strength;
	}
	public String getPrint()
	{
		return this.print;
	}
	public String getCopy()
	{
		return this.copy;
	}
	public String getContents()
	{
		return this.contents;
	}
	public String getAnnotations()
	{
		return this.annotations;
	}
	
	public String getOwnerPassword()
	{
		return this.ownerpassword;
	}
	
	public String getUserPassword()
	{
		return this.userpassword;
	}
	
}
