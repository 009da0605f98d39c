/*
 * Collects compile results and execution-order traces into an XML document whose root Project
 * element is named after the project. Flow and Component children are created the first time a
 * name is reported, and errors and warnings become Error and Warning elements under the matching
 * one. completeCompile marks a flow OK or NG. As an order-check handler it builds an ExecuteOrder
 * tree of Execute, Branch and End elements. That tree needs onStart first, because _target stays
 * null until then.
 */
package com.pelvonia.asteria.flowengine2.compile;

import com.pelvonia.asteria.flowengine2.execute.OrderCheckHandler;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DOMでツリー構成のコンパイル結果を保持するエラーハンドラ
 */
public class DOMErrorHandler implements ErrorHandler, OrderCheckHandler
{
	// Attribute
	private static final String _A_LEVEL = "level";
	private static final String _A_NAME = "name";
	private static final String _A_STATE = "state";

	// Element
	private static final String _E_COMPONENT = "Component";
	private static final String _E_ERROR = "Error";
	private static final String _E_FLOW = "Flow";
	private static final String _E_PROJECT = "Project";
	private static final String _E_WARNING = "Warning";

	// OrderCheck
	private static final String _A_LOOP = "loop";
	private static final String _E_BRANCH = "Branch";
	private static final String _E_EXECUTE = "Execute";
	private static final String _E_EXECUTE_ORDER = "ExecuteOrder";
	private static final String _E_END = "End";

	// DATA
	private Document _doc = null;


	/**
	 * コンストラクタ
	 */
	public DOMErrorHandler(String projectName) {
		DOMUtil dom = DOMUtil.newInstance();
		_doc = dom.createDocument();
		Element root = _doc.createElement(_E_PROJECT);
		_doc.appendChild(root);
		root.setAttribute(_A_NAME, projectName);
	}


	public Document getDocument() {
		return _doc;
	}


	/**
	 * The project argument is never used; the root always stands for the project. Each level is a
	 * linear scan of the children that matches on the name attribute whatever the child's tag, and
	 * adds a new element when nothing matches.
	 */
	private Element getTargetElement(String project, String flow, String component) {
		Element root = _doc.getDocumentElement();
		// A null flow files the entry on the root. For example, holder "F1" with a null object
		// returns the Flow element named F1, created if absent.
		if (flow == null) {
			return root;
		}

		Element elFlow = (Element)root.getFirstChild();
		while (elFlow != null) {
			if (elFlow.getAttribute(_A_NAME).equals(flow)) {
				break;
			}
			elFlow = (Element)elFlow.getNextSibling();
		}

		if (elFlow == null) {
			elFlow = _doc.createElement(_E_FLOW);
			elFlow.setAttribute(_A_NAME, flow);
			root.appendChild(elFlow);
		}
		if (component == null) {
			return elFlow;
		}

		Element elComponent = (Element)elFlow.getFirstChild();
		while (elComponent != null) {
			if (elComponent.getAttribute(_A_NAME).equals(component)) {
				break;
			}
			elComponent = (Element)elComponent.getNextSibling();
		}

		if (elComponent == null) {
			elComponent = _doc.createElement(_E_COMPONENT);
			elComponent.setAttribute(_A_NAME, component);
			elFlow.appendChild(elComponent);
		}

		return elComponent;
	}


	/**
	 * The state goes on the Flow element, or on the root if flow is null. A later call overwrites
	 * the earlier value.
	 */
	public void completeCompile(String project, String flow, boolean bOK) {
		Element target = getTargetElement(project, flow, null);
		target.setAttribute(_A_STATE, bOK ? "OK" : "NG");
	}

	// -----------------------------
	// Error Handler
	// -----------------------------
	public void onError(ErrorInfo info) {
		// ターゲットとするElementの取得
		Element target = getTargetElement(info.getOwner(), info.getHolder(), info.getObject());
		Element el = _doc.createElement(_E_ERROR);
		buildElement(el, info);
		target.appendChild(el);
	}

	public void onWarning(ErrorInfo info, int level) {
		// ターゲットとするElementの取得
		Element target = getTargetElement(info.getOwner(), info.getHolder(), info.getObject());
		Element el = _doc.createElement(_E_WARNING);
		// The warning level is stored as a decimal string, for example level 1 becomes "1".
		el.setAttribute(_A_LEVEL, Integer.toString(level));
		buildElement(el, info);
		target.appendChild(el);
	}

	private void buildElement(Element el, ErrorInfo info) {
		DOMUtil.setChildText(el, info.getMessage());
		// The message becomes the element's child text. Parameter indexes 0 to 2 become attributes
		// p1 to p3, and null parameters are skipped, so p1 and p3 can appear without p2.
		for (int i=0; i<ErrorInfo.getMaxParamCount(); i++) {
			Object o = info.getParam(i);
			if (o != null) {
				el.setAttribute("p"+Integer.toString(i+1), o.toString());
			}
		}
	}
	// -----------------------------

	// -----------------------------
	// OrderCheck Handler
	// -----------------------------
	private Element _target = null;
	/**
	 * Holds the most recently added order element; onLoopWarning marks it and onBranchStart climbs
	 * from it.
	 */
	private Element _last = null;

	/**
	 * Each call appends a fresh ExecuteOrder under the flow, so checking the same flow again adds
	 * a second trace instead of replacing the first.
	 */
	public void onStart(Flow flow) {
		Element el = getTargetElement(flow.getOwnerProject().getName(), flow.getName(), null);
		_target = _doc.createElement(_E_EXECUTE_ORDER);
		el.appendChild(_target);
	}

	public void onExecute(Component c) {
		Element el = _doc.createElement(_E_EXECUTE);
		el.setAttribute(_A_NAME, c.getName());
		// loop="true" marks a component that may loop; onLoopWarning later overwrites this
		// attribute with "warning" on the last element.
		if (c.loopPossibility()) {
			el.setAttribute(_A_LOOP, "true");
		}
		_target.appendChild(el);
		_last = el;
	}

	public void onLoopWarning(Component c) {
		_last.setAttribute(_A_LOOP, "warning");
	}

	public void onBranchStart(Component c, String state) {
		Element target = _last;
		// Climbs from the last element until it reaches the one named after the branching
		// component, normally its Execute element. Branch elements have no name attribute, so the
		// climb passes over them. Such an ancestor-or-self must exist.
		while (!target.getAttribute(_A_NAME).equals(c.getName())) {
			target = (Element)target.getParentNode();
		}

		Element el = _doc.createElement(_E_BRANCH);
		el.setAttribute(_A_STATE, state);
		target.appendChild(el);
		// The new Branch becomes the target, so the Execute elements that follow nest inside this
		// branch.
		_target = el;
		_last = el;
	}

	public void onEnd(Component c) {
		Element el = _doc.createElement(_E_END);
		el.setAttribute(_A_NAME, c.getName());
		// End is added inside the current branch, and _target is left unchanged.
		_target.appendChild(el);
		_last = el;
	}
	// -----------------------------
}
