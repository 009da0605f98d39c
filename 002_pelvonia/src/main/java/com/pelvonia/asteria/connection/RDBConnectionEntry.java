/*
 * Reads and validates RDB connection settings during doInit and keeps them in fields for
 * RDBConnection. The configured URL is passed through parse, which removes the asteria_*
 * pseudo-parameters from the semicolon-separated URL and stores them in a parameter map that
 * hasParameter and getParameter expose. XA is switched on only when XADataSourceManager yields a
 * data source, which is then cached. The entry also tracks a CData OAuth settings file: onChanging
 * records its path before a change, and onChange and onRemove delete that file.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.connection.xa.XADataSourceManager;
import com.pelvonia.asteria.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.sql.XADataSource;

/**
 * RDB 접속객체 정보 엔트리
 *
 */
public class RDBConnectionEntry extends ConnectionEntry {

	/** 접속객체 구분 문자열(RDBConnection) */
	public static final String TYPE = "RDBConnection";

	/** 데이터베이스타입 설정 ID */
	public static final String PROP_DATABASETYPE = "databasetype";
	/** JDBC 드라이버명 설정 ID */
	public static final String PROP_DRIVER = "driver";
	/** JDBC URL 설정 ID */
	public static final String PROP_URL = "url";
	/** 데이터베이스 사용자명 설정 ID */
	public static final String PROP_USERNAME = "username";
	/** 데이터베이스 비밀번호 설정 ID */
	public static final String PROP_PASSWORD = "password";
	/** 커넥션 풀 설정 ID */
	public static final String PROP_POOL = "pool";
	/** 스키마명 설정 ID */
	public static final String PROP_USE_SCHEMATA = "useSchemata";
	/** XA 사용 설정 ID */
	public static final String PROP_XA = "xa";
	/** ResultSet Updatable 설정 ID */
	public static final String PARAM_RESULTSET_UPDATABLE = "asteria_resultset_updatable";
	/** ResultSet Scrollable 설정 ID */
	public static final String PARAM_RESULTSET_SCROLLABLE = "asteria_resultset_scrollable";
	/** Auto Commit 설정 ID */
	public static final String PARAM_AUTOCOMMIT = "asteria_autocommit";
	/** NVARCHAR 지원 설정 ID */
	public static final String PARAM_NVARCHAR_SUPPORT = "asteria_nvarchar_support";
	/** ResultSet Updatable 설정 허용값(CONCUR_READ_ONLY) */
	public static final String CONCUR_READ_ONLY = "CONCUR_READ_ONLY";
	/** ResultSet Updatable 설정 허용값(CONCUR_UPDATABLE) */
	public static final String CONCUR_UPDATABLE = "CONCUR_UPDATABLE";
	/** ResultSet Scrollable 설정 허용값(TYPE_SCROLL_INSENSITIVE) */
	public static final String TYPE_SCROLL_INSENSITIVE = "TYPE_SCROLL_INSENSITIVE";
	/** ResultSet Scrollable 설정 허용값(TYPE_SCROLL_SENSITIVE) */
	public static final String TYPE_SCROLL_SENSITIVE = "TYPE_SCROLL_SENSITIVE";
	/** ResultSet Scrollable 설정 허용값(TYPE_FORWARD_ONLY) */
	public static final String TYPE_FORWARD_ONLY = "TYPE_FORWARD_ONLY";

	/** cdata oauth로 동작할 경우 oauthSettingFile 설정 정보 */
	private static final String PROP_CDATA_CONNECTION_OAUTH_SETTINGS_LOCATION = "OAuthSettingsLocation";

	/** 삭제할 cdata oauth 접속정보 파일 경로 */
	private String _cdataOauthRemoveFilePath = null;

	/** 데이터베이스타입 */
	private String _type;
	/** JDBC 드라이버명 */
	private String _driver;
	/** JDBC URL */
	private String _url;
	/** 데이터베이스 사용자명 */
	private String _username;
	/** 데이터베이스 비밀번호 */
	private String _password;
	/** 스키마명 */
	private String _useSchemata;

