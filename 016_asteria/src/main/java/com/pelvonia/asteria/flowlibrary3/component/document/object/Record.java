/*
 * Describes a repeating record area with text settings for its name, sizes, position, record
 * limit, group, view pattern and table count, plus a map of records and lists of tables, headers
 * and footers. The map and lists use raw types, so this class fixes no element types. Setters
 * store the given collection reference itself and getters return that same object, so changing a
 * returned list or map changes this Record.
 */
package com.pelvonia.asteria.flowlibrary3.component.document.object;

import java.util.ArrayList;
import java.util.HashMap;

public class Record
{
	private String name = "";
	private String height = "";
	private String recordheight = "";
	private String recordwidth = "";
	private String recordx = "";
	private String recordy = "";
	private String maxrecord = "";
	/**
	 * Starts as an empty map, so getRecords returns null only if setRecors was given null.
	 */
	private HashMap records = new HashMap();
	private String group = "";
	private String viewpattern = "";
	private String tablecount = "";
	private ArrayList tables = new ArrayList();
	private ArrayList headers = new ArrayList();
	private ArrayList footers = new ArrayList();
	
	public Record() { }
	
	public void setName(String value)
	{
		this.name = value;
	}
	
	public void setHeight(String value)
	{
		this.height = value;
	}
	
	public void setRecordHeight(String value)
	{
		this.recordheight = value;
	}
	
	public void setRecordWidth(String value)
	{
		this.recordwidth = value;
	}
	
	public void setRecordX(String value)
	{
		this.recordx = value;
	}
	
	public void setRecordY(String value)
	{
		this.recordy = value;
	}
	
	public void setMaxRecord(String value)
	{
		this.maxrecord = value;
	}
	
	/**
	 * Spelled setRecors; it is the only way to replace the records map.
	 */
	public void setRecors(HashMap value)
	{
		this.records = value;
	}
	
	public void setGroup(String value)
	{
		this.group = value;
	}
	
	public void setViewPattern(String value)
	{
		this.viewpattern = value;
	}
	
	public void setTableCount(String value)
	{
		this.tablecount = value;
	}
	
	public void setTables(ArrayList value)
	{
		this.tables = value;
	}

	public void setHeaders(ArrayList value)
	{
		this.headers = value;
	}
	
	public void setFooters(ArrayList value)
	{
		this.footers = value;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getHeight()
	{
		return this.height;
	}
	
	public String getRecordHeight()
	{
		return this.recordheight;
	}
	
	/**
	 * Named getWidth but returns recordwidth, the value stored by setRecordWidth; there is no
	 * separate width field.
	 */
	public String getWidth()
	{
		return this.recordwidth;
	}
	
	public String getRecordX()
	{
		return this.recordx;
	}
	
	public String getRecordY()
	{
		return this.recordy;
	}
	
	public String getMaxRecord()
	{
		return this.maxrecord;
	}
	
	public HashMap getRecords()
	{
		return this.records;
	}
	
	public String getGroup()
	{
		return this.group;
	}
	
	public String getViewPattern()
	{
		return this.viewpattern;
	}
	
	public String getTableCount()
	{
		return this.tablecount;
	}
	
	public ArrayList getTables()
	{
		return this.tables;
	}
	
	public ArrayList getHeaders()
	{
		return this.headers;
	}
	
	public ArrayList getFooters()
	{
		return this.footers;
	}
}
