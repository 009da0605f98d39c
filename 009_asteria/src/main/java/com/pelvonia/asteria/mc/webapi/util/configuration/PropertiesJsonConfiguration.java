/*
 * Holds a JSON configuration identified by a resource name. read() first resolves the deploy file
 * name, which write() later uses as its target, then parses the resource stream as UTF-8 JSON into
 * _jsonObject for subclasses to edit. write() serializes the whole object with two-space
 * indentation under a lock shared by all instances.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.InvalidPropertiesFormatException;

public class PropertiesJsonConfiguration
	implements Configuration, ConfigurationConst {
	/**
	 * Static, so writes from every instance of this class and its subclasses are serialized, not
	 * only writes to the same file.
	 */
	private static Object _lock = new Object();

	private String _confName = null;

	private String _confFileName = null;

	protected JSONObject _jsonObject = null;

	public PropertiesJsonConfiguration(String confName) throws ConfigurationException {
		_confName = confName;
		read();
	}

	public void read() throws ConfigurationException {

		ResourceManager resourceManager = ResourceManager.getInstance();

		try {
			// Runs first, so a missing deploy file fails with ConfigurationException before any
			// parsing, and _confFileName is set for error messages and for write().
			_confFileName = resourceManager.getDeployFile(_confName).getName();
		}
		catch (ResourceNotFoundException e) {
			throw new ConfigurationException(5001, _confName, e);
		}

		try (InputStream inputStream = resourceManager.getResourceStream(_confName, null)) {
			// A null stream leaves _jsonObject unchanged, and it is still null on the first read.
			if (inputStream != null) {
				InputStreamReader reader = new InputStreamReader(inputStream, "utf-8");
				_jsonObject = new JSONObject(new JSONTokener(reader));
			}
		}
		catch (InvalidPropertiesFormatException e) {
			throw new ConfigurationException(5003, _confFileName, e);
		}
		catch (IOException e) {
			throw new ConfigurationException(5001, _confFileName, e);
		}
	}

	public void write() throws ConfigurationException {
		synchronized (_lock) {
			try {
				ResourceManager.getInstance().writeToDeployFileByFileName(
					_confFileName,
					_jsonObject.toString(2));
			}
			catch (IOException e) {
				throw new ConfigurationException(5002, _confFileName, e);
			}
		}
	}
}
