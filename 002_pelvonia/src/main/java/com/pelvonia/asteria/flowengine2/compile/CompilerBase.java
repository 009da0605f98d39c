/*
 * Shared base for the flow compilers. It holds the attribute, element and value names used in flow
 * XML, and decides which DOM nodes are parsed and which are skipped. It sends errors and warnings
 * to an optional ErrorHandler as ErrorInfo objects tagged with project, flow and component names.
 * It also turns Variable elements into typed entries of a VariableList. The three name getters
 * return null here, so a subclass must override them to have its reports filed under a flow or
 * component.
 */
package com.pelvonia.asteria.flowengine2.compile;

import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.QName;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.asteria.value.VariableList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Compilerベースクラス
 */
public class CompilerBase extends AbstractCompiler
{
	// Attribute
	protected static final String _A_ACCESS = "access";
	protected static final String _A_BREAKPOINT = "breakPoint";
	protected static final String _A_CATEGORY = "category";
	protected static final String _A_CONNECTOR = "connector";
	protected static final String _A_DEFAULT = "default";
	protected static final String _A_ENABLED = "enabled";
	protected static final String _A_FILENAME = "filename";
	protected static final String _A_FILEPATH = "filepath";
	protected static final String _A_FORMAT = "format";
	protected static final String _A_ID = "id";
	protected static final String _A_LENGTH = "length";
	protected static final String _A_NAME = "name";
	protected static final String _A_NODETYPE = "nodeType";
	protected static final String _A_PARTS = "parts";
	protected static final String _A_PREFIX = "prefix";
	protected static final String _A_PRIORITY = "priority";
	protected static final String _A_REPEAT = "repeat";
	protected static final String _A_EXPAND = "expand";
	protected static final String _A_REPEAT_AREA = "repeatArea";
	protected static final String _A_START_POSITION = "startPosition";
	protected static final String _A_FRACTION_LENGTH = "fractionLength";
	protected static final String _A_MACRO = "macro";
	protected static final String _A_STATE = "state";
	protected static final String _A_STREAM = "stream";
	protected static final String _A_TYPE = "type";
	protected static final String _A_URI = "uri";
	protected static final String _A_VERSION = "version";

	// Element
	protected static final String _E_COMPONENT = "Component";
	protected static final String _E_EXTERNAL = "External";
	protected static final String _E_FIELD = "Field";
	protected static final String _E_FLOW = "Flow";
	protected static final String _E_INPUT = "Input";
	protected static final String _E_ITEM = "Item";
	protected static final String _E_LINK = "Link";
	protected static final String _E_LOG = "Log";
	protected static final String _E_NAMESPACE = "Namespace";
	protected static final String _E_OUTPUT = "Output";
	protected static final String _E_PROJECT = "Project";
	protected static final String _E_PROPERTY = "Property";
	protected static final String _E_ROW = "Row";
	protected static final String _E_VARIABLE = "Variable";
	protected static final String _E_VARIABLES = "Variables";
	protected static final String _E_WEBSERVICE = "WebService";

	// Value
	protected static final String _V_CACHE_TYPE = "CacheType";
	protected static final String _V_DEFAULT = "default";
	protected static final String _V_DEBUG_LOG = "DebugLog";
	protected static final String _V_EXCEPTION = "Exception";
	protected static final String _V_FIELDS = "Fields";
	protected static final String _V_ALLOW_INVOKE = "AllowInvoke";
	protected static final String _V_SESSION_VARIABLES = "SessionVariables";
	protected static final String _V_SYSTEM_VARIABLES = "SystemVariables";
	protected static final String _V_VARIABLES = "Variables";
	protected static final String _V_PROJECT = "Project";
	protected static final String _V_PRIVATE = "private";
	protected static final String _V_PUBLIC = "public";
	protected static final String _V_SESSION = "Session";
	protected static final String _V_TIMEOUT = "Timeout";
	protected static final String _V_LOGLEVEL = "LogLevel";
	protected static final String _V_LOGNAME = "LogName";
	protected static final String _V_OUTPUT_DEFAULT = "OutputDefault";


