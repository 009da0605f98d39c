/*
 * Wraps the system mail properties file: construction loads it through the superclass and then
 * builds a SystemMailPropertiesContents over the loaded Properties, which later reads and updates
 * go through.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.AsmonXconfContents;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.SystemMailPropertiesContents;

import java.util.Properties;

/**
 * SystemMail.properties配置.
 */
public class SystemMailProperties extends PropertiesConfiguration implements
		ConfigurationConst {

	private SystemMailPropertiesContents _contents = null;

	/**
	 * 构造器.
	 * 
	 * @param filename
	 *            设置文件名
	 */
	SystemMailProperties(String filename) throws ConfigurationException {
		super(filename);
		// Must run after super(filename) so that getProperties() returns the loaded values; until
		// it runs, _contents is null.
		parse();
	}

	/**
	 * 解析.
	 */
	private void parse() {
		_contents = new SystemMailPropertiesContents(getProperties());

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getComments() {
		return "System mail settings";
	}

	public SystemMailPropertiesContents getSystemMailPropertiesContents() {
		return this._contents;
	}

	@Override
	public void write() throws ConfigurationException {
		super.write();
	}

	public void readMailPropertiesFromAsmonXconf(AsmonXconfContents asmonXconfContents)
			throws DataParseException {
		// Copies mail settings from the parsed asmon.xconf into the contents object; a
		// DataParseException from it passes straight to the caller.
		_contents.setValuesFromAsmonXconf(asmonXconfContents);
	}

	public Properties getFileProperties(){
		return getProperties();
	}
}
