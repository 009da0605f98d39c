package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.connection.oauth.MailOAuthConnectionEntryBase;
import com.pelvonia.asteria.util.StringUtil;

import java.util.Objects;

/**
 * POP3 접속객체 정보 엔트리
 *
 */
public class POP3ConnectionEntry extends MailOAuthConnectionEntryBase {

	/** 접속객체 구분 문자열(POP3Connection) */
	public static final String TYPE = "POP3Connection";

	/** 프로토콜 설정 ID */
	public static final String PROP_PROTOCOL = "protocol";
	/** POP3 프로토콜 */
	public static final String PROTOCOL_POP3 = "pop3";
	/** POP3S 프로토콜 */
	public static final String PROTOCOL_POPS = "pops";
	
	/** SSL 유형 설정 ID */
	public static final String PROP_SSL_TYPE = "sslType";
	/** 기본 설정 */
	public static final String SSL_DEFAULT = "default";
	/** STARTTLS 설정 */
	public static final String SSL_STARTTLS = "starttls";

	/** 호스트명 설정 ID */
	public static final String PROP_HOST = "host";
	/** 포트 설정 ID */
	public static final String PROP_PORT = "port";
	/** 인증방식 설정 ID */
	public static final String PROP_AUTH = "auth";
	/** 계정 설정 ID */
	public static final String PROP_USER = "user";
	/** 비밀번호/인증토큰 설정 ID */
	public static final String PROP_PASSWORD = "password";
	/** 타임아웃시간 설정 ID */
	public static final String PROP_TIMEOUT = "timeout";

	/** 프로토콜 */
	private String protocol;
	/** SSL 유형 */
	private String sslType;
	/** 호스트명 */
	private String host;
	/** 포트번호 */
	private int port;
	/** 인증 방식 */
	private String auth;

	/** 계정명 */
	private String user;
	/** 비밀번호 */
	private String password;

	/** 타임아웃시간 */
	private long timeout;

	/** APOP 인증방식 상수값 */
	public static final String APOP = "APOP";
	/**
	 * Oauth 인증방식 상수값
	 */
	public static final String AUTH_OAUTH = "oauth";

	private static final long serialVersionUID = 2918200673174727257L;

	/**
	 * 생성자
	 */
	public POP3ConnectionEntry() {
		super();
	}

	/**
	 * 생성자
	 * @param name 접속객체명
	 */
	public POP3ConnectionEntry(String name) {
		super(TYPE, name);
	}

	@Override
	protected void doInit() throws ConnectionException {

		// protocol
		protocol = getValue(PROP_PROTOCOL);
		// An absent or empty protocol defaults to pop3 and is written back so later reads of the
		// property see it. Any other value must match pop3 or pops ignoring case, and is kept in
		// the case given.
		if (protocol == null || protocol.length() == 0) { // default
			protocol = PROTOCOL_POP3;
			setValue(PROP_PROTOCOL, protocol);
		} else if (!protocol.equalsIgnoreCase(PROTOCOL_POP3) && !protocol.equalsIgnoreCase(PROTOCOL_POPS)){
			throw new ConnectionException(2004, PROP_PROTOCOL, protocol);
		}
		
		// sslType
		sslType = getValue(PROP_SSL_TYPE);
		// Same rule as the protocol: empty means default and is stored, and anything other than
		// default or starttls in any case fails with 2004.
		if (sslType == null || sslType.length() == 0) { // default
			sslType = SSL_DEFAULT;
			setValue(PROP_SSL_TYPE, sslType);
		} else if (!sslType.equalsIgnoreCase(SSL_DEFAULT) && !sslType.equalsIgnoreCase(SSL_STARTTLS)){
			throw new ConnectionException(2004, PROP_SSL_TYPE, sslType);
		}

		// host
		host = getValue(PROP_HOST);
		if (host == null || host.length() == 0) {
			throw new ConnectionException(2001, PROP_HOST);
		}

		// port
		String value = getValue(PROP_PORT);
		// Only a missing port is reported as 2001. An empty string fails parsing and is reported
		// as 2004. No range check is made on the number.
		if (value == null) {
			throw new ConnectionException(2001, PROP_PORT);
		}
		try {
			port = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ConnectionException(2004, PROP_PORT, value);
		}

		// auth
		auth = getValue(PROP_AUTH);

		// user
		user = getValue(PROP_USER);
		if (user == null || user.length() == 0) {
			throw new ConnectionException(2001, PROP_USER);
		}

		// password
		password = getValue(PROP_PASSWORD);
		// A missing password becomes an empty string, so getPassword never returns null after
		// init.
		if (password == null) {
			password = "";
		}

        // oauth
        if (Objects.equals(auth, AUTH_OAUTH)) {
            // OAuth setup runs only when auth is exactly oauth, case-sensitive. It runs after user
            // and password are read, so a missing user still fails first with 2001.
            super.initOAuth();
        }

		// timeout
		value = getValue(PROP_TIMEOUT);
		if (value == null) {
			throw new ConnectionException(2001, PROP_TIMEOUT);
		}
		try {
			// Parsed as an int, so a timeout above Integer.MAX_VALUE fails with 2004 even though
			// the field is a long.
			timeout = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ConnectionException(2004, PROP_TIMEOUT, value);
		}

	}

