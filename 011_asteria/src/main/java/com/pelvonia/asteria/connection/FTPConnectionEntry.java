/*
 * Holds the settings of an FTP or SFTP connection entry. doInit reads the properties into typed
 * fields and fills defaults for the protocol, credentials and key-file values. It parses the port
 * and timeout as integers and throws ConnectionException with 2001 for a missing value or 2004 for
 * an invalid one. The getters return the fields afterwards, isEncrypt adds the key-file passphrase
 * to the names the superclass treats as encrypted, and isSupportProperty accepts the ten property
 * names for type 1.
 */
package com.pelvonia.asteria.connection;

/**
 * FTP/SFTP Connectionエントリを表すクラスです。
 *
 */
public class FTPConnectionEntry extends ConnectionEntry {

	/**
	 * コネクション種別を表す文字列です。
	 */
	public static final String TYPE = "FTPConnection";

	/**
	 * 通信プロトコルを表すプロパティ名を表します．
	 */
	public static final String PROP_PROTOCOL = "protocol";
	/**
	 * FTPプロトコルを表す文字列です。
	 */
	public static final String PROTOCOL_FTP = "ftp";
	/**
	 * SFTPプロトコルを表す文字列です。
	 */
	public static final String PROTOCOL_SFTP = "sftp";
	/**
	 * ホスト名を表すプロパティ名を表します．
	 */
	public static final String PROP_HOST = "host";
	/**
	 * ポート番号を表すプロパティ名を表します．
	 */
	public static final String PROP_PORT = "port";
	/**
	 * パッシブモードフラグを表すプロパティ名を表します．
	 */
	public static final String PROP_PASSIVEMODE = "passivemode";
	/**
	 * ファイル名のエンコーディングを表すプロパティ名を表します．
	 */
	public static final String PROP_FILENAME_ENCODING = "filenameencoding";
	/**
	 * ユーザ名を表すプロパティ名を表します．
	 */
	public static final String PROP_USER = "user";
	/**
	 * パスワードを表すプロパティ名を表します．
	 */
	public static final String PROP_PASSWORD = "password";
	/**
	 * キーファイル名を表すプロパティ名を表します．
	 */
	public static final String PROP_KEYFILE = "keyfile";
	/**
	 * キーファイルのパスフレーズを表すプロパティ名を表します．
	 */
	public static final String PROP_KEYFILE_PASSPHRASE = "keyfilepassphrase";
	/**
	 * タイムアウト値を表すプロパティ名を表します．
	 */
	public static final String PROP_TIMEOUT = "timeout";

	private String _protocol;
	private String _host;
	/**
	 * 21 is kept whenever the port property is absent or empty.
	 */
	private int _port = 21;
	private boolean _bPASV = false;
	private String _filenameEncoding;
	private String _username;
	private String _password;
	private String _keyfileName;
	private String _keyfilePassphrase;
	/**
	 * The timeout is parsed with Integer.parseInt, so its range is that of int even though it is
	 * stored as long.
	 */
	private long _timeout;

	static final long	serialVersionUID	= -6160643086630898050L;

	/**
	 * コンストラクタです．
	 */
	public FTPConnectionEntry() {
	}

	/**
	 * コンストラクタです．
	 * @param name エントリ名
	 */
	public FTPConnectionEntry(String name) {
		super(TYPE, name);
	}

