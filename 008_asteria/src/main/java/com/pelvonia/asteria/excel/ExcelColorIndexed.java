/*
 * Palette color identified by an index and a name, both fixed at construction and returned
 * unchanged by the getters.
 */
package com.pelvonia.asteria.excel;

public class ExcelColorIndexed extends ExcelColor
{
	public int _index;
	public String _name;

	protected ExcelColorIndexed(final int index, final String name)
	{
		_index = index;
		_name = name;
	}

	@Override
	public int getIndex()
	{
		return _index;
	}

	@Override
	public String getName()
	{
		return _name;
	}
}
