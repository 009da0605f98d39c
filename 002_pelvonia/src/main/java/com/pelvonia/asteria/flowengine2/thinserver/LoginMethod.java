/*
 * Logs a user in and replies with the new session id under the name return. During parsing,
 * endElement intercepts the Password element in the rpc namespace and decrypts it when asked.
 * execute then reads UserName, Password and Lifetime and calls Authorization.login.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.communication.Authorization;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.util.Encrypt;
import com.pelvonia.asteria.version.ProductInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Web Service Method Handler
 * 
 * 
 */
public class LoginMethod extends AbstractMethodHandler
{
	public static final String METHOD_NAME = "Login";

	public LoginMethod()
	{
	}

	public Document execute(String sessionId) throws Exception
	{
		String username = getParam("UserName");
		// A missing user name or password becomes an empty string, so login is still attempted.
		if( username == null ) username = "";
		
		String password = getParam("Password");
		if( password == null ) password = "";
		
		// The default lifetime is 30 * 60 = 1800; a non-numeric Lifetime silently keeps this
		// default.
		long lifetime = 30 * 60;
		String lifetimeText = getParam("Lifetime");
		if( lifetimeText != null )
		{
			try {
				lifetime = Long.parseLong(lifetimeText);
			} catch(NumberFormatException ignore) {
			}
		}
		
		sessionId = Authorization.login(
				username,  
				new Password(password.toCharArray()).getPassword(),
				lifetime, 
				ProductInfo.getVersion());
		
		Element ret = ResponseUtil.createResponseElement(METHOD_NAME);
		ResponseUtil.setStringResponse(ret, "return", sessionId);
		return ret.getOwnerDocument();		
	}
	
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		if( "http://www.pelvonia.com/asteria/flowengine/rpc".equals(namespaceURI) && localName.equals("Password") )
		{
			String enc = _attrs.getValue("encoding");
			String password = _buf.toString();
			// Only an encoding attribute exactly equal to encrypt triggers decryption; otherwise
			// the text is stored as sent.
			if( enc != null && enc.equals("encrypt") )
				password = Encrypt.decrypt(password);
			// Stored under the element's local name, Password, the same name execute asks getParam
			// for.
			_map.put(localName, password);
		}
		else
			super.endElement(namespaceURI, localName, qName);
	}
}
