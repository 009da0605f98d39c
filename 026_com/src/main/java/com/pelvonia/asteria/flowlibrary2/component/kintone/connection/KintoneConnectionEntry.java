/*
 * Holds and validates the settings of one kintone connection, which are read as string properties
 * through getValue in doInit. KintoneConnection reads them back through typed getters to build its
 * client, so doInit must run before the getters mean anything. doInit adds a trailing slash to the
 * URL, converts the timeout and checks that the credentials for the chosen auth mode are present.
 * It also parses the retry settings. isSupportProperty and isEncrypt tell the base class which
 * property names belong to this type and which are stored encrypted.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.util.StringUtil;

import java.nio.file.Files;
import java.nio.file.Paths;

public class KintoneConnectionEntry extends ConnectionEntry {

	public static final String TYPE = "KintoneConnection";

	private static final long serialVersionUID = 1944345435194801796L;

	public static final String PROP_URL = "url";
	public static final String PROP_AUTH = "auth";
	public static final String PROP_LOGIN_NAME = "loginName";
	public static final String PROP_PASSWORD = "password";
	public static final String PROP_API_TOKEN = "apiToken";
	public static final String PROP_APP_ID = "appId";
	public static final String PROP_USE_BASIC_AUTH = "useBasicAuth";
	public static final String PROP_BASIC_AUTH_LOGIN_NAME = "basicAuthLoginName";
	public static final String PROP_BASIC_AUTH_PASSWORD = "basicAuthPassword";
	public static final String PROP_USE_CERT = "useCert";
	public static final String PROP_CERT_FILE_PATH = "certFilePath";
	public static final String PROP_CERT_PASSWORD = "certPassword";
	public static final String PROP_TIMEOUT = "timeout";
	public static final String PROP_RETRY_COUNT = "retryCount";
	public static final String PROP_RETRY_INTERVAL = "retryInterval";
	public static final String PROP_USE_PROXY = "useProxy";

	/**
	 * Only these two values of the auth property load a credential set; any other non-null value
	 * skips both credential checks.
	 */
	public static final String AUTH_PASSWORD = "PASSWORD";
	public static final String AUTH_API_TOKEN = "API TOKEN";

	private String _url;
	private String _auth;
	private String _loginName;
	private String _password;
	private String _apiToken;
	private String _appId;
	private boolean _useBasicAuth;
	private String _basicAuthLoginName;
	private String _basicAuthPassword;
	private boolean _useCert;
	private String _certFilePath;
	private String _certPassword;
	/**
	 * _timeout keeps the configured milliseconds, and _secTimeout holds the same value in whole
	 * seconds.
	 */
	private int _timeout;
	private int _secTimeout;
	private int _retryCount;
	private int _retryInterval;
	private boolean _useProxy;

	public KintoneConnectionEntry() {
		super();
	}

	public KintoneConnectionEntry(String name) {
		super(TYPE, name);
	}

	@Override
	public boolean needsConvertTimeout() {
		return true;
	}

	@Override
	protected void doInit() throws ConnectionException {
		_url = getValue(PROP_URL);
		if (StringUtil.isEmpty(_url)) {
			throw new ConnectionException(
					2004, PROP_URL, _url);
		}
		// KintoneConnection.extractGuestSpaceId relies on this trailing slash when it looks for a
		// '/' after the guest space id.
		if (!_url.endsWith("/")) {
			_url += "/";
		}

		String timeout = getValue(PROP_TIMEOUT);
		// Only null is rejected before parsing; an empty or non-numeric string fails in parseInt
		// and is reported with the same error code.
		if (timeout == null) {
			throw new ConnectionException(2004,
					PROP_TIMEOUT, timeout);
		}
		try {
			_timeout = Integer.parseInt(timeout);
			// Positive values are truncated to seconds, so 30000 becomes 30 and 1500 becomes 1;
			// zero or negative values are copied unchanged.
			if (_timeout > 0) {
				_secTimeout = _timeout / 1000;
			} else {
				_secTimeout = _timeout;
			}
		} catch (NumberFormatException e) {
			throw new ConnectionException(2004,
					PROP_TIMEOUT, timeout);
		}

		_auth = getValue(PROP_AUTH);
		if (_auth == null) {
			throw new ConnectionException(2004,
					PROP_AUTH, _auth);
		}
		// Password mode requires a login name and a password. API token mode requires a token and
		// an app id string, since listing apps with a token fetches only the listed ids.
		if (_auth.equals(AUTH_PASSWORD)) {
			_loginName = getValue(PROP_LOGIN_NAME);
			if (StringUtil.isEmpty(_loginName)) {
				throw new ConnectionException(2004,
						PROP_LOGIN_NAME, _loginName);
			}

			_password = getValue(PROP_PASSWORD);
			if (StringUtil.isEmpty(_password)) {
				throw new ConnectionException(2004,
						PROP_PASSWORD, _password);
			}
		}else if(_auth.equals(AUTH_API_TOKEN)){
			_apiToken = getValue(PROP_API_TOKEN);
			if (StringUtil.isEmpty(_apiToken)) {
				throw new ConnectionException(2004,
						PROP_API_TOKEN, _apiToken);
			}

			_appId = getValue(PROP_APP_ID);
			if (StringUtil.isEmpty(_appId)) {
				throw new ConnectionException(2004,
						PROP_APP_ID, _appId);
			}
		}

		// Boolean.valueOf is true only for "true", ignoring case; a missing or other value turns
		// the option off and skips its checks.
		_useBasicAuth = Boolean.valueOf(getValue(PROP_USE_BASIC_AUTH));
		if (_useBasicAuth) {
			_basicAuthLoginName = getValue(PROP_BASIC_AUTH_LOGIN_NAME);
			if (StringUtil.isEmpty(_basicAuthLoginName)) {
				throw new ConnectionException(2004,
						PROP_BASIC_AUTH_LOGIN_NAME, _basicAuthLoginName);
			}

			_basicAuthPassword = getValue(PROP_BASIC_AUTH_PASSWORD);
			if (StringUtil.isEmpty(_basicAuthPassword)) {
				throw new ConnectionException(2004,
						PROP_BASIC_AUTH_PASSWORD, _basicAuthPassword);
			}
		}

		_useCert = Boolean.valueOf(getValue(PROP_USE_CERT));
		if (_useCert) {
			_certFilePath = getValue(PROP_CERT_FILE_PATH);
			// The certificate file must exist when doInit runs; naming it is not enough.
			if (StringUtil.isEmpty(_certFilePath)
					|| !Files.exists(Paths.get(_certFilePath))) {
				throw new ConnectionException(2004,
						PROP_CERT_FILE_PATH, _certFilePath);
			}

			_certPassword = getValue(PROP_CERT_PASSWORD);
			if (StringUtil.isEmpty(_certPassword)) {
				throw new ConnectionException(2004,
						PROP_CERT_PASSWORD, _certPassword);
			}
		}

		// retryCount
		String strRetryCount = getValue(PROP_RETRY_COUNT);
		if (!StringUtil.isEmpty(strRetryCount)) {
			_retryCount = Integer.parseInt(strRetryCount);
		}
		// retryInterval
		String strRetryInterval = getValue(PROP_RETRY_INTERVAL);
		if (!StringUtil.isEmpty(strRetryInterval)) {
			_retryInterval = Integer.parseInt(strRetryInterval);
		}

		_useProxy = Boolean.valueOf(getValue(PROP_USE_PROXY));
	}

	public String getUrl() {
		return _url;
	}

	public String getAuth() {
		return _auth;
	}

	public boolean isAuthPassword() {
		return AUTH_PASSWORD.equals(_auth);
	}

	public boolean isAuthApiToken() {
		return AUTH_API_TOKEN.equals(_auth);
	}

	public String getLoginName() {
		return _loginName;
	}

	public String getPassword() {
		return _password;
	}

	public String getApiToken() {
		return _apiToken;
	}

	public String getAppId() {
		return _appId;
	}

	/**
	 * Splits the comma-separated app id property without trimming, so "5,7" gives "5" and "7". An
	 * unset or empty value gives an empty array.
	 */
	public String[] getAppIds(){
		if(StringUtil.isEmpty(_appId)){
			return new String[0];
		}
		return _appId.split(",");
	}

	public boolean useBasicAuth() {
		return _useBasicAuth;
	}

	public String getBasicAuthLoginName() {
		return _basicAuthLoginName;
	}

	public String getBasicAuthPassword() {
		return _basicAuthPassword;
	}

	public boolean useCert() {
		return _useCert;
	}

	public String getCertFilePath() {
		return _certFilePath;
	}

	public String getCertPassword() {
		return _certPassword;
	}

	public int getSecTimeout() {
		return _secTimeout;
	}

	public int getMilliSecTimeout() {
		return _timeout;
	}

	public boolean useProxy() {
		return _useProxy;
	}

	public int getRetryCount() {
		return _retryCount;
	}

	public int getRetryInterval() {
		return _retryInterval;
	}

	@Override
	protected boolean isSupportProperty(final String name, final int type) {
		if (super.isSupportProperty(name, type)) {
			return true;
		}
		// Besides the base class's own properties, names are accepted only for type 1, and then
		// only the PROP_ names listed below.
		if (type != 1) {
			return false;
		}

		return PROP_URL.equals(name) || PROP_AUTH.equals(name)
				|| PROP_LOGIN_NAME.equals(name)
				|| PROP_PASSWORD.equals(name)
				|| PROP_API_TOKEN.equals(name)
				|| PROP_APP_ID.equals(name)
				|| PROP_USE_BASIC_AUTH.equals(name)
				|| PROP_BASIC_AUTH_LOGIN_NAME.equals(name)
				|| PROP_BASIC_AUTH_PASSWORD.equals(name)
				|| PROP_USE_CERT.equals(name)
				|| PROP_CERT_FILE_PATH.equals(name)
				|| PROP_CERT_PASSWORD.equals(name)
				|| PROP_TIMEOUT.equals(name)
				|| PROP_RETRY_COUNT.equals(name)
				|| PROP_RETRY_INTERVAL.equals(name)
				|| PROP_USE_PROXY.equals(name);
	}

	@Override
	protected boolean isEncrypt(final String name) {
		// The basic-auth password, the certificate password and the API token are encrypted here;
		// every other name, PROP_PASSWORD included, is decided by the base class.
		if ( PROP_BASIC_AUTH_PASSWORD.equals(name) || PROP_CERT_PASSWORD.equals(name)
				|| PROP_API_TOKEN.equals(name)) {
			return true;
		}

		return super.isEncrypt(name);
	}
}
