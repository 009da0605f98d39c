package com.pelvonia.asteria.flowlibrary2.component.format.model;

import com.pelvonia.asteria.value.Value;

/**
 * One value to be written to a workbook cell: the value, the name of the cell or field it came
 * from, the sheet and the cell address (for example "B7").
 */
public class ExcelCellData {

	private final Value _value;
	private final String _name;
	private final String _sheetName;
	private final String _address;

	public ExcelCellData(Value value, String name, String sheetName, String address) {
		_value = value;
		_name = name;
		_sheetName = sheetName;
		_address = address;
	}

	public Value getValue() {
		return _value;
	}

	public String getName() {
		return _name;
	}

	public String getSheetName() {
		return _sheetName;
	}

	public String getAddress() {
		return _address;
	}
}
