/*
 * Wraps a JDBC connection for the connection framework by handing every lifecycle and transaction
 * call to an implementation chosen once in the constructor: an XA variant when the entry is marked
 * XA, otherwise a non-XA one. Auto-commit starts from a JVM-wide list of driver class names and
 * can be overridden per entry. open registers a cleanup action with a shared cleaner so the
 * implementation is closed even if close is never called; close runs that action at most once.
 * test opens the connection only when needed, reads DBMS and JDBC metadata, and closes again only
 * what it opened.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.connection.oauth.cdata.CDataOAuthUtil;
import com.pelvonia.asteria.connection.xa.XAResourceProvider;
import com.pelvonia.asteria.util.resource.ResourceCleaner;

import java.lang.ref.Cleaner;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;

import javax.transaction.xa.XAResource;

/**
 * RDB Connection 클래스<br/>
 * 데이터베이스에 대한 접속을 제공하는 <code>RDBConnection</code>의 구현 클래스
 *
 */
public class RDBConnection extends AbstractConnection implements XAResourceProvider {

	/** RDB 관련 접속객체 인터페이스 */
	interface ImplInterface {

		void open() throws ConnectionException;

		void close() throws ConnectionException;

		boolean isAlive();
		
		void init(ConnectionContext ctx) throws ConnectionException;

		void term(ConnectionContext ctx)
				throws ConnectionException;

		void commit(ConnectionContext ctx)
				throws ConnectionException;

		void rollback(ConnectionContext ctx)
				throws ConnectionException;
		
		void reset(ConnectionContext ctx) throws ConnectionException;
		
		void setAutoCommit(boolean value);

		java.sql.Connection getConnection();
		
		XAResource getXAResource();
		
	}

	/** 확장 구현객체 */
	private ImplInterface _impl;

	/** 드라이버 중에서 Auto Commit을 사용하도록 설정하는 드라이버명 목록 */
	private static HashSet<String> _autoCommitDriverSet = new HashSet<String>();
		
	static {
		// The property holds driver class names separated by semicolons, e.g. "a.Driver;b.Driver"
		// adds two entries; a driver gets auto-commit by default only when its class name matches
		// an entry exactly.
		String propAutoCommitDriver = System.getProperty("asteria.rdb.autocommit.driver");
		if (propAutoCommitDriver != null && propAutoCommitDriver.length() > 0) {
			for (String driver : propAutoCommitDriver.split(";")) {
				_autoCommitDriverSet.add(driver);
			}
		}
	}

	private Cleaner.Cleanable _cleanable = null;

	/**
	 * 생성자
	 * @param entry 접속정보 엔트리객체
	 */
	public RDBConnection(ConnectionEntry entry) {

		super(entry);

		if (entry.isXA()) { // XA 트랜잭션을 사용할 때
			_impl = new XARDBConnectionImpl(entry);
		} else {
			_impl = new NonXARDBConnectionImpl(entry);
		}

		// Sets the default from the driver list first, so that an explicit asteria_autocommit
		// parameter in the URL, applied next, always wins.
		_impl.setAutoCommit(_autoCommitDriverSet.contains(getDriverName()));

		if (((RDBConnectionEntry)entry).hasParameter(RDBConnectionEntry.PARAM_AUTOCOMMIT)) {
			_impl.setAutoCommit(Boolean.valueOf(((RDBConnectionEntry)entry).getParameter(RDBConnectionEntry.PARAM_AUTOCOMMIT)));
		}

	}

	@Override
	public boolean isAlive() {
		return _impl.isAlive();
	}

	@Override
	public void open() throws ConnectionException {
		_impl.open();
		// Registration happens only after a successful open, so a failed open leaves nothing for
		// close to clean.
		_cleanable = ResourceCleaner.getCleaner().register(this, createCloseAction(_impl));
	}
	
	/**
	 * Static and given only the implementation, because a cleaner action must not refer to the
	 * registered object; otherwise that object would stay reachable and never be cleaned.
	 */
	private static Runnable createCloseAction(final ImplInterface impl) {
		return () -> {
			try {
				impl.close();
			} catch (ConnectionException e) {
				// The Runnable cannot throw the checked ConnectionException, so it is wrapped here
				// and unwrapped again in close.
				throw new ResourceCleaner.CleanerException(e);
			}
		};
	}

	@Override
	public void close() throws ConnectionException {

		try {
			// Null when never opened or already closed, which makes a repeated close a no-op;
			// clean itself runs the action at most once.
			if (_cleanable != null) {
				_cleanable.clean();
				_cleanable = null;
			}
		} catch (ResourceCleaner.CleanerException e) {
			// The wrapped exception always comes from createCloseAction, so it is a
			// ConnectionException.
			throw (ConnectionException)e.getException();
		}

	}
	
	/**
	 * SQL 구성객체를 반환한다.
	 * @return SQL 구성객체
	 */
	public java.sql.Connection getConnection() {
		return _impl.getConnection();
	}
	
	@Override
	public XAResource getXAResource() {
		return _impl.getXAResource();
	}
	
	@Override
	public void init(ConnectionContext ctx) throws ConnectionException {
		_impl.init(ctx);
	}
	
	@Override
	public void term(ConnectionContext ctx) throws ConnectionException {
		_impl.term(ctx);
	}
	
