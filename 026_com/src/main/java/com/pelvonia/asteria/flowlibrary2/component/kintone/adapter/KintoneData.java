package com.pelvonia.asteria.flowlibrary2.component.kintone.adapter;

import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.DialogUtil;

/**
 * kintone用データ
 * 
 */
public class KintoneData {
	/** アプリのID. */
	private String _appId = null;
	/** フィールド定義. */
	private FieldDefinition _fieldDefinition = null;
	/** フィールドの設定値. */
	private CategoryProperty _fields = null;
	/** 検索項目設定値. */
	private CategoryProperty _searchItems = null;
	/** クエリ文字列. */
	private String _query = null;
	/** ソートキー. */
	private String _sortKey = null;
	/** ソート順. */
	private String _sortOrder = null;
	/** 結果数. */
	private String _limit = null;
	/** オフセット. */
	private String _offset = null;
	/** sync. */
	private boolean _doSync;
	/** Indent. */
	private boolean _doIndent;
	/** Mode. */
	private String _mode = null;
	/** サブテーブル名. */
	private String _subtableName = null;

	/**
	 * コンストラクタ
	 * 
	 * @param appId アプリID
	 */
	public KintoneData(String appId) {
		// Only the app ID is set here. The other strings and definitions stay null and the flags
		// stay false until the adapters fill them.
		_appId = appId;
	}

	/**
	 * アプリのIDを取得
	 * 
	 * @return アプリのID
	 */
	public String getAppId() {
		return _appId;
	}

	/**
	 * アプリのIDを設定
	 * 
	 * @param value アプリのID
	 */
	public void setAppId(String value) {
		_appId = value;
	}

	/**
	 * フィールド定義を設定
	 * 
	 * @param fieldDefinition フィールド定義
	 */
	public void setStreamDefinition(FieldDefinition fieldDefinition) {
		_fieldDefinition = fieldDefinition;
	}

	/**
	 * フィールド定義を取得
	 * 
	 * @return フィールド定義
	 */
	public FieldDefinition getStreamDefinition() {
		return _fieldDefinition;
	}

	/**
	 * フィールドの設定値を設定
	 * 
	 * @param cp フィールドの設定値
	 */
	public void setFields(CategoryProperty cp) {
		// A clone is stored instead of the component's own property, so dialog edits change only
		// this copy until update assigns it back. A null argument throws NullPointerException.
		_fields = (CategoryProperty) cp.clone();
	}

	/**
	 * フィールドの設定値を取得
	 * 
	 * @return フィールドの設定値
	 */
	public CategoryProperty getFields() {
		// Returns the stored clone itself, not a new copy.
		return _fields;
	}

	/**
	 * 検索項目設定値設定.
	 * 
	 * @param cp 検索項目設定値
	 */
	public void setSearchItems(CategoryProperty cp) {
		// A clone is stored, the same as for the fields. A null argument throws
		// NullPointerException.
		_searchItems = (CategoryProperty) cp.clone();
	}

	/**
	 * 検索項目設定値取得
	 * 
	 * @return 検索項目設定値
	 */
	public CategoryProperty getSearchItems() {
		return _searchItems;
	}

	/**
	 * クエリを取得
	 * 
	 * @return クエリ文字列
	 */
	public String getQuery() {
		return _query;
	}

	/**
	 * クエリを設定
	 * 
	 * @param value クエリ文字列
	 */
	public void setQuery(String value) {
		_query = value;
	}

	/**
	 * ソートキーを取得
	 * 
	 * @return ソートキー
	 */
	public String getSortKey() {
		return _sortKey;
	}

	/**
	 * ソートキーを設定
	 * 
	 * @param value ソートキー
	 */
	public void setSortKey(String value) {
		_sortKey = value;
	}

	/**
	 * ソート順を取得
	 * 
	 * @return ソート順
	 */
	public String getSortOrder() {
		return _sortOrder;
	}

	/**
	 * ソート順を設定
	 * 
	 * @param value ソート順
	 */
	public void setSortOrder(String value) {
		_sortOrder = value;
	}

	/**
	 * 結果数を取得
	 * 
	 * @return 結果数
	 */
	public String getLimit() {
		return _limit;
	}

	/**
	 * 結果数を設定
	 * 
	 * @param value 結果数
	 */
	public void setLimit(String value) {
		_limit = value;
	}

	/**
	 * オフセットを取得
	 * 
	 * @return オフセット
	 */
	public String getOffset() {
		return _offset;
	}

	/**
	 * オフセットを設定
	 * 
	 * @param value オフセット
	 */
	public void setOffset(String value) {
		_offset = value;
	}

	/**
	 * doSyncを取得
	 * 
	 * @return doSync
	 */
	public Boolean doSync() {
		// The primitive is boxed on return. It is false until it is set.
		return _doSync;
	}

	/**
	 * doSyncを設定
	 * 
	 * @param value doSync
	 */
	public void setDoSync(Boolean value) {
		// A null argument throws NullPointerException when it is unboxed into the primitive field.
		_doSync = value;
	}

	/**
	 * doIndentを取得
	 * 
	 * @return doIndent
	 */
	public Boolean doIndent() {
		return _doIndent;
	}

	/**
	 * doIndentを設定
	 * 
	 * @param value doIndent
	 */
	public void setDoIndent(Boolean value) {
		// A null argument throws NullPointerException when it is unboxed.
		_doIndent = value;
	}

	/**
	 * Modeを取得
	 * 
	 * @return Mode
	 */
	public String getMode() {
		return _mode;
	}

	/**
	 * Modeを設定
	 * 
	 * @param value Mode
	 */
	public void setMode(String value) {
		_mode = value;
	}

	/**
	 * サブテーブル名を取得
	 * 
	 * @return サブテーブル名
	 */
	public String getSubtableName() {
		return _subtableName;
	}

	/**
	 * サブテーブル名を設定
	 * 
	 * @param value サブテーブル名
	 */
	public void setSubtableName(String value) {
		_subtableName = value;
	}

	/**
	 * クエリ文字列を取得
	 * 
	 * @return クエリ文字列
	 */
	public String getQueryString() {
		// A null query adds nothing, so the result is then only the option text built from the
		// sort and paging values.
		final StringBuilder sb = new StringBuilder(128);
		if (_query != null) {
			sb.append(_query);
		}
		// The sort key, sort order, limit and offset are passed exactly as stored, nulls included,
		// and the result is appended straight after the query.
		sb.append(DialogUtil
				.getQueryOptionString(_sortKey, _sortOrder, _limit, _offset, false));
		return sb.toString();
	}
}
