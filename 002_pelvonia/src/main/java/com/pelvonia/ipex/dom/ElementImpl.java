package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.util.NameCharacter;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.URI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

/**
 * DOM element holding its split qualified name, an attribute list and a list of namespace
 * declarations. Both lists are created lazily, and null stands for empty.
 */
public class ElementImpl extends NodeWithChild implements Element {
	// prefix
	private String _strPrefix;
	// local name
	private String _strLocalName;
	// namespace URI
	private String _strNamespaceURI;
	// namespace list
	private ArrayList<Namespace> _vecNamespace;
	// attribute list
	private ArrayList<AttrImpl> _vecAttr;
	// base URI
	private URI _pURI;

	/// constructor
	protected ElementImpl(Document doc, String strNamespaceURI, String strName,
		boolean bValidateName,
		boolean bFillDefaultAttribute)
		throws DOMException {
		// initialize parent
		super(doc);
		_strPrefix = null;
		_strLocalName = null;
		_strNamespaceURI = null;
		_pURI = null;
		_vecNamespace = null;
		_vecAttr = null;

		// check valid XML name
		if(bValidateName && !isValidName(strName)) {
			final DOMException e = new DOMException(
				DOMException.INVALID_CHARACTER_ERR, "");
			throw e;
		}

		// split to prefix and localname
		final int nIndex = strName.indexOf(':');
		// The name is split at the first colon only, so "a:b:c" gives prefix "a" and local name
		// "b:c". When bValidateName is false, this split is the only check made.
		if(nIndex == -1) {
			// no prefix
			_strPrefix = null;
			_strLocalName = strName;
			// save namespace as is.
			if(strNamespaceURI != null) {
				_strNamespaceURI = strNamespaceURI;
			}
		} else {
			// with prefix
			_strPrefix = strName.substring(0, nIndex);
			_strLocalName = strName.substring(nIndex + 1);
			// check required namespace
			if(strNamespaceURI == null) {
				final DOMException e = new DOMException(
					DOMException.NAMESPACE_ERR, "");
				throw e;
			}
			// save namespace as is.
			_strNamespaceURI = strNamespaceURI;
		}

		// insert default attribute defined in DTD
		if(bFillDefaultAttribute) {
			// This runs last because the DTD lookup uses getNodeName(), which needs the prefix and
			// local name.
			fillDefaultAttribute();
		}
	}

	// for clone only
	protected ElementImpl(Document doc, String strNamespaceURI, String strPrefix,
		String strLocalName) {
		// super class
		super(doc);

		// save
		_strNamespaceURI = strNamespaceURI;
		_strPrefix = strPrefix;
		_strLocalName = strLocalName;

		// intialize
		_pURI = null;
		_vecNamespace = null;
		_vecAttr = null;
	}

	/**
	 * Returns the tag name, which is the same as the node name.
	 */
	public String getTagName() {
		return getNodeName();
	}

	/**
	 * Returns an attribute value by name.
	 *
	 * @param name
	 * The name of the attribute to retrieve.
	 *
	 * @return String The Attr value as a string, or the empty string if that
	 * attribute does not have a specified or default value.
	 */
	public String getAttribute(String name) {
		// If the name cannot be expanded, the attribute is treated as absent and "" is returned.
		Name pairQName = new Name(null, "");
		if(!expandQName(name, pairQName, false)) {
			return "";
		}
		final String strNamespaceURI = (String) pairQName.first;
		final String strLocalName = (String) pairQName.second;
		return getAttributeNS(strNamespaceURI, strLocalName);
	}

	public String getAttributeNS(final String namespaceURI,
		final String localName) {
		final AttrImpl attr = (AttrImpl) getAttributeNodeNS(namespaceURI,
			localName);
		if(attr != null) {
			return attr.getNodeValue();
		} else {
			return "";
		}
	}

	/**
	 * Adds a new attribute.
	 *
	 * @exception DOMException
	 * NAMESPACE_ERR: Raised if the name cannot be expanded.
	 *
	 * @param name
	 * The name of the attribute to create or alter.
	 *
	 * @param value
	 * Value to set in string form.
	 */
	public void setAttribute(String name, String value) throws DOMException {
		Name pairQName = new Name(null, "");
		if(!expandQName(name, pairQName, false)) {
			final DOMException e = new DOMException(DOMException.NAMESPACE_ERR,
				"");
			throw e;
		}
		final String strNamespaceURI = (String) pairQName.first;
		// The unexpanded name goes on as the qualified name. Only the namespace URI comes from the
		// expansion.
		setAttributeNS(strNamespaceURI, name, value);
	}

	public void setAttributeNS(final String namespaceURI,
		final String qualifiedName,
		final String value) throws DOMException {
		if(_vecAttr == null) {
			_vecAttr = new ArrayList<AttrImpl>();
		}

		// Matching uses the text after the first colon plus the namespace URI, so "a:x" and "b:x"
		// under the same URI replace each other. An existing attribute keeps its original prefix
		// and only its value changes.
		String strLocalName = qualifiedName;
		final int n = strLocalName.indexOf(':');
		if(n != -1) {
			strLocalName = qualifiedName.substring(n + 1);
		}

		// replace existing attribute
		AttrImpl attr = null;
		boolean bReplaced = false;
		int it;
		for(it = 0;it < _vecAttr.size();it++) {
			attr = _vecAttr.get(it);
			if((attr.getLocalName()).equals(strLocalName) &&
				attr.isNamespaceURI(namespaceURI)) {
				attr.setValue(value);
				bReplaced = true;
				break;
			}
		}
		// add new attribute
		if(!bReplaced) {
			attr = (AttrImpl) getOwnerDocument().createAttributeNS(
				namespaceURI,
				qualifiedName);
			attr.setValue(value);
			attr.setOwnerElement(this);
			_vecAttr.add(attr);
		}

		// if attribute is namespace, set namespace attribute.
		if(attr.isNamespace()) {
			setNamespace(strLocalName, attr);
		}
	}

	/**
	 * Removes an attribute. If a default value for the attribute exists, the
	 * attribute is kept with the default value and the attribute's
	 * specified property set to false.
	 *
	 * @exception DOMException
	 * NAMESPACE_ERR: Raised if the name cannot be expanded.
	 *
	 * @param name
	 * The name of the attribute to remove.
	 */
	public void removeAttribute(String name) throws DOMException {
		Name pairQName = new Name(null, "");
		if(!expandQName(name, pairQName, false)) {
			final DOMException e = new DOMException(DOMException.NAMESPACE_ERR,
				"");
			throw e;
		}
		final String strNamespaceURI = (String) pairQName.first;
		final String strLocalName = (String) pairQName.second;
		removeAttributeNS(strNamespaceURI, strLocalName);
	}

