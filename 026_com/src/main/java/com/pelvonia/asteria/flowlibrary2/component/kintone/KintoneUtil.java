/*
 * Rewrites the first "offset N" or "limit N" clause of a kintone query string, which is used to
 * page through results. A query without that exact lowercase, single-space clause is returned
 * unchanged.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KintoneUtil implements KintoneConstants {
	
	/**
	 * クエリのオフセットに読み込み開始レコードを再設定
	 */
	public static String replaceOffset(String query, int offset) {
		// For example, "limit 100 offset 0" with offset 100 becomes "limit 100 offset 100".
		Matcher m = Pattern.compile("offset (\\d+)").matcher(query);
		String strNextOffset = "offset "+ String.valueOf(offset);
		return m.replaceFirst(strNextOffset);
	}
	
	/**
	 * クエリの取得件数を再設定
	 */
	public static String replaceLimit(String query, int limit) {
		Matcher m = Pattern.compile("limit (\\d+)").matcher(query);
		String strNextOffset = "limit "+ String.valueOf(limit);
		return m.replaceFirst(strNextOffset);
	}
}
