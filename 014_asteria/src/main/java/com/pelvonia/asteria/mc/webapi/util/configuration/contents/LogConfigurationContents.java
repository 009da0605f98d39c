/*
 * Wraps a parsed logging-configuration DOM tree and exposes the root log level and the log
 * directory as editable values. The constructor scans the tree once. It picks the first "category"
 * child without a name as the holder of the level, and it gathers every "param" named "File" under
 * each "appender". The getters and setters then read and write those cached elements in place, so
 * changes land in the caller's document. A missing unnamed category stops construction with
 * ConfigurationException.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration.contents;

import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class LogConfigurationContents implements ConfigurationConst{
	private static final String ATTRIBUTE_NAME_FILE = "File";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_VALUE = "value";

	private Element _root = null;
	private Element _logLevelCatagory = null;
	private List<Element> _logPathItems = new ArrayList<Element>();

	public LogConfigurationContents(Element element, String fileName) throws ConfigurationException {
		_root = element;

		// Find the log-level info
		int n = DOMUtil.getChildCount(_root, "category");
		for (int i = 0; i < n; i++) {
			Element element2 = DOMUtil.getChild(_root, "category", i);
			// Find the catagory which is not specified it's name 
			if (CommonUtils.isNodeWithGivenName(element2, "category") && "".equals(element2.getAttribute(ATTRIBUTE_NAME))) {
				_logLevelCatagory = element2;
				break;
			}
		}
		if (_logLevelCatagory == null) {
			throw new ConfigurationException(5203, fileName);
		}

		// Find the log-path info
		int n2 = DOMUtil.getChildCount(_root, "appender");
		for (int i = 0; i < n2; i++) {
			Element element2 = DOMUtil.getChild(_root, "appender", i);
			int n3 = DOMUtil.getChildCount(element2, "param");
			for (int j = 0; j < n3; j++) {
				Element element3 = DOMUtil.getChild(element2, "param", j);
				if (ATTRIBUTE_NAME_FILE.equals(element3.getAttribute(ATTRIBUTE_NAME))) {
					_logPathItems.add(element3);
				}
			}
		}
	}

	public String getLogLevel() {
		return _logLevelCatagory.getAttribute("priority");
	}

	public void setLogLevel(String loglevel) {
		_logLevelCatagory.setAttribute("priority", loglevel);
	}

	public String getLogPath() {

		// Only the first File param decides the directory. For example, "/var/log/app.log" gives
		// "/var/log", a bare "app.log" with no separator gives "", and no File params at all gives
		// null.
		if (_logPathItems.size() > 0) {
			String filePath = _logPathItems.get(0).getAttribute(ATTRIBUTE_VALUE);
			int idx = lastSeparator(filePath);
			return idx < 0 ? "" : filePath.substring(0, idx);
		}
		return null;
	}
	
	public void setLogPath(String logPath) {

		for (Element logPathItem : _logPathItems) {
			String filePath = logPathItem.getAttribute(ATTRIBUTE_VALUE);
			int idx = lastSeparator(filePath);
			// Keeps each file name and swaps only its directory. With logPath "/opt/logs",
			// "/var/log/app.log" keeps "/app.log" and becomes "/opt/logs/app.log"; a bare
			// "app.log" gets a "/" in front and ends up the same.
			String _filePath = logPath + (idx < 0 ? "/" + filePath : filePath.substring(idx));
			logPathItem.setAttribute(ATTRIBUTE_VALUE, _filePath);
		}
	}

	/**
	 * Takes the later of the two separators so that both "/" and "\\" paths split correctly, and
	 * returns -1 when neither occurs.
	 */
	private static int lastSeparator(String filePath) {
		return Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
	}
}
