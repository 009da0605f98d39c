/*
 * Singleton lookup of settings read once, when the class is initialised, from a properties
 * resource on the classpath. If loading fails with an IOException, the stack trace is printed and
 * lookups run against an empty set.
 */
package com.pelvonia.asteria.mc2.servlet;

import java.io.IOException;
import java.util.Properties;

public class ControllerManager {
	private static final String RESOURCE_FILE_NAME = "/com/pelvonia/asteria/mc2/resource/controller.properties";

	private static final ControllerManager _instance = new ControllerManager();
	private Properties _conf = new Properties();
	
	private ControllerManager() {
		try {
			_conf.load(getClass().getResourceAsStream(RESOURCE_FILE_NAME));
		} catch (IOException e) {
			// fatal severe error with properties.
			e.printStackTrace();
		}
	}
	
	public static ControllerManager getInstance() {
		return _instance;
	}

	public boolean containsKey(String key) {
		// Properties rejects null keys, so a null key is answered with false instead of throwing.
		if (key == null) {
			return false;
		}
		return _conf.containsKey(key);
	}

	public String getValue(String key) {
		return _conf.getProperty(key);
	}

}
