/*
 * Formats a Throwable as text in the style of the JVM's own stack printout. The first line holds
 * the canonical class name and the localized message, and each frame follows on a tab-indented "at
 * Class.method(location)" line. getStackTrace adds only the direct cause, while getAllStackTrace
 * follows getCause() down the whole chain. Both build the parenthesized location with
 * getLineNumber.
 */
package com.pelvonia.tool.report.engine.util;

/**
 * 例外のユーティリティクラス
 *
 */
public class ExceptionUtil {

	/**
	 * 指定された例外からスタックトレースを取得します。
	 *
	 * @param t 例外
	 * @return スタックトレース
	 */
	public static String getStackTrace(Throwable t) {
		StringBuilder buf = new StringBuilder(1024);

		// The top exception's message goes on its own line after the colon, but cause headers
		// below keep it on the same line after ": ". A null message or canonical name is appended
		// as the text "null".
		buf.append(t.getClass().getCanonicalName()).append(":\n").append(t.getLocalizedMessage()).append('\n');
		for(StackTraceElement elm : t.getStackTrace()) {
			buf.append('\t').append("at ").append(elm.getClassName()).append('.').append(elm.getMethodName()).append(getLineNumber(elm)).append('\n');
		}

		Throwable cause = t.getCause();
		if(cause != null) {
			buf.append("Caused by: ").append(cause.getClass().getCanonicalName()).append(": ").append(cause.getLocalizedMessage()).append('\n');
			for(StackTraceElement elm : cause.getStackTrace()) {
				buf.append('\t').append("at ").append(elm.getClassName()).append('.').append(elm.getMethodName()).append(getLineNumber(elm)).append('\n');
			}
		}

		return buf.toString();
	}

	/**
	 * 指定された例外から全てのcause情報を含めたスタックトレースを取得します。
	 *
	 * @param t 例外
	 * @return スタックトレース
	 */
	public static String getAllStackTrace(Throwable t) {
		StringBuilder buf = new StringBuilder(1024);
		buf.append(t.getClass().getCanonicalName()).append(":\n").append(t.getLocalizedMessage()).append('\n');
		for(StackTraceElement elm : t.getStackTrace()) {
			buf.append('\t').append("at ").append(elm.getClassName()).append('.').append(elm.getMethodName()).append(getLineNumber(elm)).append('\n');
		}

		// Each pass moves one level down the cause chain and stops at the first null cause, so
		// every nested cause gets its own "Caused by:" block.
		for(Throwable cause = t.getCause(); cause != null; cause = cause.getCause()) {
			buf.append("Caused by: ").append(cause.getClass().getCanonicalName()).append(": ").append(cause.getLocalizedMessage()).append('\n');
			for(StackTraceElement elm : cause.getStackTrace()) {
				buf.append('\t').append("at ").append(elm.getClassName()).append('.').append(elm.getMethodName()).append(getLineNumber(elm)).append('\n');
			}
		}

		return buf.toString();
	}

	private static String getLineNumber(StackTraceElement elm) {
		StringBuilder buf = new StringBuilder(64).append('(');

		if(elm.getFileName() == null) {
			buf.append("Unknown Source");
		} else {
			buf.append(elm.getFileName());
			if(elm.getLineNumber() >= 0) {
				buf.append(':').append(elm.getLineNumber());
			}
		}

		return buf.append(')').toString();
	}
}
