/*
 * Reads and validates POP3 settings from the entry's properties in doInit and fills the fields
 * that POP3Connection reads. Protocol and SSL type default to pop3 and default when missing or
 * empty, and these defaults are written back with setValue. Any other value must match a known one
 * ignoring case, or error 2004 is thrown. Host, port, user and timeout are required (error 2001),
 * and port and timeout must parse as integers. A missing password becomes an empty string, and
 * auth is kept as given.
 */
package com.pelvonia.asteria.connection;

/************************************************************************
 * POP3接続情報
 * 
 * POP3のコネクション情報を格納します。
 * POP3/POP3SをサポートしておりSSL設定(通信暗号化方式)も行えます。<br>
 *  通信暗号化方式としては デフォルト(default)とSTARTTLS(starttls)がサポートされます。
 * 
 * 認証方式としては通常方式(NORMAL)とAPOPがサポートされます。
 * 
 ************************************************************************/
public class POP3ConnectionEntry extends ConnectionEntry {
// 定数定義 //////////////////////////////////////////////////////////////////
	// Transportプロトコル指定
	public static final String PROP_PROTOCOL = "protocol";
	public static final String PROTOCOL_POP3 = "pop3";
	public static final String PROTOCOL_POPS = "pops";
	
	// 暗号化プロトコル指定
	public static final String PROP_SSL_TYPE = "sslType";
	public static final String SSL_DEFAULT = "default";
	public static final String SSL_STARTTLS = "starttls";

	// 接続情報指定
	public static final String PROP_HOST = "host";
	public static final String PROP_PORT = "port";
	public static final String PROP_AUTH = "auth";
	public static final String PROP_USER = "user";
	public static final String PROP_PASSWORD = "password";
	public static final String PROP_TIMEOUT = "timeout";

///////////////////////////////////////////////////////////////////////////////
	
	private String protocol;
	private String sslType;
	private String host;
	/**
	 * No range check is made, so values such as "0" or "-1" are accepted.
	 */
	private int    port;
	private String auth;
	private String user;
	private String password;
	/**
	 * Parsed with Integer.parseInt, so "3000000000" fails and is reported as error 2004 even
	 * though the field is a long.
	 */
	private long   timeout;
	
	private static final String APOP = "APOP";

	public static final String TYPE = "POP3Connection";
	static final long serialVersionUID = 573064188331603266L;
	
	/**
	 * デフォルトコンストラクタ
	 *
	 * 引数の無いコンストラクタです。
	 */
	public POP3ConnectionEntry() {
	}
	
	/**
	 * コンストラクタ
	 * @param name 接続名
	 */
	public POP3ConnectionEntry(String name) {
		super(TYPE, name);
	}
	
	/**
	 * 接続情報を初期化する
	 */
	protected void doInit() throws ConnectionException {
		protocol = getValue(PROP_PROTOCOL);
		if (protocol == null || protocol.length() == 0) {
			protocol = PROTOCOL_POP3;
			// Writing the default back makes later reads of the protocol property return "pop3" as
			// well.
			setValue(PROP_PROTOCOL, PROTOCOL_POP3);
		} else {
			// The check ignores case, so "POPS" passes and is stored as given; POP3Connection also
			// compares ignoring case.
			if (!protocol.equalsIgnoreCase(PROTOCOL_POP3)
			 && !protocol.equalsIgnoreCase(PROTOCOL_POPS))
				throw new ConnectionException(2004, PROP_PROTOCOL, protocol);
		}

		sslType = getValue(PROP_SSL_TYPE);
		if (sslType == null || sslType.length() == 0) {
			sslType = SSL_DEFAULT;
			setValue(PROP_SSL_TYPE, SSL_DEFAULT);
		} else {
			if (!sslType.equalsIgnoreCase(SSL_DEFAULT)
			 && !sslType.equalsIgnoreCase(SSL_STARTTLS))
				throw new ConnectionException(2004, PROP_SSL_TYPE, sslType);
		}
					
		host = getValue(PROP_HOST);
		if (host == null || host.length() == 0)
			throw new ConnectionException(2001, PROP_HOST);

		String value = getValue(PROP_PORT);
		// Only null counts as missing here, unlike host, so an empty port string fails parseInt
		// and becomes error 2004 rather than 2001.
		if (value == null)
			throw new ConnectionException(2001, PROP_PORT);
		try {
			port = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ConnectionException(2004, PROP_PORT, value);
		}
		
		// Auth is not validated, and only the exact, case-sensitive "APOP" enables APOP, so "apop"
		// means normal authentication.
		auth = getValue(PROP_AUTH);
		
		user = getValue(PROP_USER);
		if (user == null || user.length() == 0)
			throw new ConnectionException(2001, PROP_USER);
			
		password = getValue(PROP_PASSWORD);
		// An empty password is allowed; only null is replaced.
		if (password == null)
			password = "";

		value = getValue(PROP_TIMEOUT);
		if (value == null)
			throw new ConnectionException(2001, PROP_TIMEOUT);
		try {
			timeout = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ConnectionException(2004, PROP_TIMEOUT, value);
		}
	}
	
	public String getProtocol() {
		return protocol;
	}

	public String getSSLType() {
		return sslType;
	}
	
	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
	
	public String getUser() {
		return user;
	}
	
	public String getPassword() {
		return password;
	}
	
	public long getTimeout() {
		return timeout;
	}
	
	public boolean isUseAPOP() {
		return APOP.equals(auth);
	}

	/**
	 * The parent is asked first. The eight POP3 keys count only for property type 1, and any other
	 * type returns false here.
	 */
	protected boolean isSupportProperty(String name, int type) {
		if (super.isSupportProperty(name, type))
			return true;
		
		if (type != 1) {
			return false;
		} else {
			if (PROP_PROTOCOL.equals(name))
				return true;
			else if (PROP_SSL_TYPE.equals(name))
				return true;
			else if (PROP_HOST.equals(name))
				return true;
			else if (PROP_PORT.equals(name))
				return true;
			else if (PROP_AUTH.equals(name))
				return true;
			else if (PROP_USER.equals(name))
				return true;
			else if (PROP_PASSWORD.equals(name))
				return true;
			else if (PROP_TIMEOUT.equals(name))
				return true;
			else
				return false;
		}
	}
}
