/*
 * Holds the settings of an SMTP mail connection, read from the entry's string properties by doInit
 * and kept in typed fields that the getters return. doInit checks the protocol and SSL type and
 * requires host and port. It then reads either the POP-before-SMTP group or the SMTP-auth group,
 * depending on the auth property, and finally requires a timeout. Empty protocol and SSL values
 * are replaced by defaults and written back with setValue, so later reads of those properties see
 * the defaults. Until doInit has run, the getters return the field defaults: null, 0, false, and
 * "plain" for the SMTP auth type.
 */
package com.pelvonia.asteria.connection;

public class SMTPConnectionEntry extends ConnectionEntry {

	/** タイプ名 */
	public static final String TYPE = "SMTPConnection";

	// プロパティ
	/** プロパティ「プロトコル」*/
	public static final String PROP_PROTOCOL = "protocol";
	/** PROPの「プロトコル値(SMTP)」*/
	public static final String PROTOCOL_SMTP = "smtp";
	/** PROPの「プロトコル値(SMTP over SSL)」*/
	public static final String PROTOCOL_SMTPS = "smtps";

	/** プロパティ「SSL認証タイプ」*/
	public static final String PROP_SSL_TYPE = "sslType";
	/** PROPの「SSL値(デフォルト)」 */
	public static final String SSL_DEFAULT = "default";
	/** PROPの「SSL値(STARTTLS)」 */
	public static final String SSL_STARTTLS = "starttls";

	/** プロパティ「ホストアドレス」*/
	public static final String PROP_HOST = "host";
	/** プロパティ「ポート番号」*/
	public static final String PROP_PORT = "port";
	/** プロパティ「認証方式」*/
	public static final String PROP_AUTH = "auth";
	/** プロパティ「POPプロトコル」*/
	public static final String PROP_POP_PROTOCOL = "popProtocol";
	/** PROPの「プロトコル値(POP3)」*/
	public static final String PROTOCOL_POP3 = "pop3";
	/** PROPの「プロトコル値(POP3 over SSL)」*/
	public static final String PROTOCOL_POPS = "pops";

	/** プロパティ「POP SSL認証タイプ」*/
	public static final String PROP_POP_SSL_TYPE = "popSslType";
	/** プロパティ「POPホストアドレス」*/
	public static final String PROP_POPHOST = "pophost";
	/** プロパティ「POPポート番号」*/
	public static final String PROP_POPPORT = "popport";
	/** プロパティ「チェック間隔」*/
	public static final String PROP_INTERVAL = "interval";
	/** プロパティ「ユーザ名」*/
	public static final String PROP_USER = "user";
	/** プロパティ「パスワード」*/
	public static final String PROP_PASSWORD = "password";
	/** プロパティ「APOP」*/
	public static final String PROP_APOP = "apop";
	/** プロパティ「SMTP認証方式」 */
	public static final String PROP_SMTP_AUTHTYPE = "smtpauthtype";
	/** プロパティ「SMTPユーザ名」*/
	public static final String PROP_SMTP_USER = "smtpuser";
	/** プロパティ「SMTPパスワード」*/
	public static final String PROP_SMTP_PASSWORD = "smtppassword";
	/** プロパティ「タイムアウト」 */
	public static final String PROP_TIMEOUT = "timeout";

	private String protocol;
	private String sslType;
	private String host;
	private int port;
	private String auth;
	private String popProtocol;
	private String popSslType;
	private String popHost;
	private int popPort;
	private String popUser;
	private String popPassword;
	private long interval;
	private boolean apop;
	/**
	 * Starts as "plain", so isSMTPAuthTypePLAIN returns true whenever auth is not "SMTP" and
	 * doInit never reads the auth type property.
	 */
	private String smtpAuthType = SMTP_AUTHTYPE_PLAIN;
	private String smtpUser;
	private String smtpPassword;
	private long timeout;

