/*
 * Wraps one context path element and its param children, each identified by its name attribute.
 * The constructor snapshots the params into _params, and every lookup and edit goes through that
 * list, so append and delete keep the list and the DOM in step. Params that other code adds to the
 * element are not seen.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration.contents;

import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.mc.webapi.util.configuration.ContextPathXconf;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class ContextPath implements ConfigurationConst {
	private Element _root = null;

	private ContextPathXconf _contextPathXconf = null;

	private List<Element> _params = new ArrayList<>();
	
	private static final String CHILD_PARAM = "param";
	
	public ContextPath(Element root, ContextPathXconf contextPathXconf) {
		_root = root;
		_contextPathXconf = contextPathXconf;
		for(int i = 0 ,n = DOMUtil.getChildCount(_root, CHILD_PARAM);i<n;i++){
			Element child = DOMUtil.getChild(_root, CHILD_PARAM,i);
			_params.add(child);
		}
	}

	/**
	 * Returns the text of the first param with a matching name, or defaultValue when none matches.
	 */
	public String getParamText(String name, String defaultValue) {
		for (Element element : _params) {
			if (element.getAttribute("name").equals(name)) {
				return DOMUtil.getChildText(element);
			}
		}
		return defaultValue;
	}

	public String getParamText(String name) {
		return getParamText(name, null);
	}
	
	public List<String> getParamTextArray(String name){
		List<String> result = new ArrayList<>();
		for (Element element : _params) {
			if (element.getAttribute("name").equals(name)) {
				result.add(DOMUtil.getChildText(element));
			}
		}
		return result;
	}
	

	/**
	 * 更新同名的param，不存在时追加.
	 * 
	 * @param paramName param名
	 * @param childText 设置内容
	 */
	public void updateOrAddParam(String paramName , String childText) {
		// Only the first matching param is updated; any later params with the same name keep their
		// old text.
		for (Element element : _params) {
			if (element.getAttribute("name").equals(paramName)) {
				DOMUtil.setChildText(element, childText);
				return;
			}
		}
		appendParam(paramName, childText);
	}
	
	public void appendParam(String paramName , String childText){
		// The new param goes at the end of both the element and _params, and an existing param
		// with the same name is not checked for, so duplicates are allowed.
		Element element = _root.getOwnerDocument().createElement(CHILD_PARAM);
		element.setAttribute("name",paramName);
		DOMUtil.setChildText(element, childText);
		_root.appendChild(element);
		_params.add(element);
	}
	
	public void deleteParams(String paramName) {
		List<Element> deleteList = new ArrayList<>(); 
		for (Element element : _params) {
			if (element.getAttribute("name").equals(paramName)) {
				_root.removeChild(element);
				deleteList.add(element);
			}
		}
		// Removal from _params waits until after the loop, because removing inside the for-each
		// would throw ConcurrentModificationException.
		_params.removeAll(deleteList);
	}

	public ContextPathXconf getContextPathXconf() {
		return _contextPathXconf;
	}

	public String getPath() {
		return _root.getAttribute("path");
	}

	public Element getRoot() {
		return _root;
	}

}
