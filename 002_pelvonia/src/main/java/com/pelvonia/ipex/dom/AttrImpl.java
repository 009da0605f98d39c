package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.util.NameCharacter;

import java.util.ArrayList;
import java.util.TreeMap;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * This class represents an attribute of an element.
 * Typically, the allowable values are determined by the document's DTD.
 * Attr can have child nodes (Text, CDATA text and EntityReference nodes).
 *
 * <P>Attr objects inherit the Node interface, but since they are not
 * actually child nodes of the element they describe, the DOM does not
 * consider them part of the document tree. The parent node used for XPath
 * is the owner element.
 */
public class AttrImpl extends NodeWithChild implements Attr
{
	private String _strPrefix = null;
	private String _strLocalName = null;
	private String _strNamespaceURI = null;
	private ElementImpl _ownerElement = null;
	private boolean _bSpecified = true;
	private boolean _bNamespaceDecl;

	/** 
	 * Constructor.
	 * @param doc The document of this attribute
	 * @param strNamespaceURI The namespace URI of the attribute
	 * @param strName The qualified name of the attribute
	 * @param bValidateName Whether the name is checked for illegal characters
	 */
	protected AttrImpl(Document doc, String strNamespaceURI, String strName, boolean bValidateName)
	{
		super(doc);
		if (bValidateName && !isValidName(strName))
		{
			DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
			throw e;
		}

		int nIndex = strName.indexOf(':');
		if (nIndex == -1)
		{
			_strLocalName = strName;
			// An unprefixed name may carry a namespace URI, but "xmlns" may carry only the xmlns URI.
			if (strNamespaceURI != null && _strLocalName.equals("xmlns") && !strNamespaceURI.equals("http://www.w3.org/2000/xmlns/"))
			{
				DOMException e = new DOMException(DOMException.NAMESPACE_ERR, "");
				throw e;
			}
			_strNamespaceURI = strNamespaceURI;
		} else
		{
			_strPrefix = strName.substring(0, nIndex);
			_strLocalName = strName.substring(nIndex + 1);
			// The name is split at the first colon. A prefixed name needs a namespace URI, and the
			// reserved prefixes "xml" and "xmlns" must carry their fixed URIs, so "xml:lang" with
			// any other URI raises NAMESPACE_ERR.
			if (strNamespaceURI == null || (_strPrefix.equals("xml") && !strNamespaceURI.equals("http://www.w3.org/XML/1998/namespace")) || (_strPrefix.equals("xmlns") && !strNamespaceURI.equals("http://www.w3.org/2000/xmlns/")))
			{
				DOMException e = new DOMException(DOMException.NAMESPACE_ERR, "");
				throw e;
			}
			_strNamespaceURI = strNamespaceURI;
		}

		// True for the name "xmlns" itself and for any name with the "xmlns" prefix; isNamespace
		// reports this flag.
		_bNamespaceDecl = (_strPrefix == null && _strLocalName.equals("xmlns") || _strPrefix != null && _strPrefix.equals("xmlns"));
	}

	/** 
	 * Constructor.
	 * @param doc The document of this attribute
	 * @param strNamespaceURI The namespace URI of the attribute
	 * @param strPrefix The prefix of the attribute
	 * @param strLocalName The local name of the attribute
	 */
	protected AttrImpl(Document doc, String strNamespaceURI, String strPrefix, String strLocalName)
	{
		// This constructor makes no name or namespace checks, so the caller must pass parts that
		// already agree. The local name must be non-null, since the flag computation below
		// dereferences it.
		super(doc);
		_strNamespaceURI = strNamespaceURI;
		_strPrefix = strPrefix;
		_strLocalName = strLocalName;
		_bSpecified = true;
		_bNamespaceDecl = (_strPrefix == null && _strLocalName.equals("xmlns") || _strPrefix != null && _strPrefix.equals("xmlns"));
	}

	/**
	 * Returns the name of this attribute.
	 */
	public String getName()
	{
		return getNodeName();
	}