	/**
	 * Compared with the auth property by exact, case-sensitive equals; any other value, null
	 * included, selects neither the POP branch nor the SMTP-auth branch in doInit.
	 */
	private static final String AUTH_POP_BEFORE_SMTP = "POP before SMTP";
	private static final String AUTH_SMTP = "SMTP";

	/** SMTP認証方式「平文」*/
	public static final String SMTP_AUTHTYPE_PLAIN = "plain";
	/** SMTP認証方式「CRAM-MD5」 */
	public static final String SMTP_AUTHTYPE_CRAM_MD5 = "cram-md5";

	/**
	 * コンストラクタ
	 */
	public SMTPConnectionEntry() {
		super();
	}

	/**
	 * コンストラクタ
	 * @param name 接続名
	 */
	public SMTPConnectionEntry(String name) {
		// Registers the entry under TYPE so that it is handled as an SMTP connection.
		super(TYPE, name);
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.connection.ConnectionEntry#doInit()
	 */
	protected void doInit() throws ConnectionException {
		protocol = getValue(PROP_PROTOCOL);
		// A missing or empty value falls back to smtp and is stored back; any other value must
		// match smtp or smtps ignoring case and is kept as given, so "SMTPS" stays upper case in
		// the field.
		if( protocol == null || protocol.length() == 0 ) {
			protocol = PROTOCOL_SMTP;
			setValue(PROP_PROTOCOL, PROTOCOL_SMTP);
		} else if(! protocol.equalsIgnoreCase(PROTOCOL_SMTP)
				&& ! protocol.equalsIgnoreCase(PROTOCOL_SMTPS)) {
			throw new ConnectionException(2004, PROP_PROTOCOL, protocol);
		}
		sslType = getValue(PROP_SSL_TYPE);
		if( sslType == null || sslType.length() == 0 ) {
			sslType = SSL_DEFAULT;
			setValue(PROP_SSL_TYPE, SSL_DEFAULT);
		} else if(! sslType.equalsIgnoreCase(SSL_DEFAULT)
				&& ! sslType.equalsIgnoreCase(SSL_STARTTLS)) {
			throw new ConnectionException(2004, PROP_SSL_TYPE, sslType);
		}
		// Host must be non-empty, while port only has to be present and parse as an int with no
		// range check: "0" or "-1" pass, an empty string or "25a" fails with 2004, and null fails
		// with 2001.
		host = getValue(PROP_HOST);
		if( host == null || host.length() == 0 ) {
			throw new ConnectionException(2001, PROP_HOST);
		}
		String wk = getValue(PROP_PORT);
		if( wk == null ) {
			throw new ConnectionException(2001, PROP_PORT);
		}
		try {
			port = Integer.parseInt(wk);
		} catch (NumberFormatException e) {
			throw new ConnectionException(2004, PROP_PORT, wk);
		}
		// The raw auth value decides which group below is read and validated; the two groups are
		// exclusive, so with POP before SMTP the SMTP user and password stay null.
		auth = getValue( PROP_AUTH );
		if( isPOPBeforeSMTP() ) {
			popProtocol = getValue(PROP_POP_PROTOCOL);
			if( popProtocol == null || popProtocol.length() == 0 ) {
				popProtocol = PROTOCOL_POP3;
				setValue(PROP_POP_PROTOCOL, PROTOCOL_POP3);
			} else if(! popProtocol.equalsIgnoreCase(PROTOCOL_POP3)
					&& ! popProtocol.equalsIgnoreCase(PROTOCOL_POPS)) {
				throw new ConnectionException(2004, PROP_POP_PROTOCOL, popProtocol);
			}
			popSslType = getValue(PROP_POP_SSL_TYPE);
			if( popSslType == null || popSslType.length() == 0 ) {
				popSslType = SSL_DEFAULT;
				setValue(PROP_POP_SSL_TYPE, SSL_DEFAULT);
			} else if(! popSslType.equalsIgnoreCase(SSL_DEFAULT)
					&& ! popSslType.equalsIgnoreCase(SSL_STARTTLS)) {
				throw new ConnectionException(2004, PROP_POP_SSL_TYPE, popSslType);
			}
			// The POP host is read without any check and may remain null.
			popHost = getValue(PROP_POPHOST);
			wk = getValue(PROP_POPPORT);
			if( wk == null ) {
				throw new ConnectionException(2001, PROP_POPPORT);
			}
			try {
				popPort = Integer.parseInt( wk );
			} catch (NumberFormatException e) {
				throw new ConnectionException(2004, PROP_POPPORT, wk);
			}
			wk = getValue(PROP_INTERVAL);
			if( wk == null ) {
				throw new ConnectionException(2001, PROP_INTERVAL);
			}
			try {
				// Parsed as an int and then widened to long, so an interval above
				// Integer.MAX_VALUE is rejected with 2004 even though the field is a long.
				interval = Integer.parseInt( wk );
			} catch (NumberFormatException e) {
				throw new ConnectionException(2004, PROP_INTERVAL, wk);
			}
			// User and password are optional here and may stay null.
			popUser = getValue(PROP_USER);
			popPassword = getValue(PROP_PASSWORD);
			wk = getValue(PROP_APOP);
			if( wk == null ) {
				throw new ConnectionException(2001, PROP_APOP);
			}
			// Boolean.valueOf yields true only for "true" in any letter case; values such as "yes"
			// or "1" give false.
			apop = Boolean.valueOf( wk ).booleanValue();
		} else if( isSMTPAuth() ) {
			// Any non-null auth type is accepted without comparing it to plain or cram-md5; a
			// missing type or user fails with 2001, while a missing password becomes an empty
			// string.
			smtpAuthType = getValue(PROP_SMTP_AUTHTYPE);
			if( smtpAuthType == null )
				throw new ConnectionException(2001, PROP_SMTP_AUTHTYPE);
			smtpUser = getValue(PROP_SMTP_USER);
			if( smtpUser == null )
				throw new ConnectionException(2001, PROP_SMTP_USER);
			smtpPassword = getValue(PROP_SMTP_PASSWORD);
			if( smtpPassword == null )
				smtpPassword = "";
		}

		// Timeout is required whatever the auth mode and, like interval, must fit in an int before
		// being widened to long.
		wk = getValue(PROP_TIMEOUT);
		if( wk == null ) {
			throw new ConnectionException(2001, PROP_TIMEOUT);
		}
		try {
			timeout = Integer.parseInt(wk);
		} catch (NumberFormatException e) {
			throw new ConnectionException(2004, PROP_TIMEOUT, wk);
		}

	}

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.connection.ConnectionEntry#isEncrypt(java.lang.String)
	 */
	protected boolean isEncrypt(String key) {
		if( super.isEncrypt(key) ) return true;

		// Adds the SMTP password to the keys the base class encrypts; the POP password key is
		// treated as encrypted only if the base class already reports it.
		if( PROP_SMTP_PASSWORD.equals(key) ) return true;

		return false;
	}

	/**
	 * APOPが設定されているか
	 * @return APOPであればtrue
	 */
	public boolean isApop() {
		return apop;
	}

	/**
	 * SMTP認証タイプがplainであるか
	 * @return plainであればtrue
	 */
	public boolean isSMTPAuthTypePLAIN(){
		// The comparison is case-sensitive, so a stored "PLAIN" counts as not plain; it also
		// returns true when SMTP auth is off, because of the field's initial value.
		return smtpAuthType.equals(SMTP_AUTHTYPE_PLAIN);
	}

	/**
	 * POP before SMTPであるか
	 * @return POP before SMTPならtrue
	 */
	public boolean isPOPBeforeSMTP() {
		return AUTH_POP_BEFORE_SMTP.equals( auth );
	}

	/**
	 * SMTP認証であるか
	 * @return SMTP認証ならtrue
	 */
	public boolean isSMTPAuth() {
		return AUTH_SMTP.equals( auth );
	}

	/**
	 * SMTPのプロトコルを取得する。
	 * @return SMTPのプロトコル
	 */
	public String getProtocol() {
		return protocol;
	}

	/**
	 * SMTPのSSLタイプを取得する。
	 * @return SMTPのSSLタイプ
	 */
	public String getSSLType() {
		return sslType;
	}

	/**
	 * 認証タイプを取得する。
	 * @return 認証タイプ
	 */
	public String getAuth() {
		return auth;
	}

	/**
	 * ホストを取得する。
	 * @return ホスト
	 */
	public String getHost() {
		return host;
	}

	/**
	 * 間隔を取得する。
	 * @return 間隔
	 */
	public long getInterval() {
		return interval;
	}

	/**
	 * POPのプロトコルを取得する。
	 * @return POPのプロトコル
	 */
	public String getPopProtocol() {
		return popProtocol;
	}

	/**
	 * POPのSSLタイプを取得する。
	 * @return POPのSSLタイプ
	 */
	public String getPopSSLType() {
		return popSslType;
	}

	/**
	 * POPホストを取得する。
	 * @return POPホスト
	 */
	public String getPopHost() {
		return popHost;
	}

	/**
	 * POPパスワードを取得する。
	 * @return POPパスワード
	 */
	public String getPopPassword() {
		return popPassword;
	}

	/**
	 * POPポートを取得する。
	 * @return POPポート
	 */
	public int getPopPort() {
		return popPort;
	}

	/**
	 * POPユーザを取得する。
	 * @return POPユーザ
	 */
	public String getPopUser() {
		return popUser;
	}

	/**
	 * ポートを取得する。
	 * @return ポート
	 */
	public int getPort() {
		return port;
	}

	/**
	 * タイムアウトを取得する。
	 * @return タイムアウト
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * SMTPユーザ名を取得する。
	 * @return SMTPユーザ名
	 */
	public String getSmtpUser() {
		return smtpUser;
	}

	/**
	 * SMTPパスワードを取得する。
	 * @return SMTPパスワード
	 */
	public String getSmtpPassword() {
		return smtpPassword;
	}

	/**
	 * SMTP認証タイプを取得する。
	 * @return SMTP認証タイプ
	 */
	public String getSmtpAuthType() {
		return smtpAuthType;
	}

	/**
	 * 一般プロパティがサポートされているかどうかのチェックを行う。
	 * @param name プロパティ名 
	 * @param mode モード
	 * @return サポートされていればtrue
	 */
	protected boolean isSupportProperty(String name, int mode) {
		if( super.isSupportProperty(name, mode) ) return true;

		// Only mode 1 adds this entry's own property names; for any other mode, support comes
		// solely from the base class.
		if( mode != 1 ) return false;

		return PROP_PROTOCOL.equals(name)
			|| PROP_SSL_TYPE.equals(name)
			|| PROP_HOST.equals(name)
			|| PROP_PORT.equals(name)
			|| PROP_AUTH.equals(name)
			|| PROP_POP_PROTOCOL.equals(name)
			|| PROP_POP_SSL_TYPE.equals(name)
			|| PROP_POPHOST.equals(name)
			|| PROP_POPPORT.equals(name)
			|| PROP_INTERVAL.equals(name)
			|| PROP_USER.equals(name)
			|| PROP_PASSWORD.equals(name)
			|| PROP_APOP.equals(name)
			|| PROP_SMTP_AUTHTYPE.equals(name)
			|| PROP_SMTP_USER.equals(name)
			|| PROP_SMTP_PASSWORD.equals(name)
			|| PROP_TIMEOUT.equals(name);
	}


	static final long serialVersionUID = 2256692008579673769L;

}
