/*
 * Holds the settings of a relational database connection: driver, URL, credentials, schema
 * setting, pool flag and XA flag. doInit reads them from the entry's property values and uses
 * parse to move asteria_ options out of the URL into a parameter map. It rejects a missing driver,
 * a missing URL, or an XA entry with no XA data source. RDBConnection reads the parameter map
 * through hasParameter and getParameter to set auto-commit and NVARCHAR support.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.connection.xa.XADataSourceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.sql.XADataSource;

public class RDBConnectionEntry extends ConnectionEntry {
    /** Connection type */
    public static final String	TYPE	= "RDBConnection";
    
    /** Database type property name */
    public static final String	PROP_DATABASETYPE	= "databasetype";
    /** JDBC driver property name */
    public static final String	PROP_DRIVER		= "driver";
    /** JDBC URL property name */
    public static final String	PROP_URL		= "url";
    /** User name property name */
    public static final String	PROP_USERNAME		= "username";
    /** Password property name */
    public static final String	PROP_PASSWORD		= "password";
    /** Pool property name */
    public static final String	PROP_POOL		= "pool";
    /** Use schemata property name */
    public static final String	PROP_USE_SCHEMATA	= "useSchemata";
    /** XA property name */
    public static final String	PROP_XA			= "xa";

    public static final String	PARAM_RESULTSET_UPDATABLE	= "asteria_resultset_updatable";
    public static final String	PARAM_RESULTSET_SCROLLABLE	= "asteria_resultset_scrollable";
    public static final String	PARAM_AUTOCOMMIT		= "asteria_autocommit";
    public static final String	PARAM_NVARCHAR_SUPPORT          = "asteria_nvarchar_support";
    
    public static final String	CONCUR_READ_ONLY		= "CONCUR_READ_ONLY";
    public static final String	CONCUR_UPDATABLE		= "CONCUR_UPDATABLE";
    public static final String	TYPE_SCROLL_INSENSITIVE		= "TYPE_SCROLL_INSENSITIVE";
    public static final String	TYPE_SCROLL_SENSITIVE		= "TYPE_SCROLL_SENSITIVE";
    public static final String	TYPE_FORWARD_ONLY		= "TYPE_FORWARD_ONLY";
    
    // fields for private
    
    private String		_type;
    private String		_driver;
    private String		_url;
    private String		_username;
    private String		_password;
    private String		_useSchemata;
    /**
     * Cached XA data source; it is transient, so after deserialization it is null and
     * getXADataSource looks it up again.
     */
    private transient XADataSource
    				_xds	= null;
    /**
     * Options taken from the URL by parse; null until the first one is stored, and the accessors
     * treat null as empty.
     */
    private Map<String, String> _parameters	= null;

    static final long serialVersionUID = 1753227447924762980L;

    /**
     * Constructs an empty <code>RDBConnectionEntry</code> object.
     */
    public RDBConnectionEntry() {
    }
    
    /**
     * Constructs an <code>RDBConnectionEntry</code> object with its name.
     * 
     * @param name
     *            The database connection entry name.
     */
    public RDBConnectionEntry(String name) {
	super(TYPE, name);
    }

    /**
     * Initializes the database connection entry. Reads database type, driver,
     * URL, user name, password, schemata, pool and XA properties, and checks
     * the driver and URL.
     */
    protected void doInit()
    throws ConnectionException {
	_type		= getValue(PROP_DATABASETYPE);
	_driver		= getValue(PROP_DRIVER);
	// Cleared before parsing so that options from an earlier init do not survive a re-init; parse
	// then refills it from the current URL.
	_parameters	= null;
	_url		= parse(getValue(PROP_URL));
	_username	= getValue(PROP_USERNAME);
	// An absent user name or password becomes an empty string, so after doInit these getters do
	// not return null.
	if (_username == null)
	    _username	= "";
	_password	= getValue(PROP_PASSWORD);
	if (_password == null)
	    _password	= "";
	_useSchemata	= getValue(PROP_USE_SCHEMATA);
	
	String	pool	= getValue(PROP_POOL);
	// Pooling defaults to on: an absent value, an empty value or "true" in any case gives true,
	// and any other value, such as "false" or "no", gives false.
	setPool(pool == null || pool.length() == 0 || pool.equalsIgnoreCase("true"));

	// XA is switched off first and turned on only once a data source is found; this lookup runs
	// before the driver and URL checks below.
	_xds		= null;
	setXA(false);
	String	xa	= getValue(PROP_XA);
	if (xa != null && xa.equalsIgnoreCase("true")) {
	    XADataSource xds = getXADataSource();
	    if (xds == null)
		throw new ConnectionException(2007, _driver);
	    setXA(true);
	}

	if (_driver == null || _driver.length() == 0)
	    throw new ConnectionException(2001, PROP_DRIVER);
	
	// A driver class that cannot be loaded is only logged as a warning, and init carries on.
	try {
	    Class.forName(_driver);
	} catch (ClassNotFoundException e) {
	    ConnectionManager.getLogger().warn(2005, _driver);
	}
	
	// Checked on the parsed URL, so a URL made only of asteria_ options, such as
	// "asteria_autocommit=true", leaves an empty string and fails here.
	if (_url == null || _url.length() == 0)
	    throw new ConnectionException(2001, PROP_URL);
    }

    /**
     * Gets database type in RDB connection entry.
     * 
     * @return Database type in RDB connection entry.
     */
    public String getType() {
	return _type;
    }

    /**
     * Gets JDBC driver in RDB connection entry.
     * 
     * @return JDBC driver in RDB connection entry.
     */
    public String getDriver() {
	return _driver;
    }

    /**
     * Gets JDBC URL in RDB connection entry.
     * 
     * @return JDBC URL in RDB connection entry.
     */
    public String getURL() {
	return _url;
    }

    /**
     * Returns the raw property value with its asteria_ options still in it, unlike getURL, which
     * returns the parsed form.
     */
    public String getURLValue() {
	return getValue(PROP_URL);
    }

    /**
     * Gets user name in RDB connection entry.
     * 
     * @return User name in RDB connection entry.
     */
    public String getUserName() {
	return _username;
    }

    /**
     * Gets password in RDB connection entry.
     * 
     * @return Password in RDB connection entry.
     */
    public String getPassword() {
	return _password;
    }

    public String getUseSchemata() {
	return _useSchemata;
    }

    /**
     * Besides what the superclass accepts, the eight PROP_ names are supported, and only for
     * property type 1.
     */
    protected boolean isSupportProperty(String name, int type) {
	if (super.isSupportProperty(name, type)) return true;
	if (type != 1) return false;
	return PROP_DATABASETYPE.equals(name)
		|| PROP_DRIVER.equals(name)
		|| PROP_URL.equals(name)
		|| PROP_USERNAME.equals(name)
		|| PROP_PASSWORD.equals(name)
		|| PROP_USE_SCHEMATA.equals(name)
		|| PROP_POOL.equals(name)
		|| PROP_XA.equals(name);
    }
    
    /**
     * Synchronized lazy lookup through XADataSourceManager; a null result is not cached, so later
     * calls ask the manager again.
     */
    protected synchronized XADataSource getXADataSource() throws ConnectionException {
	if (_xds != null)
	    return _xds;
	
	XADataSourceManager man = XADataSourceManager.getInstance();
	_xds = (man == null) ? null : man.getXADataSource(this);
	
	return _xds;
    }

    protected String parse(String source) {
	if (source == null)
	    return null;
	
	StringTokenizer	token	= new StringTokenizer(source, ";");
	StringBuilder	jdbcURL	= new StringBuilder(source.length());
	
	while (token.hasMoreTokens()) {
	    String	tk	= token.nextToken();
	    // Options are matched by prefix and take the value after the first '='. A matching token
	    // is always removed from the URL; when its value is empty or not one of the allowed words,
	    // no parameter is stored.
	    if (tk.startsWith(PARAM_RESULTSET_UPDATABLE)) {
		int idx	= tk.indexOf('=');
		if (idx != -1 && tk.length() > (idx+1)) {
		    String	value	= tk.substring(idx + 1);
		    // Stored in the constant's upper-case form, whatever case was written.
		    if (CONCUR_READ_ONLY.equalsIgnoreCase(value))
			setParameter(PARAM_RESULTSET_UPDATABLE, CONCUR_READ_ONLY);
		    else if (CONCUR_UPDATABLE.equalsIgnoreCase(value))
			setParameter(PARAM_RESULTSET_UPDATABLE, CONCUR_UPDATABLE);
		}
	    } else if (tk.startsWith(PARAM_RESULTSET_SCROLLABLE)) {
		int idx	= tk.indexOf('=');
		if (idx != -1 && tk.length() > (idx+1)) {
		    String	value	= tk.substring(idx + 1);
		    if (value.equalsIgnoreCase(TYPE_SCROLL_INSENSITIVE))
			setParameter(PARAM_RESULTSET_SCROLLABLE, TYPE_SCROLL_INSENSITIVE);
		    else if (value.equalsIgnoreCase(TYPE_SCROLL_SENSITIVE))
			setParameter(PARAM_RESULTSET_SCROLLABLE, TYPE_SCROLL_SENSITIVE);
		    else if (value.equalsIgnoreCase(TYPE_FORWARD_ONLY))
			setParameter(PARAM_RESULTSET_SCROLLABLE, TYPE_FORWARD_ONLY);
		}
	    } else if (tk.startsWith(PARAM_AUTOCOMMIT)) {
		int idx	= tk.indexOf('=');
		if (idx != -1 && tk.length() > (idx+1)) {
		    String	value	= tk.substring(idx + 1);
		    // Compared without regard to case and stored as lower-case "true" or "false".
		    if (value.equalsIgnoreCase(Boolean.TRUE.toString()))
			setParameter(PARAM_AUTOCOMMIT, Boolean.TRUE.toString());
		    else if (value.equalsIgnoreCase(Boolean.FALSE.toString()))
			setParameter(PARAM_AUTOCOMMIT, Boolean.FALSE.toString());
		}
	    } else if (tk.startsWith(PARAM_NVARCHAR_SUPPORT)) {
		int idx = tk.indexOf('=');
		if (idx != -1 && tk.length() > (idx + 1)) {
		    String value = tk.substring(idx + 1);
		    if (value.equalsIgnoreCase(Boolean.TRUE.toString()))
			setParameter(PARAM_NVARCHAR_SUPPORT, Boolean.TRUE.toString());
		    else if (value.equalsIgnoreCase(Boolean.FALSE.toString()))
			setParameter(PARAM_NVARCHAR_SUPPORT, Boolean.FALSE.toString());
		}
	    } else {
		if (jdbcURL.length() > 0)
		    jdbcURL.append(';');
		jdbcURL.append(tk);
	    }
	}
	// The tokenizer alone would lose a trailing semicolon, so one in the source is added back.
	if (source.endsWith(";"))
	    jdbcURL.append(';');
	return jdbcURL.toString();
    }
    /**
     * A later option of the same name replaces an earlier one.
     */
    void setParameter(String nm, String value) {
	if (_parameters == null)
	    _parameters	= new HashMap<String, String>();
	_parameters.put(nm, value);
    }
    
    /**
     * Before any option has been stored, the map is null and every name counts as absent.
     */
    public boolean hasParameter(String name) {
	if (_parameters == null)
	    return false;
	return _parameters.containsKey(name);
    }
    
    public String getParameter(String name) {
	if (_parameters == null)
	    return null;
	return _parameters.get(name);
    }

}
