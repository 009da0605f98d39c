/*
 * Adds a slant type to the shared item base. TYPE_LEFT and TYPE_RIGHT name two values, but
 * setSlantType accepts any string.
 */
package com.pelvonia.asteria.flowlibrary3.component.document.object;

public class SlantItem extends ItemBase
{
	public static final String TYPE_LEFT = "left";
	public static final String TYPE_RIGHT = "right";
	
	public SlantItem() { }
	
	public Object clone()
	{
		SlantItem item = (SlantItem)super.clone();
		return item;
	}
	
	public String toString()
	{
		return super.toString() + 
			"slanttype=" + this.slanttype;
	}
	
	private String slanttype = "";

	public void setSlantType(String value)
	{
		this.slanttype = value;
	}
	
	public String getSlantType()
	{
		return this.slanttype;
	}
}
