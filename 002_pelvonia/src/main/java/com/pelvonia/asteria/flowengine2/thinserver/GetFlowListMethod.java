/*
 * Lists the flow names of one project owned by the logged-in user. It builds the project id from
 * the user's canonical name and the Project parameter, and throws CommunicationException if the
 * project does not exist. Otherwise it returns one Item per flow name under a List element.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.security.aac.User;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <code>GetFlowListMethod</code> 객체는 Project에 있는 flow의 목록을 반환한다.
 * <p>JSONRPC parameters 
 * <table class="mytd">
 * 	<tr><td>Project</td><td><code>String</code></td><td>Project name</td></tr>
 * </table>
 * <p>JSONRPC result
 * <table class="mytd">
 * 	<tr><td>List</td><td><code>List</code></td><td>Flow 목록</td></tr>
 * </table>
 *
 */
public class GetFlowListMethod extends AbstractMethodHandler {
	public static final String METHOD_NAME = "GetFlowList";

	public GetFlowListMethod() {
		super();
	}

	@Override
	public Document execute(String sessionId)
		throws Exception
	{
		FlowSession loginSession = getLoginSession(sessionId);
		User user = loginSession.getUser();
		assert user != null;

		String projectName = getParam("Project");
		// A missing parameter becomes an empty name, so the ProjectId is never built with null.
		if(projectName == null) projectName = "";
		ProjectId pid = new ProjectId(user.getCanonicalName(), projectName);
		ProjectManager pm = FlowEngine.getProjectManager();
		// Only the project is checked here, and the message carries just the project name.
		if(pm.exists(pid) == false) {
			String msg = EngineInfo.getInstance().getMessage(2126, projectName);
			throw new CommunicationException(msg);
		}

		String[] list = pm.getFlowNameList(pid);

		Element ret = ResponseUtil.createResponseElement(METHOD_NAME);
		Element elList = ResponseUtil.createChildElement(ret, "List");
		// Items keep the order of the array from getFlowNameList; a project with no flows yields
		// an empty List element, since it is created before the loop.
		for(int i=0; i<list.length; i++) {
			String flowName = list[i];
			ResponseUtil.setStringResponse(elList, "Item", flowName);
		}
		return ret.getOwnerDocument();
	}
}
