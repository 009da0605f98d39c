/*
 * Loads a Java properties resource by file name through ResourceManager as soon as it is
 * constructed, and write() saves the in-memory Properties back to the deploy file. Subclasses
 * reach the data through getProperties and can supply header text by overriding getComments.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

public class PropertiesConfiguration
	implements Configuration {
	private String _filename = null;

	private Properties _props = new Properties();

	/**
	 * Starts true. read() sets it to false when the resource is not found, leaving the properties
	 * empty instead of failing.
	 */
	private boolean _exists = true;

	public PropertiesConfiguration(String filename) throws ConfigurationException {
		_filename = filename;
		read();
	}

	public boolean exists() {
		return this._exists;
	}

	/**
	 * Loading adds to the existing Properties, so a repeated read overwrites matching keys but
	 * keeps keys absent from the file. InvalidPropertiesFormatException is a subclass of
	 * IOException, so it has to be caught first.
	 */
	public void read() throws ConfigurationException {
		try (InputStream stream = ResourceManager.getInstance()
			.getResourceStreamByFileName(_filename, null)) {
			_props.load(stream);
		}
		catch (ResourceNotFoundException e) {
			_exists = false;
		}
		catch (InvalidPropertiesFormatException e) {
			throw new ConfigurationException(5003, getFileName(), e);
		}
		catch (IOException e) {
			throw new ConfigurationException(5001, getFileName(), e);
		}
	}

	public void write() throws ConfigurationException {
		try {
			ResourceManager.getInstance().writeToDeployFileByFileName(_filename, _props, getComments());
		}
		catch (IOException e) {
			throw new ConfigurationException(5002, getFileName(), e);
		}
	}

	/**
	 * Returns null here; the value is passed to writeToDeployFileByFileName as the comment text.
	 */
	protected String getComments() {
		return null;
	}

	protected Properties getProperties() {
		return _props;
	}

	protected String getFileName() {
		return _filename;
	}
}
