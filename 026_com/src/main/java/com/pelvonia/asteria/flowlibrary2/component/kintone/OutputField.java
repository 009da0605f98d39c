/*
 * Describes one output field. A trailing ".contentType", ".fileKey", ".name", ".size" or ".code"
 * is split off, leaving the base field name to read from the record. A flag records which part of
 * a file or user value the field asks for. At most one flag is set, and a name without any of
 * these suffixes keeps its full name and sets none. The value type is copied from the stream field
 * unchanged.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone;

import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.value.Value;

/**
 * 出力フィールドを管理するクラス<br>
 * 
 * <p>
 * フィールド名が接尾辞（.contentType, .fileKey, .name, .size, .code）で終わる場合は、
 * 接尾辞を除いた名前を基本名とし、どの要素のフィールドかを保持する。
 */
public class OutputField {
	
	public static final String SUFFIX_CONTENT_TYPE = ".contentType";
	public static final String SUFFIX_FILE_KEY = ".fileKey";
	public static final String SUFFIX_NAME = ".name";
	public static final String SUFFIX_SIZE = ".size";
	public static final String SUFFIX_CODE = ".code";

	private String _name = null;
	private Value.Type _type = null;
	private boolean _isContentTypeField = false;
	private boolean _isFileKeyField = false;
	private boolean _isNameField = false;
	private boolean _isSizeField = false;
	private boolean _isCodeField = false;

	/** コンストラクタ */
	public OutputField(Field field) {
		String fieldName = field.getName();
		_type = field.getValueType();

		// The suffixes are tested in this order and the first match wins. For example,
		// "Attachment.fileKey" gives the name "Attachment" with the fileKey flag, and
		// "a.name.code" gives "a.name" with the code flag.
		if (isMultiField(fieldName, SUFFIX_CONTENT_TYPE)) {
			_isContentTypeField = true;
			_name = getBaseName(fieldName, SUFFIX_CONTENT_TYPE);
		} else if (isMultiField(fieldName, SUFFIX_FILE_KEY)) {
			_isFileKeyField = true;
			_name = getBaseName(fieldName, SUFFIX_FILE_KEY);
		} else if (isMultiField(fieldName, SUFFIX_NAME)) {
			_isNameField = true;
			_name = getBaseName(fieldName, SUFFIX_NAME);
		} else if (isMultiField(fieldName, SUFFIX_SIZE)) {
			_isSizeField = true;
			_name = getBaseName(fieldName, SUFFIX_SIZE);
		} else if (isMultiField(fieldName, SUFFIX_CODE)) {
			_isCodeField = true;
			_name = getBaseName(fieldName, SUFFIX_CODE);
		} else {
			_name = fieldName;
		}
	}

	/** フィールド名称を取得 */
	public String getName() {
		return _name;
	}

	/** フィールドタイプを取得 */
	public Value.Type getType() {
		return _type;
	}

	/** contentTypeのフィールドか判定 */
	public boolean isContentTypeField() {
		return _isContentTypeField;
	}

	/** fileKeyのフィールドか判定 */
	public boolean isFileKeyField() {
		return _isFileKeyField;
	}

	/** nameのフィールドか判定 */
	public boolean isNameField() {
		return _isNameField;
	}

	/** sizeのフィールドか判定 */
	public boolean isSizeField() {
		return _isSizeField;
	}

	/** codeのフィールドか判定 */
	public boolean isCodeField() {
		return _isCodeField;
	}

	/**
	 * サブフィールドか判定 フィールド名が指定の接尾辞で終わるものがサブフィールドになる。
	 */
	public boolean isMultiField(String fieldName, String suffix) {
		return fieldName.endsWith(suffix);
	}

	/** サブフィールドの基本名を取得 */
	public String getBaseName(String fieldName, String suffix) {
		// Cuts at the last occurrence of the suffix, so the name must end with it; the constructor
		// checks this first. ".name" alone yields an empty base name.
		return fieldName.substring(0, fieldName.lastIndexOf(suffix));
	}
}
