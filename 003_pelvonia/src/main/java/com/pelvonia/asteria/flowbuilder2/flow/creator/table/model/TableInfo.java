/*
 * Pairs a Table with its Field list and an optional sub-table Field; id, name and properties are
 * read through to the Table.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator.table.model;

import com.pelvonia.asteria.flowlibrary2.plugin.Field;
import com.pelvonia.asteria.flowlibrary2.plugin.Table;

import java.util.ArrayList;
import java.util.List;

public class TableInfo
{
	private Table _table;
	private List<Field> _fields = new ArrayList<Field>();
	private Field _subTable;

	public TableInfo(Table table)
	{
		this(table, null);
	}

	public TableInfo(Table table, Field subTable)
	{
		_table = table;
		_subTable = subTable;
	}

	public String getId()
	{
		return _table.getId();
	}

	public String getName()
	{
		return _table.getName();
	}

	public Table getTable()
	{
		return _table;
	}

	public String getProperty(String key)
	{
		return (String)_table.getProperty(key);
	}

	public List<Field> getFields()
	{
		return _fields;
	}

	/**
	 * Stores the given list itself, so later changes through either reference are seen by both.
	 */
	public void setFields(List<Field> fields)
	{
		_fields = fields;
	}

	public void addField(Field field)
	{
		_fields.add(field);
	}

	public int getFieldCount()
	{
		return _fields.size();
	}

	public Field getField(int index)
	{
		return _fields.get(index);
	}

	/**
	 * Linear search by exact name where the first match wins; for fields A, B, B, "B" gives 1 and
	 * "C" gives -1.
	 */
	public int indexOfName(String name)
	{
		int index = 0;
		for(Field field : _fields)
		{
			if (field.getName().equals(name))
				return index;
			index++;
		}
		return -1;
	}

	public Field getSubTable()
	{
		return _subTable;
	}

	/**
	 * Needs a sub-table to have been given at construction.
	 */
	public String getSubTableName()
	{
		return getSubTable().getName();
	}
}
