/*
 * Wraps one named child element of a configuration element and reads and writes proxy settings as
 * its attributes. The constructor reuses an existing child or creates and appends an empty one, so
 * the accessors always have an element to work on. The password is stored encrypted, with the
 * element's own node name as the key.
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

    
    public ProxyXconfContents(Element parent, String elem, String configFile) {
    	// The child lookup is skipped when parent has no child nodes at all; in that case, or when
    	// no child named elem is found, a fresh element is created.
    	if (parent.getChildNodes() != null && parent.getChildNodes().getLength() > 0) {
    		_self = DOMUtil.getChild(parent, elem);
    	}
    	if (_self == null) {
    		_self = parent.getOwnerDocument().createElement(elem);
    		parent.appendChild(_self);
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
        // A missing attribute yields an empty string from getAttribute, so an unset port reads as
        // 0 rather than raising a parse error.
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
    public String getPassword() throws ConfigurationException {
        try {
            String passwd = _self.getAttribute("authPassword");
            if (!StringUtil.isEmpty(passwd)) {
                // Only non-empty values are decrypted, and an empty attribute is returned as it
                // is. Any failure during decryption becomes ConfigurationException 5301.
                passwd = Encrypt.decryptText(passwd, getKeyword());    
            }
            return passwd;
        } catch (Exception e) {
            throw new ConfigurationException(5301);
        }
    }
    public void setPassword(String password) throws ConfigurationException {
        try {
            String enc = Encrypt.encryptText(password, getKeyword());
            _self.setAttribute("authPassword", enc);
        } catch (Exception e) {
            throw new ConfigurationException(5302);
        }
    }
    public String getProxyType() {
        return _self.getAttribute("proxyType");
    }
    public void setProxyType(String proxyType) {
        _self.setAttribute("proxyType", proxyType);
    }
    
    /**
     * Because the key is the node name given to the constructor, a password written under one
     * element name is read back through an instance created for that same name.
     */
    private String getKeyword() { 
    	return _self.getNodeName();
    } 

}
