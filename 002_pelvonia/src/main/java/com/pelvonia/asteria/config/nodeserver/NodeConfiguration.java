/*
 * Reads the monitor configuration through the resource manager and decides whether this process
 * runs as a node server. The private constructor does all the work once. It loads the document and
 * requires a root element. If a universalcontroller child exists in the monitor namespace, it
 * records that element's host and three port attributes and rejects any that are blank.
 * getInstance builds this object on first call and caches it, and the getters only return what the
 * constructor stored.
 */
package com.pelvonia.asteria.config.nodeserver;

import com.pelvonia.asteria.config.ConfigurationException;
import com.pelvonia.asteria.iframework.res.ResourceException;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.FileNotFoundException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * Gets the node server configuration from the monitor configuration.
 *
 */
public class NodeConfiguration {

	private static final String NS_MONITOR = "http://www.pelvonia.com/asteria/monitor";
	private static final String ASMON_CONF_NAME = "FLOW_CONF_ASMON_XCONF";

	private static final String ATTR_HOST = "host";
	private static final String ATTR_CONFIG_PORT = "configport";
	private static final String ATTR_LOG_PORT = "logport";

	private static final String ATTR_AAC_PORT = "aacport";

	/**
	 * Stays false, and the four strings below stay null, when the document has no
	 * universalcontroller element.
	 */
	private boolean _isNode = false;
	private String _masterHost = null;
	private String _logPort = null;
	private String _configPort = null;
	private String _aacPort = null;

	/** Singleton instance. */
	private static NodeConfiguration _instance = null;

	public static NodeConfiguration getInstance()
			throws FileNotFoundException, ConfigurationException {
		// If the constructor throws, nothing is cached, so the next call reads the configuration
		// again.
		if (_instance == null) {
			_instance = new NodeConfiguration();
		}
		return _instance;
	}

	/**
	 * Gets whether it is Node server or not.
	 * 
	 * @return true if it is a node server. false otherwise.
	 */
	public boolean isNode() {
		return _isNode;
	}

	 
	public String getMasterHost() {
		return _masterHost;
	}
	
	public String getConfigPort() {
		return _configPort;
	}
	
	public String getAACPort() {
		return _aacPort;
	}

	
	public String getLogPort() {
		return _logPort;
	}

	private String getDeployFileNameForExceptionMessage() {
		return ResourceManager.getInstance().getDeployFileNameForExceptionMessage(ASMON_CONF_NAME);
	}

	private NodeConfiguration() throws FileNotFoundException, ConfigurationException {
		Document asmonXconf;
		try {
			asmonXconf = ResourceManager.getInstance().getResourceDocument(ASMON_CONF_NAME);
		} catch (ResourceException e) {
			// A load failure is rethrown as a configuration error that names the deployed file,
			// keeping the original as cause.
			throw new ConfigurationException(2004,
					getDeployFileNameForExceptionMessage(),
					e);
		}
		Element elemMonitor = asmonXconf.getDocumentElement();
		if (elemMonitor == null) {
			throw new ConfigurationException(
					2101,
					"/monitor element is missing: " + getDeployFileNameForExceptionMessage());
		}

		//	node server
		Element elemUC = DOMUtil.getChildNS(asmonXconf.getDocumentElement(), NS_MONITOR, "universalcontroller");
		if (elemUC != null) {
			_isNode = true;
			// DOM getAttribute returns an empty string rather than null for a missing attribute,
			// so each check below also tests the length.
			_masterHost = elemUC.getAttribute(ATTR_HOST);

			_configPort = elemUC.getAttribute(ATTR_CONFIG_PORT);
			_logPort = elemUC.getAttribute(ATTR_LOG_PORT);
			_aacPort = elemUC.getAttribute(ATTR_AAC_PORT);

			// Checks run in the order host, configport, logport, aacport, so only the first blank
			// one is reported; ports are kept as strings and never parsed.
			if (_masterHost == null || _masterHost.length() == 0) {
				throw new ConfigurationException(
						2101,
						"/monitor/universalcontroller/@host is not set: " + getDeployFileNameForExceptionMessage());
			}

			if (_configPort == null || _configPort.length() == 0) {
				throw new ConfigurationException(
						2101,
						"/monitor/universalcontroller/@configport is not set: " + getDeployFileNameForExceptionMessage());
			}

			if (_logPort == null || _logPort.length() == 0) {
				throw new ConfigurationException(
						2101,
						"/monitor/universalcontroller/@logport is not set: " + getDeployFileNameForExceptionMessage());
			}

			if (_aacPort == null || _aacPort.length() == 0) {
				throw new ConfigurationException(
						2101,
						"/monitor/universalcontroller/@aacport is not set: " + getDeployFileNameForExceptionMessage());
			}
		}
	}
}