	/**
	 * Returns true if this attribute was explicitly given a value in
	 * the instance document, and false otherwise.
	 */
	public boolean getSpecified()
	{
		return _bSpecified;
	}

	/**
	 * Returns the value of the attribute.
	 * Same for Node.nodeValue.
	 */
	public String getValue()
	{
		return getNodeValue();
	}

	/**
	 * Sets the value to the given string.
	 */
	public void setValue(String value) throws DOMException
	{
		setNodeValue(value);
	}

	/**
	 * The Element node this attribute is attached to or null if this
	 * attribute is not in use.
	 */
	public ElementImpl getOwnerElement()
	{
		return _ownerElement;
	}

	/**
	 * Returns the qualified name of this node. If Node.prefix is non-null,
	 * the name is computed by Node.prefix + ':' + &lt;local name&gt;.
	 * Otherwise, this returns the value same as Node.localName of
	 * Node.getLocalName.
	 */
	public String getNodeName()
	{
		if(_strPrefix == null)
			return _strLocalName;
		else
			return _strPrefix + ":" + _strLocalName;
	}

	/**
	 * Returns the expanded value of an attribute, normalized according to
	 * the attribute definition in the DTD when there is one.
	 * @see AttrImpl#getUnnormalizedValue
	 */
	public String getNodeValue() throws DOMException
	{
		// normalize the attribute
		String strValue = getUnnormalizedValue();
		// DTD normalization applies only while the attribute is attached to an element and the
		// doctype defines a token for that element and attribute name pair; otherwise the raw
		// value is returned.
		ElementImpl elem = getOwnerElement();
		if(elem != null)
		{
			DocumentTypeImpl doctype = (DocumentTypeImpl)getOwnerDocument().getDoctype();
			AttributeDefinitionToken token;
			if(doctype != null)
			{
				token = doctype.getAttributeDefinitionToken(elem.getNodeName(), getNodeName());
				if(token != null)
				{
					return token.normalizeValue(strValue);
				}
			}
		}
		return strValue;
	}

	public void setNodeValue(String strValue) throws DOMException
	{
		boolean bProcess = false;
		// A single text child is updated in place, and a null or empty value leaves no children.
		// With several children, all are removed before one new text node is appended. Either way
		// the attribute ends up specified.
		switch(getChildCount())
		{
		case 0:
			break;
		case 1:
			if(strValue == null || strValue.length() == 0)
			{
				deleteAllChildren();
				break;
			}
			else
			{
				NodeImpl node = (NodeImpl)getFirstChild();
				if(node.getNodeType() == Node.TEXT_NODE)
				{
					node.setNodeValue(strValue);
					bProcess = true;
					break;
				}
				if(node.getNodeType() == Node.ENTITY_REFERENCE_NODE || node.getNodeType() == NodeImpl.CHARACTER_REFERENCE_NODE)
				{
					deleteAllChildren();
				}
				break;
			}
		default:
			deleteAllChildren();
			break;
		}

		if(!bProcess)
		{
			if(strValue != null && strValue.length() != 0)
			{
				TextImpl text = (TextImpl)(getOwnerDocument().createTextNode(strValue));
				if(text != null)
					appendChild(text);
			}
		}
		setSpecified(true); 
	}

	/**
	 * A short integer indicating what type of node this is.
	 */
	public short getNodeType()
	{
		return NodeImpl.ATTRIBUTE_NODE;
	}

