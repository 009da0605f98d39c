package com.pelvonia.asteria.flowlibrary2.component.kintone.adapter;

import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.component.kintone.KintoneConstants;

/**
 * kintoneのダイアログ用データ
 * 
 */
public class KintoneAdapterData {

	/** ダイアログのタイプ. */
	private KintoneConstants.DIALOG_TYPE _dialogType = KintoneConstants.DIALOG_TYPE.GET;

	/*　共通 */
	/** アプリのID. */
	private String _appId = null;
	/** 検索項目設定値. */
	private CategoryProperty _searchItems = null;

	/* GET */
	/** クエリ文字列. */
	private String _query = null;
	/** ソートキー. */
	private String _sortKey = null;
	/** ソート順. */
	private String _sortType = null;
	/** 結果数. */
	private String _limit = null;
	/** オフセット. */
	private String _offset = null;
	/** sync. */
	private boolean _doSync;
	/** Indent. */
	private boolean _doIndent;
	/** フィールド定義. */
	private FieldDefinition _fieldDefinition = null;

	/**
	 * コンストラクタ
	 * 
	 * @param dialogType 画面MODE
	 * @param appId アプリのID
	 */
	public KintoneAdapterData(KintoneConstants.DIALOG_TYPE dialogType, String appId) {
		// The dialog type given here replaces the GET default set on the field.
		_dialogType = dialogType;
		_appId = appId;
	}

	/**
	 *　ダイアログのタイプを設定.
	 * 
	 * @param type ダイアログのタイプ
	 */
	public void setDialogType(KintoneConstants.DIALOG_TYPE type) {
		_dialogType = type;
	}

	/**
	 * ダイアログのタイプを取得.
	 * 
	 * @return ダイアログのタイプ
	 */
	public KintoneConstants.DIALOG_TYPE getDialogType() {
		return _dialogType;
	}

	/**
	 * 検索項目設定値を設定.
	 * 
	 * @param cp 検索項目設定値
	 */
	public void setSearchItems(CategoryProperty cp) {
		// A clone is stored instead of the caller's instance, so later edits to the caller's
		// object do not reach this copy. A null argument throws NullPointerException, because
		// clone is called on it.
		_searchItems = (CategoryProperty) cp.clone();
	}

	/**
	 * 検索項目設定値を取得
	 * 
	 * @return 検索項目設定値
	 */
	public CategoryProperty getSearchItems() {
		// Returns the stored clone itself, so callers can change the held value through it.
		return _searchItems;
	}

	/**
	 * フィールド定義を設定.
	 * 
	 * @param fieldDefinition フィールド定義
	 */
	public void setStreamDefinition(FieldDefinition fieldDefinition) {
		// The field definition is stored by reference, unlike the category properties, which are
		// cloned.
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
	public String getSortType() {
		return _sortType;
	}

	/**
	 * ソート順を設定
	 * 
	 * @param value ソート順
	 */
	public void setSortType(String value) {
		_sortType = value;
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
	 * syncしているかを取得
	 * 
	 * @return sync
	 */
	public Boolean doSync() {
		// The primitive is boxed on return. It is false until it is set.
		return _doSync;
	}

	/**
	 * syncするかを設定
	 * 
	 * @param doSync sync
	 */
	public void setDoSync(Boolean doSync) {
		// Unboxing into the primitive field means a null argument throws NullPointerException.
		_doSync = doSync;
	}

	/**
	 * doIndentかを取得
	 * 
	 * @return doIndent
	 */
	public Boolean doIndent() {
		// Boxed on return. It is false until it is set.
		return _doIndent;
	}

	/**
	 * doIndentを設定
	 * 
	 * @param doIndent doIndent
	 */
	public void setDoIndent(Boolean doIndent) {
		// A null argument throws NullPointerException when it is unboxed.
		_doIndent = doIndent;
	}

	/********************************************************************
	 * KintonePut and Delete************************************************
	 *******************************************************************/

	/** Mode. */
	private String _mode = null;
	/** 入力フィールドの設定値. */
	private CategoryProperty _fieldInputs = null;

	/**
	 * モードを設定
	 * 
	 * @param mode モード
	 */
	public void setMode(final String mode) {
		// The mode is kept as a free string. No value is checked here.
		_mode = mode;
	}

	/**
	 * モードを取得
	 * 
	 * @return モード
	 */
	public String getMode() {
		return _mode;
	}

	/**
	 * 入力フィールドの設定値を設定
	 * 
	 * @param cp 入力フィールドの設定値。
	 */
	public void setFieldInputs(final CategoryProperty cp) {
		// A clone is stored, the same as for the search items. A null argument throws
		// NullPointerException.
		_fieldInputs = (CategoryProperty) cp.clone();
	}

	/**
	 * 入力フィールドの設定値を取得
	 * 
	 * @return 入力フィールドの設定値
	 */
	public CategoryProperty getFieldInputs() {
		return _fieldInputs;
	}

	/********************************************************************
	 * KintoneDelete******************************************************
	 *******************************************************************/
	/** 削除モード. */
	private String _deleteMode = null;

	/**
	 * 削除モードを設定
	 * 
	 * @param mode 削除モード
	 */
	public void setDeleteMode(final String mode) {
		// The delete mode is stored apart from the general mode, and no value is checked.
		_deleteMode = mode;
	}

	/**
	 * 削除モードを取得
	 * 
	 * @return 削除モード
	 */
	public String getDeleteMode() {
		return _deleteMode;
	}

	/********************************************************************
	 * KintoneSubtable*****************************************************
	 *******************************************************************/

	private String _subtableName = null;

	/**
	 * サブテーブル名を設定.
	 * 
	 * @param subtableName サブテーブル名
	 */
	public void setSubtableName(final String subtableName) {
		_subtableName = subtableName;
	}

	/**
	 * サブテーブル名を取得
	 * 
	 * @return サブテーブル名
	 */
	public String getSubtableName() {
		return _subtableName;
	}

}
