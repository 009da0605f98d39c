/*
 * Answers login and logout requests. Each method reads request parameters from the context, calls
 * the session key authenticator of the context's REST handler, and stores an XML "result" document
 * as the response contents, holding a status of "true" or "false" and an id.
 */
package com.pelvonia.asteria.flowservice.rest.contents;

import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.servlet.AbstractModel;
import com.pelvonia.asteria.flowservice.rest.servlet.ContentsContext;
import com.pelvonia.asteria.flowservice.rest.servlet.Key;
import com.pelvonia.asteria.flowservice.rest.util.XMLBuilder;
import com.pelvonia.asteria.util.StringUtil;

import org.w3c.dom.Element;

public class AuthModel extends AbstractModel {
	public AuthModel() {
		super(3);
	}

	@Override
	public boolean supportedAuthentication() {
		return false;
	}

	@Override
	protected boolean isSupportedMethod(String httpMethod, String controller, String invokeMethod) {
		return false;
	}
	
	public void login(){
		ContentsContext context = getContext();
		String user = context.getParameter("user");
		String pass = context.getParameter("password");
		Key key = null;
		// When StringUtil.isEmpty reports the user empty, the authenticator is never called, so
		// key stays null and the response reports failure. The password is passed on as read, even
		// if empty.
		if(!StringUtil.isEmpty(user)){
			key = context.getRestHandler().getKeyAuthenticator(Const.AUTH_SESSION).login(context, user, pass);
		}
		XMLBuilder xB = new XMLBuilder(Const.ELEMENT_RESULT);
		Element docElement = xB.getDocumentElement();
		if(key == null){
			xB.append(docElement, Const.ELEMENT_STATUS, Const.FALSE);
			xB.append(docElement, Const.ELEMENT_ID, null);
		} else {
			xB.append(docElement, Const.ELEMENT_STATUS, Const.TRUE);
			xB.append(docElement, Const.ELEMENT_ID, key.first());
		}
		context.setContents(xB.getDocument());
	}
	
	public void logout(){
		ContentsContext context = getContext();
		String key = context.getParameter(Const.ELEMENT_SESSION_ID);
		boolean status = false;
		// The id element echoes the supplied session id in both branches, and only the status
		// shows whether removeEntry succeeded. An empty id reports "false" without calling
		// removeEntry.
		if(!StringUtil.isEmpty(key)){
			status = context.getRestHandler().getKeyAuthenticator(Const.AUTH_SESSION).removeEntry(key);
		}
		XMLBuilder xB = new XMLBuilder(Const.ELEMENT_RESULT);
		Element docElement = xB.getDocumentElement();
		if(status){
			xB.append(docElement, Const.ELEMENT_STATUS, Const.TRUE);
			xB.append(docElement, Const.ELEMENT_ID, key);
		} else {
			xB.append(docElement, Const.ELEMENT_STATUS, Const.FALSE);
			xB.append(docElement, Const.ELEMENT_ID, key);
		}
		context.setContents(xB.getDocument());
	}
}