	/**
	 * Returns a duplicate of this node. The duplicate node has no parent and
	 * referes to the same type. The owner document of the duplicated node is
	 * specified.
	 * @param bDeep  If true, the children of this attribute are cloned too.
	 * @param doc The owner document of the clone, or null for the owner
	 * document of this node.
	 */
	public Node cloneNode(boolean bDeep, Document doc)
	{
		if(doc == null)
			doc = (DocumentImpl)getOwnerDocument();
		// The qualified name is passed so the clone keeps its prefix; with bDeep, the children are
		// cloned into the target document in order.
		AttrImpl attr = (AttrImpl)((DocumentImpl)doc).createAttributeNS(getNamespaceURI(), getName(), false);
		if(attr != null)
		{
			if(bDeep)
			{
				NodeImpl child = (NodeImpl)getFirstChild();
				while(child != null)
				{
					attr.appendChild(child.cloneNode(true, doc));
					child = (NodeImpl)child.getNextSibling();
				}
			}
		}
		return attr;
	}

	/**
	 * The Uniform Resource Identifier of the namespace of this attribute.
	 */
	public String getNamespaceURI()
	{
		return _strNamespaceURI;
	}

	/**
	 * The namespace prefix of this attribute or null if it has no prefix.
	 */
	public String getPrefix()
	{
		return _strPrefix;
	}

	/**
	 * Sets the prefix of this Attr node.
	 * @param strPrefix The prefix of this Attr node
	 * @exception DOMException INVALID_CHARACTER_ERR: Raised if the specified prefix contains an illegal character.
	 * @exception DOMException NAMESPACE_ERR: Thrown if the prefix does not fit the namespace URI of this node.
	 */
	public void setPrefix(String strPrefix) throws DOMException
	{
		// A null prefix is allowed only with a null namespace URI, and a non-null prefix only with
		// a non-null one; "xml" and "xmlns" also require their fixed URIs. The NCName test runs
		// first, so INVALID_CHARACTER_ERR takes precedence over NAMESPACE_ERR.
		if(strPrefix != null && !NameCharacter.validNCName(strPrefix))
		{
			DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
			throw e;
		}

		// set the prefix
		if(_strNamespaceURI != null && strPrefix == null ||
			_strNamespaceURI == null && strPrefix != null ||
			strPrefix != null && strPrefix.equals("xml") && (_strNamespaceURI == null || !_strNamespaceURI.equals("http://www.w3.org/XML/1998/namespace")) ||
			strPrefix != null && strPrefix.equals("xmlns") && (_strNamespaceURI == null || !_strNamespaceURI.equals("http://www.w3.org/2000/xmlns/")))
		{
			DOMException e = new DOMException(DOMException.NAMESPACE_ERR, "");
			throw e;
		}

		_strPrefix = strPrefix;
	}

	/**
	 * Returns the local part of the qualified name.
	 */
	public String getLocalName()
	{
		return _strLocalName;
	}

	public Node insertBefore(Node nodeNewChild, Node nodeRefChild, boolean bValidate) throws DOMException
	{
		// Any change to the children marks the attribute as specified, so editing a defaulted
		// attribute makes it explicit.
		Node node = super.insertBefore(nodeNewChild, nodeRefChild, bValidate);
		setSpecified(true);
		return node;
	}

	public Node replaceChild(Node nodeNewChild, Node nodeOldChild) throws DOMException
	{
		Node node = super.replaceChild(nodeNewChild, nodeOldChild);
		setSpecified(true);
		return node;
	}

	public Node removeChild(Node nodeOldChild) throws DOMException
	{
		Node node = super.removeChild(nodeOldChild);
		setSpecified(true);
		return node;
	}

