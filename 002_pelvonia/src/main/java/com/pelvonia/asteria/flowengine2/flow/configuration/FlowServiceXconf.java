/*
 * Gives typed access to the flow service configuration properties through PropertyFile. The
 * properties are loaded either from the named resource CONF_NAME or from an explicit file. The
 * constants are the key names other code looks up, and getProperties selects the entries whose
 * keys share a prefix.
 */
package com.pelvonia.asteria.flowengine2.flow.configuration;

import com.pelvonia.asteria.util.xml.PropertyFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FlowServiceXconf extends PropertyFile {
	public static final String		CHECKPOINT_CONNECTION	= "CheckPointConnection";
	public static final String		CHECKPOINT_STORE_PATH	= "CheckPointStorePath";
	/**
	 * These are only key names; no default values are defined in this class.
	 */
	public static final String	CHECKPOINT_DEFAULT_MAX_RETRY_COUNT	=	"CheckPointDefaultMaxRetryCount";
	public static final String	CHECKPOINT_DEFAULT_RETRY_INTERVAL	=	"CheckPointDefaultRetryInterval";
	public static final String	CHECKPOINT_DEFAULT_MAX_TABLE_COUNT	=	"CheckPointDefaultMaxTableCount";	
	public static final String	XCONF_SERVICE_RETRY_INTERVAL		= "service.retry.interval";
	public static final String	XCONF_SERVICE_HEARTBEAT_MONITOR_TIMEOUT	= "service.heartbeat.monitor.timeout";
	
	public static final String 				CONF_NAME				= "FLOW_SERVICE_CONF_FLOWSERVICE_XCONF";
	
//#############################################################
// Constractor
//#############################################################
	/**
	 * Initialize properties with default flow service xconf file
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public FlowServiceXconf() throws FileNotFoundException, IOException {
		// Loads by resource name, as opposed to the File constructor below, which reads a specific
		// file.
		super(CONF_NAME);
	}

	/**
	 * Initialize properties with the given flow service xconf file
	 * @param file flowservice.xconf
	 * @throws IOException
	 */
	public FlowServiceXconf(File file) throws IOException {
		super(file);
	}
	
	/**
	 * Builds a new map on each call from the names returned by stringPropertyNames; for example,
	 * prefix "service." picks up service.retry.interval and service.heartbeat.monitor.timeout when
	 * both are set, and an empty prefix matches every key.
	 */
	public Map<String, String>	getProperties(String keyStartsWith) {
		Map<String, String> map = new HashMap<String, String>();
		for (String key : stringPropertyNames()) {
			if (key.startsWith(keyStartsWith)) {
				map.put(key, get(key));
			}
		}
		return map;
	}
	
}
