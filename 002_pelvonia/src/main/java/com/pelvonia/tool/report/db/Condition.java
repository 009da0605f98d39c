/*
 * Defines a parameter bag keyed and valued by strings. Callers fill it with addValue and read it
 * back with getValue. The constants give the key names, plus the literal values stored under some
 * of those keys.
 */
package com.pelvonia.tool.report.db;

import java.util.Map;

/**
 * 
 * Table一覧／Table列情報、Table定義書出力などのパラメータ用のオブジェクト
 *
 */
public interface Condition {

	String KEY_SCHEMA_NAME = "SchemaName";
	String KEY_TABLE_NAME = "TableName";
	String KEY_IS_TITLE_FIRST_LINE = "IsTitleFirstLine";			// CSVファイルの1行目、ヘッダーの有無
	
	String KEY_FILE_PATH = "FilePath";
	String KEY_NAME_PATTERN = "NamePattern";						// 対象ファイル名のパターン、null valueの場合、対象ディレクトリ配下のすべてのファイルが対象となる

	String KEY_ITEM_TYPE = "ItemType";								// データ項目の種類を指定する場合の設定

	String KEY_DIR_PATH = "DirPath";
	String KEY_FILTER = "Filter";									// プロパティファイル情報を表す
	String KEY_ORDERBY = "Order";									// Order by条件を格納されます
	String KEY_SQL = "SQL";
	String KEY_MI_MASTER_ID = "MIMasterID";                         // MIのMaster Data ID
	String KEY_GET_MI_RECORD = "GetMIRecord";                       // MIのデータを取得するかのフラグ
	String KEY_MI_BASE_DATE = "MIBaseDate";                         // MIの基準日
	String KEY_IS_ORACLE = "IsOracle";
	
	/**
	 * Every value is a String, so boolean settings are stored as one of these two literals.
	 */
	String VALUE_TRUE = "True";
	String VALUE_FALSE = "False";
	
	String VALUE_ORDER_BY_KEY = "KEY_MDM_ORDER";
	
	public void addValue(String key, String value);
	/**
	 * 表に定義された情報を返す、未定義の場合、空文字（""）を返す
	 * 
	 * @param key
	 * @return String
	 */
	public String getValue(String key);
	
	public Map<String, String> getPropertyMap();
	
	public boolean containsKey(String key);

	/**
	 * Unlike getValue, this tells a null value apart from an empty one. In ConditionProperty it is
	 * true both for an absent key and for a key stored with a null value.
	 */
	public boolean isNull(String key);
}