	public void setOwnerDocument(Document doc) throws DOMException
	{
		// Setting the same document does nothing. While attached, the attribute may move only to
		// its owner element's document.
		if(doc == getOwnerDocument())
			return;

		// The owner document cannot be changed, if there is the owner element
		if(this.getOwnerElement() != null && this.getOwnerElement().getOwnerDocument() != doc)
		{
			DOMException e = new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "");
			throw e;
		}
		super.setOwnerDocument(doc);
	}

	public boolean isNamespaceURI(String strNamespaceURI)
	{
		return (_strNamespaceURI != null) ? _strNamespaceURI.equals(strNamespaceURI) : strNamespaceURI == null;
	}

	public boolean isLocalName(String strLocalName)
	{
		// strLocalName must not be null, since equals is called on it.
		return strLocalName.equals(this._strLocalName);
	}

	public boolean checkEntityReference(boolean bInternal)
	{
		// The argument is ignored, and the superclass is always called with true.
		return super.checkEntityReference(true);
	}

	public void setSpecified(boolean bSpecified)
	{
		_bSpecified = bSpecified;
	}

	public boolean validateInternal(boolean bDeep, DOMErrorHandler pDOMErrorHandler, TreeMap<String,ElementImpl> mapId, ArrayList<NodeImpl> vecAttrIdRef)
	{
		boolean bValid = true;
		ElementImpl elem = getOwnerElement();
		// Only a missing definition token is reported; a detached attribute, or a document without
		// a doctype, returns false without any report.
		if(elem != null)
		{
			DocumentTypeImpl doctype = (DocumentTypeImpl)getOwnerDocument().getDoctype();
			if(doctype != null)
			{
				AttributeDefinitionToken token = doctype.getAttributeDefinitionToken(elem.getNodeName(), getNodeName());
				if(token != null)
				{
					if(!validateInternal(pDOMErrorHandler, mapId, vecAttrIdRef, token))
						bValid = false;
				}else
				{
					if(pDOMErrorHandler != null)
						pDOMErrorHandler.error(218, this, this.getLine(), this.getName());
					bValid = false;
				}
			}else
			{
				bValid = false;
			}
		}else
		{
			bValid = false;
		}

		return bValid;
	}

	public boolean validateInternal(DOMErrorHandler pDOMErrorHandler, TreeMap<String,ElementImpl> mapId, ArrayList<NodeImpl> vecAttrIdRef, AttributeDefinitionToken token)
	{
		boolean bValid = true;
		ElementImpl elem = getOwnerElement();
		/**
		* validate the normalized value
		*/
		if(token.getType() == 2)
		{
			// For tokens of type 2, the first attribute with a given value claims it in mapId. A
			// repeated value is reported with 210 and marks this attribute invalid, and the first
			// entry stays in place.
			if(mapId != null)
			{
				if(!mapId.containsKey(this.getNodeValue()))
				{
					mapId.put(this.getNodeValue(), elem);
				}else
				{
					if(pDOMErrorHandler != null)
						pDOMErrorHandler.error(210, this, this.getLine(), this.getNodeValue());
					bValid = false;
				}
			}
		}else if(token.getType() == 3 || token.getType() == 4)
		{
			// Attributes of types 3 and 4 are only collected in vecAttrIdRef here; nothing checks
			// them against mapId in this method.
			if(vecAttrIdRef != null)
			{
				vecAttrIdRef.add(this);
			}
		}

		/**
		* Validate the unnormalized value
		*/
		String strUnnormalizedValue = this.getUnnormalizedValue();
		// The check runs on the unnormalized value, while the error message carries the normalized
		// one.
		if(!token.isValidValue(strUnnormalizedValue))
		{
			if(pDOMErrorHandler != null)
				pDOMErrorHandler.error(204, this, this.getLine(), this.getNodeValue());
			bValid = false;
		}

		// This matches on namespace URI and local name, so any prefix bound to the XML namespace
		// counts.
		if(this.isNamespaceURI("http://www.w3.org/XML/1998/namespace") && this.isLocalName("lang"))
		{
			if(!NameCharacter.validLanguageId(NameCharacter.normalizeNmtoken(strUnnormalizedValue)))
			{
				if(pDOMErrorHandler != null)
					pDOMErrorHandler.error(204, this, this.getLine(), this.getNodeValue());
				bValid = false;
			}
		}
		DocumentInfo documentInfo = ((DocumentImpl)this.getOwnerDocument()).getDocumentInfo();
		// In a standalone document, an attribute whose definition is not an internal declaration
		// fails if it was not specified, or if its raw value differs from token.normalizeValue of
		// that value.
		if(documentInfo != null && documentInfo.isStandalone() && !token.getAttributeDefinition().isInternalDecl())
		{
			if(!this.getSpecified())
			{
				if(pDOMErrorHandler != null)
					pDOMErrorHandler.error(219, this, this.getLine(), this.getName());
				bValid = false;
			}else
			{
				if(!strUnnormalizedValue.equals(token.normalizeValue(strUnnormalizedValue)))
				{
					if(pDOMErrorHandler != null)
						pDOMErrorHandler.error(219, this, this.getLine(), this.getName());
					bValid = false;
				}
			}				
		}
		return bValid;
	}

	public Namespace getInscopeNamespaceByPrefix(String strPrefix)
	{
		// When attached, in-scope namespaces come from the owner element, so the attribute sees
		// its element's declarations.
		return (getOwnerElement() != null) ? getOwnerElement().getInscopeNamespaceByPrefix(strPrefix) : super.getInscopeNamespaceByPrefix(strPrefix);
	}

	public Namespace getInscopeNamespaceByURI(String strNamespaceURI, boolean bUseDefaultNamespace)
	{
		return (getOwnerElement() != null) ? getOwnerElement().getInscopeNamespaceByURI(strNamespaceURI, bUseDefaultNamespace) : super.getInscopeNamespaceByURI(strNamespaceURI, bUseDefaultNamespace);
	}

	public NamedNodeMap getInscopeNamespaces()
	{
		return (getOwnerElement() != null) ? getOwnerElement().getInscopeNamespaces() : super.getInscopeNamespaces();
	}

	public String getXPathName()
	{
		return getNodeName();
	}

	public String getXPathLocalName()
	{
		return getLocalName();
	}

	public Node getXPathParentNode()
	{
		// The owner element acts as the XPath parent, even though the attribute is not its DOM
		// child.
		return getOwnerElement();
	}

	public String getPrefixBuffer()
	{
		return _strPrefix;
	}

	public String getLocalNameBuffer()
	{
		return _strLocalName;
	}

	public String getNamespaceURIBuffer()
	{
		return _strNamespaceURI;
	}

	public void setOwnerElement(Element elem)
	{
		_ownerElement = (ElementImpl)elem;
	}

	public void updateIdMap(TreeMap<String, ElementImpl> pmapId)
	{
		DocumentTypeImpl doctype = (DocumentTypeImpl)getOwnerDocument().getDoctype();
		if(doctype == null)
			return;
		ElementImpl elem = getOwnerElement();
		if(elem == null)
			return;

		AttributeDefinitionToken token = doctype.getAttributeDefinitionToken(elem.getNodeName(), this.getNodeName());
		if(token != null && token.getType() == 2)
		{
			// The first element seen with a given value keeps it; later duplicates are ignored
			// without any report, unlike in validateInternal.
			if(!pmapId.containsKey(this.getNodeValue()))
			{
				pmapId.put(this.getNodeValue(), elem);
			}
		}		
	}

	public String getUnnormalizedValue()
	{
		if(getChildCount() == 1 && getFirstChild().getNodeType() == Node.TEXT_NODE)
		{
			return getFirstChild().getNodeValue();
		}else
		{
			// Direct text and CDATA children are appended as they are; only text reached through
			// entity references goes through expandWhitespace. A single text child is returned
			// directly, without building a copy.
			StringBuilder strValue = new StringBuilder();
			Node node = getFirstChild();
			while(node != null)
			{
				// 10003 is the CDATA text node type
				if(node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == 10003)
				{
					strValue.append(node.getNodeValue());
				} else if(node.getNodeType() == Node.ENTITY_REFERENCE_NODE)
				{
					// Entity reference content is read through the expanding iterator, starting
					// from the reference's first child; node kinds other than text and CDATA add
					// nothing.
					EntityReferenceExpandSiblingIterator it = new EntityReferenceExpandSiblingIterator((NodeImpl)node.getFirstChild());
					while(it.currentNode() != null)
					{
						if(it.currentNode().getNodeType() == Node.TEXT_NODE)
							strValue.append(expandWhitespace(((NodeImpl)it.currentNode()).getNodeValue()));
						else if(it.currentNode().getNodeType() == 10003)
							strValue.append(((NodeImpl)it.currentNode()).getNodeValue());

						it.nextNode();
					}
				}
				node = node.getNextSibling();
			}
			return strValue.substring(0);
		}
	}

	//
	// Static methods
	//
	public static String expandWhitespace(String strValue)
	{
		// if there are both carriage return and line-feed characters, then normalize them.
		if(strValue.indexOf('\r') != -1 && strValue.indexOf('\n') != -1)
		{
			// The rewrite runs only when the value holds both a carriage return and a line feed
			// somewhere; otherwise the string comes back unchanged. Each CR LF pair collapses to
			// one space, and any other character accepted by the library isWhitespace, except
			// 0x20, becomes a space. For example, "a\r\nb\tc" yields "a b c". The loop bound is
			// re-read after each deletion.
			StringBuilder str = new StringBuilder(strValue);
			for(int it = 0;it < str.length();it++)
			{
				if(str.charAt(it) == '\r' && it + 1 < str.length() && str.charAt(it + 1) == '\n')
				{
					str.deleteCharAt(it);
					str.setCharAt(it, ' ');
				}else if(com.pelvonia.ipex.util.Character.isWhitespace(str.charAt(it)) && str.charAt(it) != 0x0020)
					str.setCharAt(it, ' ');
			}
			return str.substring(0);
		}else
			return strValue;
	}

	protected boolean isInsertable(Node node)
	{
		// Only text, CDATA (type 10003), and entity references whose expanded content is itself
		// all insertable are accepted. One other node inside a reference rejects the whole
		// reference.
		if(node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == 10003)
			return true;
		if(node.getNodeType() == Node.ENTITY_REFERENCE_NODE)
		{
			EntityReferenceExpandSiblingIterator it = new EntityReferenceExpandSiblingIterator((NodeImpl)node.getFirstChild());
			while(it.currentNode() != null)
			{
				if(!isInsertable(it.currentNode()))
					return false;
				it.nextNode();
			}
			return true;
		}

		return false;
	}

	protected int fitNamespaceReferenceInternal()
	{
		int nAdded = 0;
		DocumentImpl doc = (DocumentImpl)getOwnerDocument();
		// Adds at most one declaration, on the owner element, and only when the prefix and URI
		// pair is not in scope in the document. A detached attribute or a null URI adds none, so
		// the return value is 0 or 1.
		if(this.getNamespaceURI() != null && !doc.isInscopeNamespace(this.getPrefix(), this.getNamespaceURI()))
		{
			ElementImpl elem = getOwnerElement();
			if(elem != null)
			{
				Namespace namespace = doc.createNamespace(this.getPrefix(), this.getNamespaceURI());
				elem.setNamespaceNode(namespace);
				doc.addInscopeNamespace(namespace);
				++nAdded;
			}
		}

		return nAdded;
	}

	public boolean isNamespace()
	{
		return _bNamespaceDecl;
	}

	/**
	 * Checks the attribute name. Without a colon the whole name must be a
	 * valid NCName; otherwise the parts before and after the first colon
	 * must both be valid NCNames.
	 */
	public static boolean isValidName(String strName)
	{
		// Only the first colon splits the name, so "a:b:c" fails because "b:c" is not an NCName.
		int nIndex = strName.indexOf(':');
		if(nIndex == -1)
			return NameCharacter.validNCName(strName);
		else
			return NameCharacter.validNCName(strName.substring(0, nIndex)) && NameCharacter.validNCName(strName.substring(nIndex + 1));
	}

	public static short type()
	{
		return NodeImpl.ATTRIBUTE_NODE;
	}

	@Override
	public TypeInfo getSchemaTypeInfo()
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean isId()
	{
		throw new UnsupportedOperationException();
	}
}
