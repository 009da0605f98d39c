/*
 * Loads an asmon XML configuration and exposes its parsed contents and a lazily created mail
 * properties object. That object is seeded from the contents when no separate file is configured
 * or the configured file does not exist. Port changes go through the contents and, like other
 * edits, reach disk only through write().
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.AsmonXconfContents;
import com.pelvonia.asteria.util.StringUtil;

import org.w3c.dom.Element;

public class AsmonXconf extends XmlConfiguration {
	private Element _root = null;
	private AsmonXconfContents _contents = null;
	private SystemMailProperties _mailProperties = null;

	public AsmonXconf(final String filename) throws ConfigurationException {
		super(filename);

		parse();
	}

	private void parse() throws ConfigurationException {
		read();

		_root = getDocument().getDocumentElement();

		_contents = new AsmonXconfContents(_root);
	}

	public SystemMailProperties getSystemMailProperties() throws ConfigurationException, DataParseException {
		// The object is created once and cached, and later calls return it; writeMailProperties
		// does nothing until this method has been called.
		if (_mailProperties == null) {
			if (StringUtil.isEmpty(_contents.getSystemMailPropertiesFileName())) {
				// With no file name configured, the default file is filled from the asmon
				// contents, whether or not that file exists.
				_mailProperties = new SystemMailProperties("sysmail.properties");
				_mailProperties.readMailPropertiesFromAsmonXconf(_contents);
			} else {
				_mailProperties = new SystemMailProperties(_contents.getSystemMailPropertiesFileName());
				if (!_mailProperties.exists()) {
					_mailProperties.readMailPropertiesFromAsmonXconf(_contents);
				}
			}
		}

		return _mailProperties;
	}

	public AsmonXconfContents getAsmonXconfContents() {
		return _contents;
	}

	@Override
	public void write() throws ConfigurationException {
		super.write();
	}

	public void writeMailProperties() throws ConfigurationException {
		if (_mailProperties != null) {
			_mailProperties.write();

			// record the mail properties file name when it differs from the configured one
			if (!_mailProperties.getFileName().equals(_contents.getSystemMailPropertiesFileName())) {
				_contents.setSystemMailPropertiesFileName(_mailProperties.getFileName());
				// The asmon file is rewritten only in this case, for example when the default name
				// was used because none was configured.
				write();
			}
		}
	}

	public void setPorts(final int ports) throws ConfigurationException {
		_contents.setPorts(ports);
	}

	public int getPorts() throws ConfigurationException {
		return _contents.getPorts();
	}
}
