/*
 * Decides which elements have their text collected by matching the innermost element of the
 * current path against a list of namespace and local-name pairs. An empty list accepts every
 * element. isTargetElement answers 1 for a match and 2 otherwise, which XGrep's handler reads as
 * collect text or don't collect. No attribute is ever a target.
 */
package com.pelvonia.xgrep;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class DefaultTargetHandler implements TargetHandler {
	private List<ElementInfo> _list = new ArrayList<>();

	public DefaultTargetHandler() {

	}

	public DefaultTargetHandler(String localname) {
		this(XGrep.IGNORE_NAMESPACE_NSURI, localname);
	}

	public DefaultTargetHandler(String nsuri, String localname) {
		addTargetElement(nsuri, localname);
	}

	public void addTargetElement(String nsuri, String localname) {
		_list.add(new ElementInfo(nsuri, localname, null));
	}

	public int isTargetElement(PathInfo path, Attributes atts) {
		if (_list.size() == 0)
			return 1;

		for (int i = 0; i < _list.size(); i++) {
			ElementInfo ei = _list.get(i);
			if (DefaultTargetHandler.isTargetElement(path, ei))
				return 1;
		}

		return 2;
	}

	public boolean isTargetAttribute(PathInfo path, String nsuri, String localname) {
		return false;
	}

	/**
	 * Local names must be equal. After that, the ignore-namespace marker accepts any namespace, an
	 * empty or null wanted namespace requires the element to have none, and any other namespace
	 * must match exactly.
	 */
	private static boolean isTargetElement(PathInfo path, ElementInfo ei) {
		ElementInfo ei2 = path.getLastElement();

		if (!ei.getLocalName().equals(ei2.getLocalName()))
			return false;

		// IGNORE_NAMESPACEの場合は存在に関わらずTrue
		if (XGrep.IGNORE_NAMESPACE_NSURI.equals(ei.getNamespaceURI()))
			return true;

		// 存在しない場合
		if (ei.getNamespaceURI() == null || ei.getNamespaceURI().length() == 0) {
			// 比較要素にも存在しない場合は一致
			return (ei2.getNamespaceURI() == null || ei2.getNamespaceURI().length() == 0);
		}

		// 存在するときは一致するか
		return ei.getNamespaceURI().equals(ei2.getNamespaceURI());
	}

}
