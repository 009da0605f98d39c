/*
 * Collects compile errors and warnings into an in-memory DOM tree whose root FunctionLib element
 * carries the file name. Each report is filed under a CompositeFunction element, and optionally a
 * nested Function element, that is found or created by name on demand, so reports for the same
 * holder share one element. completeCompile stamps the library name and an OK/NG state on the
 * composite element, and getDocument returns the accumulated tree.
 */
package com.pelvonia.asteria.flowengine2.funclib;

import com.pelvonia.asteria.flowengine2.compile.ErrorHandler;
import com.pelvonia.asteria.flowengine2.compile.ErrorInfo;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperConstants;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMErrorHandler implements ErrorHandler, MapperConstants {

	public static final String A_FILENAME = "filename";
	public static final String A_STATE = "state";
	public static final String E_ERROR = "Error";
	public static final String E_WARNING = "Warning";
	public static final String A_LEVEL = "level";
	
	private Document _doc;

	public DOMErrorHandler(String filename) {
		DOMUtil dom = DOMUtil.newInstance();
		_doc = dom.createDocument();
		Element root = _doc.createElement("FunctionLib");
		root.setAttribute(A_FILENAME, filename);
		_doc.appendChild(root);
	}

	public Document getDocument() {
		return _doc;
	}

	/**
	 * Searches only the direct children and takes the first element whose name matches. A missing
	 * element is appended, so later calls reuse it instead of adding duplicates. When func is
	 * null, the CompositeFunction element itself is returned.
	 */
	private Element getTargetElement(String cf, String func) {
		Element target = null;
		Element root = _doc.getDocumentElement();
		Node node;
		for (node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("CompositeFunction")) {
				Element child = (Element) node;
				if (child.getAttribute("name").equals(cf)) {
					target = child;
					break;
				}
			}
		}
		if (target == null) {
			target = _doc.createElement("CompositeFunction");
			target.setAttribute("name", cf);
			root.appendChild(target);
		}
		if (func == null) {
			return target;
		}
		for (node = target.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("Function")) {
				Element child = (Element) node;
				if (child.getAttribute("name").equals(func)) {
					return child;
				}
			}
		}
		Element elFunc = _doc.createElement("Function");
		elFunc.setAttribute("name", func);
		target.appendChild(elFunc);
		return elFunc;
	}

	public void completeCompile(String lib, String cf, boolean bOK) {
		// The root name is overwritten on every call, so the last library name passed wins.
		_doc.getDocumentElement().setAttribute("name", lib);
		Element el = getTargetElement(cf, null);
		el.setAttribute(A_STATE, bOK ? "OK" : "NG");
	}
	
	public void onError(ErrorInfo info) {
		String cf = info.getHolder();
		String func = info.getObject();
		Element target = _doc.getDocumentElement();
		// Reports without a holder go directly under the root, and func is ignored in that case.
		if (cf != null) {
			target = getTargetElement(cf, func);
		}
		Element el = _doc.createElement(E_ERROR);
		buildElement(el, info);
		target.appendChild(el);
	}

	public void onWarning(ErrorInfo info, int level) {
		String cf = info.getHolder();
		String func = info.getObject();
		Element target = _doc.getDocumentElement();
		if (cf != null) {
			target = getTargetElement(cf, func);
		}
		Element el = _doc.createElement(E_WARNING);
		buildElement(el, info);
		// The level is stored as decimal text, so 2 becomes level="2".
		el.setAttribute(A_LEVEL, Integer.toString(level));
		target.appendChild(el);
	}

	private void buildElement(Element el, ErrorInfo info) {
		DOMUtil.setChildText(el, info.getMessage());
		// Parameters become attributes numbered from one, so index 0 becomes p1. Null parameters
		// are skipped, which can leave gaps, for example p1 and p3 with no p2.
		for (int i = 0; i < ErrorInfo.getMaxParamCount(); i++) {
			Object o = info.getParam(i);
			if (o != null) {
				el.setAttribute("p" + Integer.toString(i + 1), o.toString());
			}
		}
	}

}
