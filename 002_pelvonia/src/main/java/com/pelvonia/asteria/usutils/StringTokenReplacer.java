/*
 * Expands the tokens ${date}, ${time} and ${uuid} into the current date as yyyyMMdd, the current
 * time as HHmmss, and the string of a newly created UUID. replace keeps asking findToken for a
 * token that still occurs and rewrites that token's first occurrence. Because of this, each
 * occurrence gets its own freshly computed value.
 */
package com.pelvonia.asteria.usutils;

import com.pelvonia.asteria.util.uuid.UUID;

public class StringTokenReplacer {

	/**
	 * 全てのトークンを置換した文字列を返します。
	 */
	public static String replace(String s) {
		String ret = s;
		TokenInfo ti;

		// The loop ends only when no listed token remains anywhere in the string.
		while ((ti = findToken(ret)) != null) {
			ret = ret.substring(0, ti.index) + ti.replacement.getReplacement() + ret.substring(ti.index + ti.replacement.getToken().length());
		}

		return ret;
	}

	/**
	 * 見つかったトークンの位置と置換ルールを保持します。
	 */
	private static class TokenInfo {
		public int index;
		public StringReplacement replacement;

		public TokenInfo(int pos, StringReplacement repl) {
			index = pos;
			replacement = repl;
		}
	}
	private static TokenInfo findToken(String s) {
		int pos;
		for (int i = 0; i < replacements.length; i++) {
			// Tokens are tried in list order, so every ${date} is replaced before any ${time} or
			// ${uuid}.
			if ((pos = s.indexOf(replacements[i].getToken())) != -1) {
				return new TokenInfo(pos, replacements[i]);
			}
		}
		return null;
	}

	/**
	 * トークンを置換する文字列を提供します。
	 */
	private static abstract class StringReplacement {
		private String token;

		public StringReplacement(String tk) {
			token = tk;
		}
		public String getToken() { return token; }

		public abstract String getReplacement();
	}
	private static class DateReplacement extends StringReplacement {
		public DateReplacement() {
			super("${date}");
		}

		public String getReplacement() {
			return dateFormat.format(new java.util.Date());
		}

		/**
		 * Formats with the default time zone and locale.
		 */
		private static java.text.DateFormat dateFormat = new java.text.SimpleDateFormat("yyyyMMdd");
	}
	private static class TimeReplacement extends StringReplacement {
		public TimeReplacement() {
			super("${time}");
		}

		public String getReplacement() {
			return dateFormat.format(new java.util.Date());
		}

		private static java.text.DateFormat dateFormat = new java.text.SimpleDateFormat("HHmmss");
	}
	private static class UUIDReplacement extends StringReplacement {
		public UUIDReplacement() {
			super("${uuid}");
		}

		public String getReplacement() {
			return new UUID().toString();
		}
	}

	/**
	 * トークンの置換ルール
	 */
	private static StringReplacement[] replacements = {
		new DateReplacement(),
		new TimeReplacement(),
		new UUIDReplacement(),
	};

}