	@Override
	protected void doInit() throws ConnectionException {
		// プロトコルを設定します．
		this._protocol = this.getValue(PROP_PROTOCOL);
		// プロトコルが指定されていない場合，またはプロトコルの値が空の場合は，FTPを設定します．
		if (this._protocol == null || this._protocol.length() == 0) {
			this._protocol = PROTOCOL_FTP;
			// Writing the default back means a later getValue(PROP_PROTOCOL) also yields "ftp",
			// not null or "".
			this.setValue(PROP_PROTOCOL, PROTOCOL_FTP);
		}
		this._host = this.getValue(PROP_HOST);
		// Boolean.valueOf yields true only for "true" in any case; null or any other text leaves
		// passive mode off.
		this._bPASV = Boolean.valueOf(this.getValue(PROP_PASSIVEMODE)).booleanValue();
		this._filenameEncoding = this.getValue(PROP_FILENAME_ENCODING);
		this._username = this.getValue(PROP_USER);
		if (this._username == null) {
			this._username = "";
		}
		this._password = this.getValue(PROP_PASSWORD);
		if (this._password == null) {
			this._password = "";
		}
		this._keyfileName = this.getValue(PROP_KEYFILE);
		if (this._keyfileName == null) {
			this._keyfileName = "";
		}
		this._keyfilePassphrase = this.getValue(PROP_KEYFILE_PASSPHRASE);
		if (this._keyfilePassphrase == null) {
			this._keyfilePassphrase = "";
		}

		// 2001: 必須プロパティが指定されていない, 2004: 値が不正
		String wk = this.getValue(PROP_PORT);
		// An empty port keeps 21, "2121" gives 2121, and "abc" throws 2004 carrying the bad text.
		if(wk != null && wk.length() > 0) {
			try {
				this._port = Integer.parseInt(wk);
			} catch(NumberFormatException e) {
				throw new ConnectionException(2004, PROP_PORT, wk);
			}
		}
		wk = this.getValue(PROP_TIMEOUT);
		// The timeout has no default. Null throws 2001, while an empty string reaches parseInt and
		// fails with 2004.
		if(wk == null) {
			throw new ConnectionException(2001, PROP_TIMEOUT);
		} else {
			try {
				this._timeout = Integer.parseInt(wk);
			} catch(NumberFormatException e) {
				throw new ConnectionException(2004, PROP_TIMEOUT, wk);
			}
		}

		// The comparison ignores case, so "SFTP" passes and is kept as written, while "ftps"
		// throws 2004. These checks run after the port and timeout checks, so those errors are
		// reported first.
		if(!this._protocol.equalsIgnoreCase(PROTOCOL_FTP) && !this._protocol.equalsIgnoreCase(PROTOCOL_SFTP)) {
			throw new ConnectionException(2004, PROP_PROTOCOL, this._protocol);
		}

		if (this._host == null || this._host.length() == 0) {
			throw new ConnectionException(2001, PROP_HOST);
		}
		// The encoding is only checked for null; an empty string is accepted.
		if (this._filenameEncoding == null) {
			throw new ConnectionException(2001, PROP_FILENAME_ENCODING);
		}
	}

	/*
	 * (Javadoc)
	 * @see com.pelvonia.asteria.connection.ConnectionEntry#isEncrypt(java.lang.String)
	 */
	@Override
	protected boolean isEncrypt(String name) {
		if (super.isEncrypt(name)) {
			return true;
		}
		// The passphrase counts as encrypted in addition to any name the superclass already
		// encrypts.
		if (PROP_KEYFILE_PASSPHRASE.equals(name)) {
			return true;
		}
		return false;
	}

	/**
	 * 通信プロトコルを取得します．
	 * @return 通信プロトコル
	 */
	public String getProtocol() {
		return this._protocol;
	}

	/**
	 * ホスト名を取得します．
	 * @return ホスト名
	 */
	public String getHostName() {
		return this._host;
	}
	/**
	 * ポート番号を取得します．
	 * @return ポート番号
	 */
	public int getPort() {
		return this._port;
	}
	/**
	 * パッシブモードであるかを返します．
	 * @return パッシブモードであるか
	 */
	public boolean isPassiveMode() {
		return this._bPASV;
	}
	/**
	 * ファイル名のエンコーディングを取得します．
	 * @return ファイル名のエンコーディング
	 */
	public String getFileNameEncoding() {
		return this._filenameEncoding;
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
	 * キーファイル名を取得します．
	 * @return キーファイル名
	 */
	public String getKeyfileName() {
		return this._keyfileName;
	}
	/**
	 * キーファイルのパスフレーズを取得します． 
	 * @return キーファイルのパスフレーズ
	 */
	public String getKeyfilePassphrase() {
		return this._keyfilePassphrase;
	}

	/**
	 * ファイル通信のタイムアウト値を取得します。
	 * @return ファイル通信のタイムアウト値
	 */
	public long getTimeout() {
		return this._timeout;
	}

	@Override
	protected boolean isSupportProperty(String name, int type) {
		// Superclass names pass for any type; this class's ten names pass only when type is 1.
		if (super.isSupportProperty(name, type)) {
			return true;
		}
		if (type != 1) {
			return false;
		}
		return PROP_PROTOCOL.equals(name) || PROP_HOST.equals(name)
				|| PROP_PORT.equals(name) || PROP_PASSIVEMODE.equals(name)
				|| PROP_FILENAME_ENCODING.equals(name)
				|| PROP_USER.equals(name) || PROP_PASSWORD.equals(name)
				|| PROP_KEYFILE.equals(name) || PROP_KEYFILE_PASSPHRASE.equals(name)
				|| PROP_TIMEOUT.equals(name);
	}
}
