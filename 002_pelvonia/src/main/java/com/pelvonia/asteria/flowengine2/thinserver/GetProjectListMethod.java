/*
 * Lists the names of the projects the project manager returns for the logged-in user, and takes no
 * parameters. Each ProjectId's name is written as an Item under a List element.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.security.aac.User;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <code>GetProjectListMethod</code>객체는 Project 목록을 반환한다.
 * <p>JSONRPC parameters 
 * <table class="mytd">
 * 	<tr></tr>
 * </table>
 * <p>JSONRPC result
 * <table class="mytd">
 * 	<tr><td>List</td><td><code>List</code></td><td>Project명은 list로 반환</td></tr>
 * </table>
 *
 */
public class GetProjectListMethod extends AbstractMethodHandler {
	public static final String METHOD_NAME = "GetProjectList";

	public GetProjectListMethod() {
		super();
	}

	@Override
	public Document execute(String sessionId)
		throws Exception
	{
		FlowSession loginSession = getLoginSession(sessionId);
		User user = loginSession.getUser();
		assert user != null;

		ProjectManager pm = FlowEngine.getProjectManager();
		// No existence check is needed here; an empty array gives an empty List element, and only
		// each id's name is sent, not its file name.
		ProjectId[] list = pm.getProjectList(user);

		Element ret = ResponseUtil.createResponseElement(METHOD_NAME);
		Element elList = ResponseUtil.createChildElement(ret, "List");
		for(int i=0; i<list.length; i++) {
			String projectName = list[i].getName();
			ResponseUtil.setStringResponse(elList, "Item", projectName);
		}

		return ret.getOwnerDocument();
	}
}
