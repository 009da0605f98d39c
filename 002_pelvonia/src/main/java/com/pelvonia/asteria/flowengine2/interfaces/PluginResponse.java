/*
 * Wraps a DOM Document as the result of a plugin call. The document is built either around a
 * single string under a root element or around a list of strings as Item children of ItemList.
 * getString and getItems read those two shapes back.
 */
package com.pelvonia.asteria.flowengine2.interfaces;

import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 플러그인 호출의 처리결과 객체.
 */
public class PluginResponse implements Serializable {
	private static final long serialVersionUID = -637279874814991819L;
	private Document _doc;

	public PluginResponse(Document doc) {
		_doc = doc;
	}

	/**
	 * 내용이 문자열인 DataObject를 생성
	 * @param str 문자열
	 */
	public PluginResponse(String str) {
		_doc = DOMUtil.newInstance().createDocument(null, "root", null);


		// The whole string becomes the root's text, so getItems on such a response finds no Item
		// elements and returns an empty array.
		DOMUtil.setChildText(_doc.getDocumentElement(), str);
	}

	/**
	 * 내용이 Item 의 목록인 DataObject를 생성
	 * Ex)
	 * <ItemList>
	 * 	<Item>xxx</Item>
	 *  <Item>yyy</Item>
	 *  <Item></Item>
	 * </ItemList>
	 */
	public PluginResponse(String[] items) {
		_doc = DOMUtil.newInstance().createDocument(null, "ItemList", null);
		for (int i=0; i<items.length; i++) {
			Element el = _doc.createElementNS(null, "Item");
			DOMUtil.setChildText(el, items[i]);
			_doc.getDocumentElement().appendChild(el);
		}
	}


	public Document getDocument() {
		return _doc;
	}

	public String getString() {
		return DOMUtil.getChildTextDeep(_doc.getDocumentElement());
	}

	public String[] getItems() {

		List<String> list = new ArrayList<String>();
		for (Node node=_doc.getDocumentElement().getFirstChild(); node!=null; node=node.getNextSibling()) {

			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			// Only element children whose local name is Item are collected; text and other
			// elements between them are ignored. Example: a response built from {"a","b"} returns
			// {"a","b"}.
			if (!node.getLocalName().equals("Item")) continue;;
			String str = DOMUtil.getChildTextDeep((Element)node);

			list.add(str);
		}

		String[] ret = new String[list.size()];

		return list.toArray(ret);
	}
}
