package com.pelvonia.asteria.util.text;

/**
 * 文字列を判定するフィルタのインターフェースです。
 */
public interface StringFilter {
	
	/**
	 * 文字列がフィルタ条件に一致するかどうかを判定します。
	 * 
	 * @param str 文字列
	 * @return 一致すれば true、一致しなければ false
	 */
	public boolean isMatch(String str);
}