	/** XA 트랜잭션 사용시 사용되는 <code>XADataSource</code> */
	private transient XADataSource _xds = null;

	/** 데이터베이스 설정 목록 */
	private Map<String, String> _parameters = null;

	static final long serialVersionUID = 1753227447924762980L;

	/**
	 * 생성자
	 */
	public RDBConnectionEntry() {
		super();
	}

	/**
	 * 생성자
	 * @param name 접속객체명
	 */
	public RDBConnectionEntry(String name) {
		super(TYPE, name);
	}

	protected RDBConnectionEntry(String type, String name) {
		super(type, name);
	}

	@Override
	protected void doInit() throws ConnectionException {

		_type = getValue(PROP_DATABASETYPE);
		_driver = getValue(PROP_DRIVER);
		// Cleared before parse so that parameters from an earlier init do not survive; parse
		// refills the map from the current URL.
		_parameters = null;
		_url = parse(getValue(PROP_URL));
		_username = getValue(PROP_USERNAME);
		if (_username == null) {
			_username = "";
		}
		_password = getValue(PROP_PASSWORD);
		if (_password == null) {
			_password = "";
		}
		_useSchemata = getValue(PROP_USE_SCHEMATA);

		String pool = getValue(PROP_POOL);
		// Pooling defaults to on when the value is missing or empty; any other value except "true"
		// in any case, such as "false" or "no", turns it off.
		setPool(pool == null || pool.length() == 0 || pool.equalsIgnoreCase("true"));

		// Both are reset so that a re-init without xa=true leaves no XA state behind, and a new
		// lookup is forced.
		_xds = null;
		setXA(false);
		String xa = getValue(PROP_XA);
		if (xa != null && xa.equalsIgnoreCase("true")) {
			XADataSource xds = getXADataSource();
			if (xds == null) {

				// XA was requested but no data source is available, so init fails and reports the
				// driver name.
				throw new ConnectionException(2007, _driver);
			}

			setXA(true);
		}

		// Class.forName
		if (_driver == null || _driver.length() == 0) {
			throw new ConnectionException(2001, PROP_DRIVER);
		}
		try {
			// A driver class that cannot be found is only logged as a warning; init still
			// succeeds.
			Class.forName(_driver);
		} catch (ClassNotFoundException e) {
			ConnectionManager.getLogger().warn(2005, _driver);
		}

		// URL
		if (_url == null || _url.length() == 0) {
			throw new ConnectionException(2001, PROP_URL);
		}

	}
	
	/**
	 * 데이터베이스타입을 반환한다.
	 * @return 데이터베이스타입
	 */
	public String getType() {
		return _type;
	}
	
	/**
	 * JDBC 드라이버명을 반환한다.
	 * @return JDBC 드라이버명
	 */
	public String getDriver() {
		return _driver;
	}
	
	/**
	 * JDBC URL을 반환한다.
	 * @return JDBC URL
	 */
	public String getURL() {
		return _url;
	}

	/**
	 * Returns the URL as configured, still containing any asteria_* tokens, unlike getURL, which
	 * returns the parsed form.
	 */
	public String getURLValue() {
		return getValue(PROP_URL);
	}

	/**
	 * 데이터베이스 사용자명을 반환한다.
	 * @return 데이터베이스 사용자명
	 */
	public String getUserName() {
		return _username;
	}

	/**
	 * 데이터베이스 비밀번호를 반환한다.
	 * @return 데이터베이스 비밀번호
	 */
	public String getPassword() {
		return _password;
	}

	/**
	 * 스키마명를 반환한다.
	 * @return 스키마명
	 */
	public String getUseSchemata() {
		return _useSchemata;
	}