	/**
	 * An attribute that was not specified stays as it is. A specified one that has a fixed or
	 * default DTD value (default types 1 or 2) with a matching expanded name is reset to that
	 * value and marked unspecified. Only when no such default exists is it removed and its
	 * namespace entry dropped.
	 */
	public void removeAttributeNS(final String namespaceURI,
		final String localName)
		throws DOMException {
		if(_vecAttr == null) {
			return;
		}

		int it;
		for(it = 0;it < _vecAttr.size();it++) {
			final AttrImpl attr = _vecAttr.get(it);
			if((attr.getLocalName()).equals(localName)
				&& (attr.isNamespaceURI(namespaceURI))) {
				// skip replacing by none specified attribute.
				if(!attr.getSpecified()) {
					return;
				}

				// get default attribute from document type declation
				final DocumentTypeImpl doctype = (DocumentTypeImpl) getOwnerDocument()
					.getDoctype();
				if(doctype != null) {
					final TreeMap<String, AttributeDefinitionToken> m = new TreeMap<String, AttributeDefinitionToken>();
					doctype.getAttributeDefinitionTokens(getNodeName(), m);
					final Iterator<AttributeDefinitionToken> it2 = m.values().iterator();
					while(it2.hasNext()) {
						AttributeDefinitionToken token = it2.next();
						Name pairQName = new Name(null, "");
						// fixed or default value attribute
						if(((token.getDefaultType() == 1)
							|| (token.getDefaultType() == 2))
							&& (expandQName(token.getName(), pairQName, false))
							&& ((namespaceURI == null && pairQName.first == null) || (
								namespaceURI != null && namespaceURI.equals((String) pairQName.first)))
							&& localName.equals((String) pairQName.second)) {
							// replace none specified attribute
							attr.setValue(token.getDefaultValue());
							attr.setSpecified(false);
							return;
						}
					}
				}

				// remove attribute
				_vecAttr.remove(it);
				if(attr.isNamespace()) {
					removeNamespace(localName);
				}
				return;
			}
		}
	}

	/**
	 * Retrieves an attribute node by name.
	 *
	 * @param name
	 * The name of the attribute to retrieve.
	 *
	 * @return Attr The Attr node with the specified attribute name or null if
	 * there is no such attribute.
	 */
	public Attr getAttributeNode(String name) {
		Name pairQName = new Name(null, "");
		if(!expandQName(name, pairQName, false)) {
			return null;
		}
		final String strNamespaceURI = (String) pairQName.first;
		final String strLocalName = (String) pairQName.second;
		return getAttributeNodeNS(strNamespaceURI, strLocalName);
	}

	public Attr getAttributeNodeNS(String namespaceURI, String localName) {
		if(_vecAttr == null) {
			return null;
		}

		int it;
		for(it = 0;it < _vecAttr.size();it++) {
			final AttrImpl attr = _vecAttr.get(it);
			if((attr.getLocalName()).equals(localName) &&
				attr.isNamespaceURI(namespaceURI)) {
				return attr;
			}
		}

		return null;
	}

	/**
	 * Adds a new attribute node. If an attribute with that name is already
	 * present in the element, it is replaced by the new one.
	 *
	 * To add a new attribute node with a qualified name and namespace URI, use
	 * the setAttributeNodeNS method.
	 *
	 * @exception DOMException
	 * WRONG_DOCUMENT_ERR: Raised if newAttr was created from a different
	 * document than the one that created the element.
	 *
	 * DOMException INUSE_ATTRIBUTE_ERR: Raised if newAttr is already an
	 * attribute of another Element object.The DOM user must explicitly clone
	 * Attr nodes to re-use them in other elements.
	 *
	 * @param newAttr
	 * The Attr node to add to the attribute list.
	 *
	 * @return Attr If the newAttr attribute replaces an existing attribute, the
	 * replaced Attr node is returned, otherwise null is returned.
	 */
	public Attr setAttributeNode(Attr newAttr) throws DOMException {
		return setAttributeNodeNS(newAttr);
	}

	public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
		// require same document.
		if(newAttr.getOwnerDocument() != getOwnerDocument()) {
			final DOMException e = new DOMException(DOMException.WRONG_DOCUMENT_ERR,
				"");
			throw e;
		}

		// check attribute has been owned by another element.
		if(newAttr.getOwnerElement() != null) {
			final DOMException e = new DOMException(
				DOMException.INUSE_ATTRIBUTE_ERR, "");
			throw e;
		}

		if(_vecAttr == null) {
			_vecAttr = new ArrayList<AttrImpl>();
		}

		// replace  and set ownership
		AttrImpl attrOld = null;
		final String strLocalName = newAttr.getLocalName();
		final String strNamespaceURI = newAttr.getNamespaceURI();
		int it = 0;
		while(it < _vecAttr.size()) {
			final AttrImpl attr = _vecAttr.get(it);
			if(attr.getLocalName().equals(strLocalName) &&
				attr.isNamespaceURI(strNamespaceURI)) {
				// The new attribute takes the old one's position. The old one is detached with a
				// null owner so it can be attached elsewhere, and it is returned. When nothing is
				// replaced the result is null.
				attrOld = attr;
				((AttrImpl) newAttr).setOwnerElement(this);
				attrOld.setOwnerElement(null);
				_vecAttr.set(it, (AttrImpl) newAttr);
				break;
			}
			it++;
		}
		// add new attribute and set ownership
		if(attrOld == null) {
			((AttrImpl) newAttr).setOwnerElement(this);
			_vecAttr.add((AttrImpl) newAttr);
		}

		// if attribute is namespace, set namespace attribute.
		if(((AttrImpl) newAttr).isNamespace()) {
			setNamespace(strLocalName, newAttr);
		}

