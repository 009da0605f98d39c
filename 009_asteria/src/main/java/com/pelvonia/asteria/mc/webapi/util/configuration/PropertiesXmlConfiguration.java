/*
 * Follows the same read/write cycle as the JSON variant, but for XML properties. read() resolves
 * the deploy file name and then loads the resource into _props with Properties.loadFromXML.
 * write() saves _props back as UTF-8 XML.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.mc.webapi.ConfigurationConst;

import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

public class PropertiesXmlConfiguration
	implements Configuration, ConfigurationConst {
	private String _confName = null;

	private String _confFileName = null;

	protected Properties _props = new Properties();

	public PropertiesXmlConfiguration(String confName) throws ConfigurationException {
		_confName = confName;
		read();
	}

	public void read() throws ConfigurationException {
		try {
			// Resolved before loading, so a missing deploy file fails with ConfigurationException
			// and the file name is ready for later error messages.
			_confFileName = ResourceManager.getInstance().getDeployFile(_confName).getName();
		}
		catch (ResourceNotFoundException e) {
			throw new ConfigurationException(5001, _confName, e);
		}

		try (InputStream is = ResourceManager.getInstance().getResourceStream(_confName, null)) {
			_props.loadFromXML(is);
		}
		catch (InvalidPropertiesFormatException e) {
			throw new ConfigurationException(5003, _confFileName, e);
		}
		catch (IOException e) {
			throw new ConfigurationException(5001, _confFileName, e);
		}
	}

	public void write() throws ConfigurationException {
		try {
			// The target is given by the configuration name; the resolved file name appears only
			// in the error.
			ResourceManager.getInstance().writeXmlToDeployFile(_confName, _props, null, "utf-8");
		}
		catch (IOException e) {
			throw new ConfigurationException(5002, _confFileName, e);
		}
	}
}
