package com.pelvonia.asteria.connection;

/**
 * コネクション情報（エントリ）
 */
public class TaminoConnectionEntry extends ConnectionEntry {

	/**
	 * タイプ名
	 */
	public static final String TYPE = "TaminoConnection";

	/**
	 * プロパティ「URL」
	 */
	public static final String PROP_URL = "url";
	/**
	 * プロパティ「ユーザ名」
	 */
	public static final String PROP_USERNAME = "username";
	/**
	 * プロパティ「パスワード」
	 */
	public static final String PROP_PASSWORD = "password";

	private String _url;
	private String _username;
	private String _password;

	/**
	 * コンストラクタ for TaminoConnectionEntry.
	 */
	public TaminoConnectionEntry() {
		super();
	}


	/**
	 * コンストラクタ for TaminoConnectionEntry.
	 * @param name 接続名
	 */
	public TaminoConnectionEntry(String name) {
		super(TYPE, name);
	}


	/**
	 * （非 Javadoc）
	 *
	 * @throws ConnectionException
	 * @see com.pelvonia.asteria.connection.ConnectionEntry#doInit()
	 */
	protected void doInit() throws ConnectionException {
		// User name and password fall back to empty strings, so their getters return non-null
		// after init. The URL may stay null.
		_url = getValue(PROP_URL);
		_username = getValue(PROP_USERNAME);
		if( _username == null ) _username = "";
		_password = getValue(PROP_PASSWORD);
		if( _password == null ) _password = "";

		// The URL is required only for entries that are not dynamic.
		if( isDynamic() == false ) {
			if( _url == null || _url.length() == 0 ) {
				throw new ConnectionException( 2001, PROP_URL);
			}
		}
	}


	/**
	 * URLを取得する。
	 * @return URL
	 */
	public String getURL() {
		return _url;
	}
	
	
	/**
	 * UserNameを取得する。
	 * @return UserName
	 */
	public String getUserName() {
		return _username;
	}


	/**
	 * Passwordを取得する。
	 * @return Password
	 */
	public String getPassword() {
		return _password;
	}
	
	
	/**
	 * 一般プロパティがサポートされているかどうかのチェックを行う。
	 * @param name プロパティ名 
	 * @param mode モード
	 * @return サポートされていればtrue
	 */
	protected boolean isSupportProperty( String name, int mode ) {
		if( super.isSupportProperty( name, mode ) ) return true;

		// Only mode 1 adds URL, user name and password to what the superclass supports.
		if( mode != 1 ) return false;
		return PROP_URL.equals( name )
			|| PROP_USERNAME.equals( name )
			|| PROP_PASSWORD.equals( name );
	}

	/** serialVersionUID */
	static final long serialVersionUID = -6547082948498421797L;

}
