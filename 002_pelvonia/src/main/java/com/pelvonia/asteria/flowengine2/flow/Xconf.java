package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.iframework.res.ResourceManager;

import java.io.InputStream;
import java.util.Properties;

/**
 * Holds an in-memory copy of the flow service xconf. add and remove only change this copy until
 * save is called.
 */
public class Xconf {
	public static final String		CHECKPOINT_CONNECTION	= "CheckPointConnection";
	public static final String		CHECKPOINT_STORE_PATH	= "CheckPointStorePath";
	
	private static Object lock							= new Object();
	private static final String		FILE_ENCODING			= "UTF-8";
	
	private static final String		CONF_NAME				= "FLOW_SERVICE_CONF_FLOWSERVICE_XCONF";
	
	private Properties			_props					= null;
//#############################################################
// Constractor
//#############################################################
	/**
	 * Initialize properties with default service xconf file
	 * @throws Exception
	 */
	public Xconf() throws Exception {
		init();
	}
	
	/**
	 * Initialize properties with default service xconf file; the argument is not used
	 * @param serviceId
	 * @throws Exception
	 */
	public Xconf(String	serviceId) throws Exception {
		init();
	}
	
	private void init() throws Exception {
		_props			= new Properties();
		// try-with-resources closes the stream even when loadFromXML throws. The exception then
		// leaves the constructor, so no instance is created.
		try (InputStream is = ResourceManager.getInstance().getResourceStream(CONF_NAME, null)) {
			_props.loadFromXML(is);
		}
	}
	
//#############################################################
// Get data
//#############################################################
	/**
	 * Get the value of specific key
	 * @param key
	 * @return value of specific key
	 * @throws Exception
	 */
	public String get(String key) throws Exception {
		return _props != null ? _props.getProperty(key) : null;
	}
	
//#############################################################
// Change data
//#############################################################
	/**
	 * Remove specific key and value pair from properties
	 * <br>
	 * If there are no value for specific key, nothing happened.
	 * @param key
	 */
	public void remove(String key) throws Exception {
		// The containsKey check only skips the call; removing an absent key would also change
		// nothing.
		if(_props != null && _props.containsKey(key)) {
			_props.remove(key);
		}
	}
	
	/**
	 * Add specific key and value pair to properties.<br>
	 * If duplicate key exist, value will be replaced
	 * @param key
	 * @param value
	 */
	public void add(String key, String value) throws Exception {
		if(_props != null) {
			_props.setProperty(key, value);
		}
	}
	
	public void save() throws Exception {
		// The lock is static, so saves from all instances run one at a time. get, add and remove
		// do not take it.
		synchronized(lock) {
			ResourceManager.getInstance().writeXmlToDeployFile(CONF_NAME, _props, null, FILE_ENCODING);
		}
	}
}
