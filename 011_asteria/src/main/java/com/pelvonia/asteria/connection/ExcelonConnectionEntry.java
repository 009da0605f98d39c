/*
 * Holds the settings of an Excelon connection entry. doInit copies the server name, port number,
 * user name and password from the entry's properties into fields, and the getters return those
 * fields afterwards. isSupportProperty accepts these four names for type 1, on top of whatever the
 * superclass accepts.
 */
package com.pelvonia.asteria.connection;

/**
 * Excelon Connectionエントリを表すクラスです。
 *
 */
public class ExcelonConnectionEntry extends ConnectionEntry {

	/**
	 * コネクション種別を表す文字列です。
	 */
	public static final String TYPE = "ExcelonConnection";
	/**
	 * サーバー名を表すプロパティ名を表します．
	 */
	public static final String PROP_SERVERNAME = "servername";
	/**
	 * ポート番号を表すプロパティ名を表します．
	 */
	public static final String PROP_PORTNO = "portno";
	/**
	 * ユーザ名を表すプロパティ名を表します．
	 */
	public static final String PROP_USERNAME = "username";
	/**
	 * パスワードを表すプロパティ名を表します．
	 */
	public static final String PROP_PASSWORD = "password";

	/**
	 * These are filled by doInit and stay null until it has run.
	 */
	private String _servername;
	private String _portno;
	private String _username;
	private String _password;

	static final long	serialVersionUID	= -486359885935285909L;

	/**
	 * コンストラクタです．
	 */
	public ExcelonConnectionEntry() {
	}

	/**
	 * コンストラクタです．
	 * @param name エントリ名
	 */
	public ExcelonConnectionEntry(String name) {
		// Passing TYPE fixes this entry's connection type to "ExcelonConnection".
		super(TYPE, name);
	}

	@Override
	protected void doInit() throws ConnectionException {
		this._servername = this.getValue(PROP_SERVERNAME);
		this._portno = this.getValue(PROP_PORTNO);
		this._username = this.getValue(PROP_USERNAME);
		// User name and password fall back to "" so their getters do not return null after doInit.
		// Server name and port are kept as read and validated below.
		if (this._username == null) {
			this._username = "";
		}
		this._password = this.getValue(PROP_PASSWORD);
		if (this._password == null) {
			this._password = "";
		}

		// 2001: 必須プロパティが指定されていない
		if (this._servername == null || this._servername.length() == 0) {
			// The server name is checked before the port, so when both are missing only
			// PROP_SERVERNAME is reported. The port stays a string and is not parsed here.
			throw new ConnectionException(2001, PROP_SERVERNAME);
		} else if (this._portno == null || this._portno.length() == 0) {
			throw new ConnectionException(2001, PROP_PORTNO);
		}
	}

	/**
	 * サーバー名を取得します．
	 * @return サーバー名
	 */
	public String getServerName() {
		return this._servername;
	}
	/**
	 * ポート番号を取得します．
	 * @return ポート番号
	 */
	public String getPortNo() {
		return this._portno;
	}
	/**
	 * ユーザ名を取得します．
	 * @return ユーザ名
	 */
	public String getUserName() {
		return this._username;
	}
	/**
	 * パスワードを取得します．
	 * @return パスワード
	 */
	public String getPassword() {
		return this._password;
	}

	/**
	 * Excelon Connectionがサポートするプロパティであるかを返します。
	 * @return Excelon Connectionがサポートするプロパティであるか
	 */
	@Override
	protected boolean isSupportProperty(String name, int type) {
		// Names the superclass accepts pass for any type; the four names below pass only when type
		// is 1.
		if (super.isSupportProperty(name, type)) {
			return true;
		}
		if (type != 1) {
			return false;
		}
		return PROP_SERVERNAME.equals(name) || PROP_PORTNO.equals(name)
				|| PROP_USERNAME.equals(name) || PROP_PASSWORD.equals(name);
	}
}
