/*
 * Extends the shared item base with a file name and vertical and horizontal positions, all stored
 * as text. Cloning and the string form both build on the base class behaviour.
 */
package com.pelvonia.asteria.flowlibrary3.component.document.object;

public class ImageItem extends ItemBase
{
	public ImageItem() { }
	
	public Object clone()
	{
		// The base clone copies every field of the runtime object, these three included, so the
		// cast to ImageItem holds.
		ImageItem item = (ImageItem)super.clone();
		return item;
	}
	
	public String toString()
	{
		return  super.toString() + 
			"filename=" + this.filename + ":" +
			"vposition=" + this.vposition + ":" +
			"hposition=" + this.hposition;
	}
	
	private String filename = "";
	private String vposition = "";
	private String hposition = "";
	
	public void setFileName(String value)
	{
		this.filename = value;
	}
	
	public void setVPosition(String value)
	{
		this.vposition = value;
	}
	
	public void setHPosition(String value)
	{
		this.hposition = value;
	}
	
	public String getFileName()
	{
		return this.filename;
	}
	
	public String getVPosition()
	{
		return this.vposition;
	}
	
	public String getHPosition()
	{
		return this.hposition;
	}
}
