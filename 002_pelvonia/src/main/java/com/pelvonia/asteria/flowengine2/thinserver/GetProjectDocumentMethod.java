/*
 * Returns the whole saved XML of one of the user's projects inside the response. execute checks
 * that the project exists and maps it to the resolved id's file name. It then parses that file
 * relative to the user's home directory and copies its root element into the response document.
 * The static getProjectDocument is shared with GetFlowInfoMethod, so both read the project file
 * the same way.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <code>GetProjectDocumentMethod</code> 객체는 Project 정보를 반환한다.
 * <p>JSONRPC parameters 
 * <table class="mytd">
 * 	<tr><td>Project</td><td><code>String</code></td><td>Project name</td></tr>
 * </table>
 * <p>JSONRPC result
 * <table class="mytd">
 * 	<tr><td>Project</td><td><code>Object</code></td><td>Project 파일의 JSON Object</td></tr>
 * </table>
 *
 */
public class GetProjectDocumentMethod extends AbstractMethodHandler {
	public static final String METHOD_NAME = "GetProjectDocument";

	public GetProjectDocumentMethod() {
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
		if(projectName == null) projectName = "";
		ProjectId pid = new ProjectId(user.getCanonicalName(), projectName);
		ProjectManager pm = FlowEngine.getProjectManager();
		if(pm.exists(pid) == false) {
			String msg = EngineInfo.getInstance().getMessage(2126, projectName);
			throw new CommunicationException(msg);
		}

		// The resolved id supplies the file name, so the file read matches what the project
		// manager resolved rather than the raw parameter.
		String filepath = pm.getTrueProjectId(pid).getFileName();

		Document projectDoc = getProjectDocument(user, filepath);

		Element ret = ResponseUtil.createResponseElement(METHOD_NAME);
		// A deep importNode copies the whole tree into the response's document; in DOM, a node
		// owned by the parsed document cannot be appended to another document directly.
		Element elProject = (Element)ret.getOwnerDocument().importNode(
			projectDoc.getDocumentElement(), true);
		ret.appendChild(elProject);

		return ret.getOwnerDocument();
	}

	/**
	 * filepath is relative and resolved against the user's canonical home directory;
	 * ProcessorException is wrapped in IOException, so callers handle parse and read failures as
	 * one checked type.
	 */
	static Document getProjectDocument(User user, String filepath)
		throws IOException
	{
		File f = new File(user.getCanonicalHomeDirectory(), filepath);
		try {
			return(DOMUtil.newInstance().parse(f));
		} catch(ProcessorException exc) {
			throw new IOException(exc);
		}
	}
}
