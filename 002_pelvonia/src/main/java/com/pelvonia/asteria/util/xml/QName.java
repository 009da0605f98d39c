package com.pelvonia.asteria.util.xml;

import org.w3c.dom.Node;

/**
 * XPath변수를 위한 Qualified Name임.
 * {@link org.apache.xml.utils.QName QName} 오버라이드함.
 */
public class QName extends org.apache.xml.utils.QName {
	private static final long serialVersionUID = 5701628170122035214L;
	/**
	 * DOM Node로 부터 QName을 생성함.
	 * @param node DOM Node
	 */
	public QName(Node node){
		// Nodes created without namespace support have a null local name here.
		super(node.getNamespaceURI(), node.getPrefix(), node.getLocalName());
	}
	/**
	 * 네임스페이스 및 로컬파트로부터 QName 생성.
	 * @param namespaceURI 네임스페이스
	 * @param localName 로컬파트
	 */
	public QName(String namespaceURI, String localName) {
		super(namespaceURI, localName);
	}
	/**
	 * 네임스페이스, 로컬파트, 접두어로 부터 QName을 생성함.
	 * @param namespaceURI 네임스페이스
	 * @param localName 로컬파트
	 * @param prefix 네임스페이스 접두어
	 */
	public QName(String namespaceURI, String localName, String prefix) {
		// This constructor takes the prefix last, while the superclass takes it second, so the
		// arguments are reordered.
		super(namespaceURI, prefix, localName);
	}
}
