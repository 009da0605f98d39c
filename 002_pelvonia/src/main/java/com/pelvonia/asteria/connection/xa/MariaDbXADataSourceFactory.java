package com.pelvonia.asteria.connection.xa;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.RDBConnectionEntry;

import java.util.Properties;

import javax.sql.XADataSource;

/**
 * Factory for the MariaDB driver's XA data source (org.mariadb.jdbc.MariaDbDataSource), configured
 * with URL, user and password.
 */
public class MariaDbXADataSourceFactory extends AbstractXADataSourceFactory {

	public MariaDbXADataSourceFactory() {
		super("org.mariadb.jdbc.MariaDbDataSource");
	}

	public XADataSource getXADataSource( ConnectionEntry entry ) throws ConnectionException {
		RDBConnectionEntry rdbEntry = (RDBConnectionEntry) entry;
		XADataSource dataSource = createXADataSource();
		Properties props = new PropertiesEx();
		// the bean properties of MariaDbDataSource: setUrl, setUser, setPassword
		props.setProperty( "url",      rdbEntry.getURL()      );
		props.setProperty( "user",     rdbEntry.getUserName() );
		props.setProperty( "password", rdbEntry.getPassword() );
		applyProperties( dataSource, props );
		return dataSource;
	}
}
