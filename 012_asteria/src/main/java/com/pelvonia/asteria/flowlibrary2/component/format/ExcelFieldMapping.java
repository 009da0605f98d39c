/*
 * Holds the settings for mapping one named field to a spreadsheet column and row, with key,
 * hide-same-value and end-condition flags, plus a value type and attribute details filled in after
 * construction through setType and setAttrInfo.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.value.Value;

class ExcelFieldMapping {
	private String _name;
	private Value.Type _type;
	private String _column;
	private int _row;
	private boolean _bKey;
	private boolean _hideSameValue;
	private String _endCondition;
	private int _attrMask;
	private int _attrCount;
	private String[] _attrSuffix;
	
	ExcelFieldMapping(String name, String column, int row, boolean bKey, String endCondition) {
		// hideSameValue defaults to false here.
		this(name, column, row, bKey, false, endCondition);
	}
	
	ExcelFieldMapping(String name, String column, int row, boolean bKey, boolean hideSameValue, String endCondition) {
		_name = name;
		_column = column;
		int i;
		// Column must be letters only: "AB" passes, "A1" stops at index 1 and throws; an empty
		// column passes since the loop never runs.
		for (i = 0; i < column.length(); i++) {
			if (!Character.isLetter(column.charAt(i))) {
				break;
			}
		}
		if (i < column.length()) {
			throw new RuntimeException("invalid column address, " + column);
		}
		_row = row;
		_bKey = bKey;
		_hideSameValue = hideSameValue;
		_endCondition = endCondition;
	}
	
	String getName() {
		return _name;
	}
	
	String getColumn() {
		return _column;
	}

	int getRow() {
		return _row;
	}

	void setType(Value.Type type) {
		_type = type;
	}
	
	Value.Type getType() {
		return _type;
	}

	boolean isKey() {
		return _bKey;
	}
	
	boolean isHideSameValue() {
		return _hideSameValue;
	}
	
	void setKeyed(boolean b) {
		_bKey = b;
	}
	
	String getEndCondition() {
		return _endCondition;
	}
	
	/**
	 * The suffix array is stored as passed, not copied.
	 */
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
}
