/*
 * Holds four text settings for a cell, namely name, target, group and view pattern. Each starts as
 * an empty string and changes only through its setter, and no value is checked or parsed.
 */
package com.pelvonia.asteria.flowlibrary3.component.document.object;

public class Cell
{
	private String name = "";
	private String target = "";
	private String group = "";
	private String viewpattern = "";
	
	public Cell() { }
	
	public void setName(String value)
	{
		this.name = value;
	}
	
	public void setTarget(String value)
	{
		this.target = value;
	}
	
	public void setGroup(String value)
	{
		this.group = value;
	}
	
	public void setViewPattern(String value)
	{
		this.viewpattern = value;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getTarget()
	{
		return this.target;
	}
	
	public String getGroup()
	{
		return this.group;
	}
	
	public String getViewPattern()
	{
		return this.viewpattern;
	}
}
