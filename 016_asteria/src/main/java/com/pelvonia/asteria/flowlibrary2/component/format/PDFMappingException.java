package com.pelvonia.asteria.flowlibrary2.component.format;

/**
 * PDFマッピングの処理中に発生したエラーを保持する。
 */
public class PDFMappingException extends Exception {
	// --------------------------------------------------------------------------
	// フィールド

	private int _code;
	/**
	 * Optional message arguments, null when not given. They are passed with the code to
	 * onComponentError.
	 */
	private Object _arg1;
	private Object _arg2;
	private Object _arg3;

	// --------------------------------------------------------------------------
	// コンストラクタ

	/**
	 * PDFMappingExceptionオブジェクトを構築する
	 */
	public PDFMappingException(int code) {
		// All shorter constructors delegate down to the four-argument one, filling the missing
		// arguments with null.
		this(code, null, null, null);
	}

	/**
	 * PDFMappingExceptionオブジェクトを構築する
	 * 
	 * @param code
	 *            エラーコード
	 * @param arg1
	 *            引数１
	 */
	public PDFMappingException(int code, Object arg1) {
		this(code, arg1, null, null);
	}

	/**
	 * PDFMappingExceptionオブジェクトを構築する
	 * 
	 * @param code
	 *            エラーコード
	 * @param arg1
	 *            引数１
	 * @param arg2
	 *            引数２
	 */
	public PDFMappingException(int code, Object arg1, Object arg2) {
		this(code, arg1, arg2, null);
	}

	/**
	 * PDFMappingExceptionオブジェクトを構築する
	 * 
	 * @param code
	 *            エラーコード
	 * @param arg1
	 *            引数１
	 * @param arg2
	 *            引数２
	 * @param arg3
	 *            引数３
	 */
	public PDFMappingException(int code, Object arg1, Object arg2, Object arg3) {
		_code = code;
		_arg1 = arg1;
		_arg2 = arg2;
		_arg3 = arg3;
	}

	// --------------------------------------------------------------------------
	/**
	 * エラーコードを取得する
	 */
	int getCode() {
		return _code;
	}

	// --------------------------------------------------------------------------
	/**
	 * 引数１を取得する
	 */
	Object getArg1() {
		return _arg1;
	}

	// --------------------------------------------------------------------------
	/**
	 * 引数２を取得する
	 */
	Object getArg2() {
		return _arg2;
	}

	// --------------------------------------------------------------------------
	/**
	 * 引数３を取得する
	 */
	Object getArg3() {
		return _arg3;
	}
}
