/*
 * Typed accessors for FTP service settings, stored as the text of child elements of one root
 * element. Getters fall back to fixed defaults when a child is absent, and setters create the
 * child in the framework namespace on first use, so a sparse file reads as defaults and fills in
 * as values are set.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration.contents;

import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Element;

public class FtpServiceXconfContents implements ConfigurationConst {

	private Element _root = null;

	public FtpServiceXconfContents(Element root) {
		_root = root;
	}

	private String getChildText(String name, String defaultValue) {
		Element element = DOMUtil.getChild(_root, name);
		// Only a missing child yields defaultValue; a present child's text is returned as is.
		return element == null ? defaultValue : DOMUtil.getChildText(element);
	}

	private int getChildTextAsInt(String name, int defaultValue) throws DataParseException {
		// The default is turned into text and parsed like a stored value, so a missing
		// ActiveSourcePort parses "20" to 20. The element name is passed to
		// CommonUtils.getIntegerByString along with the text, which may throw DataParseException.
		return CommonUtils.getIntegerByString(getChildText(name,String.valueOf(defaultValue)),name);
	}

	private void setChildText(String name, Object value) {
		Element element = DOMUtil.getChild(_root, name);
		if (element == null) {
			// A newly created child is appended after any existing children of the root.
			element = _root.getOwnerDocument().createElementNS("http://www.pelvonia.com/asteria/framework", name);
			_root.appendChild(element);
		}
		// String.valueOf turns ints into decimal text and booleans into true or false.
		DOMUtil.setChildText(element, String.valueOf(value));
	}

	/**
	 * 在Ftp使用主动模式下，打开数据连接所使用的端口。用于设定主动模式的设定.
	 * 
	 */
	public int getActiveModePort() throws DataParseException {
		return getChildTextAsInt("ActiveSourcePort", 20);
	}

	/**
	 * 在Ftp使用主动模式下，打开数据连接所使用的端口。用于设定主动模式的设定.
	 * 
	 */
	public void setActiveModePort(int activeModePort) {
		setChildText("ActiveSourcePort", activeModePort);
	}

	public boolean isPassiveModePortAutomaticSpecification() throws DataParseException {
		// True only when both bounds are 0; since both default to 0, a file without either element
		// counts as automatic.
		return getPassiveModePortMin() == 0 && getPassiveModePortMax() == 0;
	}

	/**
	 * 在Ftp使用被动模式下，侦听连接用端口中最小值. 用于设定被动模式的设定
	 * 
	 */
	public int getPassiveModePortMin() throws DataParseException {
		return getChildTextAsInt("PassiveListenPortLow", 0);
	}

	/**
	 * 在Ftp使用被动模式下，侦听连接用端口中最小值. 用于设定被动模式的设定
	 * 
	 */
	public void setPassiveModePortMin(int passiveModePortMin) {
		setChildText("PassiveListenPortLow", passiveModePortMin);
	}

	/**
	 * 在Ftp使用被动模式下，侦听连接用端口中最大值. 用于设定被动模式的设定
	 * 
	 */
	public int getPassiveModePortMax() throws DataParseException {
		return getChildTextAsInt("PassiveListenPortHigh", 0);
	}

	/**
	 * 在Ftp使用被动模式下，侦听连接用端口中最大值. 用于设定被动模式的设定
	 * 
	 */
	public void setPassiveModePortMax(int passiveModePortMax) {
		setChildText("PassiveListenPortHigh", passiveModePortMax);
	}

	/**
	 * 在Ftp使用被动模式下，侦听连接用端口设为随机值. 用于设定被动模式的设定
	 * 
	 */
	public void setPassiveModeRandom() {
		// Writes both bounds as 0, which makes isPassiveModePortAutomaticSpecification return
		// true.
		setPassiveModePortMin(0);
		setPassiveModePortMax(0);
	}

	/**
	 * 在Ftp使用被动模式下用来进行侦听连接的地址 用于设定被动模式的设定
	 * 
	 */
	public String getPassiveModeAddress() throws DataParseException {
		return getChildText("PassiveAddress", "");
	}

	/**
	 * 在Ftp使用被动模式下用来进行侦听连接的地址 用于设定被动模式的设定
	 * 
	 */
	public void setPassiveModeAddress(String passiveModeAddress) {
		setChildText("PassiveAddress", passiveModeAddress);
	}

	/**
	 * 空闲时间.
	 * 
	 */
	public int getIdleTimeOut() throws DataParseException {
		// Same default-then-parse path as getActiveModePort, with 300 used when IdleTimeout is
		// absent.
		return getChildTextAsInt("IdleTimeout", 300);
	}

	/**
	 * 空闲时间.
	 * 
	 */
	public void setIdleTimeOut(int idleTimeOut) {
		setChildText("IdleTimeout", idleTimeOut);
	}

	/**
	 * 同时连接上限数.
	 * 
	 */
	public int getMaxConnectionCount() throws DataParseException {
		return getChildTextAsInt("MaximumConnections", 100);
	}

	/**
	 * 同时连接上限数.
	 * 
	 */
	public void setMaxConnectionCount(int maxConnectionCount) {
		setChildText("MaximumConnections", maxConnectionCount);
	}

	public String getDefaultDomainName() {
		// String defaults are returned without parsing: / here, home/anonftp for the anonymous
		// home, and an empty string for the passive address and the virtual root.
		return getChildText("DefaultGroup", "/");
	}

	public void setDefaultDomainName(String defaultDomainName) {
		setChildText("DefaultGroup", defaultDomainName);
	}

	public boolean isAnonymousLoginEnable() {
		// A missing AllowAnonymousLogin supplies the text false, which goes through the same
		// getBooleanByString conversion as stored text.
		return CommonUtils.getBooleanByString(getChildText("AllowAnonymousLogin",String.valueOf(false)));
	}

	public void setAnonymousLoginEnable(boolean anonymousLoginEnable) {
		setChildText("AllowAnonymousLogin", anonymousLoginEnable);
	}

	public String getAnonymousHomeDirectory() {
		return getChildText("AnonymousHome", "home/anonftp");
	}

	public void setAnonymousHomeDirectory(String anonymousHomeDirectory) {
		setChildText("AnonymousHome", anonymousHomeDirectory);
	}

	public int getMaxAnonymousConnectionCount() throws DataParseException {
		return getChildTextAsInt("MaximumAnonymousConnections", 10);
	}

	public void setMaxAnonymousConnectionCount(int maxAnonymousConnectionCount) {
		setChildText("MaximumAnonymousConnections", maxAnonymousConnectionCount);
	}

	/**
	 * 虚拟根目录名. 已接入的用户，所能访问到的根目录
	 * 
	 */
	public String getVirtualRootDirectory() {
		return getChildText("VirtualRootDirectoryName", "");
	}

	/**
	 * 虚拟根目录名. 已接入的用户，所能访问到的根目录
	 * 
	 */
	public void setVirtualRootDirectory(String virtualRootDirectory) {
		setChildText("VirtualRootDirectoryName", virtualRootDirectory);
	}
}
