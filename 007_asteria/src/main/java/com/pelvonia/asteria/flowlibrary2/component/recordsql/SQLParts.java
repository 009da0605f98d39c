package com.pelvonia.asteria.flowlibrary2.component.recordsql;

/**
 * <code>SQLParts</code>クラスは、SQLを構成する部品を扱います。<br>
 * 
 * ＞型<br>
 * TOKEN、TABLE、FIELDの三種類をサポートします。<br>
 * <br>
 * <例>SELECT field[1], field[2] FROM in[1], in[2] <br>
 * １．TOKEN...'SELECT ',' FROM 'など<br>
 * ２．TABLE(インストリーム)...in[1]、in[2]<br>
 * ３．FIELD...field[1]、field[2]<br>
 */
public class SQLParts {
	
	/**
	 * トークン
	 */
	public static final int TYPE_TOKEN = 0;
	
	/**
	 * インストリーム（テーブル）
	 */
	public static final int TYPE_TABLE = 1;
	
	/**
	 * フィールド
	 */
	public static final int TYPE_FIELD = 2;

	private int _type;
	private String _value;
	
	/**
	 * <code>SQLParts</code>を構築します。<br>
	 * 
	 * @param type 型
	 * @param value 値
	 */
	public SQLParts(int type, String value) {
		// Only the three declared types are accepted. Any other value throws
		// IllegalArgumentException.
		if(!(type==TYPE_TOKEN || type==TYPE_TABLE || type==TYPE_FIELD)) {
			throw new IllegalArgumentException("type [" + type + "] is invlid");
		}
		
		_type = type;
		// A null value is stored as empty, so build and toString never append the text "null".
		_value = value==null ? "" : value;
	}
	
	/**
	 * 型を返します。<br>
	 * 
	 * @return 型
	 */
	public int getType() {
		return _type;
	}
	
	/**
	 * 値を返します。<br>
	 * 
	 * @return 値
	 */
	public String getValue() {
		return _value;
	}
}
