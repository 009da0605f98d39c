/*
 * Supplies XA data sources of class com.mysql.cj.jdbc.MysqlXADataSource, configured from the URL,
 * user name and password of a relational connection entry. Each call returns a newly built
 * instance.
 */
package com.pelvonia.asteria.connection.xa;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.RDBConnectionEntry;

import java.util.Properties;

import javax.sql.XADataSource;

public class MysqlCjXADataSourceFactory extends AbstractXADataSourceFactory {
	
	/**
	 * Creates Factory
	 */
	public MysqlCjXADataSourceFactory() {
		super("com.mysql.cj.jdbc.MysqlXADataSource");
	}
	
	
	/**
	 * Configures XADataSource for "MysqlXADataSource." (com.mysql.cj.jdbc.MysqlXADataSource)
	 * @param  entry  ConnectionEntry
	 * @return XADataSource
	 */
	public XADataSource getXADataSource( ConnectionEntry entry ) throws ConnectionException {
		// Only RDBConnectionEntry is accepted; any other entry type fails with ClassCastException
		// before a data source is built.
		RDBConnectionEntry rdbEntry = (RDBConnectionEntry) entry;
		XADataSource dataSource = createXADataSource();
		Properties props = new PropertiesEx();
		// Each key is passed to applyProperties as a bean property name of the data source.
		props.setProperty( "URL",      rdbEntry.getURL()      );
		props.setProperty( "User",     rdbEntry.getUserName() );
		props.setProperty( "Password", rdbEntry.getPassword() );
		applyProperties( dataSource, props );
		return dataSource;
	}
}
