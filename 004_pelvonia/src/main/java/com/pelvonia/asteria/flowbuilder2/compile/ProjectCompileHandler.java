/*
 * Handles SAX callbacks from a compile-result document and turns them into messages tied to the
 * project. A Project element posts a header and the indent changes as elements nest. A Flow
 * element looks up the named flow, records its compile status and posts OK or NG. A Component
 * element is looked up inside the current flow. _flow and _component are set when an element
 * starts and cleared when it ends, so warnings and errors handed to the superclass are tagged with
 * the innermost open flow and component. Abort elements are passed on to the superclass renamed as
 * Error.
 */
package com.pelvonia.asteria.flowbuilder2.compile;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectContext;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.message.ObjectRelatedMessage;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ProjectCompileHandler extends CompileResultHandler {
	private static final String E_COMPONENT = "Component";
	private static final String E_FLOW = "Flow";
	private static final String E_PROJECT = "Project";
	private static final String E_ABORT = "Abort";

	protected Project _project;
	/**
	 * Both stay null outside a matching element, or when the name is not found.
	 */
	protected Flow _flow = null;
	protected Component _component = null;

	public ProjectCompileHandler(Project project) {
		super(System.currentTimeMillis());
		_project = project;
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		
		if (E_PROJECT.equals(localName)) {
			
			String projectInfo = getProjectInformation();
			
			postMessage(new Message(projectInfo + "Compiling Project: " + atts.getValue("name")));
			setIndent(1);
			
		} else if (E_FLOW.equals(localName)) {
			String fname = atts.getValue("name");
			_flow = _project.getFlow(fname);
			// A missing state counts as "NG". The test is case-sensitive, so only "OK" gives
			// compile status 1 and message type 1; anything else gives status 2 and message type
			// 3.
			String state = atts.getValue("state");
			if (state == null) {
				state = "NG";
			}
			// For an unknown flow name no status is recorded, but the message is still posted with
			// a null flow.
			if (_flow != null) {
				_flow.getFlowContext().setCompileStatus(state.equals("OK") ? 1 : 2);
			}
			Message msg = new ObjectRelatedMessage("  Flow: " + fname + " ... " + state, _project, _flow, null, state.equals("OK") ? 1 : 3);
			postMessage(msg);
			setIndent(2);
		} else if (E_COMPONENT.equals(localName)) {
			String cname = atts.getValue("name");
			// Looked up in the flow set by the enclosing Flow element; null when that flow is unknown.
			_component = _flow != null ? (Component) _flow.getObject(cname) : null;
			postMessage(new ObjectRelatedMessage("    Component: " + cname + " ...", _project, _flow, _component));
			setIndent(3);
		} else {
			if (E_ABORT.equals(localName)) {
				localName = "Error";
			}
			super.startElement(namespaceURI, localName, qName, atts);
		}
	}
	
	/**
	 * With a root context whose string is "  Main ", the prefix is "Main - ". If the project, its
	 * context or the root context is null, the prefix is empty.
	 */
	private String getProjectInformation() {
		if(_project != null){
			ProjectContext projectContext = _project.getContext();
			if(projectContext != null){
				RootContext rootContext = projectContext.getRootContext();
				if(rootContext != null){
					StringBuilder builder = new StringBuilder();
					builder.append(rootContext.toString().trim())
							.append(" - ");
					return builder.toString();
				}
			}
		}
		return "";
	}

	/**
	 * The end of a Project element is not handled here, so it goes to the superclass unchanged.
	 * Only Abort is renamed, matching startElement.
	 */
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (E_FLOW.equals(localName)) {
			_flow = null;
		} else if (E_COMPONENT.equals(localName)) {
			_component = null;
		} else {
			if (E_ABORT.equals(localName)) {
				localName = "Error";
			}
			super.endElement(namespaceURI, localName, qName);
		}
	}

	/**
	 * Warnings use message type 2. Errors and fatals below both use type 3, the same type as a
	 * flow reported as NG.
	 */
	protected void onWarning(String msg, String[] params) {
		doPostMessage(msg, params, 2);
	}

	protected void onError(String msg, String[] params) {
		doPostMessage(msg, params, 3);
	}

	protected void onFatal(String msg, String[] params) {
		doPostMessage(msg, params, 3);
	}

	private void doPostMessage(String msg, String[] params, int type) {
		ObjectRelatedMessage message = new ObjectRelatedMessage(msg, _project, _flow, _component, type);
		message.setParams(params);
		postMessage(message);
	}
}
