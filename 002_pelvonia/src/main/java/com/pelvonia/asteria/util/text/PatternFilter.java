package com.pelvonia.asteria.util.text;

import java.util.regex.Pattern;

/**
 * Pattern による文字列マッチングを行うフィルタクラスです。
 */
public class PatternFilter implements StringFilter {
	
	private Pattern _pattern;
	
	
	/**
	 * コンストラクタです。
	 * 
	 * @param regex 正規表現
	 */
	public PatternFilter(String regex) {
		this(Pattern.compile(regex));
	}
	
	
	/**
	 * コンストラクタです。
	 * 
	 * @param pattern 正規表現の Pattern オブジェクト
	 */
	public PatternFilter(Pattern pattern) {
		
		_pattern = pattern;
	}
	
	
	/**
	 * 文字列がフィルタ条件に一致するかどうかを判定します。
	 * 
	 * @param str 文字列
	 * @return 一致すれば true、一致しなければ false
	 */
	@Override
	public boolean isMatch(String str) {
		
		// Uses find, so a match anywhere in the string counts; anchor the regex with ^ and $ to
		// require a whole-string match.
		return _pattern.matcher(str).find();
	}
}
