/*
 * Read-only access to the server configuration: the constructor hands the key SERVER_XCONF to the
 * properties-backed superclass, the getters read ServerId and ServerName from the inherited
 * _props, and write always refuses.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

/**
 * server.xconf相关配置.
 */
public class ServerXconf extends PropertiesXmlConfiguration {

	/**
	 * 构造器.
	 * 
	 * @throws ConfigurationException
	 *             配置异常
	 */
	public ServerXconf() throws ConfigurationException {
		super("SERVER_XCONF");
	}

	public static String getFileName() {
		return com.pelvonia.asteria.flowengine2.server.configuration.ServerXconf.getConfFileName();
	}

	/**
	 * 获取服务器ID.
	 */
	public String getServerId() {
		return _props.getProperty("ServerId");
	}

	/**
	 * 获取服务器名称.
	 */
	public String getServerName() {
		return _props.getProperty("ServerName");
	}

	@Override
	public void write() throws ConfigurationException {
		// Thrown as an unchecked exception, so callers that only catch ConfigurationException will
		// not handle it.
		throw new UnsupportedOperationException("Must not write server.xconf by ServerXconf class. Use FlowAdminClient.");
	}
}
