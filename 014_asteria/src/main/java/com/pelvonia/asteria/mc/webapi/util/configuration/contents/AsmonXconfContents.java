/*
 * Reads and edits the notify/mail settings and the port attributes of an asmon.xconf root element.
 * The constructor requires the notify and mail children up front, so the mail accessors use _mail
 * without null checks. Port changes go through ConfigurationUtils.calculatePort.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration.contents;

import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

public class AsmonXconfContents implements ConfigurationConst {
	private static final String SEPERATOR = "-";

	private Element _root = null;

	private Element _notify = null;

	private Element _mail = null;

	public AsmonXconfContents(Element root) throws ConfigurationException {
		_root = root;
		_notify = DOMUtil.getChild(_root, "notify");
		if (_notify == null) {
			// Code 5204 carries the file name and the name of the missing element; every required
			// child below follows the same pattern.
			throw new ConfigurationException(5204,"asmon.xconf", "notify");
		}
		_mail = DOMUtil.getChild(_notify, "mail");
		if (_mail == null) {
			throw new ConfigurationException(5204,"asmon.xconf", "mail");
		}
	}
	
	/**
	 * Mail属性.
	 * 
	 */
	public String getMailAttribute(String key) {
		return _mail.getAttribute(key);
	}

	/**
	 * 获取 SystemMail.properties.
	 * 
	 */
	public String getSystemMailPropertiesFileName() {
		return _mail.getAttribute("properties");
	}

	/**
	 * 设定 SystemMail.properties文件名.
	 * 
	 * @param fileName 设置内容
	 */
	public void setSystemMailPropertiesFileName(String fileName) {
		_mail.setAttribute("properties", fileName);
	}

	public void setPorts(int ports) throws ConfigurationException{
		// group, control and logserver are changed before processes is checked, so a missing
		// processes element throws after those three ports have already been rewritten.
		setPortAttribute("group", ports);
		setPortAttribute("control", ports);
		setPortAttribute("logserver", ports);
		Element processes = DOMUtil.getChild(_root, "processes");
		if (processes == null) {
			throw new ConfigurationException(5204,"asmon.xconf", "processes");
		}
		// adminport may hold several ports joined by a hyphen: for 8000-8001, each part goes
		// through calculatePort separately and the results are joined back with a hyphen.
		String[] adminPorts = processes.getAttribute("adminport").split(SEPERATOR);
		processes.setAttribute("adminport", Arrays.stream(adminPorts).map(s -> ConfigurationUtils.calculatePort(s,ports)).collect(Collectors.joining(SEPERATOR)));
	}

	/**
	 * 设定指定要素的port属性.
	 * 
	 * @param elementName 要素名
	 * @param ports 端口计算用的值
	 * @throws ConfigurationException 要素不存在
	 */
	private void setPortAttribute(String elementName,int ports) throws ConfigurationException {
		Element element = DOMUtil.getChild(_root, elementName);
		if (element == null) {
			throw new ConfigurationException(5204,"asmon.xconf", elementName);
		}
		element.setAttribute("port", ConfigurationUtils.calculatePort(element.getAttribute("port"),ports));
	}
	
	public int getPorts() throws ConfigurationException {
		Element element = DOMUtil.getChild(_root, "group");
		if (element == null) {
			throw new ConfigurationException(5204,"asmon.xconf", "group");
		}
		// An absent port attribute reads as an empty string, which Integer.parseInt rejects with
		// NumberFormatException.
		return Integer.parseInt(element.getAttribute("port"));
	}
}
