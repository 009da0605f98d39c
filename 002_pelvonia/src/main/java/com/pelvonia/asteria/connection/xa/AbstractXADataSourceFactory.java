/*
 * Builds XA data sources by reflection from a class name fixed at construction, then configures
 * them through bean-style property names. Subclasses call createXADataSource to get a fresh
 * instance and hand it, with a Properties set, to applyProperties.
 */
package com.pelvonia.asteria.connection.xa;

import com.pelvonia.asteria.connection.ConnectionException;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.sql.XADataSource;

import org.apache.log4j.config.PropertySetter;

public abstract class AbstractXADataSourceFactory implements XADataSourceFactory {
	
	/** DataSource's classname */
	private String _classname;


	/**
	 * Creates Factory
	 */
	public AbstractXADataSourceFactory(String classname) {
		_classname = classname;
	}
	
	/**
	 * Creates XADataSource
	 */
	protected XADataSource createXADataSource() throws ConnectionException {
		try {
			// Loads the named class and checks that it implements XADataSource; a class that does
			// not fails here with ClassCastException, which is reported as ConnectionException.
			// Each call builds a new instance through the public no-argument constructor.
			Class<? extends XADataSource> clazz = Class.forName(_classname).asSubclass(XADataSource.class);
			XADataSource dataSource = clazz.getDeclaredConstructor().newInstance();
			return dataSource;
		} catch (NoClassDefFoundError e) {
			throw new ConnectionException(e.toString());
		} catch ( ClassCastException | InstantiationException | IllegalAccessException | ClassNotFoundException | 
			      InvocationTargetException | NoSuchMethodException | SecurityException | IllegalArgumentException e) {
			throw new ConnectionException(e);
		}
	}
	
	/**
	 * Sets the given properties on the DataSource
	 */
	public void applyProperties(Object object, Properties props) {
		// Null or empty properties leave the object untouched, and no PropertySetter is built.
		if (props == null || props.size() == 0) {
			return;
		}
		PropertySetter setter = new PropertySetter(object);
		Iterator<Map.Entry<Object,Object>> it = props.entrySet().iterator();
		while ( it.hasNext() ) {
			Map.Entry<Object,Object> entry = it.next();
			// Keys and values are cast to String, so a non-String entry stops the loop after the
			// earlier entries were already applied.
			String key   = (String) entry.getKey();
			String value = (String) entry.getValue();
			setter.setProperty( key, value );
		}
	}
}
