package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.xpath.Name;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * org.w3c.dom.DocumentType 인터페이스의 Entity 멤버 변수를 구현하기 위한 클래스.
 * 
 */
class NamedNodeMap_DocumentType_Entity implements NamedNodeMap {

	private DocumentTypeImpl _p;

	/**
	 * NamedNodeMap_DocumentType_Entity 객체를 생성한다.<br>
	 * NamedNodeMap_DocumentType_Entity 객체는 Document 내에 존재하는 Entity 객체를 관리하는 멤버 변수로
	 * 정의된 인터페이스로 파생된다.<br>
	 * 
	 * @param p
	 *            Entity 객체를 가지고 있는 DocumentType 객체
	 */
	public NamedNodeMap_DocumentType_Entity(DocumentType p) {
		_p = (DocumentTypeImpl) p;
	}

	/**
	 * NamedNodeMap_DocumentType_Entity 객체내에 존재하는 Entity 객체의 총 개수를 리턴한다.
	 * 
	 * @return NamedNodeMap_DocumentType_Entity 객체내에 존재하는 Entity 객체의 총
	 *         개수
	 */
	public int getLength() {
		return (_p.getEntityList().size());
	}

	/**
	 * 전달된 Name과 일치하는 Entity 객체를 리턴한다.
	 * 
	 * @param strName
	 *            Entity 객체의 Name 값
	 * @return 전달된 Name과 일치하는 Entity 객체, 없을 경우 null 리턴
	 */
	public Node getNamedItem(String strName) {
		Name pairQName = new Name(null, "");
		if (_p.expandQName(strName, pairQName, false) == false) {
			return null;
		}
		String strNamespaceURI = (String) pairQName.first;
		String strLocalName = (String) pairQName.second;
		return (getNamedItemNS(strNamespaceURI, strLocalName));
	}

	/**
	 * 전달된 LocalName과 Namespace URI와 일치하는 Entity 객체를 DocumentType 객체에서 찾아 리턴한다.
	 * 
	 * @param strNamespaceURI
	 *            Entity 객체의 Namespace URI 값
	 * @param strLocalName
	 *            Entity 객체의 LocalName 값
	 * @return 인자 값들과 일치하는 Entity 객체의 참조값, 없을 경우 null 값 리턴
	 */
	public Node getNamedItemNS(String strNamespaceURI, String strLocalName) {
		if (strNamespaceURI == null) {
			return _p.getEntityNode(strLocalName);
		}
		return (null);
	}

	/**
	 * Entity 객체의 추가는 지원하지 않는다.
	 * 
	 * @param node
	 *            추가하려는 노드
	 * @return 리턴하지 않음
	 * @exception DOMException
	 *                NOT_SUPPORTED_ERR 항상 발생
	 */
	public Node setNamedItem(Node node) throws DOMException {
		return (setNamedItemNS(node));
	}

	/**
	 * Entity 객체의 추가는 지원하지 않는다.
	 * 
	 * @param node
	 *            추가하려는 노드
	 * @return 리턴하지 않음
	 * @exception DOMException
	 *                NOT_SUPPORTED_ERR 항상 발생
	 */
	public Node setNamedItemNS(Node node) throws DOMException {
		DOMException e = new DOMException(DOMException.NOT_SUPPORTED_ERR, "");

		throw e;
	}

	/**
	 * 전달된 Name 값과 일치하는 Entity 객체의 삭제를 요청한다. 삭제는 지원하지 않는다.
	 * 
	 * @param strName
	 *            Entity 객체의 Name
	 * @return 리턴하지 않음
	 * @exception DOMException
	 *                NAMESPACE_ERR Name을 확장할 수 없는 경우 발생,
	 *                NOT_SUPPORTED_ERR 그 외의 경우 발생
	 */
	public Node removeNamedItem(String strName) throws DOMException {

		Name pairQName = new Name(null, "");
		if (_p.expandQName(strName, pairQName, false) == false) {
			DOMException e = new DOMException(DOMException.NAMESPACE_ERR, "");

			throw e;
		}
		String strNamespaceURI = (String) pairQName.first;
		String strLocalName = (String) pairQName.second;
		return (removeNamedItemNS(strNamespaceURI, strLocalName));
	}

	/**
	 * Entity 객체의 삭제는 지원하지 않는다.
	 * 
	 * @param strNamespaceURI
	 *            Entity 객체의 NamespaceURI
	 * @param strLocalName
	 *            Entity 객체의 LocalName
	 * @return 리턴하지 않음
	 * @exception DOMException
	 *                NOT_SUPPORTED_ERR 항상 발생
	 */
	public Node removeNamedItemNS(String strNamespaceURI, String strLocalName)
			throws DOMException {

		DOMException e = new DOMException(DOMException.NOT_SUPPORTED_ERR,
				"");

		throw e;
	}

	/**
	 * 전달된 Index와 일치하는 Entity 객체를 리턴한다.
	 * 
	 * @param nIndex
	 *            Entity 객체에 대한 Index 값
	 * @return 전달된 Index와 일치하는 Entity 객체를 리턴하며 만일 0부터 Document 내에 존재하는
	 *         Entity 객체의 총 개수 미만의 Index 값이 아닌 경우 null 값 리턴
	 */
	public Node item(int nIndex) {
		ArrayList<EntityImpl> vec = _p.getEntityList();

		if ((nIndex < 0) || (nIndex >= vec.size())) {
			return (null);
		} else {
			return ((NodeImpl) vec.get(nIndex));
		}
	}

	public Document getOwnerDocument() {
		return (_p.getOwnerDocument());
	}
}