		return attrOld;
	}

	/**
	 * Removes the specified attribute node.
	 *
	 * @exception DOMException
	 * NOT_FOUND_ERR: Raised if oldAttr is not an attribute of the element.
	 *
	 * @param oldAttr
	 * The Attr node to remove from the attribute list.
	 *
	 * @return Attr The Attr node that was removed.
	 */
	public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
		if(_vecAttr == null) {
			final DOMException e = new DOMException(DOMException.NOT_FOUND_ERR,
				"");
			throw e;
		}

		// find and remove attribute
		final String strLocalName = oldAttr.getLocalName();
		final String strNamespaceURI = oldAttr.getNamespaceURI();
		int it;
		for(it = 0;it < _vecAttr.size();it++) {
			final AttrImpl attr = _vecAttr.get(it);
			if(attr.getLocalName().equals(strLocalName) &&
				attr.isNamespaceURI(strNamespaceURI)) {
				attr.setOwnerElement(null);
				_vecAttr.remove(it);
				if(attr.isNamespace()) {
					removeNamespace(strLocalName);
				}
				return oldAttr;
			}
		}

		// cannot find the attribute.
		final DOMException e = new DOMException(DOMException.NOT_FOUND_ERR, "");
		throw e;
	}

	/**
	 * Returns a NodeList of all descendant elements with a given tag name, in
	 * the order in which they are encountered in a preorder traversal of this
	 * Element tree.
	 *
	 * @param name
	 * The name of the tag to match on. The special value "*" matches all
	 * tags.
	 *
	 * @return NodeList A list of matching Element nodes, or null if the name
	 * is invalid.
	 */
	public NodeList getElementsByTagName(String name) {
		// return null if the name is invalid.
		if(!name.equals("*")) {
			// "*" skips validation and matches every namespace and local name. Any other invalid
			// name yields null rather than an empty list.
			if(!NameCharacter.validQName(name)) {
				return null;
			}
		}

		// expand qualified name
		String strNamespaceURI, strLocalName;
		if(name.equals("*")) {
			strNamespaceURI = "*";
			strLocalName = "*";
		} else {
			Name pairQName = new Name(null, "");
			if(!expandQName(name, pairQName, true)) {
				return null;
			}
			strNamespaceURI = (String) (pairQName.first);
			strLocalName = (String) (pairQName.second);
		}

		// returns nodelist.
		return getElementsByTagNameNS(strNamespaceURI, strLocalName);
	}

	/**
	 * The namespace URI is passed on unchecked, and "*" for the local name skips validation.
	 */
	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		// validate name
		if(!(localName.equals("*"))) {
			if(!(NameCharacter.validNCName(localName))) {
				return null;
			}
		}
		// returns nodelist.
		return new GetElementsByTagNameNodeList(this, namespaceURI, localName);
	}

	/// additional method
	public boolean hasAttribute(String name) {
		return (getAttributeNode(name) != null);
	}

	public boolean hasAttributeNS(String namespaceURI, String localName) {
		return getAttributeNodeNS(namespaceURI, localName) != null;
	}

	/**
	 * Returns the name of this node, which is the qualified name.
	 */
	public String getNodeName() {
		// qualified name == node name
		if(_strPrefix == null) {
			return _strLocalName;
		} else {
			return (_strPrefix + ":" + _strLocalName);
		}
	}

	/**
	 * Elements have no value; returns the empty string.
	 */
	public String getNodeValue()
		throws DOMException {
		return "";
	}

	public void setNodeValue(String strValue) throws DOMException {
		super.setNodeValue(strValue);
	}

	/**
	 * A short integer indicating what type of node this is.
	 */
	public short getNodeType() {
		return Node.ELEMENT_NODE;
	}

	/**
	 * Clone node. Cloned object can insert to different document.
	 * If doc is null, the owner document is used.
	 */
	public Node cloneNode(boolean bDeep, Document doc) {
		// check valid ownerDocument
		if(doc == null) {
			doc = getOwnerDocument();
		}

		// clone node itself
		final ElementImpl elem = (ElementImpl) ((DocumentImpl) doc).createElementNS(
			getNamespaceURI(), getTagName(), false);
		if(elem == null) {
			return null;
		}

		// clone attribute
		if(_vecAttr != null) {
			elem._vecAttr = new ArrayList<AttrImpl>(_vecAttr.size());
			for(int itAttr = 0;itAttr < _vecAttr.size();itAttr++) {
				final AttrImpl attr = (AttrImpl) (_vecAttr.get(itAttr).cloneNode(
					true, doc));
				attr.setOwnerElement(elem);
				elem._vecAttr.add(attr);
			}
		}

		// clone namespace attribute
		if(_vecNamespace != null) {
			int itAttr;
			elem._vecNamespace = new ArrayList<Namespace>(_vecNamespace.size());
			for(int itNs = 0;itNs < _vecNamespace.size();itNs++) {
				final Namespace namespace = (Namespace) (_vecNamespace.get(itNs)).cloneNode(
					true,
					doc);
				namespace.setOwnerElement(elem);
				// A namespace entry backed by an attribute is pointed at the cloned attribute at
				// the same index, so the clone never refers to this element's attributes.
				if(namespace.getAttr() != null) {
					itAttr = _vecAttr.indexOf(namespace.getAttr());
					if(itAttr != -1) {
						namespace.setAttr(elem._vecAttr.get(itAttr));
					}
				}
				elem._vecNamespace.add(namespace);
			}
		}

		// clone sub tree
		if(bDeep) {
			for(NodeImpl node = (NodeImpl) (getFirstChild());node != null;node = (NodeImpl) (node.getNextSibling())) {
				elem.appendChild(node.cloneNode(
					true,
					doc));
			}
		}

		return elem;
	}

	/**
	 * A NamedNodeMap containing the attributes of this node.
	 */
	public NamedNodeMap getAttributes() {
		// A new map view over this element is built on each call.
		return new NamedNodeMap_Element_Attr(this);
	}

	/**
	 * The namespace URI of this node, or null if it is unspecified. This is not
	 * a computed value that is the result of a namespace lookup based on an
	 * examination of the namespace declarations in scope. It is merely the
	 * namespace URI given at creation time.
	 */
	public String getNamespaceURI() {
		return _strNamespaceURI;
	}

	/**
	 * The namespace prefix of this node, or null if it is unspecified.
	 *
	 * Note that setting this attribute, when permitted, changes the nodeName
	 * attribute, which holds the qualified name, as well as the tagName.
	 */
	public String getPrefix() {
		return _strPrefix;
	}

	/**
	 * A non-null URI needs a prefix, and a null URI forbids one. "xml" and "xmlns" are accepted
	 * only with their reserved namespace URIs. The namespace URI and local name never change here,
	 * only the node name does.
	 */
	public void setPrefix(String strPrefix) throws DOMException {
		// check valid character
		if((strPrefix != null) && !(NameCharacter.validNCName(strPrefix))) {
			final DOMException e = new DOMException(
				DOMException.INVALID_CHARACTER_ERR, "");
			throw e;
		}

		// check prefix against namespace URI and reserved prefixes
		if(((_strNamespaceURI != null) && (strPrefix == null))

			|| ((_strNamespaceURI == null) && (strPrefix != null))

			|| ((strPrefix != null) && strPrefix.equals("xml") &&

				((_strNamespaceURI == null) ||
					!(_strNamespaceURI.equals("http://www.w3.org/XML/1998/namespace")))) ||

			((strPrefix != null) && strPrefix.equals("xmlns") &&

				((_strNamespaceURI == null) ||
					!(_strNamespaceURI.equals("http://www.w3.org/2000/xmlns/"))))) {
			final DOMException e = new DOMException(DOMException.NAMESPACE_ERR,
				"");
			throw e;
		}

		// set prefix.
		_strPrefix = strPrefix;
	}

	/**
	 * Returns the local part of the qualified name of this node.
	 */
	public String getLocalName() {
		return _strLocalName;
	}

	/**
	 * Returns whether this node (if it is an element) has any attributes.
	 *
	 * @return boolean returns true if this node has any attributes, and false
	 * otherwise.
	 */
	public boolean hasAttributes() {
		return getAttributeCount() != 0;
	}

	/**
	 * Returns whether this node has the given namespace URI.
	 *
	 * @param strNamespaceURI
	 * the namespace URI to compare
	 * @return boolean Returns true if the namespace URI matches.
	 */
	public boolean isNamespaceURI(final String strNamespaceURI) {
		// A null URI matches only null.
		if(_strNamespaceURI != null) {
			return _strNamespaceURI.equals(strNamespaceURI);
		} else {
			return (strNamespaceURI == null);
		}
	}

	/**
	 * Returns whether this node has the given local name.
	 *
	 * @param strLocalName
	 * the local name to compare
	 * @return boolean Returns true if the local name matches.
	 */
	public boolean isLocalName(final String strLocalName) {
		// A null argument throws NullPointerException.
		return strLocalName.equals(_strLocalName);
	}

	/// IpexElement method
	/**
	 * get attribute count
	 *
	 * @return attribute count
	 */
	public int getAttributeCount() {
		return ((_vecAttr == null) ? 0 : (_vecAttr.size()));
	}

	/**
	 * get attribute node
	 *
	 * @param nIndex attribute index
	 *
	 * @return attribute
	 */
	public Attr getAttributeNode(int nIndex) {
		// Only indexes at or past the end give null. A negative index reaches ArrayList.get and
		// throws.
		return ((_vecAttr == null) ? null :
			(nIndex >= (_vecAttr.size())) ? null : (Attr) (_vecAttr.get(nIndex)));
	}

	/**
	 * get attribute Value. (usual function is getAttribute()). same method in
	 * ATTR interface.
	 *
	 * @param nIndex attribute index
	 *
	 * @return attribute value
	 */
	public String getAttribute(int nIndex) {
		// Returns null when out of range, whereas getAttribute(String) returns "".
		if((_vecAttr != null) && nIndex < _vecAttr.size()) {
			return _vecAttr.get(nIndex).getNodeValue();
		}
		return null;
	}

	/**
	 * delete all attribute
	 */
	public void removeAllAttributes() {
		// Only the attribute list is cleared. Entries in _vecNamespace stay.
		if(_vecAttr != null) {
			_vecAttr.clear();
		}
	}

	/**
	 * get text
	 */
	public String getText() {
		// find text node
		for(NodeImpl node = (NodeImpl) (getFirstChild());node != null;node = (NodeImpl) (node.getNextSibling())) {
			if(node.getNodeType() == Node.TEXT_NODE) {
				return node.getNodeValue();
			}
		}
		return null;
	}

	/**
	 * set text
	 *
	 * @param strText new text
	 */
	public boolean setText(String strText) {
		// fetch text and update
		NodeImpl node = (NodeImpl) (getFirstChild());
		if(node != null && node.getNodeType() == Node.TEXT_NODE) {
			node.setNodeValue(strText);
		} else {
			insertBefore(getOwnerDocument().createTextNode(strText), node);
		}
		return true;
	}

	/**
	 * update text
	 *
	 * @param strText new text
	 */
	public boolean updateText(String strText) {
		// Unlike setText, this never inserts. It returns false when the first child is not text.
		NodeImpl node = (NodeImpl) (getFirstChild());
		if(node != null && node.getNodeType() == Node.TEXT_NODE) {
			node.setNodeValue(strText);
			return true;
		}
		return false;
	}

	/**
	 * for serialize
	 */
	public boolean isEmptyTag() {
		return !(hasChildNodes());
	}

	/**
	 * set owner document
	 *
	 * @param doc New document
	 */
	public void setOwnerDocument(Document doc) throws DOMException {
		// Attributes move to the new document too. Namespace entries are not touched here.
		super.setOwnerDocument(doc);
		if(_vecAttr != null) {
			for(int it = 0;it < _vecAttr.size();it++) {
				AttrImpl attr = _vecAttr.get(it);
				attr.setOwnerDocument(doc);
			}
		}
	}

	/**
	 * check entity reference reference
	 */
	public boolean checkEntityReference(boolean bInternal) {
		if(_vecAttr != null) {
			for(int it = 0;it < _vecAttr.size();it++) {
				if(!(_vecAttr.get(it)).checkEntityReference()) {
					return false;
				}
			}
		}
		return super.checkEntityReference();
	}

	/**
	 * Internal object tree is valid the XML standard and DTD. if bDeep is true,
	 * Call sub nodes.
	 *
	 * @param pDOMErrorHandler error handler. if error occurs, it will be
	 * called.
	 *
	 * @return valid or not
	 */
	public boolean validateInternal(boolean bDeep,
		DOMErrorHandler pDOMErrorHandler,
		TreeMap<String, ElementImpl> mapId,
		ArrayList<NodeImpl> vecAttrIdRef) {
		// get document type
		final DocumentTypeImpl doctype = (DocumentTypeImpl) getOwnerDocument().getDoctype();
		// Without a DTD nothing can be checked, so the result is false and no error is reported.
		if(doctype == null) {
			return false;
		}
		boolean bValid;
		bValid = true;

		// make attribute and default attribute list
		final TreeMap<String, AttributeDefinitionToken> m = new TreeMap<String, AttributeDefinitionToken>();
		doctype.getAttributeDefinitionTokens(getNodeName(), m);

		// check attribute
		if(_vecAttr != null) {
			for(int itAttr = 0;itAttr < _vecAttr.size();itAttr++) {
				AttrImpl attr = _vecAttr.get(itAttr);
				final String strName = attr.getNodeName();
				// Declarations are looked up by qualified node name, so the prefix must match the
				// DTD text exactly.
				final AttributeDefinitionToken token = m.get(strName);
				// check declared attribute
				if(token != null) {
					if(!attr.validateInternal(pDOMErrorHandler,
						mapId, vecAttrIdRef, token)) {
						bValid = false;
					}
					m.remove(strName);
				} else {
					if(pDOMErrorHandler != null) {
						pDOMErrorHandler.error(218, attr,
							attr.getLine(), strName);
					}
					bValid = false;
				}
			}
		}

		// check all requirded attribute is defined
		final Iterator<AttributeDefinitionToken> itToken = m.values().iterator();
		while(itToken.hasNext()) {
			final AttributeDefinitionToken token = itToken.next();
			if(token.getDefaultType() == 3) {
				if(pDOMErrorHandler != null) {
					pDOMErrorHandler.error(
						213, this,
						getLine(), token.getName());
				}
				bValid = false;
			}
		}

		// check element content
		final ElementDefinition elemDef = doctype.getElementDefinitionNode(getNodeName());
		if(elemDef != null) {
			if(elemDef.getContentType() == 1) {
				// empty content check
				if(hasChildNodes()) {
					if(pDOMErrorHandler != null) {
						pDOMErrorHandler.error(214, this,
							getLine(), "");
					}
					bValid = false;
				}
			} else if(elemDef.getContentType() == 2) {
				// any content is allowed
			} else if(elemDef.getContentType() == 3) {
				// child elements must be contained in the model group
				final ModelGroupToken mgt = elemDef.getModelGroupToken();
				final EntityReferenceExpandSiblingIterator it = new EntityReferenceExpandSiblingIterator(
					(NodeImpl) getFirstChild());
				while(it.currentNode() != null) {
					// validate DTD contents
					Node node = it.currentNode();
					if(node.getNodeType() == Node.ELEMENT_NODE &&
						!mgt.isContain(node.getNodeName())) {
						if(pDOMErrorHandler != null) {
							pDOMErrorHandler.error(
								214, this, getLine(),
								node.getNodeName());
						}
						bValid = false;
					}
					it.nextNode();
				}
			} else if(elemDef.getContentType() == 4) {
				// child elements must follow the model group sequence
				final ModelGroupToken mgt = elemDef.getModelGroupToken();
				// et is the current position in the content model. The first element starts
				// matching through mgt.getToken, and each later one through getNextCandidateToken.
				// After a mismatch et becomes null, so the next element starts again from the top
				// of the model.
				ElementToken et = null;
				final EntityReferenceExpandSiblingIterator it = new EntityReferenceExpandSiblingIterator(
					(NodeImpl) getFirstChild());
				while(it.currentNode() != null) {
					final Node node = it.currentNode();
					if(node.getNodeType() == Node.ELEMENT_NODE) {
						if(et != null) {
							et = et.getNextCandidateToken(node.getNodeName());
						} else {
							et = mgt.getToken(node.getNodeName(), null,
								false);
						}
						if(et == null) {
							if(pDOMErrorHandler != null) {
								pDOMErrorHandler.error(
									214, this,
									getLine(), node.getNodeName());
							}
							bValid = false;
						}
					} else if((node.getNodeType() == Node.COMMENT_NODE) ||
						(node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)) {
						// comments and processing instructions are allowed
					} else if(node.getNodeType() == Node.TEXT_NODE) {
						final String str = node.getNodeValue();
						int i;
						for(i = 0;i < str.length();i++) {
							if(!(com.pelvonia.ipex.util.Character.isWhitespace(str.charAt(
								i)))) {
								break;
							}
						}
						// An empty text node also lands here, because the loop never runs and i is
						// 0, which equals the length 0. Whitespace-only text is rejected only in a
						// standalone document whose element declaration is not internal.
						if(i >= str.length()) {
							final DocumentInfo documentInfo = ((DocumentImpl) getOwnerDocument()).getDocumentInfo();
							if((documentInfo != null) &&
								documentInfo.isStandalone() &&
								!(elemDef.isInternalDecl())) {
								// whitespace-only text is an error in a standalone document
								// when the element is declared externally
								if(pDOMErrorHandler != null) {
									pDOMErrorHandler.error(
										214,
										this, getLine(),
										node.getNodeName());
								}
								bValid = false;
							}
						} else {
							if(pDOMErrorHandler != null) {
								pDOMErrorHandler.error(
									214, this,
									getLine(), node.getNodeName());
							}
							bValid = false;
						}
					} else {
						if(pDOMErrorHandler != null) {
							pDOMErrorHandler.error(
								214, this, getLine(),
								node.getNodeName());
						}
						bValid = false;
					}
					it.nextNode();
				}
				// A non-null et must be an end token. If no element matched, or the last one
				// failed, mgt.isEndToken(null) decides whether the sequence may end there. This
				// also covers an element with no children.
				if(et != null) {
					// check end
					if(!(et.isEndToken())) {
						if(pDOMErrorHandler != null) {
							pDOMErrorHandler.error(
								214, this, getLine(),
								"");
						}
						bValid = false;
					}
				} else {
					if(!(mgt.isEndToken(et))) {
						if(pDOMErrorHandler != null) {
							pDOMErrorHandler.error(
								214, this, getLine(),
								"");
						}
						bValid = false;
					}
				}
			} else {
				// unknown content type
				return false;
			}
		} else {
			if(pDOMErrorHandler != null) {
				pDOMErrorHandler.error(209, this,
					getLine(), getNodeName());
			}
			bValid = false;
		}

		// Children are validated even when this element already failed. mapId and vecAttrIdRef are
		// passed on unchanged, so the whole traversal shares one map and one list.
		if(bDeep) {
			// validate subtree
			for(EntityReferenceExpandSiblingIterator it = new EntityReferenceExpandSiblingIterator(
					 (NodeImpl) getFirstChild());it.currentNode() != null;it.nextNode()) {
				NodeImpl node = (NodeImpl) (it.currentNode());
				if(!node.validateInternal(bDeep, pDOMErrorHandler, mapId,
					vecAttrIdRef)){
					bValid = false;
				}
			}
		}
		return bValid;
	}

	/// IpexNode method
	public String getBaseURI() {
		// _pURI starts null; null is returned until setBaseURI is called.
		return (_pURI == null) ? null : _pURI.getURI();
	}

	/// XPATH method
	public String getXPathName() {
		return getNodeName();
	}

	public String getXPathLocalName() {
		return getLocalName();
	}

	/**
	 * A single child gives its own XPath value whatever its type. With two or more children only
	 * element and text children are joined, so a comment next to text contributes nothing.
	 */
	public String getXPathValue() {
		switch(getChildCount())
		{
		case 0:
			return "";
		case 1:
			// value of the single child
			return ((NodeImpl) getFirstChild()).getXPathValue();
		default:
			// concatenate element and text children
			StringBuilder str = new StringBuilder();
			for(NodeImpl node = (NodeImpl) (getFirstChild());node != null;node = (NodeImpl) node.getNextSibling()) {
				if(node.getNodeType() == Node.ELEMENT_NODE ||
					node.getNodeType() == Node.TEXT_NODE) {
					str.append(node.getXPathValue());
				}
			}
			return str.substring(0);
		}
	}

	/// Namespace Interface
	public String getNamespace(String strPrefix) {
		// get namespace "" in default namespace
		final Namespace namespace = getNamespaceNode(strPrefix);
		if(namespace != null) {
			return namespace.getNodeValue();
		}
		return "";
	}

	/**
	 * Updates the URI of an existing entry for the prefix, or creates and owns a new one.
	 */
	public void setNamespace(String strPrefix, String strURI)
		throws DOMException {
		// make vector and search
		if(_vecNamespace == null) {
			_vecNamespace = new ArrayList<Namespace>();
		}
		int it;
		for(it = 0;it < _vecNamespace.size();it++) {
			final Namespace namespace = _vecNamespace.get(it);
			if(((strPrefix == null) &&
				(namespace.getNodeName().length() == 0)) ||
				((strPrefix != null) && strPrefix.equals(namespace.getNodeName()))) {
				namespace.setURI(strURI);
				return;
			}
		}

		// namespace not found
		final Namespace namespace = ((DocumentImpl) getOwnerDocument()).createNamespace(
			strPrefix, strURI);
		namespace.setOwnerElement(this);
		_vecNamespace.add(namespace);
	}

	/**
	 * Binds the attribute to an existing entry, or creates a new entry from the attribute alone.
	 */
	public void setNamespace(String strPrefix, Attr attr)
		throws DOMException {
		// make vector and search
		if(_vecNamespace == null) {
			_vecNamespace = new ArrayList<Namespace>();
		}
		int it;
		for(it = 0;it < _vecNamespace.size();it++) {
			final Namespace namespace = _vecNamespace.get(it);
			if(((strPrefix == null) &&
				(namespace.getNodeName().length() == 0)) ||
				((strPrefix != null) && strPrefix.equals(namespace.getNodeName()))) {
				namespace.setAttr(attr);
				return;
			}
		}

		// namespace not found
		final Namespace namespace = ((DocumentImpl) getOwnerDocument()).createNamespace(
			attr);
		namespace.setOwnerElement(this);
		_vecNamespace.add(namespace);
	}

	/**
	 * Mirrors removeAttributeNS for declarations. An unspecified entry is kept. A DTD default for
	 * "xmlns", or for "xmlns:p" when the prefix is "p", resets the value and marks it unspecified.
	 * Otherwise the entry is removed.
	 */
	public void removeNamespace(String strPrefix) throws DOMException {
		// if vector is not exist.
		if(_vecNamespace == null) {
			return;
		}

		// find
		int it;
		for(it = 0;it < _vecNamespace.size();it++) {
			final Namespace namespace = _vecNamespace.get(it);
			if(((strPrefix == null) &&
				(namespace.getNodeName().length() == 0)) ||
				((strPrefix != null) && strPrefix.equals(namespace.getNodeName()))) {
				// skip replacing by none specified attribute.
				if(namespace.getSpecified() == false) {
					return;
				}

				// get default attribute from document type declation
				final DocumentTypeImpl doctype = (DocumentTypeImpl) getOwnerDocument().getDoctype();
				if(doctype != null) {
					String strName = "xmlns";
					if(namespace.getPrefix() != null) {
						strName += ":" + namespace.getPrefix();
					}
					final AttributeDefinitionToken token = doctype.getAttributeDefinitionToken(
						getNodeName(), strName);
					// fixed or default value attribute
					if((token != null) &&

						((token.getDefaultType() == 1) ||
							(token.getDefaultType() == 2))) {
						namespace.setNodeValue(token.getDefaultValue());
						namespace.setSpecified(false);
						return;
					}
				}

				_vecNamespace.remove(it);
				return;
			}
		}
	}

	public Namespace getNamespaceNode(String strPrefix) {
		// if vector is not exist.
		if(_vecNamespace == null) {
			return null;
		}

		// find
		int it;
		for(it = 0;it < _vecNamespace.size();it++) {
			final Namespace namespace = _vecNamespace.get(it);
			if(((strPrefix == null) &&
				(namespace.getNodeName().length() == 0)) ||
				((strPrefix != null) && strPrefix.equals(namespace.getNodeName()))) {
				return namespace;
			}
		}

		// not found
		return null;
	}

	/**
	 * Rejects nodes from another document or already owned by an element. A matching prefix is
	 * replaced in place and the old node, detached, is returned. Otherwise the node is appended
	 * and null is returned.
	 */
	public Namespace setNamespaceNode(final Namespace namespaceNew)
		throws DOMException {
		// check ownership
		if(namespaceNew.getOwnerDocument() != getOwnerDocument()) {
			final DOMException e = new DOMException(DOMException.WRONG_DOCUMENT_ERR,
				"");
			throw e;
		}

		// check attribute has been owned by another element.
		if(namespaceNew.getOwnerElement() != null) {
			final DOMException e = new DOMException(
				DOMException.INUSE_ATTRIBUTE_ERR, "");
			throw e;
		}

		// acquire vector
		if(_vecNamespace == null) {
			_vecNamespace = new ArrayList<Namespace>();
		}

		// replace
		Namespace namespaceOld = null;
		final String strPrefix = namespaceNew.getPrefix();
		int it = 0;
		while(it < _vecNamespace.size()) {
			final Namespace namespace = _vecNamespace.get(it);
			if(((strPrefix == null) &&
				(namespace.getNodeName().length() == 0)) ||
				((strPrefix != null) && strPrefix.equals(namespace.getNodeName()))) {
				namespaceOld = namespace;
				namespaceNew.setOwnerElement(this);
				namespaceOld.setOwnerElement(null);
				_vecNamespace.set(it, namespaceNew);
				return namespaceOld;
			}
			it++;
		}

		// add and set ownership
		namespaceNew.setOwnerElement(this);
		_vecNamespace.add(namespaceNew);

		return null;
	}

	/**
	 * Throws NOT_FOUND_ERR when no entry matches. On success it returns the argument.
	 */
	public Namespace removeNamespaceNode(final Namespace namespaceOld)
		throws DOMException {
		// acquire vector
		if(_vecNamespace == null) {
			_vecNamespace = new ArrayList<Namespace>();
		}

		// find and remove
		int it;
		final String strPrefix = namespaceOld.getPrefix();
		for(it = 0;it < _vecNamespace.size();it++) {
			final Namespace namespace = _vecNamespace.get(it);
			if(((strPrefix == null) &&
				(namespace.getNodeName().length() == 0)) ||
				((strPrefix != null) && strPrefix.equals(namespace.getNodeName()))) {
				namespace.setOwnerElement(null);
				_vecNamespace.remove(it);
				return namespaceOld;
			}
		}

		// namespace not found
		final DOMException e = new DOMException(DOMException.NOT_FOUND_ERR, "");
		throw e;
	}

	public NamedNodeMap getNamespaces() {
		return new NamedNodeMap_Element_Namespace(this);
	}

	public int getNamespaceCount() {
		return (_vecNamespace == null) ? 0 : (_vecNamespace.size());
	}

	public Namespace getNamespaceNode(int nIndex) {
		return (_vecNamespace == null) ? null :
			(nIndex >= (_vecNamespace.size())) ? null : _vecNamespace.get(
				nIndex);
	}

	/**
	 * Returns "" when out of range.
	 */
	public String getNamespace(int nIndex) {
		if((_vecNamespace != null) && (nIndex < _vecNamespace.size())) {
			return _vecNamespace.get(nIndex).getNodeValue();
		}
		return "";
	}

	public void removeAllNamespaces() {
		if(_vecNamespace != null) {
			_vecNamespace.clear();
		}
	}

	/// NamespaceUtil Interface
	public Namespace getInscopeNamespaceByPrefix(final String strPrefix) {
		int it;
		if(_vecNamespace != null) {
			for(it = 0;it < _vecNamespace.size();it++) {
				final Namespace namespace = _vecNamespace.get(it);
				// found
				if(((strPrefix == null) &&
					(namespace.getNodeName().length() == 0)) ||
					((strPrefix != null) && strPrefix.equals(namespace.getNodeName()))) {
					return namespace;
				}
			}
		}

		if(getParentNode() != null) {
			return ((NodeImpl) (getParentNode())).getInscopeNamespaceByPrefix(
				strPrefix);
		}

		return super.getInscopeNamespaceByPrefix(strPrefix);
	}

	/**
	 * Searches only the first entry on this element whose value equals the URI. If that entry has
	 * no prefix and default namespaces are not wanted, the loop breaks and the search goes on in
	 * the parent. A prefixed entry for the same URI later in this element's list is then never
	 * reached.
	 */
	public Namespace getInscopeNamespaceByURI(final String strNamespaceURI,
		final boolean bUseDefaultNamespace) {
		int it;
		if(_vecNamespace != null) {
			for(it = 0;it < _vecNamespace.size();it++) {
				final Namespace namespace = _vecNamespace.get(it);
				// found
				if(namespace.getNodeValue().equals(strNamespaceURI)) {
					// the default namespace is used only when requested;
					// otherwise continue the search in the parent.
					if((bUseDefaultNamespace == true) ||

						(namespace.getPrefix() != null)) {
						return namespace;
					}
					break;
				}
			}
		}

		if(getParentNode() != null) {
			return ((NodeImpl) (getParentNode())).getInscopeNamespaceByURI(
				strNamespaceURI, bUseDefaultNamespace);
		}

		return super.getInscopeNamespaceByURI(strNamespaceURI,
			bUseDefaultNamespace);
	}

	/**
	 * Builds the prefix-to-namespace view by walking from this element up through every ancestor
	 * to the document node. The first entry stored for a prefix is kept, so a declaration on a
	 * nearer element hides the same prefix declared further up. The document node adds only its
	 * xml namespace. Entries come out in prefix order because of the TreeMap. Entries whose URI is
	 * empty are dropped only after this merge, so an inner empty declaration still claims its
	 * prefix and hides the outer binding before it is removed itself.
	 */
	public NamedNodeMap getInscopeNamespaces() {
		// use treemap to filter duplicated namespaces by its prefix
		final TreeMap<String, Namespace> m = new TreeMap<String, Namespace>();
		NodeImpl node = this;
		while(node != null) {
			// concatenate namespace attribute
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				final ElementImpl elem = (ElementImpl) node;
				for(int n = 0;n < elem.getNamespaceCount();n++) {
					final Namespace namespace = elem.getNamespaceNode(n);
					if(!(m.containsKey(namespace.getPrefix()))) {
						m.put(namespace.getPrefix(), namespace);
					}
				}
			}
			// concatenate namespace attribute in document node
			else if(node.getNodeType() == Node.DOCUMENT_NODE) {
				final Namespace namespace = ((DocumentImpl) (node)).getXmlNamespace();
				if(!(m.containsKey(namespace.getPrefix()))) {
					m.put(namespace.getPrefix(), namespace);
				}
			}

			// search until root document element
			node = (NodeImpl) (node.getParentNode());
		}

		// copy sorted namespaces, skipping empty URIs
		final ArrayList<NodeImpl> v = new ArrayList<NodeImpl>();
		for(final Iterator<Namespace> it = m.values().iterator();it.hasNext();) {
			final Namespace namespace = it.next();
			if(namespace.getURI() != null && namespace.getURI().length() != 0) {
				v.add(namespace);
			}
		}
		return new VectorNamedNodeMap(this, v);
	}

	/// ipex update interface
	public String getPrefixBuffer() {
		return _strPrefix;
	}

	public String getLocalNameBuffer() {
		return _strLocalName;
	}

	public String getNamespaceURIBuffer() {
		return _strNamespaceURI;
	}

	/**
	 * Returns the live list, creating it if needed. Callers that change it skip every ownership
	 * and namespace check.
	 */
	public ArrayList<AttrImpl> getAttrList() {
		if(_vecAttr == null) {
			_vecAttr = new ArrayList<AttrImpl>();
		}
		return _vecAttr;
	}

	/**
	 * Swaps attribute lists. With [a,b] held and vec [c], passing false leaves the element with
	 * [c] and vec with [a,b]. Passing true leaves vec empty. Owners of the returned old attributes
	 * are not changed. When no list exists and vec is empty, nothing happens.
	 */
	public void setAttrList(ArrayList<AttrImpl> vec, boolean bDiscardOld) {
		int it;

		// take ownership of the new attributes.
		if(_vecAttr == null) {
			if(vec.size() == 0) {
				return;
			}
			_vecAttr = new ArrayList<AttrImpl>();
		}
		for(it = 0;it < vec.size();it++) {
			AttrImpl attr = vec.get(it);
			attr.setOwnerElement(this);
		}

		// save current attribute
		// if bDiscardOld == false, current attribute will returned in vec.
		ArrayList<AttrImpl> temp = null;
		if(bDiscardOld == false) {
			temp = new ArrayList<AttrImpl>();
			for(it = 0;it < _vecAttr.size();it++) {
				AttrImpl attr = _vecAttr.get(it);
				temp.add(attr);
			}
		}

		// replace attribute
		_vecAttr.clear();
		for(it = 0;it < vec.size();it++) {
			AttrImpl attr = vec.get(it);
			_vecAttr.add(attr);
		}

		vec.clear();
		if(bDiscardOld == false) {
			for(it = 0;it < temp.size();it++) {
				AttrImpl attr = temp.get(it);
				vec.add(attr);
			}
		}
	}

	public ArrayList<Namespace> getNamespaceList() {
		if(_vecNamespace == null) {
			_vecNamespace = new ArrayList<Namespace>();
		}
		return _vecNamespace;
	}

	/**
	 * Same swap as setAttrList, applied to namespace entries.
	 */
	public void setNamespaceList(ArrayList<Namespace> vec, boolean bDiscardOld) {
		int it;

		// take ownership of the new namespace attributes.
		if(_vecNamespace == null) {
			if(vec.size() == 0) {
				return;
			}
			_vecNamespace = new ArrayList<Namespace>();
		}
		for(it = 0;it < vec.size();it++) {
			Namespace namespace = vec.get(it);
			namespace.setOwnerElement(this);
		}

		// save current namespace attribute
		// if bDiscardOld == false, current namespace attribute will returned
		// in vec.
		ArrayList<Namespace> temp = null;
		if(bDiscardOld == false) {
			temp = new ArrayList<Namespace>();
			for(it = 0;it < _vecNamespace.size();it++) {
				Namespace namespace = _vecNamespace.get(it);
				temp.add(namespace);
			}
		}

		// replace namespace
		_vecNamespace.clear();
		for(it = 0;it < vec.size();it++) {
			Namespace namespace = vec.get(it);
			_vecNamespace.add(namespace);
		}

		vec.clear();
		if(bDiscardOld == false) {
			for(it = 0;it < temp.size();it++) {
				Namespace namespace = temp.get(it);
				vec.add(namespace);
			}
		}
	}

	/**
	 * Adds each fixed or default attribute (types 1 and 2) that is missing, marked unspecified.
	 * Attributes already present are left alone, and names that cannot be expanded are skipped.
	 * Going through setAttributeNode means xmlns defaults also register namespace entries.
	 */
	public void fillDefaultAttribute() {
		// find document type.
		DocumentTypeImpl doctype = (DocumentTypeImpl) getOwnerDocument().getDoctype();
		if(doctype == null) {
			return;
		}

		// get default attribute list.
		TreeMap<String, AttributeDefinitionToken> m = new TreeMap<String, AttributeDefinitionToken>();
		doctype.getAttributeDefinitionTokens(getNodeName(), m);
		Iterator<AttributeDefinitionToken> it = m.values().iterator();
		while(it.hasNext()) {
			AttributeDefinitionToken token = it.next();

			// fixed or default attribute.
			if((token.getDefaultType() == 1)
				|| (token.getDefaultType() == 2)) {
				String strName = token.getName();
				if(getAttributeNode(strName) == null) {
					// insert new attribute with default value.
					Name pairQName = new Name(null, "");
					if(expandQName(strName, pairQName, false)) {
						String strNamespaceURI = (String) pairQName.first;
						// create
						AttrImpl attr = (AttrImpl) (getOwnerDocument().createAttributeNS(
							strNamespaceURI, strName));
						attr.setValue(token.getDefaultValue());
						attr.setSpecified(false);
						// add
						setAttributeNode(attr);
					}
				}
			}
		}
	}

	/**
	 * Attributes are processed first, then namespace entries, then the element itself through
	 * super.
	 */
	public void updateIdMap(TreeMap<String, ElementImpl> pmapId) {
		// process attribute
		for(int nAttr = 0;nAttr < getAttributeCount();nAttr++) {
			((AttrImpl) (getAttributeNode(nAttr))).updateIdMap(pmapId);
		}
		// process namespace
		for(int nNS = 0;nNS < getNamespaceCount();nNS++) {
			(getNamespaceNode(nNS)).updateIdMap(pmapId);
		}
		// process element
		super.updateIdMap(pmapId);
	}

	public void setBaseURI(URI pURI) {
		// keep it
		_pURI = pURI;
		return;
	}

	/**
	 * Internal insertion valid judgement
	 *
	 * @return insertable or not
	 */
	protected boolean isInsertable(Node node) {
		// 10003 is the include reference node type
		if((node.getNodeType() != Node.TEXT_NODE) &&

			(node.getNodeType() != Node.ELEMENT_NODE) &&
			(node.getNodeType() != Node.PROCESSING_INSTRUCTION_NODE) &&
			(node.getNodeType() != Node.COMMENT_NODE) &&
			(node.getNodeType() != Node.CDATA_SECTION_NODE) &&
			(node.getNodeType() != Node.ENTITY_REFERENCE_NODE) &&
			(node.getNodeType() != 10003)) {
			return false;
		}
		return true;
	}

	/**
	 * Binds the namespaces referenced by this element and its subtree,
	 * adding an implicit namespace declaration if the element's own
	 * namespace is not in scope.
	 */
	protected int fitNamespaceReferenceInternal() {
		// get document
		final DocumentImpl doc = (DocumentImpl) getOwnerDocument();

		// add namespace attribute to stack
		int nAdded;

		int n;
		nAdded = getNamespaceCount();
		for(n = 0;n < nAdded;n++) {
			final Namespace namespace = getNamespaceNode(n);
			doc.addInscopeNamespace(namespace);
		}

		// check whether the element's namespace is in scope
		if(doc.isInscopeNamespace(getPrefix(), getNamespaceURI()) == false) {
			// can't find the same namespace in scope
			// add implicit namespace
			setNamespace(getPrefix(), getNamespaceURI());
			// set namespace attribute
			doc.addInscopeNamespace(getNamespaceNode(getPrefix()));
			nAdded++;
		}

		// check subelement
		super.fitNamespaceReferenceInternal();

		// remove inscope namespace
		while(nAdded-- > 0) {
			doc.removeInscopeNamespace();
		}

		return 0;
	}

	/**
	 * Only this element's own xml:space is read, not its ancestors'. Any value other than exactly
	 * "preserve" gives DEFAULT_SPACE.
	 */
	public int getSpaceType() {
		AttrImpl attr = (AttrImpl) (getAttributeNodeNS(
			"http://www.w3.org/XML/1998/namespace", "space"));
		if(attr == null) {
			return NodeImpl.NONE_SPACE;
		}
		if((attr.getValue()).equals("preserve")) {
			return NodeImpl.PRESERVE_SPACE;
		} else {
			return NodeImpl.DEFAULT_SPACE;
		}
	}

	/// STATIC Method
	public static boolean isValidName(String strName) {
		return NameCharacter.validQName(strName);
	}

	public static short type() {
		return Node.ELEMENT_NODE;
	}

	// [DOM3 Core]
	public TypeInfo getSchemaTypeInfo() {
		throw new UnsupportedOperationException();
	}

	// [DOM3 Core]
	public void setIdAttribute(java.lang.String name, boolean isId)
		throws DOMException {
		throw new UnsupportedOperationException();
	}

	// [DOM3 Core]
	public void setIdAttributeNS(java.lang.String namespaceURI, java.lang.String localName, boolean isId)
		throws DOMException {
		throw new UnsupportedOperationException();
	}

	// [DOM3 Core]
	public void setIdAttributeNode(Attr idAttr, boolean isId)
		throws DOMException {
		throw new UnsupportedOperationException();
	}
}
