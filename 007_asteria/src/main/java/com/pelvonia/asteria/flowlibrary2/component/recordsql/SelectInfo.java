package com.pelvonia.asteria.flowlibrary2.component.recordsql;

import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

/**
 * Holds three names for one column, the output, input field and SQL name, kept at the IDX_
 * positions, plus its type and a selected flag, which starts false.
 */
class SelectInfo {
	
	public static final int IDX_OUTPUTNAME = 0;
	public static final int IDX_FIELDNAME = 1;
	public static final int IDX_SQLNAME = 2;	
	
	private String[] _names = new String[3];
	private FieldType _type;
	private boolean _bSelected = false;
	
	/**
	 * SelectInfoを構築します。<br>
	 * 
	 * @param on OutputName
	 * @param fn FieldName
	 * @param sn SqlName	
	 * @param type FieldType
	 */
	public SelectInfo(String on, String fn, String sn, FieldType type) {
		_names[IDX_OUTPUTNAME] = on;
		_names[IDX_FIELDNAME] = fn;
		_names[IDX_SQLNAME] = sn;
		_type = type;
	}
	
	/**
	 * 出力フィールドの名前を取得します
	 * @return 出力フィールド名
	 */
	public String getOutputName() {
		return _names[IDX_OUTPUTNAME];
	}
	
	/**
	 * 出力フィールドの名前を変更します
	 * @param s 出力フィールド名
	 */
	public void setOutputName(String s) {
		_names[IDX_OUTPUTNAME] = s;
	}
	
	/**
	 * 入力フィールド名を取得します
	 * @return 入力フィールド名
	 */
	public String getFieldName() {
		return _names[IDX_FIELDNAME];
	}
	
	public String getSQLName() {
		return _names[IDX_SQLNAME];
	}
	
	public FieldType getType() {
		return _type;
	}
	
	/**
	 * インデックスを指定して名前を取得します
	 * @param idx IDX_OUTPUTNAME、IDX_FIELDNAME、IDX_SQLNAME のいずれか
	 * @return 名前
	 */
	public String getNameByIndex(int idx) {
		// idx must be one of the IDX_ constants. Any other value falls outside the three-slot
		// array and throws.
		return _names[idx];
	}
	
	public boolean isSelected() {
		return _bSelected;
	}
	public void setSelected(boolean b) {
		_bSelected = b;
	}
	
	@Override
	public String toString() {
		// Joins output, field and SQL name with "/".
		return _names[0] + "/" + _names[1] + "/" + _names[2];
	}
}
