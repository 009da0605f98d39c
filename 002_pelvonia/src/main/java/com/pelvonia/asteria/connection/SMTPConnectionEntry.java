/*
 * Holds the settings of one SMTP connection and checks them when the entry is initialized.
 * doInit() reads each property as a string, writes back defaults for an empty protocol or SSL
 * type, rejects unknown values and parses port, interval and timeout as integers. The auth
 * property selects what else is read: POP settings for POP-before-SMTP, auth type and credentials
 * for SMTP auth, neither otherwise. SMTPConnection reads the result through the getters and the
 * is* predicates, which also decide its login mode.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.connection.oauth.MailOAuthConnectionEntryBase;
import com.pelvonia.asteria.util.StringUtil;

import java.util.Objects;

/**
 * SMTP 커넥션 정보
 */
public class SMTPConnectionEntry extends MailOAuthConnectionEntryBase {
	public static final String TYPE = "SMTPConnection";
	public static final String PROP_PROTOCOL = "protocol";
	public static final String PROTOCOL_SMTP = "smtp";
	public static final String PROTOCOL_SMTPS = "smtps";
	public static final String PROP_SSL_TYPE = "sslType";
	public static final String SSL_DEFAULT = "default";
	public static final String SSL_STARTTLS = "starttls";
	public static final String PROP_HOST = "host";
	public static final String PROP_PORT = "port";
	public static final String PROP_AUTH = "auth";
	public static final String PROP_POP_PROTOCOL = "popProtocol";
	public static final String PROTOCOL_POP3 = "pop3";
	public static final String PROTOCOL_POPS = "pops";
	public static final String PROP_POP_SSL_TYPE = "popSslType";
	public static final String PROP_POPHOST = "pophost";
	public static final String PROP_POPPORT = "popport";
	public static final String PROP_INTERVAL = "interval";
	public static final String PROP_USER = "user";
	public static final String PROP_PASSWORD = "password";
	public static final String PROP_APOP = "apop";
	public static final String PROP_SMTP_AUTHTYPE = "smtpauthtype";
	public static final String PROP_SMTP_USER = "smtpuser";
	public static final String PROP_SMTP_PASSWORD = "smtppassword";
	public static final String PROP_TIMEOUT = "timeout";
	
	public static final String AUTH_POP_BEFORE_SMTP = "POP before SMTP";
	public static final String AUTH_SMTP = "SMTP";
	
	/**
	 * The stored auth-type strings differ from the constant names: SMTP_AUTHTYPE_LOGIN is "plain"
	 * and SMTP_AUTHTYPE_PLAIN is "plaintext", and the predicates compare against these exact,
	 * case-sensitive values.
	 */
	public static final String SMTP_AUTHTYPE_LOGIN = "plain";
	public static final String SMTP_AUTHTYPE_PLAIN = "plaintext";
	public static final String SMTP_AUTHTYPE_CRAM_MD5 = "cram-md5";
	public static final String SMTP_AUTHTYPE_OAUTH = "oauth";
	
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
	private long interval; //milliseconds
	
	private boolean apop;
	/**
	 * The default gives the is* predicates a non-null value to compare when doInit does not read
	 * the auth type, as with POP before SMTP or no auth.
	 */
	private String smtpAuthType = SMTP_AUTHTYPE_LOGIN;
	private String smtpUser;
	private String smtpPassword;
	private long timeout;
	
	private static final long serialVersionUID = -4430039418338853375L;

	public SMTPConnectionEntry() {
	}

	public SMTPConnectionEntry(String name) {
		super(TYPE, name);
	}

