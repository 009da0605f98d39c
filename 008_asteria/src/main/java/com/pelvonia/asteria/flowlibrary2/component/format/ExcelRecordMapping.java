/*
 * Models one record area of a sheet as a block of _rowCount rows that repeats from the inherited
 * start row (_row0) to the inherited last row (_row1). It also holds an ordered list of field
 * mappings and optional enclosing-border settings. Fields are appended with addFieldMapping and
 * read back by index or by name. The by-name map is built lazily on the first name lookup, so
 * every field should be added before that lookup. The border key is matched to a field index by
 * name each time it is asked for.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * シートのレコード領域を現すマッピング。
 * フィールドの囲み罫線設定をセットすることができる。
 */
class ExcelRecordMapping extends ExcelCellMapping {

	private String _connectorName;
	/** フィールド定義のリスト */
	private ArrayList _arrRecField;
	/** 1レコードあたりの行数 */
	private int _rowCount;
	/** 1レコードあたりのフィールドの数 */
	private int _fieldCount;
	/** フィールド名でフィールド定義にアクセスするためのマップオブジェクト */
	private HashMap _mapRecField;
	
	private String _lineKey;
	private String _lineType;
	private String _lineColor;

	ExcelRecordMapping(String name, String area, int rows){
		super(name, area);
		_rowCount = rows;
	}
	/**
	 * Copies the references to the field list and name map rather than the collections themselves,
	 * so the copy and the source share one set of field definitions.
	 */
	ExcelRecordMapping(ExcelRecordMapping erm){
		super(erm);
		_connectorName = erm._connectorName;
		_arrRecField = erm._arrRecField;
		_rowCount = erm._rowCount;
		_fieldCount = erm._fieldCount;
		_mapRecField = erm._mapRecField;
		_lineKey = erm._lineKey;
		_lineType = erm._lineType;
		_lineColor = erm._lineColor;
	}

	void setConnectorName(String name){
		_connectorName = name;
	}
	
	String getConnectorName(){
		return _connectorName;
	}

	final int getStartRow(){
		return _row0;
	}

	final int getLastRow(){
		return _row1;
	}

	/**
	 * Steps from one record's start row to the next and returns -1 once that start passes the last
	 * row. For example, with start row 5, _rowCount 3 and last row 10, the steps are 5 → 8 → -1,
	 * because 11 > 10.
	 */
	final int getNextRow(int row){
		row += _rowCount;
		if(row > _row1) return -1;
		return row;
	}

	final int getRowCount(){
		return _rowCount;
	}

	final int getFieldCount(){
		return _fieldCount;
	}

	void addFieldMapping(ExcelFieldMapping ecm){
		if(_arrRecField == null) _arrRecField = new ArrayList();
		_arrRecField.add(ecm);
		// Keeps _fieldCount equal to the list size after every add, so getFieldCount needs no list
		// access.
		_fieldCount = _arrRecField.size();
	}

	final ExcelFieldMapping getFieldMapping(int i){
		return (ExcelFieldMapping)_arrRecField.get(i);
	}

	final ExcelFieldMapping getFieldMapping(String name){
		// Builds the name map from the list once; fields added later are not in it, and with
		// duplicate names the later field wins because HashMap.put overwrites.
		if(_mapRecField == null){
			_mapRecField = new HashMap();
			for(int i=0;i<_arrRecField.size();i++){
				ExcelFieldMapping field = (ExcelFieldMapping)_arrRecField.get(i);
				_mapRecField.put(field.getName(), field);
			}
		}

		return (ExcelFieldMapping)_mapRecField.get(name);
	}
	
	/**
	 * 囲み罫線設定をセットする。
	 * @param key 罫線のブレイク項目
	 * @param type 罫線の種別
	 * @param color 罫線の色
	 */
	public void setBorderSettings(String key, String type, String color){

		_lineKey = key;
		_lineType = type;
		_lineColor = color;
	}

	/**
	 * 囲み罫線設定のフィールド番号を返す。
	 * @return フィールド番号
	 */
	public int getBorderKeyFieldNo(){
		// Returns the index of the first field whose name equals the key, or -1 when no key is set
		// or no field matches.
		if(_lineKey != null){
			for(int i=0;i<_arrRecField.size();i++){
				ExcelFieldMapping field = (ExcelFieldMapping)_arrRecField.get(i);
				if(_lineKey.equals(field.getName())){
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * 囲み罫線設定の罫線種別を得る。
	 * @return 罫線種別
	 */
	public String getBorderType(){
		return _lineType;
	}
	
	/**
	 * 囲み罫線設定の罫線色を得る。
	 * @return 罫線色
	 */
	public String getBorderColor(){
		return _lineColor;
	}
}
