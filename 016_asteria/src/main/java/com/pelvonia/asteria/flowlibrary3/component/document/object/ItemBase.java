/*
 * Base class for the item types, holding the fourteen common text fields and implementing LayerNo
 * by parsing the stored layer number. It gives each subclass a field-by-field clone and a
 * colon-separated key=value string. The three item classes shown call super.clone and
 * super.toString and then add their own fields. Values are stored as strings, and the layer number
 * is the only one converted.
 */
package com.pelvonia.asteria.flowlibrary3.component.document.object;

public abstract class ItemBase implements Cloneable, LayerNo
{

	public ItemBase() { }
	
	public Object clone()
	{
		try
		{
			// Object.clone copies the fields of the runtime subclass too; because this class
			// implements Cloneable the exception is not raised here, and the catch exists only to
			// satisfy the checked exception.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}
	
	public String toString()
	{
		// Builds key=value pairs joined by colons with no trailing colon, for example
		// name=a:bgcolor=:x=10:...:layerno=1.
		return 
			"name=" + this.name + ":" + 
			"bgcolor=" + this.bgcolor + ":" +
			"x=" + this.x + ":" +
			"y=" + this.y + ":" +
			"width=" + this.width + ":" + 
			"height=" + this.height + ":" +
			"group=" + this.group + ":" +
			"viewpattern=" + this.viewpattern + ":" +
			"Option componenttype=" + this.componenttype + ":" +
			"pensize=" + this.pensize + ":" +
			"penstyle=" + this.penstyle + ":" +
			"linecolor=" + this.linecolor + ":" +
			"layerno="  + this.layerno;
	}
	
	private String name = "";
	private String bgcolor = "";
	private String x = "";
	private String y = "";
	private String width = "";
	private String height = "";
	private String group = "";
	private String viewpattern = "";
	private String componenttype = "";
	private String pensize = "";
	private String penstyle = "";
	private String linecolor = "";
	private String linestyle = "";
	/**
	 * Starts empty, so getLayerNo throws until setLayerNo stores an integer string.
	 */
	private String layerno = "";
	
	public void setName(String value)
	{
		this.name = value;
	}
	
	public void setBGColor(String value)
	{
		this.bgcolor = value;
	}
	
	public void setX(String value)
	{
		this.x = value;
	}
	public void setY(String value)
	{
		this.y = value;
	}
	
	public void setWidth(String value)
	{
		this.width = value;
	}
	
	public void setHeight(String value)
	{
		this.height = value;
	}
	
	public void setGroup(String value)
	{
		this.group = value;
	}
	
	public void setViewPattern(String value)
	{
		this.viewpattern = value;
	}
	
	public void setComponentType(String value)
	{
		this.componenttype = value;
	}
	
	public void setPenSize(String value)
	{
		this.pensize = value;
	}
	
	public void setPenStyle(String value)
	{
		this.penstyle = value;
	}
	
	public void setLineColor(String value)
	{
		this.linecolor = value;
	}
	
	public void setLineStyle(String value)
	{
		this.linestyle = value;
	}
	
	public void setLayerNo(String value)
	{
		this.layerno = value;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * Spelled getBGcolor while the setter is setBGColor, so callers must use this exact casing.
	 */
	public String getBGcolor()
	{
		return this.bgcolor;
	}
	
	public String getX()
	{
		return this.x;
	}
	
	public String getY()
	{
		return this.y;
	}
	
	public String getWidth()
	{
		return this.width;
	}
	
	public String getHeight()
	{
		return this.height;
	}
	
	public String getGroup()
	{
		return this.group;
	}
	
	public String getViewPattern()
	{
		return this.viewpattern;
	}
	
	public String getComponentType()
	{
		return this.componenttype;
	}
	
	public String getPenSize()
	{
		return this.pensize;
	}
	
	public String getPenStyle()
	{
		return this.penstyle;
	}
	
	public String getLineColor()
	{
		return this.linecolor;
	}
	
	public String getLineStyle()
	{
		return this.linestyle;
	}
	
	public int getLayerNo()
	{
		// Integer.parseInt throws NumberFormatException on the empty default, on null, or on text
		// such as " 3" or "3.0", while "07" parses to 7.
		return Integer.parseInt(this.layerno);
	}
}
