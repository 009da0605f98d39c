/*
 * Holds one named mapping to a cell or rectangular range on a sheet. The range is parsed from text
 * such as "Data!B2:D9" into the sheet name, the start and end columns and rows, and a current
 * address. Attribute settings are attached afterwards through setAttrInfo. The copy constructor
 * duplicates every field but shares the suffix array.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.value.Value;

class ExcelCellMapping
{
	ExcelCellMapping(ExcelCellMapping cm)
	{
		_name = cm._name;
		_type = cm._type;
		_sheetName = cm._sheetName;
		_cellRange = cm._cellRange;
		_col = cm._col;
		_col0 = cm._col0;
		_col1 = cm._col1;
		_row = cm._row;
		_row0 = cm._row0;
		_row1 = cm._row1;
		_addr = cm._addr;
		_attrMask = cm._attrMask;
		_attrCount = cm._attrCount;
		_attrSuffix = cm._attrSuffix;
	}

	ExcelCellMapping(String name, String area)
	{
		_name = name;

		// The sheet name is everything before the first '!', so any '!' inside the name ends up in
		// the range and is rejected there.
		int exclam = area.indexOf('!');
		if (exclam == -1)
			throw new RuntimeException("Invalid cell address, " + area);
		_sheetName = area.substring(0, exclam);
		_cellRange = area.substring(exclam + 1);

		int i = 0;
		int j = i;
		// Column letters may be empty, but the row digits may not, because parseInt rejects an
		// empty string.
		while (j < _cellRange.length() && Character.isLetter(_cellRange.charAt(j)))
			j++;
		_col0 = _cellRange.substring(i, j);

		i = j;
		while (j < _cellRange.length() && Character.isDigit(_cellRange.charAt(j)))
			j++;
		try
		{
			_row0 = Integer.parseInt(_cellRange.substring(i, j));
		}
		catch (NumberFormatException e)
		{
			throw new RuntimeException("Invalid cell address, " + area);
		}
		if (j < _cellRange.length() && _cellRange.charAt(j) == ':')
		{
			j++;

			i = j;
			while (j < _cellRange.length() && Character.isLetter(_cellRange.charAt(j)))
				j++;
			_col1 = _cellRange.substring(i, j);

			i = j;
			while (j < _cellRange.length() && Character.isDigit(_cellRange.charAt(j)))
				j++;
			try
			{
				_row1 = Integer.parseInt(_cellRange.substring(i, j));
			}
			catch (NumberFormatException e)
			{
				throw new RuntimeException("Invalid cell address, " + area);
			}
		}
		else
		{
			// A single cell such as "A1" becomes a range whose end equals its start.
			_col1 = _col0;
			_row1 = _row0;
		}

		// Anything after the last row digits, such as the "x" in "A1:B2x", is rejected.
		if (j < _cellRange.length())
			throw new RuntimeException("Invalid cell address, " + area);

		// The current position starts at the top-left corner, so for "B2:D9" the address is "B2".
		_col = _col0;
		_row = _row0;
		_addr = _col + _row;
	}

	String getSheetName()
	{
		return _sheetName;
	}

	String getAddress()
	{
		return _addr;
	}

	void setType(Value.Type type)
	{
		_type = type;
	}

	Value.Type getType()
	{
		return _type;
	}

	String getName()
	{
		return _name;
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
	private String _sheetName;
	private String _cellRange;
	private String _col;
	protected String _col0, _col1;
	private int _row;
	protected int _row0, _row1;
	private String _addr;
	private int _attrMask;
	private int _attrCount;
	private String[] _attrSuffix;
}
