package com.pelvonia.asteria.flowbuilder2.parser;

import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;

/**
 * パースエラーの例外状態を示すクラスです。<p>
 * 
 */
public class ParseException extends Exception {
    
    // Instance fields ========================================================
    private int _exceptionErrorCode = 0;
    
    // Constructors ===========================================================
	/**
	 * コンストラクタです。<p>
	 */
	public ParseException() {
		super();
	}

	/**
	 * コンストラクタです。<p>
	 * 
	 * @param t 例外状態を示すクラスです。
	 */
	public ParseException(Throwable t) {
		// When the cause has no message, its toString is used instead. t must not be null.
		super(( t.getMessage() == null ? t.toString() : t.getMessage() ), t );
	}

	/**
	 * コンストラクタです。<p>
	 * 
	 * @param s 表示するメッセージです。
	 */
	public ParseException(String s) {
		super(s);
	}
	
	/**
	 * コンストラクタです。<p>
	 *
	 * @param s メッセージです。
	 * @param t 例外のオブジェクトです。
	 */
	public ParseException(String s, Throwable t) {
		super(s, t);
	}

	/**
	 * コンストラクタです。<p>
	 *
	 * @param n エラーコード番号です。
	 */
	public ParseException(int n) {
		// The code n only selects the message text. The error code field stays 0 unless
		// setExceptionErrorCode is called.
		super(createMessage(n, null, null, null));
	}

	/**
	 * コンストラクタです。<p>
	 * 
	 * @param n エラーコード番号です。
	 * @param o1  src要素です。
	 */
	public ParseException(int n, Object o1) {
		super(createMessage(n, o1, null, null));
	}

	/**
	 * コンストラクタです。<p>
	 * 
	 * @param n エラーコード番号です。
	 * @param o1  src要素です。
	 * @param o2  追加情報１です。
	 */
	public ParseException(int n, Object o1, Object o2) {
		super(createMessage(n, o1, o2, null));
	}
	
	/**
	 * コンストラクタです。<p>
	 *
	 * @param n エラーコード番号です。
	 * @param o1  src要素です。
	 * @param o2  追加情報１です。
	 * @param o3  追加情報２です。
	 */
	public ParseException(int n, Object o1, Object o2, Object o3) {
		super(createMessage(n, o1, o2, o3));
	}

	// Public methods =========================================================
	/**
	 * 発生したイベント番号を取得します。<p>
	 *
	 * @return エラーイベント番号です。
	 */
	public int getEventId() {
		// Always 2, which ParserBase dispatches to onError.
		return 2;
	}

	/*
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Derived from toString so that exceptions equal under equals, which compares toString and
		// event id, share a hash code.
		return toString().hashCode();
	}
	
	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof ParseException) {
			ParseException e = (ParseException)o;
			return e.toString().equals(this.toString()) && e.getEventId() == this.getEventId();
		} else {
			return false;
		}
	}    

    /**
     * エラーコードを設定します。<p>
     *
     * @param e エラーコードです。
     */
    public void setExceptionErrorCode(int e) {
        _exceptionErrorCode = e;
    }

    /**
     * エラーコードを取得します。<p>
     *
     * @return エラーコードです。
     */
    public int getExceptionErrorCode() {
        return _exceptionErrorCode;
    }

    // Private methods ========================================================
	private static String createMessage(int n, Object o1, Object o2, Object o3) {
    	BuilderInfo inf = BuilderInfo.getInstance();
    	return inf.getFormatString(n, o1, o2, o3);
    }

}