	/**
	 * The node matches only in the flow engine namespace, with the given name tested through
	 * DOMUtil.isQName.
	 */
	protected boolean isFlowNode(Node node, String name) {
		return DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine", name);
	}

	/**
	 * Text, comment, CDATA and processing-instruction nodes are always skipped, and so is any node
	 * in the flow builder namespace. An element with no namespace gives a null URI, the equals
	 * test is false, and the element is parsed.
	 */
	protected boolean isIgnoreNode(Node node) {
		int type = node.getNodeType();
		if (type == Node.TEXT_NODE
			|| type == Node.COMMENT_NODE
			|| type == Node.CDATA_SECTION_NODE
			|| type == Node.PROCESSING_INSTRUCTION_NODE
			)
		{
			return true;
		}

		// Flow Builderの名前空間は解析対象外
		return "http://www.pelvonia.com/asteria/flowbuilder".equals(node.getNamespaceURI());
	}


	// Message Handler
	private ErrorHandler _handler = null;

	/**
	 * With a null handler, fireOnError and fireOnWarning drop every report without raising
	 * anything.
	 */
	public void setErrorHandler(ErrorHandler handler) {
		_handler = handler;
	}

	public ErrorHandler getErrorHandler() {
		return _handler;
	}

	// --------------------------
	// Error Information
	// --------------------------
	protected ErrorInfo createErrorInfo() {
		// The names come from the overridable getters, so in this class all three are null.
		// DOMErrorHandler then files the entry on its root Project element.
		return new ErrorInfo(getProjectName(), getFlowName(), getComponentName());
	}

	protected void fireOnError(ErrorInfo info) {
		if (_handler != null) {
			_handler.onError(info);
		}
	}

	/**
	 * The level is passed through unchanged; processVariable uses level 1 for a duplicate variable
	 * name.
	 */
	protected void fireOnWarning(ErrorInfo info, int level) {
		if (_handler != null) {
			_handler.onWarning(info, level);
		}
	}
	// --------------------------


	protected void processVariable(final Element el, VariableList varList, final String target) {
		// DOM getAttribute returns an empty string for an absent attribute, so a length of 0 below
		// means either missing or blank.
		logElement(el);
		String name = el.getAttribute(_A_NAME);
		String type = el.getAttribute(_A_TYPE);
		String def = el.getAttribute(_A_DEFAULT);
		// A missing name or type reports error 2011 with the element's QName and the attribute
		// name, then returns without touching varList.
		if (name.length() == 0) {
			onError(2011, new QName(el), _A_NAME);
			return;
		}
		if (type.length() == 0) {
			onError(2011, new QName(el), _A_TYPE);
			return;
		}

		// If the type text is not a known Value type, the result is null, error 2012 names the
		// target, the variable and the bad type, and nothing is added.
		Value.Type vt = Value.strToType(type);
		if (vt == null) {
			onError(2012, target, name, type);
			return;
		}

		// An empty default and the literal text "(null)" are treated alike: both reach the Value
		// constructor as null.
		if (def.length() == 0 || def.equals("(null)")) {
			def = null;
		}

		try {
			Value v = new Value(vt, def);
			// A non-null return means the name was already in the list; this is only warning 1002
			// at level 1, not an error.
			if (varList.putValue(name, v) != null) {
				// 同名の変数が既に存在した
				onWarning(1002, 1, target, name);
			}
		}
		catch (ValueConvertException e) {
			// If the default cannot be converted to the type, error 2014 reports the qualified
			// name and the raw default text. For example, target "Variables", name "count" and
			// default "abc" give "Variables.count" and "abc".
			onError(2014, target+"."+name, def);
		}
	}

	// -----------------------------
	// Error Information
	// -----------------------------
	public String getProjectName() {
		// All three return null, so ErrorInfo carries no flow or component unless a subclass
		// overrides them.
		return null;
	}
	public String getFlowName() {
		return null;
	}
	public String getComponentName() {
		return null;
	}
	// -----------------------------
}
