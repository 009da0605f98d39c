/*
 * Holds the settings of a Tableau connection, read from the entry's named properties and checked
 * when doInit runs. doInit requires a URL and an API version. It picks password or
 * personal-access-token credentials from the auth property and parses the timeout and proxy flags.
 * Each missing required value raises ConnectionException code 2004 with the property name and
 * value. The getters return what doInit stored, so before it runs they give null or defaults.
 * isSupportProperty and isEncrypt tell the base class which property names this type accepts and
 * which to keep encrypted.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.util.StringUtil;

import java.util.Objects;

public class TableauConnectionEntry extends ConnectionEntry {

    public static final String TYPE = "TableauConnection";

    public static final String PROP_URL = "url";
    public static final String PROP_AUTH = "auth";
    public static final String PROP_USER_NAME = "userName";
    public static final String PROP_PASSWORD = "password";
    public static final String PROP_PERSONAL_ACCESS_TOKEN_NAME = "personalAccessTokenName";
    public static final String PROP_PERSONAL_ACCESS_TOKEN_SECRET = "personalAccessTokenSecret";
    public static final String PROP_SITE_ID = "siteId";
    public static final String PROP_API_VERSION = "apiVersion";
    public static final String PROP_TIMEOUT = "timeout";
    public static final String PROP_USE_PROXY = "useProxy";

    /**
     * Values of the auth property; doInit itself tests only against AUTH_PASSWORD.
     */
    public static final String AUTH_PASSWORD = "PASSWORD";
    public static final String AUTH_PAT = "PAT";

    /**
     * Timeout in seconds used when no timeout property is given; getMilliSecTimeout scales it to
     * milliseconds.
     */
    private static final int DEFAULT_TIMEOUT = 60;


    private String _url;
    private String _auth;
    private String _userName;
    private String _password;
    private String _personalAccessTokenName;
    private String _personalAccessTokenSecret;
    private String _siteId;
    private String _apiVersion;

    private int _timeout = DEFAULT_TIMEOUT;
    private boolean _useProxy;

    public TableauConnectionEntry() {
        super();
    }

    public TableauConnectionEntry(String name) {
        super(TYPE, name);
    }

    @Override
    protected void doInit() throws ConnectionException {
        _url = getValue(PROP_URL);
        if (StringUtil.isEmpty(_url)) {
            throw new ConnectionException(2004, PROP_URL, _url);
        }
        _auth = getValue(PROP_AUTH);
        // A missing auth property defaults to password authentication. The equals test is
        // case-sensitive, so any other value, such as "PAT" or "password", takes the token branch
        // below.
        if (_auth == null) {
            _auth = AUTH_PASSWORD;
        }
        if (_auth.equals(AUTH_PASSWORD)) {
            _userName = getValue(PROP_USER_NAME);
            if (StringUtil.isEmpty(_userName)) {
                throw new ConnectionException(2004, PROP_USER_NAME, _userName);
            }
            _password = getValue(PROP_PASSWORD);
            if (StringUtil.isEmpty(_password)) {
                throw new ConnectionException(2004, PROP_PASSWORD, _password);
            }
        } else {
            _personalAccessTokenName = getValue(PROP_PERSONAL_ACCESS_TOKEN_NAME);
            if (StringUtil.isEmpty(_personalAccessTokenName)) {
                throw new ConnectionException(2004, PROP_PERSONAL_ACCESS_TOKEN_NAME, _personalAccessTokenName);
            }
            _personalAccessTokenSecret = getValue(PROP_PERSONAL_ACCESS_TOKEN_SECRET);
            if (StringUtil.isEmpty(_personalAccessTokenSecret)) {
                throw new ConnectionException(2004, PROP_PERSONAL_ACCESS_TOKEN_SECRET, _personalAccessTokenSecret);
            }
        }
        // Site ID is optional and may stay null.
        _siteId = getValue(PROP_SITE_ID);
        _apiVersion = getValue(PROP_API_VERSION);
        if (StringUtil.isEmpty(_apiVersion)) {
            throw new ConnectionException(2004, PROP_API_VERSION, _apiVersion);
        }
        // An absent timeout keeps the 60-second default. A non-numeric value such as "abc" raises
        // code 2004 instead of falling back. Zero and negative numbers are accepted as parsed.
        String timeout = getValue(PROP_TIMEOUT);
        if (timeout != null) {
            try {
                _timeout =  Integer.parseInt(timeout);
            } catch (NumberFormatException e) {
                throw new ConnectionException(2004, PROP_TIMEOUT, timeout);
            }
        }
        // Boolean.valueOf yields true only for "true" in any case, so an absent or other value
        // means no proxy.
        _useProxy = Boolean.valueOf(getValue(PROP_USE_PROXY));
    }

    public String getUrl() {
        return _url;
    }

    public String getAuth() {
        return _auth;
    }

    /**
     * Objects.equals tolerates a null auth, so before doInit both auth checks return false.
     */
    public boolean isAuthPassword() {
        return Objects.equals(_auth, AUTH_PASSWORD);
    }

    /**
     * True only for exactly PAT, whereas doInit validates token credentials for any value other
     * than PASSWORD.
     */
    public boolean isAuthPersonalAccessToken() {
        return Objects.equals(_auth, AUTH_PAT);
    }

    public String getUserName() {
        return _userName;
    }

    public String getPassword() {
        return _password;
    }

    public String getPersonalAccessTokenName() {
        return _personalAccessTokenName;
    }

    public String getPersonalAccessTokenSecret() {
        return _personalAccessTokenSecret;
    }

    public String getSiteId() {
        return _siteId;
    }

    public String getApiVersion() {
        return _apiVersion;
    }

    public int getTimeout() {
        return _timeout;
    }

    public boolean useProxy() {
        return _useProxy;
    }

    /**
     * Converts seconds to milliseconds; the default of 60 gives 60000. The int product overflows
     * above 2147483 seconds.
     */
    public int getMilliSecTimeout() {
        return _timeout * 1000;
    }

    @Override
    protected boolean isSupportProperty(String name, int type) {
        if (super.isSupportProperty(name, type)) {
            return true;
        }
        // Beyond what the base class allows, only property type 1 is accepted, and only for the
        // ten names listed.
        if (type != 1) {
            return false;
        }
        return (PROP_URL.equals(name) || PROP_AUTH.equals(name) || PROP_USER_NAME.equals(name)
                || PROP_PASSWORD.equals(name) || PROP_PERSONAL_ACCESS_TOKEN_NAME.equals(name)
                || PROP_PERSONAL_ACCESS_TOKEN_SECRET.equals(name)|| PROP_SITE_ID.equals(name)
                || PROP_API_VERSION.equals(name) || PROP_TIMEOUT.equals(name)
                || PROP_USE_PROXY.equals(name));
    }

    @Override
    protected boolean isEncrypt(String name) {
        // Only the token secret is forced to encryption here; every other name, the password
        // included, is left to the base class.
        if (PROP_PERSONAL_ACCESS_TOKEN_SECRET.equals(name)) {
            return true;
        }
        return super.isEncrypt(name);
    }
}
