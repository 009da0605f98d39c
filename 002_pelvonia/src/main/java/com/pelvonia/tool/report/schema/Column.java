package com.pelvonia.tool.report.schema;

import com.pelvonia.tool.report.db.FieldInfo;

/**
 * カラム定義情報のクラス
 *
 */
public class Column extends AbstractDDL {
	private boolean _foreignkey = false;
	private String  _type = null;
	private String  _description = null;
	private FieldInfo _info = null;

	/**
	 * コンストラクタ
	 *
	 * @param n カラム定義名
	 */
	public Column(String n) {
		super(n);
	}

	/**
	 * NULL許容の定義有無を取得します。
	 *
	 * @return NULL許容設定有無
	 */
	public boolean nullable() {
		// Requires field info, which only convert sets. A column built with the constructor alone
		// throws NullPointerException here and in getPosition.
		return _info.isNullableField();
	}

	/**
	 * プライマリ設定有無を取得します。
	 *
	 * @return プライマリ設定有無
	 */
	public boolean isPrimaryKey() {
		return (_info == null)? false: _info.isPrimaryKey();
	}

	/**
	 * フォレナー設定有無を設定します。
	 *
	 * @param b フォレナー設定有無
	 */
	public void setForeignKey(boolean b) {
		_foreignkey = b;
	}

	/**
	 * フォレナー設定有無を取得します。
	 *
	 * @return フォレナー設定有無
	 */
	public boolean isForeignKey() {
		return _foreignkey;
	}

	/**
	 * 位置情報を取得します。
	 *
	 * @return 位置情報
	 */
	public int getPosition() {
		return _info.getPosition();
	}

	/**
	 * カラムサイズを取得します。
	 * 
	 * @return カラムサイズ
	 */
	public int getLength() {
		// Returns 0 without field info. Otherwise the length string must be a decimal integer, or
		// NumberFormatException is thrown.
		return (_info == null) ? 0 : Integer.parseInt(_info.getLength());
	}

	/**
	 * カラムタイプをセットします。
	 *
	 * @param t カラムタイプ
	 */
	public void setType(String t) {
		_type = t;
	}

	/**
	 * カラムタイプを取得します。
	 * 
	 * @return カラムタイプ
	 */
	public String getType() {
		return _type;
	}

	/**
	 * カラムの説明をセットします。
	 *
	 * @param d カラムの説明
	 */
	public void setDescription(String d) {
		_description = d;
	}

	/**
	 * カラムの説明を取得します。
	 * 
	 * @return カラムの説明
	 */
	public String getDescription() {
		return _description;
	}
	
	/**
	 * フィールド情報を取得します。
	 * 
	 * @return フィールド情報
	 */
	public FieldInfo getFieldInfo() {
		return _info;
	}

	/**
	 * フィールド情報からカラムを生成します。
	 *
	 * @param field フィールド情報
	 * @return カラム情報
	 */
	public static Column convert(FieldInfo field) {
		Column col = new Column(field.getName());
		// convert is the only place that attaches field info.
		col._info = field;
		col.setType(field.getOriginalType());
		col.setDescription(field.getDescription());
		return col;
	}

}
