/*
 * Fallback settings, computed from the JVM's default locale at each call.
 */
package com.pelvonia.asteria.util;

import java.util.Locale;

/**
 * 設定が省略されたときに使う既定値。
 */
public class DefaultValues {

	private DefaultValues() {
	}

	/**
	 * メール本文の既定の文字コード。
	 * 日本語ロケールでは iso-2022-jp、それ以外では utf-8。
	 */
	public static String getMailBodyEncoding() {
		// Only the language is compared, so ja and ja_JP both choose iso-2022-jp.
		if (Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage()))
			return "iso-2022-jp";
		return "utf-8";
	}
}
