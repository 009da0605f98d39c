/*
 * Wraps a JDBC connection described by an RDBConnectionEntry and passes every lifecycle and
 * transaction call to an inner implementation. That implementation is chosen once, in the
 * constructor: an XA variant when the entry is XA, otherwise a non-XA one. Auto-commit is set at
 * construction from a JVM-wide driver list, then from an optional per-entry parameter. test()
 * opens the connection if needed, reads database and driver metadata into a TestResult, and closes
 * the connection again only when it opened it itself.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.connection.xa.XAResourceProvider;

import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;

import javax.transaction.xa.XAResource;

public class RDBConnection extends AbstractConnection implements XAResourceProvider {
    private ImplInterface	_impl;
    /**
     * Driver class names whose connections default to auto-commit. The set is filled once from the
     * semicolon-separated system property asteria.rdb.autocommit.driver; when that property is
     * absent or empty, the set stays empty.
     */
    private static HashSet<String> _autoCommitDriverSet	= new HashSet<String>();
    static {
	String propAutoCommitDriver	= System.getProperty("asteria.rdb.autocommit.driver");
	if (propAutoCommitDriver != null && propAutoCommitDriver.length() > 0) {
	    for (String driver : propAutoCommitDriver.split(";"))
		_autoCommitDriverSet.add(driver);
	}
    }
    public RDBConnection(ConnectionEntry entry) {
	super(entry);
	if (entry.isXA())
	    _impl	= new XARDBConnectionImpl(entry);
	else
	    _impl	= new NonXARDBConnectionImpl(entry);
	// The driver list gives the default, and the entry's asteria_autocommit parameter, parsed from
	// the URL, overrides it when present. For example, a listed driver with
	// asteria_autocommit=false ends up with auto-commit off. The entry must be an
	// RDBConnectionEntry or the casts fail.
	_impl.setAutoCommit(_autoCommitDriverSet.contains(getDriverName()));
	if (((RDBConnectionEntry)entry).hasParameter(RDBConnectionEntry.PARAM_AUTOCOMMIT))
	    _impl.setAutoCommit(Boolean.valueOf(((RDBConnectionEntry)entry).getParameter(RDBConnectionEntry.PARAM_AUTOCOMMIT)));
    }

    public boolean isAlive() {
	return _impl.isAlive();
    }

    public void open() throws ConnectionException {
	_impl.open();
    }

    public void close() throws ConnectionException {
	_impl.close();
    }

    public java.sql.Connection getConnection() {
	return _impl.getConnection();
    }

    public XAResource getXAResource() {
	return _impl.getXAResource();
    }

    public void init(ConnectionContext context) throws ConnectionException {
	_impl.init(context);
    }
    public void term(ConnectionContext context) throws ConnectionException {
	_impl.term(context);
    }
    public void commit(ConnectionContext context) throws ConnectionException {
	_impl.commit(context);
    }
    public void rollback(ConnectionContext context) throws ConnectionException {
	_impl.rollback(context);
    }
    public void reset(ConnectionContext context) throws ConnectionException {
	_impl.reset(context);
    }
    public String getDriverName() {
	return ((RDBConnectionEntry)getEntry()).getDriver();
    }
    
    public TestResult test() {
        // Remembers whether the connection was already open, so the finally block closes it only
        // if this test opened it. If open() fails, isAlive() stays false and nothing is closed.
        boolean		bActive	= isAlive();
        try {
            if (!bActive)
        	open();
            
            RDBConnectionEntry	entry	= (RDBConnectionEntry) getEntry();
            TestResult			ret	= new TestResult(true);
            
            JDBCInfo	jdbc	= new JDBCInfo(entry.getDriver(), entry.getURL());
	    DatabaseMetaData	meta	= getConnection().getMetaData();
	    
	    ret.addParam(TestParam.DBMS_NAME, meta.getDatabaseProductName());
	    ret.addParam(TestParam.DBMS_VERSION, meta.getDatabaseProductVersion());
	    ret.addParam(TestParam.JDBC_NAME, meta.getDriverName());
	    ret.addParam(TestParam.JDBC_VERSION, meta.getDriverVersion());
	    // Driver versions come from JDBCInfo, which may instantiate the driver class; an
	    // SQLException from any metadata call becomes a failed TestResult.
	    ret.addParam(TestParam.JDBC_MAJOR_VERSION, Integer.toString(jdbc.getMajorVersion()));
	    ret.addParam(TestParam.JDBC_MINOR_VERSION, Integer.toString(jdbc.getMinorVersion()));
	    ret.addParam(TestParam.JDBC_URL, meta.getURL());
            
            return ret;
        } catch (SQLException e) {
            return new TestResult(e);
        } catch (ConnectionException e) {
            return new TestResult(e);
        } finally {
            if (isAlive() && !bActive) {
        	try {
                    close();
        	} catch (ConnectionException e) {
        	    // ignore
        	}
            }
        }
    }
    
    private class JDBCInfo {
	
	private String		_driver;
	private String		_url;
	
	public JDBCInfo(String driver, String url) {
	    _driver	= driver;
	    _url	= url;
	}

	/**
	 * Tries three sources in turn: a fresh instance of the configured driver class, then the
	 * driver DriverManager picks for the URL, and last the database major version from the open
	 * connection's metadata. Any exception in the first step moves on to the second; only an
	 * SQLException in the second moves on to the third.
	 */
	public int getMajorVersion()
	throws SQLException {
	    try {
		Driver	d	= (Driver) Class.forName(_driver).newInstance();
		
		return d.getMajorVersion();
	    } catch (Exception e) {
		try {
		    Driver	d	= DriverManager.getDriver(_url);
		    
		    return d.getMajorVersion();
		} catch (SQLException e1) {
		    return getConnection().getMetaData().getDatabaseMajorVersion();
		}
	    }
	}
	/**
	 * Same three-step fallback as getMajorVersion, for the minor version.
	 */
	public int getMinorVersion()
	throws SQLException {
	    try {
		Driver	d	= (Driver) Class.forName(_driver).newInstance();
		
		return d.getMinorVersion();
	    } catch (Exception e) {
		try {
		    Driver	d	= DriverManager.getDriver(_url);
		    
		    return d.getMinorVersion();
		} catch (SQLException e1) {
		    return getConnection().getMetaData().getDatabaseMinorVersion();
		}
	    }
	}

    }
    
    interface ImplInterface {
	public void open()
	throws ConnectionException;
	public void close()
	throws ConnectionException;
	public boolean isAlive();

	public void init(ConnectionContext context)
	throws ConnectionException;
	public void term(ConnectionContext context)
	throws ConnectionException;

	public void commit(ConnectionContext context)
	throws ConnectionException;
	public void rollback(ConnectionContext context)
	throws ConnectionException;
	public void reset(ConnectionContext context)
	throws ConnectionException;
	
	public void setAutoCommit(boolean autoCommit);
	
	public java.sql.Connection getConnection();
	public XAResource getXAResource();
    }
    
    public boolean hasParameter(String name) {
	return ((RDBConnectionEntry) getEntry()).hasParameter(name);
    }
    
    public String getParameter(String name) {
	return ((RDBConnectionEntry) getEntry()).getParameter(name);
    }
    
    /**
     * Returns false unless the entry carries asteria_nvarchar_support; parse stores only "true" or
     * "false" there, so Boolean.valueOf yields the matching flag.
     */
    public boolean supportNvarchar() {
	if (hasParameter(RDBConnectionEntry.PARAM_NVARCHAR_SUPPORT))
	    return Boolean.valueOf(getParameter(RDBConnectionEntry.PARAM_NVARCHAR_SUPPORT));
	
	return false;
    }
}
