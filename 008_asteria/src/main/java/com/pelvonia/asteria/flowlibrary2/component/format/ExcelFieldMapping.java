/*
 * Holds one named field bound to a column letter and row number. It also carries a key flag and an
 * end-condition string, while the value type and attribute settings are set after construction.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.value.Value;

class ExcelFieldMapping
{
	ExcelFieldMapping(String name, String column, int row, boolean bKey,
			String endCondition)
	{
		_name = name;
		_column = column;

		int i = 0;
		// The column must be letters only, so "AB" passes and "A1" is rejected, while an empty
		// column also passes. The row is stored without any check.
		while (i < column.length() && Character.isLetter(column.charAt(i)))
			i++;
		if (i < column.length())
			throw new RuntimeException("invalid column address, " + column);

		_row = row;
		_bKey = bKey;
		_endCondition = endCondition;
	}

	String getName()
	{
		return _name;
	}

	String getColumn()
	{
		return _column;
	}

	int getRow()
	{
		return _row;
	}

	void setType(Value.Type type)
	{
		_type = type;
	}

	Value.Type getType()
	{
		return _type;
	}

	boolean isKey()
	{
		return _bKey;
	}

	void setKeyed(boolean keyed)
	{
		_bKey = keyed;
	}

	String getEndCondition()
	{
		return _endCondition;
	}

	void setAttrInfo(int mask, int count, String[] suffix) {
		_attrMask = mask;
		_attrCount = count;
		_attrSuffix = suffix;
	}

	int getAttrMask() {
		return _attrMask;
	}

	int getAttrCount() {
		return _attrCount;
	}

	String[] getAttrSuffix() {
		return _attrSuffix;
	}

	private String _name;
	private Value.Type _type;
	private String _column;
	private int _row;
	private boolean _bKey;
	private String _endCondition;
	private int _attrMask;
	private int _attrCount;
	private String[] _attrSuffix;
}
