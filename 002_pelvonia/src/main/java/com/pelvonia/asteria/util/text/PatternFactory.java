package com.pelvonia.asteria.util.text;

import java.util.regex.Pattern;

public class PatternFactory {

	/** デフォルトの正規表現フラグ */
	private static final int DEFAULT_FLAG = Pattern.UNICODE_CHARACTER_CLASS;

	/**
	 * インスタンスを作成と防ぎます。<br>
	 */
	private PatternFactory() {
		// 何もしない
	}

	/**
	 * 正規表現オブジェクトを返します。<br>
	 * <br>
	 * 本メソッドでは、以下のフラグにより、正規化表現が構築されます。<br>
	 * ・Pattern.UNICODE_CHARACTER_CLASS<br>
	 * ※引数にフラグをセットする場合は {@code build(String regexp, int flags)}
	 * メソッドを使用してください.
	 * @param regexp 正規表現検索パターン
	 * @return {@link Pattern}
	 */
	public static Pattern build(String regexp) {
		return build(regexp, 0);
	}

	/**
	 * 正規表現フラグを指定して正規表現オブジェクトを返します。<br>
	 * @param regexp 正規表現検索パターン
	 * @param flags 正規表現フラグ(|で複数指定可能)
	 * @return Pattern {@link Pattern}
	 */
	public static Pattern build(String regexp, int flags) {
		int flag = DEFAULT_FLAG | flags;
		return Pattern.compile(regexp, flag);
	}

	/**
	 * デフォルトのフラグを無視して構築します。<br>
	 * @param regexp 正規表現検索パターン
	 * @param flags 正規表現フラグ(|で複数指定可能)
	 * @return {@link Pattern}
	 */
	public static Pattern buildOverridingFlags(String regexp, int flags) {
		return Pattern.compile(regexp, flags);
	}
}
