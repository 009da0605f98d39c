/*
 * Declares a row cursor over fields, with field metadata by name or position, values of the
 * current row, and movement between rows.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.value.Value;

import java.util.Iterator;

public interface Record 
{
	public Field getField(String name);

	public Field getField(int idx);

	public int getFieldCount();

	public Iterator<String> keys();
	
	public Value getValue(String name)
	throws StreamException;

	public Value getValue(int idx)
	throws StreamException;

	public boolean first()
	throws StreamException;
	
	public boolean next()
	throws StreamException;
	
	public boolean absolute(int row)
	throws StreamException;
	
	public Record nextRecord()
	throws StreamException;
	
	public int getRowIndex()
	throws StreamException;
	
	/**
	 * Does nothing by default, so only implementations that hold resources need to override it.
	 */
	public default void closeResources(){}
}