	/**
	 * 프로토콜을 반환한다.
	 * @return 프로토콜
	 */
	public String getProtocol() {
		return protocol;
	}
	
	/**
	 * SSL 유형을 반환한다.
	 * @return SSL 유형
	 */
	public String getSSLType() {
		return sslType;
	}
	
	/**
	 * 호스트명을 반환한다.
	 * @return 호스트명
	 */
	public String getHost() {
		return host;
	}

	/**
	 * 포트번호를 반환한다.
	 * @return 포트번호
	 */
	public int getPort() {
		return port;
	}
	
	/**
	 * 계정명을 반환한다.
	 * @return 계정
	 */
	public String getUser() {
		return user;
	}

	/**
	 * 비밀번호를 반환한다.
	 * @return 비밀번호
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * 타임아웃시간을 반환한다.
	 * @return 타임아웃시간
	 */
	public long getTimeout() {
		return timeout;
	}
	
	/**
	 * 인증방식이 APOP인지 확인한다.
	 * @return APOP라면 <code>true</code>, 그렇지 않다면 <code>false</code>
	 */
	public boolean isUseAPOP() {
		// Exact, case-sensitive comparison, so apop in lower case is not treated as APOP.
		return APOP.equals(auth);
	}

    /**
     * OAuth 방식으로 접근하는지 여부를 반환한다.
     * @return OAuth 접근 방식 여부
     */
    public boolean isOAuthAuth() {
            // Both an authorization server URL and a client ID are needed, so auth set to oauth
            // alone still gives false.
            boolean ret = AUTH_OAUTH.equals(auth);
            if (ret) {
	            // Authorization Url과 Client ID가 있어야 접근 가능
	            ret = !StringUtil.isEmpty(getOAuthAuthorizationServerUrl()) && !StringUtil.isEmpty(getOAuthClientId());
            }
            return ret;
    }
	
	@Override
	protected boolean isSupportProperty(String name, int type) {

		if (super.isSupportProperty(name, type)) {
			return true;
		}
		
		// Properties declared here are accepted only for type 1. Other types get only the
		// superclass answer.
		if (type != 1) {
			return false;
		}

		return PROP_PROTOCOL.equals(name)
				|| PROP_SSL_TYPE.equals(name)
				|| PROP_HOST.equals(name)
				|| PROP_PORT.equals(name)
				|| PROP_AUTH.equals(name)
				|| PROP_USER.equals(name)
				|| PROP_PASSWORD.equals(name)
				|| PROP_TIMEOUT.equals(name);
	}

}
