package com.pelvonia.asteria.connection.xa;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.sql.XADataSource;

/**
 * Maps driver names to factory instances, loaded from a properties resource whose keys are driver
 * names and whose values are factory class names.
 */
public class XADataSourceManager {
	
	private static final String DEFAULT_CONF_NAME = "FLOW_CONF_CONNECTIONS_XAFACTORY_PROPERTIES";
	
	private static XADataSourceManager _instance;

	
	/**
	 * Returns the shared manager, creating it on first use
	 */
	public static XADataSourceManager getInstance() throws IOException {
		// Created on first call; setInstance can replace it before or after that.
		if ( _instance == null ) {
			_instance = new XADataSourceManager( DEFAULT_CONF_NAME );
		}
		return _instance;
	}
	
	/**
	 * Replaces the shared manager
	 */
	public static void setInstance( XADataSourceManager manager ) {
		_instance = manager;
	}
	
	
	/** driver name -> factory instance */
	private Map<String,Object> _map = new HashMap<String,Object>();
	
	/** Creates the manager from the default resource (DEFAULT_CONF_NAME) */
	public XADataSourceManager() throws IOException {
		this( DEFAULT_CONF_NAME );
	}
	
	/**
	 * Creates the manager from the given resource
	 * @param  name  resource name
	 */
	XADataSourceManager( String name ) throws IOException {
		Properties props = new Properties();
		// try-with-resources closes the stream even when load or addProps fails; a read error
		// propagates out of the constructor.
		try ( InputStream is = ResourceManager.getInstance().getResourceStream( name, null ) ) {
			props.load( is );
			addProps( props );
		} catch ( ResourceNotFoundException e ) {
			throw new IOException( e.getMessage(), e );
		}
	}
	
	/**
	 * Creates the manager from a properties file; a missing or unreadable file leaves the manager
	 * without factories
	 * @param  file  properties file
	 */
	public XADataSourceManager( File file ) {
		Properties props = new Properties();
		try ( InputStream is = new FileInputStream( file ) ) {
			props.load( is );
		} catch ( IOException e ) {
			// no factories
		}
		addProps( props );
	}
	
	/** Instantiates a factory for each driver entry */
	private void addProps( Properties props ) {
		Iterator<Map.Entry<Object,Object>> it = props.entrySet().iterator();
		while ( it.hasNext() ) {
			Map.Entry<Object,Object> entry = it.next();
			String name  = (String)entry.getKey();
			String value = (String)entry.getValue();
			try {
				// A class that cannot be loaded or instantiated is printed and skipped, so the
				// other drivers still register; getFactoryCount shows how many did.
				Class<?> clazz = Class.forName(value);
				// Stored as Object; the cast to XADataSourceFactory happens only in
				// getXADataSource, so a class of the wrong type fails there with
				// ClassCastException.
				_map.put( name, clazz.getDeclaredConstructor().newInstance() );
			} catch ( NoClassDefFoundError | InstantiationException | IllegalAccessException | ClassNotFoundException |
					  NoSuchMethodException | InvocationTargetException | SecurityException | IllegalArgumentException e ) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the XADataSource for the entry, or null if no factory matches
	 * @param  entry  ConnectionEntry
	 * @return XADataSource
	 */
	public XADataSource getXADataSource( ConnectionEntry entry ) throws ConnectionException {
		XADataSourceFactory factory = null;
		// Only "RDBConnection" entries carry a driver name; every other type yields null.
		if ( entry.getConnectionType().equals("RDBConnection" ) ) {
			String driver = ((RDBConnectionEntry)entry).getDriver();
			factory = (XADataSourceFactory)_map.get( driver );
		}
		return factory == null ? null : factory.getXADataSource( entry );
	}
	
	/**
	 * Returns the number of registered factories
	 */
	public int getFactoryCount() {
		return _map.size();
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append( "XADataSourceManager:\n" ).append( _map );
		return buf.toString();
	}
}
