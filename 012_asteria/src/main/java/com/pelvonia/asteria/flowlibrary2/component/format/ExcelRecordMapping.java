/*
 * Extends a cell mapping into a repeating record area. The inherited area rows _row0 to _row1 are
 * walked in steps of _rowCount rows, and each step holds the ordered field mappings. The class
 * also carries the connector name that postCompile uses to bind the record, optional border and
 * expand settings, and the columns of nameless fields.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

class ExcelRecordMapping extends ExcelCellMapping {

	private String				_connectorName;

	private ArrayList<ExcelFieldMapping>	_arrRecField;
	private int					_rowCount;			// Number of row in one Record
	private int					_fieldCount;		// Number of Field in one Record
	private HashMap<String, ExcelFieldMapping>	_mapRecField;
	// for Border
	private String				_lineType;
	private String				_lineColor;
	private String				_lineKey;
	// for expand info
	private String				_expand;
	private String				_repeatArea;
	// for empty field
	private ArrayList<String>	_emptyFields;

	ExcelRecordMapping(String name, String area, int rows) {
		super(name, area);
		_rowCount = rows;
	}

	/**
	 * Field lists, the field map and the empty-field list are shared by reference with erm, so a
	 * field added through either object goes into the same list, while only that object's
	 * _fieldCount is updated.
	 */
	ExcelRecordMapping(ExcelRecordMapping erm) {
		super(erm);
		_connectorName = erm._connectorName;
		_arrRecField = erm._arrRecField;
		_rowCount = erm._rowCount;
		_fieldCount = erm._fieldCount;
		_mapRecField = erm._mapRecField;
		// for Border
		_lineKey = erm._lineKey;
		_lineType = erm._lineType;
		_lineColor = erm._lineColor;
		// for expand info
		_expand = erm._expand;
		_repeatArea = erm._repeatArea;
		// for empty field
		_emptyFields = erm._emptyFields;
	}

	void setConnectorName(String name) {
		_connectorName = name;
	}

	String getConnectorName() {
		return _connectorName;
	}

	final int getStartRow() {
		return _row0;
	}

	final int getLastRow() {
		return _row1;
	}

	/**
	 * Steps one record forward and returns -1 once past the last row. For example, with rows 5 to
	 * 10 and _rowCount 2, starting from 5 gives 7, then 9, then -1, because 11 is greater than 10.
	 */
	final int getNextRow(int row) {
		row += _rowCount;
		if ( row > _row1 ) return -1;
		return row;
	}

	final int getRowCount() {
		return _rowCount;
	}

	final int getFieldCount() {
		return _fieldCount;
	}

	/**
	 * The list is created on first use, and _fieldCount is kept equal to its size.
	 */
	void addFieldMapping(ExcelFieldMapping ecm) {
		if ( _arrRecField == null ) _arrRecField = new ArrayList<>();
		_arrRecField.add(ecm);
		_fieldCount = _arrRecField.size();
	}

	final ExcelFieldMapping getFieldMapping(int i) {
		return _arrRecField.get(i);
	}

	// for Border
	public void setBorderSettings(String key, String type, String color) {
		_lineKey = key;
		_lineType = type;
		_lineColor = color;
	}
	/**
	 * Returns the index of the first field whose name equals the line key, or -1 when there is no
	 * key, no fields or no match.
	 */
	public int getBorderKeyFieldNo() {
		if (_lineKey != null && _arrRecField != null) {
			for (int i = 0; i < _arrRecField.size(); i++) {
				ExcelFieldMapping field = _arrRecField.get(i);
				if (_lineKey.equals(field.getName())) return i;
			}
		}
		return -1;
	}
	/**
	 * Flags are in field order; the array is empty when there are no fields.
	 */
	public Boolean[] getHideSameValueFieldFlags() {
		Boolean[] list = new Boolean[_arrRecField == null ? 0 : _arrRecField.size()];
		if (_arrRecField != null) {
			for (int i = 0; i < _arrRecField.size(); i++) {
				ExcelFieldMapping field = _arrRecField.get(i);
				list[i] = field.isHideSameValue();
			}
		}
		return list;
	}
	public String getBorderType() {
		return _lineType;
	}
	public String getBorderColor() {
		return _lineColor;
	}
	// for expand
	public void setExpandInformation(String expand,String repeatArea) {
		if (!StringUtil.isEmpty(expand)) {
			_expand = expand;
			_repeatArea = repeatArea;
		}
	}
	public String getExpand(){
		return _expand;
	}
	public String getRepeatArea(){
		return _repeatArea;
	}
	// for empty field
	public void addEmptyField(String fieldCol) {
		if(!StringUtil.isEmpty(fieldCol)){
			if(_emptyFields == null) _emptyFields = new ArrayList<>();
			_emptyFields.add(fieldCol);
		}
	}
	public int getEmptyFiledCount(){
		if(_emptyFields == null) return 0;
		return _emptyFields.size();
	}
}
