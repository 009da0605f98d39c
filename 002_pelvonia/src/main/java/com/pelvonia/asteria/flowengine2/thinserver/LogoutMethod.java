/*
 * Handles the Logout request by ending the given session through Authorization and returning a
 * SOAP response whose return element holds whether logout succeeded.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.communication.Authorization;

import org.w3c.dom.Element;

public class LogoutMethod extends AbstractMethodHandler {
	public static final String METHOD_NAME = "Logout";

	public LogoutMethod() {
	}

	@Override
	public org.w3c.dom.Document execute(String sessionId) throws Exception {
		boolean loggedOut = Authorization.logout(sessionId);
        // setup response
        Element ret = ResponseUtil.createResponseElement(METHOD_NAME);
        // The flag is written as the text "true" or "false".
        ResponseUtil.setBooleanResponse(ret, "return", loggedOut);
        return ret.getOwnerDocument();
	}
}
