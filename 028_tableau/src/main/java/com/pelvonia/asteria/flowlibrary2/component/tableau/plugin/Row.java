/*
 * Holds one parsed row as a string array. SenderBase fills it with the text of each D element, and
 * Sender reads positions 0 to 2.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.plugin;

public class Row
{
	private String[] _data;
	
	public Row(String[] data)
	{
		_data = data;
	}
	
	public Row()
	{
		_data = new String[0];
	}
	
	public void setData(String[] data)
	{
		_data = data;
	}
	
	public int size()
	{
		return _data.length;
	}	
	
	public String first()
	{
		return _data[0];
	}
	
	public String last()
	{
		return _data[_data.length - 1];
	}
	
	public String get(int idx)
	{
		// An index past the end gives null rather than throwing, which lets a two-value row serve
		// a three-value read.
		return idx >= _data.length ? null : _data[idx];
	}
	
	public String[] getData()
	{
		return _data;
	}
	
	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		if (_data == null)
		{
			s.append("null");
		}
		else
		{
			boolean first = true;
			for (String d : _data)
			{
				if (!first)
				{
					s.append(',');
				}
				s.append(d);
				first = false;
			}
		}
		
		return s.toString();
	}
}