	@Override
	protected boolean isSupportProperty(String name, int type) {
		
		if (super.isSupportProperty(name, type)) {
			return true;
		}

		if (type != 1) {
			return false;
		}
		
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
	 * Synchronized and cached: once found, the data source is reused. A null result is not cached
	 * and is looked up again on the next call; an IOException is wrapped in ConnectionException.
	 */
	protected synchronized XADataSource getXADataSource() throws ConnectionException {

		if (_xds != null) {
			return _xds;
		}

		try {
			XADataSourceManager man = XADataSourceManager.getInstance();
			_xds = (man == null) ? null : man.getXADataSource(this);
			return _xds;
		} catch (IOException e) {
			throw new ConnectionException(e);
		}

	}

	protected String parse(String source) {

		if (source == null) {
			return null;
		}

		StringTokenizer token = new StringTokenizer(source, ";");
		StringBuilder jdbcURL = new StringBuilder(source.length());
		while (token.hasMoreTokens()) {

			String tk = token.nextToken();
			// Matching is by prefix, and the value is whatever follows the first '='. A matched
			// token is always dropped from the URL, even when its value is not one of the allowed
			// ones, and in that case nothing is stored.
			if (tk.startsWith(PARAM_RESULTSET_UPDATABLE)) {
				int idx = tk.indexOf('=');
				if (idx != -1 && tk.length() > idx + 1) {
					String value = tk.substring(idx + 1);
					if (CONCUR_READ_ONLY.equalsIgnoreCase(value)) {
						setParameter(PARAM_RESULTSET_UPDATABLE, CONCUR_READ_ONLY);
					} else if (CONCUR_UPDATABLE.equalsIgnoreCase(value)) {
						setParameter(PARAM_RESULTSET_UPDATABLE, CONCUR_UPDATABLE);
					}
				}
			} else if (tk.startsWith(PARAM_RESULTSET_SCROLLABLE)) {
				int idx = tk.indexOf('=');
				if (idx != -1 && tk.length() > idx + 1) {
					String value = tk.substring(idx + 1);
					if (value.equalsIgnoreCase(TYPE_SCROLL_INSENSITIVE)) {
						setParameter(PARAM_RESULTSET_SCROLLABLE, TYPE_SCROLL_INSENSITIVE);
					} else if (value.equalsIgnoreCase(TYPE_SCROLL_SENSITIVE)) {
						setParameter(PARAM_RESULTSET_SCROLLABLE, TYPE_SCROLL_SENSITIVE);
					} else if (value.equalsIgnoreCase(TYPE_FORWARD_ONLY)) {
						setParameter(PARAM_RESULTSET_SCROLLABLE, TYPE_FORWARD_ONLY);
					}
				}
			} else if (tk.startsWith(PARAM_AUTOCOMMIT)) {
				int idx = tk.indexOf('=');
				if (idx != -1 && tk.length() > idx + 1) {
					String value = tk.substring(idx + 1);
					if (value.equalsIgnoreCase(Boolean.TRUE.toString())) {
						setParameter(PARAM_AUTOCOMMIT, Boolean.TRUE.toString());
					} else if (value.equalsIgnoreCase(Boolean.FALSE.toString())) {
						setParameter(PARAM_AUTOCOMMIT, Boolean.FALSE.toString());
					}
				}
			} else if (tk.startsWith(PARAM_NVARCHAR_SUPPORT)) {
				int idx = tk.indexOf('=');
				if (idx != -1 && tk.length() > idx + 1) {
					String value = tk.substring(idx + 1);
					if (value.equalsIgnoreCase(Boolean.TRUE.toString())) {
						setParameter(PARAM_NVARCHAR_SUPPORT, Boolean.TRUE.toString());
					} else if (value.equalsIgnoreCase(Boolean.FALSE.toString())) {
						setParameter(PARAM_NVARCHAR_SUPPORT, Boolean.FALSE.toString());
					}
				}
			} else {
				if (jdbcURL.length() > 0) {
					jdbcURL.append(';');
				}
				jdbcURL.append(tk);
			}

		}

		// Restores a trailing semicolon, since the tokenizer drops it and some drivers may expect
		// it.
		if (source.endsWith(";")) {
			jdbcURL.append(';');
		}
		return jdbcURL.toString();
	}

	/**
	 * The map is created on first use; a URL without asteria_* tokens leaves it null, which
	 * hasParameter and getParameter handle.
	 */
	void setParameter(String nm, String value) {
		if (_parameters == null) {
			_parameters = new HashMap<String, String>();
		}
		_parameters.put(nm, value);
	}

	public boolean hasParameter(String name) {
		if (_parameters == null) return false;
		return _parameters.containsKey(name);
	}

	public String getParameter(String name) {
		if (_parameters == null) return null;
		return _parameters.get(name);
	}
	
	/**
	 * 변경 전 cdata oauth 접속정보 파일 경로를 보관한다.
	 */
	@Override
	public void onChanging() {
		// Captures the old path before the settings change, so that onChange deletes the old file
		// rather than one at the new location.
		_cdataOauthRemoveFilePath = getCdataOauthSettingsPath();
	}

	/**
	 * 변경시 기존 cdata oauth 접속정보 파일을 삭제한다.
	 */
	@Override
	public void onChange() {
		// 변경시에는 기존 oauth 접속정보 삭제
		onRemove();
	}
	
	/**
	 * cdata oauth 접속정보 파일을 삭제한다.
	 */
	@Override
	public void onRemove() {
		// Without a prior onChanging call, the path is worked out from the current settings.
		if (_cdataOauthRemoveFilePath == null) {
			_cdataOauthRemoveFilePath = getCdataOauthSettingsPath();
		}
		
		if (StringUtil.isEmpty(_cdataOauthRemoveFilePath)) {
			return;
		}

		File f = new File(_cdataOauthRemoveFilePath);
		
		// A missing file is not an error, and a failed delete is printed and ignored, so removing
		// the entry never fails here.
		if (f.exists() == false) {
			return;
		}

		try {
			Files.delete(f.toPath());
		} catch (IOException e) {
			// 내부용 로그 출력 후 계속 진행
			e.printStackTrace();
		}
	}

	public String getCdataOauthSettingsPath() {
		// The path is resolved in order: the explicit OAuthSettingsLocation value; a field named
		// _options declared on the runtime class, read by reflection, with any failure swallowed;
		// then a default in the owner's directory. The result can be null.
		String path = this.getValue(PROP_CDATA_CONNECTION_OAUTH_SETTINGS_LOCATION);
		if (!StringUtil.isEmpty(path)) {
			return path;
		}
		
		try {
			Class clazz = this.getClass();
			Field f = clazz.getDeclaredField("_options");
			f.setAccessible(true);
			Map<String, String> options = (Map)f.get(this);
			path = options.get(PROP_CDATA_CONNECTION_OAUTH_SETTINGS_LOCATION);
		} catch (Exception e) {
		}
		
		if (!StringUtil.isEmpty(path)) {
			return path;
		}
		
		if (this.getOwner() != null && this.getOwner().getDir() != null) {
			String dir = this.getOwner().getDir().getAbsolutePath();
			// For example, type RDBConnection and name "crm" give
			// "<dir>/OAuthSettings_RDBConnection_crm.txt".
			path = dir + "/OAuthSettings_" + this.getConnectionType() + "_" + this.getName() + ".txt";
		}
		
		return path;
	}
	
	/**
	 * 삭제할 cdata oauth 접속정보 파일 경로를 설정한다.
	 */
	public void setCdataOauthSettingsPath(String path) {
		// Overrides the path that the next onRemove will delete, and takes precedence over the
		// value onRemove would otherwise work out itself.
		_cdataOauthRemoveFilePath = path;
	}
}