	@Override
	protected void doInit() throws ConnectionException {
		// Both checks ignore case, so "SMTPS" passes here and SMTPConnection also matches it; an
		// empty or missing value becomes "smtp" and is written back into the properties.
		protocol = getValue(PROP_PROTOCOL);
		if((protocol == null) || (protocol.length() == 0)) {
			protocol = PROTOCOL_SMTP;
			setValue(PROP_PROTOCOL, PROTOCOL_SMTP);
		} else {
			if(!protocol.equalsIgnoreCase(PROTOCOL_SMTP) && !protocol.equalsIgnoreCase(PROTOCOL_SMTPS)) {
				throw new ConnectionException(2004, PROP_PROTOCOL, protocol);
			}
		}
		
		// Same pattern as protocol: an empty value becomes "default" and is written back, and
		// anything other than default or starttls is rejected.
		sslType = getValue(PROP_SSL_TYPE); //optional property
		if((sslType == null) || (sslType.length() == 0)) {
			sslType = SSL_DEFAULT;
			setValue(PROP_SSL_TYPE, SSL_DEFAULT);
		} else {
			if(!sslType.equalsIgnoreCase(SSL_DEFAULT) && !sslType.equalsIgnoreCase(SSL_STARTTLS)) {
				throw new ConnectionException(2004, PROP_SSL_TYPE, sslType);
			}
		}
		
		host = getValue(PROP_HOST);
		if((host == null) || (host.length() == 0)) {
			throw new ConnectionException(2001, PROP_HOST);
		}
		
		// Unlike host, an empty port string is not treated as missing: "" passes the null check
		// and fails parseInt, raising the 2004 error instead of 2001, while "25" parses to 25.
		String value = getValue(PROP_PORT);
		if(value == null) {
			throw new ConnectionException(2001, PROP_PORT);
		}
		try {
			port = Integer.parseInt(value);
		} catch(NumberFormatException e) {
			throw new ConnectionException(2004, PROP_PORT, value);
		}
		
		// auth is compared exactly and case-sensitively: only "POP before SMTP" or "SMTP" opens a
		// block below, so "smtp" or null reads no credentials, and SMTPConnection then skips both
		// POP and login.
		auth = getValue(PROP_AUTH);
		if(isPOPBeforeSMTP()) {
			popProtocol = getValue(PROP_POP_PROTOCOL);
			if((popProtocol == null) || (popProtocol.length() == 0)) {
				popProtocol = PROTOCOL_POP3;
				setValue(PROP_POP_PROTOCOL, PROTOCOL_POP3);
			} else {
				if(!popProtocol.equalsIgnoreCase(PROTOCOL_POP3) && !popProtocol.equalsIgnoreCase(PROTOCOL_POPS)) {
					throw new ConnectionException(2004, PROP_POP_PROTOCOL, popProtocol);
				}
			}
			
			popSslType = getValue(PROP_POP_SSL_TYPE); //optional property
			if((popSslType == null) || (popSslType.length() == 0)) {
				popSslType = SSL_DEFAULT;
				setValue(PROP_POP_SSL_TYPE, SSL_DEFAULT);
			} else {
				if(!popSslType.equalsIgnoreCase(SSL_DEFAULT) && !popSslType.equalsIgnoreCase(SSL_STARTTLS)) {
					throw new ConnectionException(2004, PROP_POP_SSL_TYPE, popSslType);
				}
			}
			
			// The POP host, user and password are read without presence checks and may stay null,
			// while port, interval and apop are required.
			popHost = getValue(PROP_POPHOST);
			value = getValue(PROP_POPPORT);
			if(value == null)
				throw new ConnectionException(2001, PROP_POPPORT);
			try {
				popPort = Integer.parseInt(value);
			} catch(NumberFormatException e) {
				throw new ConnectionException(2004, PROP_POPPORT, value);
			}
			
			value = getValue(PROP_INTERVAL);
			if(value == null)
				throw new ConnectionException(2001, PROP_INTERVAL);
			try {
				// The interval is parsed as an int and then widened to long, so a value above
				// Integer.MAX_VALUE is rejected as unparsable.
				interval = Integer.parseInt(value);
			} catch(NumberFormatException e) {
				throw new ConnectionException(2004, PROP_INTERVAL, value);
			}
			
			popUser = getValue(PROP_USER);
			popPassword = getValue(PROP_PASSWORD);
			
			value = getValue(PROP_APOP);
			if(value == null)
				throw new ConnectionException(2001, PROP_APOP);
			// Boolean.valueOf yields true only for "true" in any letter case; "yes" or "1" give
			// false without an error.
			apop = Boolean.valueOf(value);
		} else if(isSMTPAuth()) {
			// The auth type is required but not checked against the known values; an unknown
			// string is accepted here and leads SMTPConnection to mode 1.
			smtpAuthType = getValue(PROP_SMTP_AUTHTYPE);
			if(smtpAuthType == null)
				throw new ConnectionException(2001, PROP_SMTP_AUTHTYPE);
			
			smtpUser = getValue(PROP_SMTP_USER);
			if(smtpUser == null)
				throw new ConnectionException(2001, PROP_SMTP_USER);
			smtpPassword = getValue(PROP_SMTP_PASSWORD);
			// A missing password becomes the empty string, so a non-OAuth login never receives
			// null as its password.
			if(smtpPassword == null)
				smtpPassword = "";
			// OAuth setup runs only for the exact lowercase "oauth"; isSMTPAuthTypeOAuth later
			// also needs the server URL and client id to be non-empty.
			if(Objects.equals(this.smtpAuthType, SMTP_AUTHTYPE_OAUTH)) {
				super.initOAuth();
			}
		}
		// The timeout is required for every auth mode, including none, and is used for both the
		// connect and read timeouts.
		value = getValue(PROP_TIMEOUT);
		if(value == null)
			throw new ConnectionException(2001, PROP_TIMEOUT);
		try {
			timeout = Integer.parseInt(value);
		} catch(NumberFormatException e) {
			throw new ConnectionException(2004, PROP_TIMEOUT, value);
		}
		
	}
	
