package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.xpath.Name;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Internal class for implementing {@link org.w3c.dom.NamedNodeMap} backed by
 * an {@link ArrayList}.
 */
class VectorNamedNodeMap implements NamedNodeMap {
	/**************************************************
	 * variables                                                                   *
	 **************************************************/

	/** Node on which the Map is based */
	private NodeImpl _nodeBase;

	/** Actual vector */
	private ArrayList<NodeImpl> _vec;

	/**************************************************
	 * methods related to VectorNamedNodeMap type
	 **************************************************/

	/**
	 * Constructor
	 *
	 * @param   nodeBase	base node
	 * @param   v	actual vector
	 */
	public VectorNamedNodeMap(Node nodeBase, ArrayList<NodeImpl> v) {
		// The list is kept by reference, not copied, so later changes to it show through the map.
		_nodeBase = (NodeImpl) nodeBase;
		_vec = v;
	}

	/**************************************************
	 * additional methods
	 **************************************************/

	@Override
	public int getLength() {
		return _vec.size();
	}

	@Override
	public Node getNamedItem(String strName) {
		//expand qualified name to extract namespace URI and local part
		Name pairQName = new Name(null, "");
		// The prefix is resolved against the base node. A name that cannot be expanded returns
		// null rather than throwing.
		if (!_nodeBase.expandQName(strName, pairQName, false)) {
			//name could not be expanded
			return null;
                    }
		String strNamespaceURI = (String) pairQName.first;
		String strLocalName = (String) pairQName.second;
		return getNamedItemNS(strNamespaceURI, strLocalName);
	}

	@Override
	public Node getNamedItemNS(String strNamespaceURI, String strLocalName) {
		//iterate over set
		for (int it = 0; it < _vec.size(); it++) {
			// The first node that matches both local name and namespace URI is returned.
			NodeImpl node = _vec.get(it);
			//match local name and namespace URI
			if (node.getLocalName().equals(strLocalName) && node.isNamespaceURI(strNamespaceURI)) {
                            
                            return node;
                        }
            	}
                return null;
	}

	@Override
	public Node setNamedItem(Node node) throws DOMException {
		// The map is read-only: every setter and remover throws NO_MODIFICATION_ALLOWED_ERR (9).
		return setNamedItemNS(node);
	}

	@Override
	public Node setNamedItemNS(Node node) throws DOMException {
		//NO_MODIFICATION_ALLOWED_ERR
		DOMException e = new DOMException((short) 9, "");
		throw e;
	}

	@Override
	public Node removeNamedItem(String strName) throws DOMException {
		//NO_MODIFICATION_ALLOWED_ERR
		DOMException e = new DOMException((short) 9, "");
		throw e;
	}

	@Override
	public Node removeNamedItemNS(String strNamespaceURI, String strLocalName) throws DOMException {
		//NO_MODIFICATION_ALLOWED_ERR
		DOMException e = new DOMException((short) 9, "");
		throw e;
	}

	@Override
	public Node item(int nIndex) {
		// Indices at or past the end return null. A negative index reaches ArrayList.get, which
		// throws IndexOutOfBoundsException.
		return (Node) (nIndex < _vec.size() ? _vec.get(nIndex) : null);
	}

	public Document getOwnerDocument() {
		return _nodeBase.getOwnerDocument();
	}
}
