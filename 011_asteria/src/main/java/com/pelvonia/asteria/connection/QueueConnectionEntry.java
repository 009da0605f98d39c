/*
 * Holds queue connection settings read from the entry's properties in doInit: JNDI name, queue
 * connection factory, user name and password. The JNDI name and factory are required and must be
 * non-empty, or error 2001 names the missing property. User name and password get no default and
 * stay null when absent. isSupportProperty accepts these four keys for property type 1, in
 * addition to what the parent accepts.
 */
package com.pelvonia.asteria.connection;

public class QueueConnectionEntry extends ConnectionEntry {
// staticフィールド //////////////////////////////////////////////////////////
	public static final String TYPE = "QueueConnection";
	
	public static final String PROP_JNDI = "jndi";
	public static final String PROP_QUEUE_CONNECTION_FACTORY = "queueConnectionFactory";
	public static final String PROP_USERNAME = "username";
	public static final String PROP_PASSWORD = "password";

// メンバー変数 //////////////////////////////////////////////////////////////
	private String _jndiname = null;
	private String _queue_connection_factory = null;
	private String _username = null;
	private String _password = null;
	
	static final long serialVersionUID = -241173275329872802L;
// コンストラクタ ////////////////////////////////////////////////////////////
	public QueueConnectionEntry() { }
	public QueueConnectionEntry(String name) { super(TYPE, name); }

// メソッド //////////////////////////////////////////////////////////////////
	protected void doInit() throws ConnectionException {
		// All four values are read before any check, so the fields already hold this pass's values
		// when a check below throws.
		_jndiname = getValue(PROP_JNDI);
		_queue_connection_factory = getValue(PROP_QUEUE_CONNECTION_FACTORY);
		_username = getValue(PROP_USERNAME);
		_password = getValue(PROP_PASSWORD);
		
		if (_jndiname == null || _jndiname.length() == 0)
			throw new ConnectionException(2001, PROP_JNDI);
		if (_queue_connection_factory == null || _queue_connection_factory.length() == 0)
			throw new ConnectionException(2001, PROP_QUEUE_CONNECTION_FACTORY);
	}
// アクセッサ ////////////////////////////////////////////////////////////////
	public String getJNDIName() { return _jndiname; }
	public String getQueueConnectionFactory() { return _queue_connection_factory; }
	/**
	 * May return null, unlike the Notes entry, which replaces missing values with empty strings.
	 */
	public String getUsername() { return _username; }
	public String getPassword() { return _password; }
	
	/**
	 * The parent is asked first. The four queue keys count only when type is 1, and any other type
	 * returns false here.
	 */
	protected boolean isSupportProperty(String name, int type) {
		if (super.isSupportProperty(name, type))
			return true;
		
		if (type != 1) {
			return false;
		} else {
			if (PROP_JNDI.equals(name))
				return true;
			else if (PROP_QUEUE_CONNECTION_FACTORY.equals(name))
				return true;
			else if (PROP_USERNAME.equals(name))
				return true;
			else if (PROP_PASSWORD.equals(name))
				return true;
			else
				return false;
		}
	}
}
