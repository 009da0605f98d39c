/*
 * Implements the W3C DOM document node: it creates every node kind bound to this document and
 * guards the document's own child list. insertBefore and replaceChild allow at most one element
 * and one document type, with the document type placed before the element. It also holds state
 * that reading and validation share: an ID-to-element map, a stack of in-scope namespaces, the
 * list of entity references currently open, and the base URI. read hands the document to an
 * XMLReader to fill, and validate checks the tree against its document type, filling or clearing
 * the ID map as it goes.
 */
package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.stream.InputStream;
import com.pelvonia.ipex.util.GlobalFunctions;
import com.pelvonia.ipex.util.NameCharacter;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.URI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class DocumentImpl extends NodeWithChild implements Document
{
	/**
	 * Kept as the concrete class so getImplementation can return it as given; the constructor
	 * casts whatever DOMImplementation it is passed.
	 */
	private DOMImplementationImpl _implementation;
	/**
	 * Built once in the constructor and returned by the prefix and URI lookups below, so each call
	 * returns the same object.
	 */
	private Namespace _xmlNamespace;
	private Namespace _xmlnsNamespace;
	/**
	 * References are added and looked up through addCurrentEntityReference; a reference already
	 * present is refused.
	 */
	private ArrayList<EntityReference> _vecEntityReference;
	/**
	 * Empty until getElementById fills it lazily or validate passes it into element validation;
	 * validate empties it again whenever the document is invalid.
	 */
	private TreeMap<String, ElementImpl> _mapId;
	/**
	 * Used as a stack: entries are pushed and popped at the end, and isInscopeNamespace searches
	 * from the end, so later entries shadow earlier ones with the same prefix.
	 */
	private ArrayList<Namespace> _vecNamespace;
	private URI _pURI;
	private ArrayList<URI> _vecURI;
	/**
	 * While non-null, this overrides the child scan in getDoctype, so a document type can be
	 * reported before it is attached as a child.
	 */
	private DocumentType _doctypeTemp;
	private ArrayList<Node> _vecTemporaryNode;
	private DocumentInfo _documentInfo;
	
	protected DocumentImpl(DOMImplementation implementation)
	{
		// The document cannot pass itself to the superclass constructor, so it starts with no
		// owner and sets itself as owner on the next line. That call goes through super because
		// this class's own setOwnerDocument always throws.
		super(null);
		
		super.setOwnerDocument(this);
		_implementation = (DOMImplementationImpl)implementation;
		_pURI = null;
		_doctypeTemp = null;
		_vecEntityReference = new ArrayList<EntityReference>();
		_mapId = new TreeMap<String, ElementImpl>();
		_vecNamespace = new ArrayList<Namespace>();
		_vecURI = new ArrayList<URI>();
		_vecTemporaryNode = new ArrayList<Node>();
		// The reserved xml and xmlns prefixes are created with name validation switched off.
		_xmlNamespace = createNamespace("xml", "http://www.w3.org/XML/1998/namespace", false);		
		_xmlNamespace.setFlags(2, 2);
		_xmlnsNamespace = createNamespace("xmlns", "http://www.w3.org/2000/xmlns/", false);
		_xmlnsNamespace.setFlags(2, 2);
		_documentInfo = new DocumentInfo();
	}
	/**
	 * Returns the override if one is set. Otherwise it looks at leading children only, skipping
	 * processing instructions and comments and stopping at the first other node. For children
	 * [comment, doctype, element] it returns the doctype; for [element, doctype] it returns null.
	 */
	public DocumentType getDoctype()
	{
		if (_doctypeTemp != null)
			return _doctypeTemp;
		for (NodeImpl node = (NodeImpl)getFirstChild(); node != null; node = (NodeImpl)node.getNextSibling())
		{
			if (node.getNodeType() == NodeImpl.DOCUMENT_TYPE_NODE)
				return (DocumentTypeImpl)node;
			if (!(node.getNodeType() == NodeImpl.PROCESSING_INSTRUCTION_NODE || node.getNodeType() == NodeImpl.COMMENT_NODE))
				break;
		}
		return null;
	}
	public DOMImplementation getImplementation()
	{
		return _implementation;
	}
	/**
	 * Returns the first element child in document order, or null if the document has none.
	 */
	public Element getDocumentElement()
	{
		for (NodeImpl node = (NodeImpl)getFirstChild(); node != null; node = (NodeImpl)node.getNextSibling())
		{
			if (node.getNodeType() == NodeImpl.ELEMENT_NODE)
				return (ElementImpl)node;
		}
		return null;
	}
	public Element createElement(String tagName) throws DOMException
	{
		return createElementNS(null, tagName, true);
	}
	public Element createElement(String strName, boolean bValidateName) throws DOMException
	{
		return createElementNS(null, strName, bValidateName);
	}
	public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException
	{
		return createElementNS(namespaceURI, qualifiedName, true);
	}
	public Element createElementNS(String namespaceURI, String qualifiedName, boolean bValidateName)
		throws DOMException
	{
		return createElementNS(namespaceURI, qualifiedName, bValidateName, true);
	}
	/**
	 * The end of the createElement chain: the shorter overloads default name validation and
	 * default-attribute filling to true.
	 */
	public Element createElementNS(String namespaceURI,
							String qualifiedName,
							boolean bValidateName,
							boolean bFillDefaultAttribute)
		throws DOMException
	{
		ElementImpl elem = new ElementImpl(this, namespaceURI, qualifiedName, bValidateName, bFillDefaultAttribute);
		return elem;
	}
	public DocumentFragment createDocumentFragment()
	{
		return new DocumentFragmentImpl(this);
	}
	public Text createTextNode(String data) throws DOMException
	{
		return createTextNode(data, true);
	}
	/**
	 * The false argument passed to TextImpl is the one thing that sets this apart from the other
	 * text-like factories.
	 */
	public Text createTextNode(String data, boolean bValidateValue) throws DOMException
	{
		return new TextImpl(this, data, false, bValidateValue);
	}
	public Comment createComment(String data) throws DOMException
	{
		return createComment(data, true);
	}
	public Comment createComment(String data, boolean bValidateValue) throws DOMException
	{
		return new CommentImpl(this, data, bValidateValue);
	}
	public CDATASection createCDATASection(String data) throws DOMException
	{
		return createCDATASection(data, true);
	}
	public CDATASection createCDATASection(String data, boolean bValidateValue)	throws DOMException
	{
		return new CDATASectionImpl(this, data, bValidateValue);
	}
	public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException
	{
		return createProcessingInstruction(target, data, true);
	}
	public ProcessingInstruction createProcessingInstruction(String target, String data, boolean bValidate) throws DOMException
	{
		return new ProcessingInstructionImpl(this, target, data, bValidate);
	}
	/**
	 * Attribute factories, like the element ones, funnel into createAttributeNS; namespace-less
	 * names pass a null URI.
	 */
	public Attr createAttribute(String name) throws DOMException
	{
		return createAttributeNS(null, name, true);
	}
	public Attr createAttribute(String name, boolean bValidateName) throws DOMException
	{
		return createAttributeNS(null, name, bValidateName);
	}
	public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException
	{
		return createAttributeNS(namespaceURI, qualifiedName, true);
	}
	public Attr createAttributeNS(String namespaceURI, String qualifiedName, boolean bValidateName) throws DOMException
	{
		AttrImpl attr = new AttrImpl(this, namespaceURI, qualifiedName, bValidateName);
		return attr;
	}
	public EntityReference createEntityReference(String name) throws DOMException
	{
		return createEntityReference(name, null);
	}
	public EntityReference createEntityReference(String name, Node node) throws DOMException
	{
		return createEntityReference(name, node, 0);
	}
	public EntityReference createEntityReference(String name, Node node, int nReadFlags) throws DOMException
	{
		return createEntityReference(name, node, nReadFlags, null);
	}
	public EntityReference createEntityReference(	String name,
												Node node,
												int nReadFlags,
												DOMErrorHandler pDOMErrorHandler)
		throws DOMException
	{
		return createEntityReference(name, node, nReadFlags, pDOMErrorHandler, false);
	}
	public EntityReference createEntityReference(	String name,
												Node node,
												int nReadFlags,
												DOMErrorHandler pDOMErrorHandler,
												boolean bErrorWhenNotFound)	throws DOMException
	{
		return createEntityReference(name, node, nReadFlags, pDOMErrorHandler, bErrorWhenNotFound, false);
	}
	public EntityReference createEntityReference(	String name,
												Node node,
												int nReadFlags,
												DOMErrorHandler pDOMErrorHandler,
												boolean bErrorWhenNotFound,
												boolean bErrorWhenNotOpen) throws DOMException
	{
		return createEntityReference(	name,
										node,
										nReadFlags,
										pDOMErrorHandler,
										bErrorWhenNotFound,
										bErrorWhenNotOpen,
										new TreeSet<String>());
	}
	public EntityReference createEntityReference(	String name,
												Node node,
												int nReadFlags,
												DOMErrorHandler pDOMErrorHandler,
												boolean bErrorWhenNotFound,
												boolean bErrorWhenNotOpen,
												TreeSet<String> setEntityName) throws DOMException
	{
		return createEntityReference(	name,
										node,
										nReadFlags,
										pDOMErrorHandler,
										bErrorWhenNotFound,
										bErrorWhenNotOpen,
										setEntityName,
										true);
	}
	/**
	 * The createEntityReference chain fills defaults in turn: no node, read flags 0, no error
	 * handler, both error switches off, a new empty name set, and validation on. A caller that
	 * passes its own TreeSet shares it with the new EntityReferenceImpl.
	 */
	public EntityReference createEntityReference(	String name,
												Node node,
												int nReadFlags,
												DOMErrorHandler pDOMErrorHandler,
												boolean bErrorWhenNotFound,
												boolean bErrorWhenNotOpen,
												TreeSet<String> setEntityName,
												boolean bValidate)
		throws DOMException
	{
		return new EntityReferenceImpl(	this,
										name,
										(NodeImpl)node,
										nReadFlags,
										pDOMErrorHandler,
										bErrorWhenNotFound,
										bErrorWhenNotOpen,
										setEntityName,
										bValidate);
	}
	/**
	 * Returns null instead of throwing when the name is not "*" and not a valid QName. "*" matches
	 * every namespace and every local name.
	 */
	public NodeList getElementsByTagName(String tagname)
	{
		if (!tagname.equals("*") && !NameCharacter.validQName(tagname))
			return null;
		String strNamespaceURI;
		String strLocalName;
		if (tagname.equals("*"))
		{			
			strNamespaceURI = "*";
			strLocalName = "*";
		}
		else
		{
			Name pairQName = new Name(null, "");
			// expandQName fills pairQName with the namespace URI (first) and the local name
			// (second); if it returns false, no list is built and the method returns null.
			if (!expandQName(tagname, pairQName, false))
				return null;
			strNamespaceURI = (String)pairQName.first;
			strLocalName = (String)pairQName.second;
		}
		return getElementsByTagNameNS(strNamespaceURI, strLocalName);
	}
	/**
	 * The local name must be "*" or a valid NCName, otherwise the method returns null. The
	 * returned list object is bound to this document and to both arguments.
	 */
	public NodeList getElementsByTagNameNS(String namespaceURI, String localName)
	{
		if (!localName.equals("*") && !NameCharacter.validNCName(localName))
			return null;
		return new GetElementsByTagNameNodeList(this, namespaceURI, localName);
	}
	public Element getElementById(String elementId)
	{
		// The map is filled on demand only when it is empty and a document type exists. A document
		// without a document type always answers from the map as it stands, and a map that
		// validate has cleared is rebuilt on the next lookup.
		if (_mapId.isEmpty() && getDoctype() != null)
		{
			updateIdMap(_mapId);
		}
		return _mapId.get(elementId);
	}
	/**
	 * The clone is created with this document as its owner. A null clone becomes
	 * NOT_SUPPORTED_ERR; this document's own cloneNode returns null, so importing a document
	 * always throws.
	 */
	public Node importNode(Node node, boolean deep) throws DOMException
	{
		if (node.getNodeType() == NodeImpl.ATTRIBUTE_NODE)
			deep = true;
		NodeImpl nodeNew = (NodeImpl)(((NodeImpl)node).cloneNode(deep, this));
		if (nodeNew == null)
		{
			DOMException e = new DOMException(DOMException.NOT_SUPPORTED_ERR, "");
			throw e;
		}
		return nodeNew;
	}
	public String getNodeName()
	{
		return "#document";
	}
	/**
	 * Returns an empty string rather than null.
	 */
	public String getNodeValue() throws DOMException
	{
		return "";
	}
	public void setNodeValue(String strValue) throws DOMException
	{
		super.setNodeValue(strValue);
	}
	public short getNodeType()
	{
		return NodeImpl.DOCUMENT_NODE;
	}
	public Node insertBefore(Node newChild, Node refChild) throws DOMException
	{
		return insertBefore(newChild, refChild, true);
	}
	/**
	 * Checks the document rules for the node kinds that are restricted at this level and leaves
	 * every other check to the superclass.
	 */
	public Node insertBefore(Node newChild, Node refChild, boolean bValidate) throws DOMException
	{
		// refChild must already be a child of this document. A null refChild means appending at
		// the end.
		if (refChild != null && refChild.getParentNode() != this)
		{
			DOMException e = new DOMException(DOMException.NOT_FOUND_ERR, "");
			throw e;
		}
		// Inserting a node before itself leaves the tree unchanged and returns the node.
		if (refChild == newChild)
			return newChild;
		// Remove.
		if (newChild.getParentNode() == this)
		{
			// An existing child is detached first, so the checks below do not count it against
			// itself. Moving the sole element, for example, does not trip the one-element rule.
			removeChild(newChild);
		}
		// Check.
		if (newChild.getNodeType() == NodeImpl.ELEMENT_NODE)
		{
			boolean bRef = false;
			for (NodeImpl node = (NodeImpl)getFirstChild(); node != null; node = (NodeImpl)node.getNextSibling())
			{
				if (node.getNodeType() == NodeImpl.ELEMENT_NODE)
				{
					DOMException e = new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "");
					throw e;
				}
				if (node == refChild)
					bRef = true;
				if (bRef && node.getNodeType() == NodeImpl.DOCUMENT_TYPE_NODE)
				{
					DOMException e = new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "");
					throw e;
				}
			}		
		}
		else if (newChild.getNodeType() == NodeImpl.DOCUMENT_FRAGMENT_NODE)
		{
			int nElement = 0;
			for (NodeImpl node = (NodeImpl)newChild.getFirstChild(); node != null; node = (NodeImpl)node.getNextSibling())
			{
				if (node.getNodeType() == NodeImpl.ELEMENT_NODE)
					nElement++;
			}
			// A fragment may carry at most one element, and only when the document has none yet.
			if (nElement > 1 || nElement == 1 && getDocumentElement() != null)
			{
				DOMException e = new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "");
				throw e;
			}
			if (nElement > 0)
			{
				// If the fragment brings an element, no document type may sit from refChild
				// onward. A null refChild skips this loop.
				for (NodeImpl node = (NodeImpl)refChild; node != null; node = (NodeImpl)node.getNextSibling())
				{
					if (node.getNodeType() == NodeImpl.DOCUMENT_TYPE_NODE)
					{
						DOMException e = new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "");
						throw e;
					}
				}
			}
		}
		else if (newChild.getNodeType() == NodeImpl.DOCUMENT_TYPE_NODE)
		{
			boolean bRef = false;
			// Only one document type is allowed, and no element may come before refChild. Because
			// a null refChild never sets bRef, appending a document type fails whenever any
			// element exists.
			for (NodeImpl node = (NodeImpl)getFirstChild(); node != null; node = (NodeImpl)node.getNextSibling())
			{
				if (node.getNodeType() == NodeImpl.DOCUMENT_TYPE_NODE)
				{
					DOMException e = new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "");
					throw e;
				}
				if (node == refChild)	
					bRef = true;
				if (!bRef && node.getNodeType() == NodeImpl.ELEMENT_NODE)
				{
					DOMException e = new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "");
					throw e;
				}
			}
			// A document type created without an owner is adopted by this document when it is
			// inserted.
			if (((NodeImpl)newChild).getOwnerDocument() == null)
				((NodeImpl)newChild).setOwnerDocument(this);
		}
		return super.insertBefore(newChild, refChild, bValidate);
	}
	/**
	 * Follows the same rules as insertBefore, except that oldChild counts as already gone: an
	 * existing element or document type may be replaced only when it is oldChild itself.
	 */
	public Node replaceChild(Node newChild, Node oldChild) throws DOMException
	{
		// Unlike refChild in insertBefore, a null oldChild is rejected here with NOT_FOUND_ERR.
		if (oldChild == null || oldChild.getParentNode() != this)
		{
			DOMException e = new DOMException(DOMException.NOT_FOUND_ERR, "");
			throw e;
		}		
		if (newChild == oldChild)
			return oldChild;
		// Remove.
		if (newChild.getParentNode() == this)
		{
			removeChild(newChild);
		}
		// Check.
		if (newChild.getNodeType() == NodeImpl.ELEMENT_NODE)
		{
			boolean bRef = false;
			for (NodeImpl node = (NodeImpl)getFirstChild(); node != null; node = (NodeImpl)node.getNextSibling())
			{
				if (node.getNodeType() == NodeImpl.ELEMENT_NODE)
				{
					if (node != oldChild)
					{
						DOMException e = new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "");
						throw e;
					}
				}
				if (node == oldChild)
					bRef = true;
				else if (bRef && node.getNodeType() == NodeImpl.DOCUMENT_TYPE_NODE)
				{
					DOMException e = new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "");
					throw e;
				}
			}		
		}
		else if (newChild.getNodeType() == NodeImpl.DOCUMENT_FRAGMENT_NODE)
		{
			int nElement = 0;
			for (NodeImpl node = (NodeImpl)newChild.getFirstChild(); node != null; node = (NodeImpl)node.getNextSibling())
			{
				if (node.getNodeType() == NodeImpl.ELEMENT_NODE)
					nElement++;
			}
			// For a fragment carrying one element, an existing document element is allowed only
			// when it is the node being replaced.
			if (nElement > 1 || nElement == 1 && getDocumentElement() != null && getDocumentElement() != oldChild)
			{
				DOMException e = new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "");
				throw e;
			}
			if (nElement > 0)
			{
				// The scan starts at oldChild itself, so a fragment carrying an element cannot
				// replace a document type either.
				for (NodeImpl node = (NodeImpl)oldChild; node != null; node = (NodeImpl)node.getNextSibling())
				{
					if (node.getNodeType() == NodeImpl.DOCUMENT_TYPE_NODE)
					{
						DOMException e = new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "");
						throw e;
					}
				}
			}
		}
		else if (newChild.getNodeType() == NodeImpl.DOCUMENT_TYPE_NODE)
		{
			boolean bRef = false;
			// A second document type is allowed only when it is oldChild. An element before
			// oldChild causes a rejection, which keeps the document type ahead of the element.
			for (NodeImpl node = (NodeImpl)getFirstChild(); node != null; node = (NodeImpl)node.getNextSibling())
			{
				if (node.getNodeType() == NodeImpl.DOCUMENT_TYPE_NODE)
				{
					if (node != oldChild)
					{
						DOMException e = new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "");
						throw e;
					}
				}
				if (node == oldChild)	
					bRef = true;
				if (!bRef && node.getNodeType() == NodeImpl.ELEMENT_NODE)
				{
					DOMException e = new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "");
					throw e;
				}
			}
			if (((NodeImpl)newChild).getOwnerDocument() == null)
				((NodeImpl)newChild).setOwnerDocument(this);
		}
		// The superclass completes the swap once the document rules have passed.
		return super.replaceChild(newChild, oldChild);
	}
	public Node cloneNode(boolean bDeep, Document doc)
	{		
		return null;
	}
	public DocumentType createDocumentType(String strName) throws DOMException
	{
		return new DocumentTypeImpl(this, strName);
	}
	public DocumentType createDocumentType(String strName, String strSystemId) throws DOMException
	{
		return new DocumentTypeImpl(this, strName, strSystemId);
	}
	public DocumentType createDocumentType(String strName, String strPublicId, String strSystemId) throws DOMException
	{
		return new DocumentTypeImpl(this, strName, strPublicId, strSystemId);
	}
	public CharacterReference createCharacterReference(char c) throws DOMException
	{
		return createCharacterReference(c, true);
	}
	public CharacterReference createCharacterReference(char c, boolean bValidateValue) throws DOMException
	{
		return new CharacterReference(this, c, bValidateValue);
	}
	/**
	 * Builds a namespace from an attribute; the attribute must be an AttrImpl or the cast fails.
	 */
	public Namespace createNamespace(Attr attr) throws DOMException
	{
		return new Namespace(this, (AttrImpl)attr);
	}
	public Namespace createNamespace(String strPrefix, String strNamespaceURI) throws DOMException
	{
		return createNamespace(strPrefix, strNamespaceURI, true);
	}
	/**
	 * With validation off, reserved prefixes can be created, as the constructor does for xml and
	 * xmlns.
	 */
	public Namespace createNamespace(String strPrefix, String strNamespaceURI, boolean bValidateName)
		throws DOMException
	{
		return new Namespace(this, strPrefix, strNamespaceURI, bValidateName);
	}
	public Entity createEntity(String strName,
								boolean bInternal,
								boolean bValidateName) throws DOMException
	{
		return new EntityImpl(this,	strName,
					bInternal,
					bValidateName);
	}
	public Entity createEntity(String strName,
								String strSystemId,
								boolean bInternal,
								boolean bValidateName) throws DOMException
	{
		return new EntityImpl(this,	strName,
					strSystemId,
					bInternal,
					bValidateName);
	}
	public Entity createEntity(String strName,
								String strPublicId,
								String strSystemId,
								boolean bInternal,
								boolean bValidateName) throws DOMException
	{
		return new EntityImpl(this,	strName,
					strPublicId,
					strSystemId,
					bInternal,
					bValidateName);
	}
	public Notation createNotation(String strName,
										String strSystemId,
										boolean bInternal,
										boolean bValidateName) throws DOMException
	{
		return new NotationImpl(this,	strName,
					strSystemId,
					bInternal,
					bValidateName);
	}
	public Notation createNotation(String strName,
										String strPublicId,
										String strSystemId,
										boolean bPublicNoSystem,
										boolean bInternal,
										boolean bValidateName) throws DOMException
	{
		return new NotationImpl(this,	strName,
					strPublicId,
					strSystemId,
					bPublicNoSystem,
					bInternal,
					bValidateName);
	}
	public ElementDefinition createElementDefinition(String strName,
													short type,
													ModelGroupToken modelGroupToken,
													boolean bInternal,
													boolean bValidateName)
	{
		return new ElementDefinition(this, strName, type, modelGroupToken, bInternal, bValidateName);
	}
	public AttributeDefinition createAttributeDefinition(String strName,
														boolean bInternal,
														boolean bValidateName)
	{
		return new AttributeDefinition(this, strName, bInternal, bValidateName);
	}
	public boolean checkEntityReference(boolean bInternal)
	{
		return super.checkEntityReference();
	}
	/**
	 * Returns the live map rather than a copy, so callers see later fills and clears.
	 */
	public TreeMap<String, ? extends Element> getIdMap()
	{
		return _mapId;
	}
	/**
	 * Returns false straight away without a document type or a document element, reporting each
	 * case to the handler if one is given. Later checks all run and report before the result is
	 * decided, rather than stopping at the first failure.
	 */
	public boolean validate(boolean bDeep, DOMErrorHandler pDOMErrorHandler)
	{
		DocumentTypeImpl doctype = (DocumentTypeImpl)getDoctype();
		if (doctype == null)
		{
			if (pDOMErrorHandler != null)
				pDOMErrorHandler.error(215, null, 1, "");
			return false;
		}
		ElementImpl elem = (ElementImpl)getDocumentElement();
		if (elem == null)
		{
			if (pDOMErrorHandler != null)
				pDOMErrorHandler.error(216, null, 1, "");
			return false;
		}
		boolean bValid = true;
		// The document type's name must equal the root element's name.
		if (!doctype.getNodeName().equals(elem.getNodeName()))
		{
			if (pDOMErrorHandler != null)
				pDOMErrorHandler.error(208, elem, elem.getLine(), elem.getNodeName());
			bValid = false;
		}		
		if (!doctype.validateInternal(bDeep, pDOMErrorHandler, null, null))
			bValid = false;
		ArrayList<NodeImpl> vecIdRef = new ArrayList<NodeImpl>();
		// The ID map and an empty list are handed to element validation; the nodes collected in
		// vecIdRef are checked against the map below.
		if (!elem.validateInternal(bDeep, pDOMErrorHandler, _mapId, vecIdRef))
			bValid = false;
		// IDREF checks run only if everything before them passed, because a partly built map could
		// produce false misses.
		if (bValid)
		{
			for (int	itIdRef = 0;
					itIdRef < vecIdRef.size(); itIdRef++)
			{
				NodeImpl node = vecIdRef.get(itIdRef);
				ArrayList<String> vec = new ArrayList<String>();
				// Each collected value is split on whitespace, and every token must be a key in
				// the ID map. For the value "a b" with only "a" mapped, one error is reported for
				// that node with the whole value "a b", and the result becomes false.
				GlobalFunctions.expandWhitespaceSeparatedList(node.getNodeValue(), vec);
				for (int it = 0; it < vec.size(); it++)
				{
					if (!_mapId.containsKey(vec.get(it)))
					{
						if (pDOMErrorHandler != null)
							pDOMErrorHandler.error(	212, node, node.getLine(),	node.getNodeValue());
						bValid = false;
					}
				}
			}
		}
		// A failed validation empties the ID map, so getElementById does not answer from a map
		// built from an invalid document.
		if (!bValid)
			_mapId.clear();
		return bValid;
	}
	public DOMConfiguration getDomConfig()
	{
		throw new UnsupportedOperationException();
	}
	public String getDocumentURI()
	{
		throw new UnsupportedOperationException();
	}
	public void normalizeDocument()
	{
		throw new UnsupportedOperationException();
	}
	public Node renameNode(	Node n,
							String namespaceURI,
							String qualifiedName) throws DOMException
	{
		throw new UnsupportedOperationException();
	}
	/**
	 * Always throws: the constructor fixes the owner to the document itself, and nothing may
	 * change it afterwards.
	 */
	public void setOwnerDocument(Document doc) throws DOMException
	{
		DOMException e = new DOMException(DOMException.NOT_SUPPORTED_ERR, "");
		throw e;
	}
	/**
	 * Creates a fresh XMLReader over the stream on each call and returns its success flag.
	 */
	public boolean read(InputStream stream)
	{
		XMLReader reader = new XMLReader(stream);
		return reader.read(this);
	}
    public void setDocumentURI(String documentURI)
    {
    	throw new UnsupportedOperationException();
    }
    public boolean getXmlStandalone()
    {
    	throw new UnsupportedOperationException();
    }
    public void setXmlStandalone(boolean xmlStandalone) throws DOMException
    {
    	throw new UnsupportedOperationException();
    }
    public String getXmlVersion()
    {
    	throw new UnsupportedOperationException();
    }
    public void setXmlVersion(String xmlVersion) throws DOMException
    {
    	throw new UnsupportedOperationException();
    }
    public String getXmlEncoding()
    {
    	throw new UnsupportedOperationException();
    }
    public Node adoptNode(Node source) throws DOMException
    {
    	throw new UnsupportedOperationException();
    }
    public boolean getStrictErrorChecking()
    {
    	throw new UnsupportedOperationException();
    }
    public void setStrictErrorChecking(boolean strictErrorChecking)
    {
    	throw new UnsupportedOperationException();
    }
    public String getInputEncoding()
    {
    	throw new UnsupportedOperationException();
    }
    /**
     * Only the reserved xml and xmlns prefixes resolve at document level; any other prefix, and
     * null, return null.
     */
    public Namespace getInscopeNamespaceByPrefix(String strPrefix)
    {
    	if (strPrefix == null)
			return null;
		if (strPrefix.equals("xml"))
			return getXmlNamespace();
		else if (strPrefix.equals("xmlns"))
			return getXmlnsNamespace();
		return null;
    }
    /**
     * Matches only the two reserved namespace URIs exactly; any other URI, and null, return null.
     */
    public Namespace getInscopeNamespaceByURI(String strNamespaceURI, boolean bUseDefaultNamespace)
    {
    	if (strNamespaceURI == null)
			return null;
		if (strNamespaceURI.equals("http://www.w3.org/XML/1998/namespace"))
			return getXmlNamespace();
		else if (strNamespaceURI.equals("http://www.w3.org/2000/xmlns/"))
			return getXmlnsNamespace();
		return null;
    }
    /**
     * Returns a map holding exactly the two reserved namespaces, in the order xml then xmlns.
     */
    public NamedNodeMap getInscopeNamespaces()
    {
    	ArrayList<NodeImpl> vec = new ArrayList<NodeImpl>();
		vec.add(getXmlNamespace());
		vec.add(getXmlnsNamespace());
		return new VectorNamedNodeMap(this, vec);
    }
    /**
     * Returns null until setBaseURI is given a URI.
     */
    public String getBaseURI()
    {
    	return _pURI == null ? null : _pURI.getURI();
    }
    /**
     * The document's value is taken from its root element, or is an empty string if there is none.
     */
    public String getXPathValue()
    {
    	ElementImpl elem = (ElementImpl)getDocumentElement();
		if (elem != null)
			return elem.getXPathValue();
		else
			return "";
    }
    public DocumentInfo getDocumentInfo()
    {
	    return _documentInfo;
    }
    /**
     * Swaps in the new info and returns the old one, so a caller can restore it afterwards.
     */
    public DocumentInfo setDocumentInfo(DocumentInfo documentInfo)
    {
	    DocumentInfo docInfoOld = _documentInfo;
	    _documentInfo = documentInfo;
	    return docInfoOld;
    }
    public void setBaseURI(URI pURI)
	{
		_pURI = pURI;
	}
	public void addURI(URI pURI)
	{
		_vecURI.add(pURI);
	}
	public void setDoctypeTemp(DocumentType doctype)
	{
		_doctypeTemp = doctype;
	}
	public void addTemporaryNode(Node node)
	{
		_vecTemporaryNode.add(node);
	}
	/**
	 * indexOf compares with equals. If the reference is already in the list, the method returns
	 * false and leaves the list unchanged; otherwise it appends it and returns true.
	 */
	public boolean addCurrentEntityReference(EntityReference er)
	{
		int it = _vecEntityReference.indexOf(er);
		if (it != -1)
			return false;
		else
		{
			_vecEntityReference.add(er);
			return true;
		}
	}
	public void removeCurrentEntityReference(EntityReference er)
	{
		_vecEntityReference.remove(_vecEntityReference.size() - 1);
	}
	/**
	 * Pushes a namespace onto the stack; removeInscopeNamespace pops the most recently pushed one,
	 * so pushes and pops must be paired.
	 */
	public void addInscopeNamespace(Namespace namespace)
	{
		_vecNamespace.add(namespace);
	}
	public void removeInscopeNamespace()
	{
		_vecNamespace.remove(_vecNamespace.size() - 1);
	}
	public void clearInscopeNamespace()
	{
		_vecNamespace.clear();
	}
	/**
	 * Reverses the whole stack, which changes which entry isInscopeNamespace finds first.
	 */
	public void reverseInscopeNamespace()
	{
		Collections.reverse(_vecNamespace);
	}
	/**
	 * Searches from the newest entry to the oldest, and the first entry with the same prefix
	 * decides the answer; a null prefix matches only a null prefix. With the stack [(a, u1), (a,
	 * u2)], the query (a, u1) meets (a, u2) first and returns false. A matching entry with a null
	 * URI returns false. With no matching entry, the result is true only when the URI asked for is
	 * null.
	 */
	public boolean isInscopeNamespace(String strPrefix, String strNamespaceURI)
	{
		for (int it = _vecNamespace.size() - 1; it >= 0; it--)
		{
			Namespace namespace = _vecNamespace.get(it);
			if (strPrefix == null && namespace.getPrefix() == null ||
				strPrefix != null && strPrefix.equals(namespace.getPrefix()))
				return namespace.getURI() == null ?
					false :
					namespace.getURI().equals(strNamespaceURI);
		}
		return strNamespaceURI == null ? true : false;
	}
	public Namespace getXmlNamespace()
	{
		return _xmlNamespace;
	}
	public Namespace getXmlnsNamespace()
	{
		return _xmlnsNamespace;
	}
	/**
	 * Elements, processing instructions, comments and document types may be children of a
	 * document; every other node kind returns false.
	 */
	protected boolean isInsertable(Node node)
	{
		if (node.getNodeType() == NodeImpl.ELEMENT_NODE)
			return true;
		if (!(node.getNodeType() == NodeImpl.PROCESSING_INSTRUCTION_NODE ||
				node.getNodeType() == NodeImpl.COMMENT_NODE ||
				node.getNodeType() == NodeImpl.DOCUMENT_TYPE_NODE))
			return false;
		return true;
	}
	/**
	 * Static form of getNodeType, so callers can read the type without an instance.
	 */
	public static short type()
	{
		return Node.DOCUMENT_NODE;
	}
}
