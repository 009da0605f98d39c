/*
 * Returns the list of servers known to the flow engine for a logged-in session. execute first
 * resolves the session through getLoginSession, then fetches server information via
 * FlowAdminInterface. It writes a Server element with ServerId and ServerName for each entry under
 * one List element.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.interfaces.FlowAdminInterface;
import com.pelvonia.asteria.flowengine2.server.ServerInformation;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.security.aac.User;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Web Service Method Handler
 * 서버 정보 목록 리턴
 * 
 */
public class GetServerListMethod extends AbstractTriggerMethod
{
	public static final String METHOD_NAME = "GetServerList";
	
	public GetServerListMethod()
	{
	}
	
	public Document execute(String sessionId) throws Exception
	{
		FlowSession loginSession = getLoginSession(sessionId);
		
		User user = loginSession.getUser();
		// Checked only when the JVM runs with assertions enabled; otherwise a null user is not
		// caught at this point.
		assert user != null;
		
		List<ServerInformation> list = getServerList(sessionId);
		
		Element ret = ResponseUtil.createResponseElement(METHOD_NAME);
		Element elList = ResponseUtil.createChildElement(ret, "List");
		// Each server gets its own Server element, in the order the list returns them.
		for(int i=0; i<list.size(); i++)
		{
			Element elServer = ResponseUtil.createChildElement(elList, "Server");
			ServerInformation info = list.get(i);
			ResponseUtil.setStringResponse(elServer, "ServerId", info.getId());
			ResponseUtil.setStringResponse(elServer, "ServerName", info.getName());
		}
		return ret.getOwnerDocument();
	}

	/**
	 * @param sessionid
	 * @return
	 */
	private List<ServerInformation> getServerList(String sessionid) throws ConnectionException, SQLException, CommunicationException, IOException
	{
		// Delegates directly; the server call's checked exceptions propagate to execute, which
		// declares Exception.
		return FlowAdminInterface.getServerInfoList(sessionid);
	}
	
}
