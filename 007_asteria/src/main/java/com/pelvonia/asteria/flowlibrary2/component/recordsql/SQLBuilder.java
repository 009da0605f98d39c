/*
 * Splits a query written with in[n] and field[n] placeholders into a list of SQLParts and renders
 * it back with concrete names. parse must run before build, and it discards earlier parts. build
 * maps a table placeholder to an upper-cased name made from the prefix, the stream number and a
 * per-instance generated string, and a field placeholder to f plus its number. The same naming
 * methods are used when the tables and indexes are created, so the rendered SQL names the same
 * objects.
 */
package com.pelvonia.asteria.flowlibrary2.component.recordsql;

import com.pelvonia.asteria.util.uuid.UUID;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <code>SQLBuilder</code> は、SQLを構成する部品を保持します。<br>
 * このクラスのインスタンスは<code>SQLParts</code>から構成されます。<br>
 * <br>
 */
public class SQLBuilder extends ArrayList<SQLParts>{
	
	/**
	 * Only digits are allowed inside the brackets, so text such as in[x] or field[] stays plain
	 * text.
	 */
	private Pattern _pattern = Pattern.compile("in\\[\\d+\\]|field\\[\\d+\\]");
	private String _tablePrefix = "ASMS";
	private String _indexPrefix = "ASMSIDX";
	private String _uniqueString = null;
	
	/**
	 * デフォルトコンストラクタ
	 */
	public SQLBuilder() {
		// Generated once per builder, and every table and index name from this instance ends with
		// it.
		_uniqueString = (new UUID()).toString("");
	}
	
	/**
	 * テーブル名のプレフィクスを指定して<code>SQLBuilder</code>を構築します。<br>
	 * 
	 * @param tablePrefix　テーブル名のプレフィクス
	 */
	public SQLBuilder(String tablePrefix) {
		this();
		// A null or empty prefix keeps ASMS.
		if(tablePrefix != null && tablePrefix.length() != 0) {
			_tablePrefix = tablePrefix;
		}
	}
	
	/**
	 * SQLを構文解析します。<br>
	 * 
	 * @param sql SQL文字列
	 */
	public void parse(String sql) {
		int last = 0, start = 0;
		clear();
		int type;
		Matcher matcher = _pattern.matcher(sql);
		
		// For example, "select field[1] from in[2]" yields the text "select ", the field
		// "field[1]", the text " from " and the table "in[2]".
		while(matcher.find()) {
			start = matcher.start();
			
			//差分処理
			if(last != start) {
				add(SQLParts.TYPE_TOKEN, sql.substring(last, start));
			}			
			
			String find = matcher.group();
			if(find.startsWith("in")) {
				type = SQLParts.TYPE_TABLE;
			} else {
				type = SQLParts.TYPE_FIELD;
			}
			
			add(type, find);
			last = matcher.end();
		}
		
		if(last != sql.length()) {
			add(SQLParts.TYPE_TOKEN, sql.substring(last));
		}
	}

	/**
	 * <code>SQLBuilder</code>からSQL文字列に変換します。<br>
	 * 
	 * @return SQL文字列
	 */
	public String build() {
		StringBuilder buf = new StringBuilder(256);
		SQLParts parts;
		int n = size();
		for(int i=0 ; i<n ; i++) {
			parts = get(i);
			switch(parts.getType()) {
			case SQLParts.TYPE_TOKEN:
				buf.append(parts.getValue());
				break;
			case SQLParts.TYPE_TABLE:
				buf.append(convertTable(parts.getValue()));
				break;
			case SQLParts.TYPE_FIELD:
				buf.append(convertField(parts.getValue()));
				break;			
			}
		}
		
		return buf.toString();
	}
	
	@Override
	public String toString() {
		// Joins the raw part values, so placeholders appear unconverted, unlike build.
		StringBuilder buf = new StringBuilder(256);
		int n = size();
		for(int i=0 ; i<n ; i++) {
			buf.append(get(i).getValue());
		}
		
		return buf.toString();
	}
	
	private void add(int type, String value) {
		add(new SQLParts(type, value));
	}
	
	private String convertField(String field) {
		int start = field.indexOf("[");
		// Takes the text between [ and the final character, for example 12 from field[12].
		String number = field.substring(start+1, field.length()-1);
		return getFieldName(number);
	}
	
	private String convertTable(String table) {
		int start = table.indexOf("[");
		String number = table.substring(start+1, table.length()-1);
		return getTableName(number);
	}
		
	/**
	 * フィールド名決定ロジック
	 * @param fieldNumber フィールド番号
	 * @return フィールド名
	 */
	public String getFieldName(int fieldNumber) {
		return getFieldName(String.valueOf(fieldNumber));
	}
	
	/**
	 * フィールド名決定ロジック
	 * @param fieldNumber フィールド番号
	 * @return フィールド名
	 */
	public String getFieldName(String fieldNumber) {
		// Not upper-cased, unlike table and index names.
		return "f" + fieldNumber;
	}
	
	/**
	 * テーブル名決定ロジック<br>
	 * @param streamNumber ストリーム番号
	 * @return テーブル名
	 */
	public String getTableName(int streamNumber) {
		return getTableName(String.valueOf(streamNumber));
	}
	
	/**
	 * テーブル名決定ロジック<br>
	 * プレフィクス、ストリーム番号、インスタンス固有の文字列から生成します。
	 * @param streamNumber ストリーム番号
	 * @return テーブル名
	 */
	public String getTableName(String streamNumber) {
		return getUniqueName(_tablePrefix, streamNumber);
	}
	
	/**
	 * インデックス名決定ロジック<br>
	 * @param streamNumber ストリーム番号
	 * @return インデックス名
	 */
	public String getIndexName(int streamNumber) {
		return getIndexName(String.valueOf(streamNumber));
	}
	
	/**
	 * インデックス名決定ロジック<br>
	 * @param streamNumber ストリーム番号
	 * @return インデックス名
	 */
	public String getIndexName(String streamNumber) {
		return getUniqueName(_indexPrefix, streamNumber);
	}
	
	/**
	 * @param prefix プレフィクス
	 * @param number 番号
	 * @return 大文字化した一意な名前
	 */
	private String getUniqueName(String prefix, String number) {
		// For example, prefix ASMS and stream 1 give ASMS1_ followed by the generated string, all
		// in upper case.
		String s = prefix + number + "_" + _uniqueString;
		/* HSQLDBではスキーマ上の識別子は大文字小文字を区別しないようなので、
		 * 紛らわしいものをつくらないようにする。 */
		return s.toUpperCase();
	}
}
