package com.pelvonia.asteria.util.xml;

import com.pelvonia.ipex.dom.DocumentImpl;

import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMHelper
{
	private static DOMHelper _instance = new DOMHelper();
	
	public static DOMHelper getInstance()
	{
		return _instance;
	}
	
	/**
	 * 문서타입을 리턴한다.
	 * 
	 * @param doc 문서
	 * @return 문서타입
	 */
	public DocumentType getDocumentType(Document doc)
	{
		for (Node node = doc.getFirstChild() ; node != null ; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.DOCUMENT_TYPE_NODE)
				return (DocumentType)node;
		}
		return null;
	}
	
	/**
	 * 문서타입을 재설정한다.
	 * 
	 * @param doc 문서
	 * @param docName 문서타입명
	 * @param systemId SYSTEM ID 값
	 * @return 새로운 문서타입 객체
	 */
	public DocumentType setDocumentType(Document doc, String docName, String systemId)
	{
		// 기존 문서타입을 찾는다.
		DocumentType old = getDocumentType(doc);
		DocumentType newDocType = ((DocumentImpl)doc).createDocumentType(docName, systemId);

		if (old != null)
			doc.removeChild(old);

		// 가장처음 엘리먼트 앞에 삽입한다.
		doc.insertBefore(newDocType, doc.getDocumentElement());
		return newDocType;
	}

	/**
	 * 엘리먼트를 추가한다.
	 */
	public Element appendChildElement(Element parent, String localName)
	{
		return (Element)parent.appendChild(
			parent.getOwnerDocument().createElement(localName));
	}

	/**
	 * 엘리먼트를 추가한다.
	 */
	public Element appendChildElement(Document doc, String localName)
	{
		return (Element)doc.appendChild(doc.createElement(localName));
	}

	/**
	 * 엘리먼트를 추가한다.
	 */
	public Element appendChildElementNS(Element parent, String namespaceURI, String qualifiedName)
	{
		return (Element)parent.appendChild(
			parent.getOwnerDocument().createElementNS(namespaceURI, qualifiedName));
	}

	/**
	 * 엘리먼트를 추가한다.
	 */
	public Element appendChildElementNS(Document doc, String namespaceURI, String qualifiedName)
	{
		return (Element)doc.appendChild(doc.createElementNS(namespaceURI, qualifiedName));
	}

	/**
	 * 엘리먼트에서 int형 어트리뷰트를 읽어온다.
	 * 
	 * @param elem 엘리먼트
	 * @param localName 어트리뷰트명
	 * @param nDefault 기본값
	 */
	public int getAttribute(Element elem, String localName, int nDefault)
	{
		return Integer.parseInt(getAttribute(elem, localName, Integer.toString(nDefault)));
	}

	/**
	 * 엘리먼트에 Yes/No형 어트리뷰트를 추가한다.
	 * 
	 * @param elem 엘리먼트
	 * @param localName 어트리뷰트명
	 * @param b false인 경우는 "no", true인 경우는 "yes"로 설정한다.
	 */
	public void setYesNoAttribute(Element elem, String localName, boolean b)
	{
		elem.setAttribute(localName, b ? "yes" : "no");
	}

	/**
	 * 이름에 해당하는 자식 엘리먼트를 리턴한다.
	 */
	public Element getChildElement(Element parent, String localName)
	{
		for (Node node = parent.getFirstChild() ; node != null ; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE
				&& ("*".equals(localName) || node.getNodeName().equals(localName)))
				return (Element)node;
		}
		return null;
	}

	/**
	 * 이름에 해당하는 자식 엘리먼트를 리턴한다.
	 */
	public Element getChildElementNS(Element parent, String namespaceURI, String qname)
	{
		for (Node node = parent.getFirstChild() ; node != null ; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE
				&& ("*".equals(namespaceURI) || Objects.equals(node.getNamespaceURI(), namespaceURI))
				&& ("*".equals(qname) || qname.equals(node.getLocalName())))
				return (Element)node;
		}
		return null;
	}

	/**
	 * 엘리먼트의 텍스트를 구한다.
	 */
	public String getText(Element parent)
	{
		String text = "";
		if (parent != null) {
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.TEXT_NODE) {
					text = child.getNodeValue();
					break;
				}
			}

		}
		return text;
	}

	/**
	 * 엘리먼트의 텍스트를 설정한다.
	 */
	public void setText(Element parent, String value)
	{
		if (parent != null)
		{
			for (Node child = parent.getFirstChild() ; child != null ; child = child.getNextSibling())
			{
				if (child.getNodeType() == Node.TEXT_NODE) {
					child.setNodeValue(value);
					return;
				}
			}
			parent.appendChild(parent.getOwnerDocument().createTextNode(value));
		}
	}
	
	public String getAttribute(Element elem, String localName, String strDefault)
	{
		String value = elem.getAttribute(localName);
		if (value != null && value.length() <= 0)
			return strDefault;
		return value;
	}

	/**
	 * 엘리먼트에서 Yes/No형 어트리뷰트를 읽어온다.
	 * "yes"인 경우는 true, 그 외에는 false로 해석한다.
	 * 
	 * @param elem 엘리먼트
	 * @param localName 어트리뷰트명
	 * @param bDefault 기본값
	 */
	public boolean getYesNoAttribute(Element elem, String localName, boolean bDefault)
	{
		String value = elem.getAttribute(localName);
		if (value != null && value.length() <= 0)
			return bDefault;
		return value.compareTo("yes") == 0;
	}
}
