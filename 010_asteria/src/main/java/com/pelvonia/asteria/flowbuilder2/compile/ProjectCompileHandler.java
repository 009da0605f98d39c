/*
 * Turns the compile result of a project into messages tied to its flows and components. A Project
 * element posts a header using the element's own name attribute. A Flow element looks up that
 * flow, sets its compile status from the state attribute and posts the outcome. A Component
 * element looks up that component in the current flow. The indent follows the nesting, and
 * warnings, errors and fatals from the base class are posted with the flow and component current
 * at that moment.
 */
package com.pelvonia.asteria.flowbuilder2.compile;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.message.ObjectRelatedMessage;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ProjectCompileHandler extends CompileResultHandler {

  private static final String E_COMPONENT	= "Component";
  private static final String E_FLOW		= "Flow";
  private static final String E_PROJECT		= "Project";

  // Abort要素はErrorとして扱う
  private static final String E_ABORT		= "Abort";

  protected Project	_project;
  protected Flow	_flow = null;
  protected Component	_component = null;

  public ProjectCompileHandler(Project project) {
    super(System.currentTimeMillis());

    _project = project;
  }

  // SAXの構文解析
  public void startElement(
      String namespaceURI,
      String localName,
      String qName,
      Attributes atts
  ) throws SAXException {

    if (E_PROJECT.equals(localName)) {
      postMessage(new Message("Compiling Project: " + atts.getValue(A_NAME)));
      setIndent(1);

    } else if (E_FLOW.equals(localName)) {
      String fname = atts.getValue(A_NAME);
      _flow = _project.getFlow(fname);

      String state = atts.getValue(A_STATE);
      // A missing state counts as NG, and the message type is 1 on OK and 3 otherwise.
      if (state == null) state = "NG";
      if (_flow != null) _flow.getFlowContext().setCompileStatus(state.equals("OK") ? CompileStatus.COMPILE_OK : CompileStatus.COMPILE_NG);

      Message msg = new ObjectRelatedMessage(
        "  Flow: " + fname + " ... " + state,
        _project, _flow, null,
        state.equals("OK") ? 1 : 3
      );
      postMessage(msg);

      setIndent(2);

    } else if (E_COMPONENT.equals(localName)) {
      String cname = atts.getValue(A_NAME);
      // With no current flow, the component cannot be resolved and stays null in the message.
      _component = (_flow != null) ? (Component)_flow.getObject(cname) : null;

      postMessage(new ObjectRelatedMessage(
        "    Component: " + cname + " ...",
        _project, _flow, _component
      ));
      setIndent(3);

    } else {
      // Renaming Abort before delegating lets the base class open a buffer for it at the start,
      // then count it and route it through onError at the end.
      if (E_ABORT.equals(localName)) localName = E_ERROR;
      super.startElement(namespaceURI, localName, qName, atts);
    }
  }

  /**
   * Closing a Flow or Component clears it, so later messages are not attached to it.
   */
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    if (E_FLOW.equals(localName)) {
      _flow = null;

    } else if (E_COMPONENT.equals(localName)) {
      _component = null;

    } else {
      if (E_ABORT.equals(localName)) localName = E_ERROR;
      super.endElement(namespaceURI, localName, qName);
    }
  }

  protected void onWarning(String msg, String[] params) {
    doPostMessage(msg, params, 2);
  }

  protected void onError(String msg, String[] params) {
    doPostMessage(msg, params, 3);
  }

  protected void onFatal(String msg, String[] params) {
    doPostMessage(msg, params, 3);
  }

  /**
   * Warnings use type 2, and errors and fatals use type 3.
   */
  private void doPostMessage(String msg, String[] params, int type) {
    ObjectRelatedMessage message =
      new ObjectRelatedMessage(msg, _project, _flow, _component, type);
    message.setParams(params);
    postMessage(message);
  }
}
