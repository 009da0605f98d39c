package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.stream.InputStream;
import com.pelvonia.ipex.util.NameCharacter;

import java.util.TreeSet;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;

public class EntityReferenceImpl extends NodeWithChild implements
		EntityReference {

	private String _strName;

	/**
	 * 특정 Document 객체와 Name 값으로 EntityReferenceImpl 객체를 생성한다.
	 * 
	 * @param doc
	 *            참조가 선언되어 있는 문서를 가리키는 Document 객체
	 * @param strName
	 *            EntityReferenceImpl 객체의 Name 값
	 * @exception DOMException
	 *                INVALID_CHARACTER_ERR : EntityReferenceImpl 객체의 Name 값이 INVALID 할
	 *                경우 발생 NOT_FOUND_ERR : 참조할 엔티티가 없거나 사용할 수 없는 경우 발생
	 *                SYNTAX_ERR : 파싱 시 오류가 발생할 경우 발생
	 */
	protected EntityReferenceImpl(Document doc, String strName,
			NodeImpl startNode, int nReadFlags,
			DOMErrorHandler pDOMErrorHandler, boolean bErrorWhenNotFound,
			boolean bErrorWhenNotOpen, TreeSet<String> setEntityName,
			boolean bValidate) throws DOMException {
		super(doc);
		_strName = strName;
		if (bValidate) {
			if (!NameCharacter.validNCName(strName)) {
				DOMException e = new DOMException(
						DOMException.INVALID_CHARACTER_ERR, "");
				throw e;
			}
		}

		EntityImpl entity = (EntityImpl) getEntity();
		if (entity == null) {
			if (bErrorWhenNotFound) {
				DOMException e = new DOMException(DOMException.NOT_FOUND_ERR,
						"");
				throw e;
			}
			return;
		}
		if (entity.getNotationName() != null
				&& entity.getNotationName().length() != 0) {
			DOMException e = new DOMException(DOMException.NOT_FOUND_ERR,
					"");
			throw e;
		}
		// 확장 플래그(0x200)가 없으면 내부 엔티티(식별자 타입 1)만 읽는다.
		if ((nReadFlags & 0x200) == 0
				&& entity.getIdentifierType() != 1) {
			return;
		}
		InputStream stream = entity.getStream();
		if (stream == null) {
			if (bErrorWhenNotOpen == false) {
				return;
			}
			DOMException e = new DOMException(DOMException.NOT_FOUND_ERR,
					"");
			throw e;
		}
		EntityReader reader = new EntityReader(strName, stream, nReadFlags,
				(entity.getIdentifierType() == 1), startNode,
				pDOMErrorHandler, null, entity.getLine(), setEntityName);

		if (reader.read(doc, this) == false) {
			DOMException e = new DOMException(DOMException.SYNTAX_ERR,
					"");
			throw e;
		}
	}

	/**
	 * EntityReference 객체의 Name 값을 리턴한다.
	 * 
	 * @return EntityReference 객체를 식별하기 위하여 사용되는 Name 값
	 */
	public String getNodeName() {
		return _strName;
	}

	/**
	 * EntityReferenceImpl 객체의 값을 빈 문자열로 리턴한다.
	 * 
	 * @return 빈 스트링 객체
	 * @exception DOMException
	 * 
	 */
	public String getNodeValue() throws DOMException {
		return "";
	}

	/**
	 * EntityReferenceImpl 객체의 값 설정을 상위 클래스에 위임한다.
	 * 
	 * @exception DOMException
	 *                상위 클래스에서 발생하는 예외
	 */
	public void setNodeValue(String strValue) throws DOMException {
		super.setNodeValue(strValue);
	}

	/**
	 * EntityReference 객체의 노드 타입을 리턴한다.
	 * 
	 * @return ENTITY_REFERENCE_NODE 리턴
	 */
	public short getNodeType() {
		return (NodeImpl.ENTITY_REFERENCE_NODE);
	}

	/**
	 * EntityReferenceImpl 객체를 복사하지 않고 null로 리턴한다.
	 * 
	 * @return 복사를 지원하지 않기 때문에 null 값 리턴
	 */
	public Node cloneNode(boolean deep, Document targetDocument) {
		return (null);
	}

	// DOM Level 2 EntityReference methods

	/**
	 * 참조할 엔티티를 리턴한다.
	 * 
	 * @return Entity 객체, 문서 타입이 없으면 null
	 * 
	 */
	public Entity getEntity() {
		DocumentTypeImpl doctype = ((DocumentTypeImpl) getOwnerDocument()
				.getDoctype());
		if (doctype == null) {
			return null;
		}
		return doctype.getEntityNode(getNodeName());
	}

	public boolean checkEntityReference(boolean bInternal) {
		EntityImpl pEntity = (EntityImpl) getEntity();
		if (pEntity == null) {
			return false;
		}
		if (bInternal) {
			if (pEntity.getIdentifierType() != 1) {
				return false;
			}
		}
		if (((DocumentImpl) getOwnerDocument()).addCurrentEntityReference(this) == false) {
			return false;
		}
		boolean bResult = super.checkEntityReference();
		((DocumentImpl) getOwnerDocument())
				.removeCurrentEntityReference(this);
		return bResult;
	}

	// Methods

	/**
	 * EntityReference 객체에 자식 노드 객체로 node가 가능한지를 체크한다.
	 * 
	 * @return 자식 노드 객체가 가능할 경우 true, 그렇지 않은 경우 false 리턴
	 */
	protected boolean isInsertable(Node node) {
		if (node.getNodeType() == NodeImpl.ELEMENT_NODE
				|| node.getNodeType() == NodeImpl.PROCESSING_INSTRUCTION_NODE
				|| node.getNodeType() == NodeImpl.COMMENT_NODE
				|| node.getNodeType() == NodeImpl.TEXT_NODE
				|| node.getNodeType() == NodeImpl.CDATA_SECTION_NODE
				|| node.getNodeType() == NodeImpl.ENTITY_REFERENCE_NODE) {
			return (true);
		} else {
			return (false);
		}
	}

	// Utility Methods

	/**
	 * 특정 문자열이 EntityReference 객체명이 될 수 있는지를 확인한다.
	 * 
	 * @param strName
	 *            특정 문자열
	 * @return EntityReference로 사용 가능할 경우 true, 그렇지 않을 경우 false 리턴
	 */
	public static boolean isValidName(String strName) {

		return (NameCharacter.validNCName(strName));
	}

	/**
	 * 노드 타입을 리턴한다.
	 * 
	 * @return ENTITY_REFERENCE_NODE 리턴
	 */
	public static short type() {

		return (NodeImpl.ENTITY_REFERENCE_NODE);
	}
}
