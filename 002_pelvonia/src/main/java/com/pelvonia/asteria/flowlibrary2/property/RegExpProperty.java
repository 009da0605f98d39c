package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.text.PatternFactory;

import java.util.regex.Pattern;

/**
 * 正規表現をサポートする StringProperty です。
 * match メソッド内で正規表現による文字列比較を行います。
 * 大文字小文字の区別／複数行への対応オプションを指定できます。
 * 
 * プロパティ値を頻繁に変更する場合や match を頻繁に使う場合は使用しないください。
 * 
 */
public class RegExpProperty extends StringProperty {
	/*======================================================================================
	インスタンス変数宣言
	======================================================================================*/
	private String _prestring = null;
	private Pattern _pattern = null;
	private boolean _bCaseSensitive = true;
	private boolean _bMultiLine = false;
	private boolean _bSingleLine = false;
	
	/*======================================================================================
	コンストラクタ
	======================================================================================*/
	/**
	 * コンストラクタです
	 * 
	 * @param name					プロパティ名
	 */
	public RegExpProperty(String name) {
		super(name, false, false, null);
	}
	
	/**
	 * コンストラクタです
	 * 
	 * @param name					プロパティ名
	 * @param required				必須／任意
	 */
	public RegExpProperty(String name, boolean required) {
		super(name, required, false, null);
	}
	
	/**
	 * コンストラクタです
	 * 
	 * @param name					プロパティ名
	 * @param required				必須／任意
	 * @param mapable				マッピング可否
	 */
	public RegExpProperty(String name, boolean required, boolean mapable) {
		super(name, required, mapable, null);
	}
	
	/**
	 * コンストラクタです
	 * 
	 * @param name					プロパティ名
	 * @param required				必須／任意
	 * @param mapable				マッピング可否
	 * @param value					プロパティ値
	 */
	public RegExpProperty(String name, boolean required, boolean mapable, String value) {
		super(name, required, mapable, value);
	}
	
	/*======================================================================================
	public メソッド
	======================================================================================*/
	public boolean isCaseSensitive() {
		return _bCaseSensitive;
	}
	
	public void setCaseSensitive(boolean b) {
		_bCaseSensitive = b;
	}

	public boolean isMultiLine() {
		return _bMultiLine;
	}
	
	/**
	 * MultiLine and SingleLine exclude each other. Setting one to true clears the other; setting
	 * false leaves the other as it is.
	 */
	public void setMultiLine(boolean b) {
		_bMultiLine = b;
		if (b) {
			_bSingleLine = false;
		}
	}

	public boolean isSingleLine() {
		return _bSingleLine;
	}
	
	public void setSingleLine(boolean b) {
		_bSingleLine = b;
		if (b) {
			_bMultiLine = false;
		}
	}

	/**
	 * 入力パラメータが正規表現にマッチするかを確認します。
	 * 
	 * @param input					入力パラメータ
	 * @return						入力パラメータが正規表現にマッチする場合は true、しない場合は false を返します。
	 * @throws PropertyException	正規表現文字列（プロパティ値）が不正の場合に発生します。
	 */
	public boolean match(String input) throws PropertyException {
		// Null or empty input never matches, and the pattern is not compiled in that case.
		if (StringUtil.isEmpty(input)) {
			return false;
		}
		
		String regexp = strValue();
		if (_prestring == null || _prestring.equals(regexp) == false) {
			compilePattern(regexp);
		}

		// The whole input must match: the pattern "ab" does not match "xaby".
		return _pattern.matcher(input).matches();
	}
	
	/*======================================================================================
	private メソッド
	======================================================================================*/
	private void compilePattern(String str) {
		// Flags are read when the pattern is compiled. Only the case and multiline settings
		// contribute to the mask.
		int mask = 0;
		if (_bCaseSensitive == false) {
			mask |= Pattern.CASE_INSENSITIVE;
		}
		if (_bMultiLine) {
			mask |= Pattern.MULTILINE;
		}
		_pattern = PatternFactory.build(str, mask);
	}
}
// End of RegExpProperty.java
