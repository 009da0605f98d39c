/*
 * Answers a request for details of one flow in the caller's project. It builds the project id from
 * the logged-in user's canonical name and the optional Project and Flow parameters, and fails if
 * that flow does not exist. The response carries the project's file path, the flow description,
 * and the argument names and types from the flow's start component. The description and stream
 * definition are read from the saved project XML, not from the loaded Flow object. That XML is
 * parsed through GetProjectDocumentMethod's static helper, so both handlers locate the file the
 * same way.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.flowlibrary2.component.control.StartComponent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.NamespaceProviderImpl;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XPathUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <code>GetFlowInfoMethod</code> 객체는 flow에 대한 정보를 반환한다.
 * <p>JSONRPC parameters
 * <table class="mytd">
 * 	<tr><td>Project</td><td><code>String</code>/option</td><td>Project name</td></tr>
 * 	<tr><td>Flow</td><td><code>String</code>/option</td><td>Flow name</td></tr>
 * </table>
 * <p>JSONRPC result
 * <table class="mytd">
 * 	<tr><td>FilePath</td><td><code>String</code></td><td>Project 파일경로</td></tr>
 * 	<tr><td>Description</td><td><code>String</code>/option</td><td>Flow 설명</td></tr>
 * 	<tr><td>Args</td><td><code>List</code>/option</td><td>입력변수 목록</td></tr>
 * 	<tr><td>Stream</td><td><code>Object</code>/option</td><td>Start component에 정의된 stream설명</td></tr>
 * </table>
 *
 */
public class GetFlowInfoMethod extends AbstractMethodHandler {
	public static final String METHOD_NAME = "GetFlowInfo";

	public GetFlowInfoMethod() {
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
		// A missing Project parameter becomes an empty name rather than null, so a ProjectId can
		// still be built; what an empty name resolves to is left to the project manager.
		if(projectName == null) projectName = "";
		ProjectId pid = new ProjectId(user.getCanonicalName(), projectName);
		String flowName = getParam("Flow");
		if(flowName == null) flowName = "";
		ProjectManager pm = FlowEngine.getProjectManager();
		// The project and flow are checked together, so an unknown flow in a known project fails
		// here too; the message argument joins both names, e.g. "Sales" and "Import" give
		// "Sales.Import".
		if(pm.exists(pid, flowName) == false) {
			String msg = EngineInfo.getInstance().getMessage(2126,
				projectName + "." + flowName);
			throw new CommunicationException(msg);
		}

		// pid is replaced by the resolved id before the lookup, so FilePath and the XML file read
		// below come from this resolved id, not the one built from the parameters.
		pid = pm.getTrueProjectId(pid);
		Project project = pm.getProject(pid);
		Flow flow = project.getFlow(flowName);

		Element ret = ResponseUtil.createResponseElement(METHOD_NAME);
		ResponseUtil.setStringResponse(ret, "FilePath", pid.getFileName());

		// The project file is parsed again from the user's home directory, separately from the
		// Project object above; a parse failure arrives here as IOException.
		Document projectDoc = GetProjectDocumentMethod.getProjectDocument(user, pid.getFileName());
		String desc = getFlowDescription(projectDoc, flowName);
		// When the XML has no description for this flow, the Description field is left out of the
		// response rather than sent empty.
		if(desc != null) {
			ResponseUtil.setStringResponse(ret, "Description", desc);
		}
		StartComponent startComponent = flow.getStartComponent();
		// Without a start component, both Args and Stream are absent from the response.
		if(startComponent != null) {
			VariableList args = startComponent.getDefinedArgument();
			Element elArgs = ResponseUtil.createChildElement(ret, "Args");
			// One Field element is written per defined argument, in the list's order, with the
			// name and the value's type string as attributes.
			for(int i=0; i<args.size(); i++) {
				String name = args.getName(i);
				Value v = args.getValue(i);
				Element elField = ResponseUtil.createChildElement(elArgs, "Field");
				elField.setAttribute("name", name);
				elField.setAttribute("type", v.getType().toString());
			}
			StreamFactory sf = startComponent.getStreamFactory();
			// The stream definition is looked up only when the start component has a stream
			// factory, but its content is copied from the project XML.
			if(sf != null) {
				XPathUtil xpath = XPathUtil.newInstance();
				NamespaceProviderImpl np = new NamespaceProviderImpl();
				np.addNamespace("fe", "http://www.pelvonia.com/asteria/flowengine");
				xpath.setNamespaceProvider(np);
				// The flow is matched by name and the start component by its own name, then its
				// output Stream; only the first match is used.
				Element elStream = (Element)xpath.selectSingleNode(projectDoc.getDocumentElement(), "/fe:Project/fe:Flow[@name='" + flowName + "']/fe:Component[@name='" + startComponent.getName() + "']/fe:Output/fe:Stream");
				if(elStream != null) {
					Element importedStream = (Element)ret.getOwnerDocument().importNode(elStream, true);
					// The fe prefix is declared on the copied element so that it stays bound once
					// the element is serialized outside the project document that declared it.
					importedStream.setAttribute("xmlns:fe", "http://www.pelvonia.com/asteria/flowengine");
					ret.appendChild(importedStream);
				}
			}
		}
		return ret.getOwnerDocument();
	}

	/**
	 * Returns the text of the Text property under the flow's Description, or null if there is
	 * none; two prefixes are registered because the path passes from the engine namespace into the
	 * builder namespace.
	 */
	private String getFlowDescription(Document doc, String flowName)
		throws ProcessorException
	{
		XPathUtil xpath = XPathUtil.newInstance();
		NamespaceProviderImpl np = new NamespaceProviderImpl();
		np.addNamespace("fe", "http://www.pelvonia.com/asteria/flowengine");
		np.addNamespace("fb", "http://www.pelvonia.com/asteria/flowbuilder");
		xpath.setNamespaceProvider(np);

		Element elDesc = (Element)xpath.selectSingleNode(doc.getDocumentElement(), "/fe:Project/fe:Flow[@name='" + flowName + "']/fb:Description/fb:Property[@name='Text']");
		return elDesc == null ? null : DOMUtil.getChildText(elDesc);
	}
}
