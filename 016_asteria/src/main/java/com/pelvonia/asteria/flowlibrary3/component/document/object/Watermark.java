/*
 * Holds watermark data with position and size fields, all as strings, and turns the data into a
 * Swing ImageIcon on request.
 */
package com.pelvonia.asteria.flowlibrary3.component.document.object;

import com.pelvonia.asteria.pdfbuilder2.util.ObjectUtil;

import javax.swing.ImageIcon;

public class Watermark
{
	private String data = "";
	private String x = "";
	private String y = "";
	private String w = "";
	private String h = "";
	
	public Watermark()
	{
		// Default Constructor
	}
	
	public void setData(String value)
	{
		this.data = value;
	}
	public void setX(String value)
	{
		this.x = value;
	}
	public void setY(String value)
	{
		this.y = value;
	}
	public void setW(String value)
	{
		this.w = value;
	}
	public void setH(String value)
	{
		this.h = value;
	}
	public String getData()
	{
		return this.data;
	}
	public String getX()
	{
		return this.x;
	}
	public String getY()
	{
		return this.y;
	}
	public String getW()
	{
		return this.w;
	}
	public String getH()
	{
		return this.h;
	}
	
	/**
	 * Passes the stored data string to ObjectUtil.getImageIconFromBASE64 on every call. No icon is
	 * kept in this object, so each call works from whatever data holds at that moment.
	 */
	public ImageIcon getIcon() {
		return ObjectUtil.getImageIconFromBASE64(data);
	}
}
