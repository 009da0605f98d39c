/*
 * Handles the UnregisterProject request for the logged-in user. It reads the Project and
 * DeleteFile parameters and resolves the project under the user's canonical name. It then removes
 * the project from the project manager and optionally deletes its stored file, answering with a
 * boolean return.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.security.aac.User;

import org.w3c.dom.Element;

public class UnregisterProjectMethod extends AbstractMethodHandler {
	public static final String METHOD_NAME = "UnregisterProject";

	public UnregisterProjectMethod() {
	}

	@Override
	public org.w3c.dom.Document execute(String sessionId) throws Exception {
		// login
        FlowSession loginSession = getLoginSession(sessionId);
		User user = loginSession.getUser();
		assert (user != null);
		// get params
		String projectName = getParam("Project");
		// A missing Project parameter becomes an empty name rather than failing.
		if (projectName == null) {
			projectName = "";
		}
		String strDelete = getParam("DeleteFile");
		// True only when Boolean.valueOf parses the value as true, ignoring case; an absent value
		// keeps the file.
		boolean bDelete = (strDelete != null && Boolean.valueOf(strDelete));
        // run method
		boolean bRet = false;
		ProjectManager pm = FlowEngine.getProjectManager();
		ProjectId id = new ProjectId(user.getCanonicalName(), projectName);
		// A null result means no matching project, so the response reports false.
		id = pm.getTrueProjectId(id);
		if (id != null) {
			bRet = pm.remove(id);
			// try delete file
	        if (bRet && bDelete) {
	        	pm.getStorageManager(user).deleteFile(id.getFileName());
	        }
		}
        // setup response
        Element ret = ResponseUtil.createResponseElement(METHOD_NAME);
        ResponseUtil.setBooleanResponse(ret, "return",
        		bRet);
        return ret.getOwnerDocument();
	}
}