	@Override
	public void commit(ConnectionContext ctx) throws ConnectionException {
		_impl.commit(ctx);
	}
	
	@Override
	public void rollback(ConnectionContext ctx) throws ConnectionException {
		_impl.rollback(ctx);
	}
		
	@Override
	public void reset(ConnectionContext ctx) throws ConnectionException {
		_impl.reset(ctx);
	}

	/**
	 * JDBC 드라이버 클래스명을 반환한다.
	 * @return JDBC 드라이버 클래스명
	 */
	public String getDriverName() {
		return ((RDBConnectionEntry)getEntry()).getDriver();
	}

	@Override
	public TestResult test() {

		// Remembers the prior state so the finally block closes only a connection this method
		// opened, leaving a caller's open connection alone.
		boolean bActive = isAlive();

		try {
			// open
			if (!bActive) {
				open();
			}
			
			RDBConnectionEntry entry = (RDBConnectionEntry)getEntry();
			// oauth
			if (CDataOAuthUtil.isOAuthEnabled(entry)) {
				CDataOAuthUtil.validateConnection(entry);
			}

			// get test data
			TestResult ret = new TestResult(true);

			JDBCInfo jdbc = new JDBCInfo(entry.getDriver(), entry.getURL());
			DatabaseMetaData meta = getConnection().getMetaData();

			ret.addParam(TestParam.DBMS_NAME, meta.getDatabaseProductName());
			ret.addParam(TestParam.DBMS_VERSION, meta.getDatabaseProductVersion());

			ret.addParam(TestParam.JDBC_NAME, meta.getDriverName());
			ret.addParam(TestParam.JDBC_VERSION, meta.getDriverVersion());
			ret.addParam(TestParam.JDBC_MAJOR_VERSION, Integer.toString(jdbc.getMajorVersion()));
			ret.addParam(TestParam.JDBC_MINOR_VERSION, Integer.toString(jdbc.getMinorVersion()));
			ret.addParam(TestParam.JDBC_URL, meta.getURL());

			return ret;

		} catch (SQLException | ConnectionException e) {
			// SQL and connection failures become a failed TestResult instead of propagating to the
			// caller.
			return new TestResult(e);
		} finally {
			if (isAlive() && !bActive) {
				try {
					close();
				} catch (ConnectionException e) {
					// ignore exception
				}
			}
		}

	}

	private class JDBCInfo {

		private String _driver;
		private String _url;

		public JDBCInfo(String driver, String url) {
			_driver = driver;
			_url = url;
		}

		/**
		 * JDBC의 Major 버전 정보를 반환한다.
		 * @return Major 버전 정보를 반환한다.
		 * @throws SQLException SQL 처리 예외
		 */
		public int getMajorVersion() throws SQLException {

			try {
				// Tries three sources in turn: instantiate the named driver class, then ask
				// DriverManager for a driver that accepts the URL, then fall back to metadata; any
				// exception in the first step, including a missing class, moves on to the second.
				Driver d = (Driver)Class.forName(_driver).getDeclaredConstructor().newInstance();
				return d.getMajorVersion();
			} catch (Exception e) {
				try {
					Driver d = DriverManager.getDriver(_url);
					return d.getMajorVersion();
				} catch (SQLException e1) {
					// This last fallback reports the database's major version, not the driver's.
					return getConnection().getMetaData().getDatabaseMajorVersion();
				}
			}

		}

		/**
		 * JDBC의 Minor 버전 정보를 반환한다.
		 * @return Minor 버전 정보를 반환한다.
		 * @throws SQLException SQL 처리 예외
		 */
		public int getMinorVersion() throws SQLException {

			try {
				Driver d = (Driver)Class.forName(_driver).getDeclaredConstructor().newInstance();
				return d.getMinorVersion();
			} catch (Exception e) {
				try {
					Driver d = DriverManager.getDriver(_url);
					return d.getMinorVersion();
				} catch (SQLException e1) {
					// As in getMajorVersion, this reports the database's minor version rather than
					// the driver's.
					return getConnection().getMetaData().getDatabaseMinorVersion();
				}
			}

		}

	}

	/**
	 * 지정된 설정이름으로 설정값이 존재하는지 확인한다.
	 *
	 * @param name 설정이름
	 * @return 설정의 존재 여부
	 */
	public boolean hasParameter(String name) {
		return ((RDBConnectionEntry)getEntry()).hasParameter(name);
	}

	/**
	 * 지정된 설정이름으로 설정값을 반환한다.
	 *
	 * @param name 설정이름
	 * @return 설정값
	 */
	public String getParameter(String name) {
		return ((RDBConnectionEntry)getEntry()).getParameter(name);
	}

	/**
	 * NVARCHAR 지원 여부를 반환한다.
	 *
	 * @return NVARCHAR 지원 여부
	 */
	public boolean supportNvarchar() {
		// parse stores only "true" or "false" here, so this is true only when the URL carried
		// asteria_nvarchar_support=true, in any letter case.
		if (hasParameter(RDBConnectionEntry.PARAM_NVARCHAR_SUPPORT)) {
			return Boolean.valueOf(getParameter(RDBConnectionEntry.PARAM_NVARCHAR_SUPPORT));
		}
		return false;
	}
}
