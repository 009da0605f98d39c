/*
 * Holds the settings of an HTTP connection entry. doInit reads the URL, URL encoding, proxy
 * opt-out, basic-auth credentials, client-certificate choice and timeout into fields. Absent text
 * values become "", and a missing or invalid timeout or a missing URL encoding raises
 * ConnectionException. The getters return the fields for HTTPConnection, and isSupportProperty
 * accepts the eight property names for type 1.
 */
package com.pelvonia.asteria.connection;

/**
 * HTTPプロトコルのConnectionエントリを表すクラスです。
 * 
 *
 */
public class HTTPConnectionEntry extends ConnectionEntry {

	/**
	 * コネクション種別を表す文字列です。
	 */
	public static final String TYPE = "HTTPConnection";

	/**
	 * URLプロパティを表す文字列です。
	 */
	public static final String PROP_URL = "url";
	/**
	 * タイムアウトプロパティを表す文字列です。
	 */
	public static final String PROP_TIMEOUT = "timeout";
	/**
	 * URLのエンコーディングを表す文字列です。
	 */
	public static final String PROP_URLENCODING = "urlencoding";
	/**
	 * システムのプロキシ設定を使用しない設定を表す文字列です
	 */
	public static final String PROP_DONT_PROXY = "dontProxy";
	/**
	 * ユーザー名プロパティを表す文字列です。
	 */
	public static final String PROP_USER = "user";
	/**
	 * パスワードプロパティを表す文字列です。
	 */
	public static final String PROP_PASSWORD = "password";
	/**
	 * ユーザのクライアント証明書を使う設定を表す文字列です
	 */
	public static final String PROP_USE_USER_CLIENT_CERT = "useUserClientCert";
	/**
	 * クライアント証明書のエイリアスを表す文字列です
	 */
	public static final String PROP_CLIENT_CERT_ALIAS = "clientCertAlias";

	private String _url;
	private String _urlEncoding;
	/**
	 * Stored as int; HTTPConnection passes it straight to the client's setTimeout.
	 */
	private int _timeout;
	private boolean _dontUseSystemProxySettings;
	private String _username;
	private String _password;
	private boolean _useUserClientCert;
	private String  _clientCertAlias;

	static final long	serialVersionUID	= 7053074267587365588L;

	/**
	 * コンストラクタです．
	 */
	public HTTPConnectionEntry() {
	}
	/**
	 * コンストラクタです．
	 * 
	 * @param name エントリ名
	 */
	public HTTPConnectionEntry(String name) {
		super(TYPE, name);
	}

	@Override
	protected void doInit() throws ConnectionException {
		// Defaulting to "" lets HTTPConnection call toLowerCase on the URL without a null check.
		// An empty URL is not rejected here.
		this._url = this.getValue(PROP_URL);
		if (this._url == null) {
			this._url = "";
		}
		this._urlEncoding = this.getValue(PROP_URLENCODING);		
		// Boolean.valueOf yields true only for "true" in any case; null or other text means the
		// system proxy is used.
		this._dontUseSystemProxySettings = Boolean.valueOf(this.getValue(PROP_DONT_PROXY)).booleanValue();
		this._username = this.getValue(PROP_USER);
		if (this._username == null) {
			this._username = "";
		}
		this._password = this.getValue(PROP_PASSWORD);
		if (this._password == null) {
			this._password = "";
		}
		// Read the same way; the alias defaults to "" when absent.
		this._useUserClientCert = Boolean.valueOf(this.getValue(PROP_USE_USER_CLIENT_CERT)).booleanValue();
		this._clientCertAlias = this.getValue(PROP_CLIENT_CERT_ALIAS);
		if (this._clientCertAlias == null) {
			this._clientCertAlias = "";
		}

		// 2001: 必須プロパティが指定されていない, 2004: 値が不正
		String timeout = this.getValue(PROP_TIMEOUT);
		// The timeout is required: null throws 2001, "30" parses to 30, and "" or "abc" throws
		// 2004 carrying the text.
		if (timeout == null) {
			throw new ConnectionException(2001, PROP_TIMEOUT);
		}
		try {
			this._timeout = Integer.parseInt(timeout);
		} catch (NumberFormatException e) {
			throw new ConnectionException(2004, PROP_TIMEOUT, timeout);
		}
		// Checked after the timeout, so a missing timeout is reported first.
		if (this._urlEncoding == null || this._urlEncoding.length() == 0) {
			throw new ConnectionException(2001, PROP_URLENCODING);
		}
	}

	/**
	 * URLを取得します．
	 * 
	 * @return URL
	 */
	public String getURL() {
		return this._url;
	}

	/**
	 * タイムアウト値を取得します。
	 * 
	 * @return タイムアウト値
	 */
	public int getTimeout() {
		return this._timeout;
	}
	/**
	 * URLに指定されているエンコーディングを取得します。
	 * 
	 * @return URLのエンコーディング
	 */
	public String getURLEncoding() {
		return this._urlEncoding;
	}
	/**
	 * システムのプロキシの設定を使用しない設定であるかを返します。
	 * 
	 * @return システムのプロキシの設定を使用しない設定であるか
	 */
	public boolean isDontUseSystemProxySettings() {
		return this._dontUseSystemProxySettings;
	}
	/**
	 * ベーシック認証のパスワードを取得します。
	 * @return ベーシック認証のパスワード
	 */
	public String getPassword() {
		return this._password;
	}
	/**
	 * ベーシック認証のユーザ名を取得します。
	 * @return ベーシック認証のユーザ名
	 */
	public String getUsername() {
		return this._username;
	}
	/**
	 * ユーザのクライアント証明書を使う設定であるかを返します。
	 * @return ユーザのクライアント証明書を使う設定であるか
	 */
	public boolean useUserClientCert() {
		return this._useUserClientCert;
	}
	/**
	 * 使用するクライアント証明書のエイリアスを取得します。
	 * @return 使用するクライアント証明書のエイリアス
	 */
	public String getClientCertAlias() {
		return this._clientCertAlias;
	}

	@Override
	protected boolean isSupportProperty(String name, int type) {
		// Superclass names pass for any type; this class's eight names pass only when type is 1.
		if (super.isSupportProperty(name, type)) {
			return true;
		}
		if (type != 1) {
			return false;
		}
		return PROP_URL.equals(name) || PROP_TIMEOUT.equals(name) || PROP_URLENCODING.equals(name) || PROP_DONT_PROXY.equals(name)
				|| PROP_USER.equals(name) || PROP_PASSWORD.equals(name)
				|| PROP_USE_USER_CLIENT_CERT.equals(name)
				|| PROP_CLIENT_CERT_ALIAS.equals(name);
	}
}
