/*
 * Presents one child element of a configuration node as proxy settings: host, port, realm, user
 * name and password, each stored as an attribute. The constructor looks up the child named
 * nodeName, or creates and appends it when none is found, so the accessors work on an element
 * inside the caller's document. The password is kept encrypted with the child's node name as the
 * keyword. Encryption and decryption failures come back as ConfigurationException.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration.contents;

import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.util.Encrypt;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Element;

public class ProxyXconfContents implements ConfigurationConst {

	private Element _self = null;

	public ProxyXconfContents(Element element, String nodeName, String fileName) {

		// An element with no child nodes skips the lookup and goes straight to creating the child.
		if (element.getChildNodes() != null && element.getChildNodes().getLength() > 0) {
			_self = DOMUtil.getChild(element, nodeName);
		}
		if (_self == null) {
			_self = element.getOwnerDocument().createElement(nodeName);
			element.appendChild(_self);
		}
	}
	
	public String getServerName() {
		return _self.getAttribute("hostname");
	}
	
	public void setServerName(String serverName) {
		_self.setAttribute("hostname", serverName);
	}
	
	public int getPort() throws DataParseException {
		String port = _self.getAttribute("port");
		// An absent or empty port reads as 0. Any other text is parsed by
		// CommonUtils.getIntegerByString, which can raise DataParseException labelled "port".
		return StringUtil.isEmpty(port) ? 0 : CommonUtils.getIntegerByString(port, "port");
	}
	
	public void setPort(Number port) {
		_self.setAttribute("port", String.valueOf(port));
	}
	
	public String getRealm() {
		return _self.getAttribute("authRealm");
	}
	
	public void setRealm(String realm) {
		_self.setAttribute("authRealm", realm);
	}
	
	public String getUserName() {
		return _self.getAttribute("authUsername");
	}
	
	public void setUserName(String userName) {
		_self.setAttribute("authUsername", userName);
	}
	
	public String getPassword() throws ConfigurationException{
		
		try {
			String password = _self.getAttribute("authPassword");

			// An empty stored password is returned as it is, without decryption.
			if (!StringUtil.isEmpty(password)) {
				password = Encrypt.decryptText(password, getKeyword());
			}

			return password;
		} catch (Exception e) {
			// Any failure during decryption, whatever its type, comes back as this same
			// ConfigurationException.
			throw new ConfigurationException(5301);
		}
	}
	
	public void setPassword(String password) throws ConfigurationException {

		try {
			// Unlike getPassword, this makes no empty check before encrypting.
			String encryptPassword = Encrypt.encryptText(password, getKeyword());
			_self.setAttribute("authPassword", encryptPassword);
		} catch (Exception e) {
			throw new ConfigurationException(5302);
		}
	}
	
	private String getKeyword() {
		// Both directions use this node name, so a password written under one node name is read
		// back with that same keyword.
		return _self.getNodeName();
	}
}