	@Override
	protected boolean isEncrypt(String name) {
		// Adds the SMTP password to the names the parent marks for encryption; any name the parent
		// already flags stays flagged.
		if(super.isEncrypt(name))
			return true;
		
		if(PROP_SMTP_PASSWORD.equals(name))
			return true;
		return false;
	}
	
	//get functions
	public boolean isApop() {
		return apop;
	}
	
	public boolean isSMTPAuthTypeLogin() {
		return smtpAuthType.equals(SMTP_AUTHTYPE_LOGIN);
	}
	
	public boolean isSMTPAuthTypePlain() {
		return smtpAuthType.equals(SMTP_AUTHTYPE_PLAIN);
	}
	
	public boolean isSMTPAuthTypeOAuth() {
		// OAuth counts only when the authorization server URL and the client id are both
		// non-empty; otherwise an "oauth" entry is neither login nor plain for SMTPConnection,
		// which then uses mode 1.
		boolean ret = smtpAuthType.equals(SMTP_AUTHTYPE_OAUTH);
		if(ret) {
			ret = !StringUtil.isEmpty(getOAuthAuthorizationServerUrl()) && !StringUtil.isEmpty(getOAuthClientId());
		}
		return ret;
	}

	public boolean isPOPBeforeSMTP() {
		// The constant is the receiver of equals, so a null auth simply gives false.
		return AUTH_POP_BEFORE_SMTP.equals(auth);
	}
	
	public boolean isSMTPAuth() {
		return AUTH_SMTP.equals(auth);
	}
	
	public String getProtocol() {
		return protocol;
	}
	
	public String getSSLType() {
		return sslType;
	}
	
	public String getAuth() {
		return auth;
	}
	
	public String getHost() {
		return host;
	}
	
	public long getInterval() {
		return interval;
	}
	
	public String getPopProtocol() {
		return popProtocol;
	}
	
	public String getPopSSLType() {
		return popSslType;
	}
	
	public String getPopHost() {
		return popHost;
	}

	public String getPopPassword() {
		return popPassword;
	}
	
	public int getPopPort() {
		return popPort;
	}
	
	public String getPopUser() {
		return popUser;
	}
	
	public int getPort() {
		return port;
	}
	
	public long getTimeout() {
		return timeout;
	}

	public String getSmtpUser() {
		return smtpUser;
	}
	
	public String getSmtpPassword() {
		return smtpPassword;
	}
	
	public String getSmtpAuthType() {
		return smtpAuthType;
	}
	
	@Override
	protected boolean isSupportProperty(String name, int type) {
		// Anything the parent supports is accepted first. Of the rest, only type 1 is accepted,
		// and then only for the names declared here, whether or not the current auth mode uses
		// them; for example, ("timeout", 2) is false unless the parent accepts it.
		if (super.isSupportProperty(name, type)) {
			return true;
		}
		
		if (type != 1) {
			return false;
		}
		
		if (PROP_PROTOCOL.equals(name)) {
			return true;
		} else if (PROP_SSL_TYPE.equals(name)) {
			return true;
		} else if (PROP_HOST.equals(name)) {
			return true;
		} else if (PROP_PORT.equals(name)) {
			return true;
		} else if (PROP_AUTH.equals(name)) {
			return true;
		} else if (PROP_POP_PROTOCOL.equals(name)) {
			return true;
		} else if (PROP_POP_SSL_TYPE.equals(name)) {
			return true;
		} else if (PROP_POPHOST.equals(name)) {
			return true;
		} else if (PROP_POPPORT.equals(name)) {
			return true;
		} else if (PROP_INTERVAL.equals(name)) {
			return true;
		} else if (PROP_USER.equals(name)) {
			return true;
		} else if (PROP_PASSWORD.equals(name)) {
			return true;
		} else if (PROP_APOP.equals(name)) {
			return true;
		} else if (PROP_SMTP_AUTHTYPE.equals(name)) {
			return true;
		} else if (PROP_SMTP_USER.equals(name)) {
			return true;
		} else if (PROP_SMTP_PASSWORD.equals(name)) {
			return true;
		} else if (PROP_TIMEOUT.equals(name)) {
			return true;
		} else {
			return false;
		}
	}
}
