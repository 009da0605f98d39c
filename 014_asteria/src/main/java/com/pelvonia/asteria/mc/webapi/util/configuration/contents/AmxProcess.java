/*
 * Wraps one process element of an AMX file, reading and writing the service id, name and enable
 * state as attributes on it, and ifx settings on its framework child. Module and instance numbers
 * come from the file name, not from the XML.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration.contents;

import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Element;

/**
 * AMXファイルの service 。
 * 
 */
public class AmxProcess implements ConfigurationConst {

	/** process要素。 */
	private Element _processRoot = null;

	/** framework要素 */
	private Element _framework = null;
	
	private String _fileName = "";

	/**
	 * 構造器。
	 * 
	 * @param root
	 *            process要素
	 * @param fileName
	 *            AMXファイル名
	 */
	public AmxProcess(Element root, String fileName) {
		_processRoot = root;
		// May be null; the framework getters then return empty strings and setOptions does
		// nothing.
		_framework = DOMUtil.getChild(_processRoot, "framework");
		_fileName = fileName;
	}

	public boolean isFlowService() {
		return false;
	}

	/**
	 * 获取service ID. 或者 set service ID
	 * 
	 */
	public String getServiceId() {
		return _processRoot.getAttribute("serviceid");
	}

	public void setServiceId(String serviceId) {
		_processRoot.setAttribute("serviceid", serviceId);
	}

	/**
	 * 获取 service名. set service名
	 * 
	 */
	public String getServiceName() {
		return _processRoot.getAttribute("id");
	}

	public void setServiceName(String serviceName) {
		_processRoot.setAttribute("id", serviceName);
	}

	/**
	 * 获取 service运转状态. set service运转状态
	 * 
	 */
	public String getServiceMode() {
		return _processRoot.getAttribute("enable");
	}

	/**
	 * Stored as on or off, so getServiceMode returns those strings rather than a boolean.
	 */
	public void setServiceMode(boolean autoStart) {
		if (autoStart) {
			_processRoot.setAttribute("enable", "on");
		} else {
			_processRoot.setAttribute("enable", "off");
		}
	}

	/**
	 * 模块番号.
	 * 
	 */
	public String getModuleNo() {
		// Names longer than four characters yield their first two characters: for 0102.amx this
		// gives 01 and getInstanceNo gives 02. Names of four characters or fewer give empty
		// strings for both.
		return _fileName.length() > 4 ? _fileName.substring(0, 2) : "";
	}

	/**
	 * 实例番号.
	 * 
	 */
	public String getInstanceNo() {
		return _fileName.length() > 4 ? _fileName.substring(2, 4) : "";
	}

	/**
	 * 获取 ifx設置ファイル名.
	 * 
	 */
	public String getIfxName() {
		return _framework == null ? "" : _framework.getAttribute("conf");
	}

	/**
	 * 获取 外部プログラム 有無.
	 * 
	 */
	public String getExternal() {
		return _processRoot.getAttribute("external");
	}
	
	/**
	 * 获取 ifx 参数.
	 * 
	 */
	public String getOptions() {
		return _framework == null ? "" : _framework.getAttribute("options");
	}
	
	public void setOptions(String options) {
		if (_framework != null) {
			_framework.setAttribute("options", options);
		}
		
	}
}
