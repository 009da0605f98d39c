/*
 * Loads the updater's `execute` and `type` settings from boot/bin/updater.properties under a given
 * folder, lets callers change them, and writes them back. The constructor reads the file at once;
 * when the file is absent, the defaults `all` and `version` remain. `execute` may be a
 * comma-separated list, which is split into `_executeValues` for `isExecuteUpdate`.
 */
package com.pelvonia.asteria.mc2.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class UpdaterProps {

	/**
	 * The split uses the bare comma with no trimming, so `boot, server` yields ` server`, which
	 * does not match `server`.
	 */
	private static final String MULTI_VALUE_SEPARATOR = ",";
	private static final String UPDATER_PRIOPERTY_FILE_PATH = "boot/bin/updater.properties";

	public static final String PROPERTY_KEY_EXECUTE = "execute";
	public static final String PROPERTY_KEY_TYPE = "type";

	public static final String TYPE_VALUE_VERSION = "version";
	public static final String TYPE_VALUE_BUILD = "build";

	public static final String EXECUTE_VALUE_ALL = "all";
	public static final String EXECUTE_VALUE_NONE = "none";
	public static final String EXECUTE_VALUE_BOOT = "boot";
	public static final String EXECUTE_VALUE_SERVER = "server";
	public static final String EXECUTE_VALUE_UPDATER = "updater";
	public static final String EXECUTE_VALUE_DATA = "data";
	public static final String EXECUTE_VALUE_SYSTEM = "system";

	private File _installDir = null;
	private File _propertyFile = null;

	private String _execute = EXECUTE_VALUE_ALL;
	/**
	 * Null until the file is read or `isExecuteUpdate` first runs. After that the cached list does
	 * not follow later `setExecute` calls.
	 */
	private List<String> _executeValues = null;
	private String _type = TYPE_VALUE_VERSION;

	/*
	 * Constructor
	 */
	public UpdaterProps(File installDir) throws FileNotFoundException, IOException {
		_installDir = installDir;
		readPropertyFile();
	}

	/*
	 * Read updater.properties
	 */
	private void readPropertyFile() throws FileNotFoundException, IOException {

		// The path is set even when the file is missing, so `write()` can create it later,
		// provided boot/bin exists.
		_propertyFile = new File(_installDir, UPDATER_PRIOPERTY_FILE_PATH);

		if (!_propertyFile.exists())
			return;

		try (InputStream is = new BufferedInputStream(new FileInputStream(_propertyFile))) {
			Properties updaterProperties = new Properties();
			updaterProperties.load(is);

			// Keys absent from the file keep their field defaults.
			if (updaterProperties.containsKey(PROPERTY_KEY_TYPE)) {
				_type = updaterProperties.getProperty(PROPERTY_KEY_TYPE);
			}

			if (updaterProperties.containsKey(PROPERTY_KEY_EXECUTE)) {
				_execute = updaterProperties.getProperty(PROPERTY_KEY_EXECUTE);
			}

			// For example, `boot,server` becomes the list [boot, server].
			String[] values = _execute.split(MULTI_VALUE_SEPARATOR);
			_executeValues = Arrays.asList(values);
		}
	}

	/*
	 * Write updater.properties
	 */
	public void write() throws FileNotFoundException, IOException {
		Properties properties = new Properties();
		// A fresh `Properties` is written, so keys other than these two are dropped from the file.
		properties.put(PROPERTY_KEY_TYPE, getType());
		properties.put(PROPERTY_KEY_EXECUTE, getExecute());
		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(_propertyFile))) {
			properties.store(os, null); 
		}
	}

	/*
	 * Get/Set
	 */
	private String getExecute() {
		return _execute;
	}

	public void setExecute(String execute) {
		this._execute = execute;
	}

	public String getType() {
		return _type;
	}

	public void setType(String type) {
		this._type = type;
	}

	public boolean isExecuteUpdate(String targetName) {
		// no property file read: fall back to the default execute value
		if (_executeValues == null) {
			_executeValues = Arrays.asList(_execute.split(MULTI_VALUE_SEPARATOR));
		}
		// `all` matches any target: with execute `boot`, asking for `server` gives false; with
		// `all,none` it gives true.
		return _executeValues.contains(targetName) || _executeValues.contains(EXECUTE_VALUE_ALL);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("updater.properties ");
		sb.append(_propertyFile.exists() ? "Exist " : "Not exist ");
		sb.append(_propertyFile.getAbsolutePath()).append("\r\n");
		sb.append(" execute = ").append(_execute).append("\r\n");
		sb.append(" type = ").append(_type);

		return sb.toString();
	}

}
