/*
 * Builds a DOM tree from the callbacks a Parser makes while reading XML, a DTD, or an entity's
 * replacement text. Each input stream is bracketed by startParse and endParse, which push and pop
 * the base URI stack (_stackUri) and the error-reporting path stack (_stackPath). Element events
 * use the open-element stack _vecElement, the parallel preserve-space stack and the
 * active-namespace stack, and every new node goes under the top open element or, when none is
 * open, under _nodeRoot. DTD callbacks record definitions, entities and attribute tokens, and
 * startElement then uses those tokens to add default attributes and normalize values. An entity
 * reference is either parsed inline by a nested Parser that drives this same handler, or kept as
 * an EntityReference node built by the document.
 */
package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.parser.AttrDefault;
import com.pelvonia.ipex.parser.AttrType;
import com.pelvonia.ipex.parser.Attribute;
import com.pelvonia.ipex.parser.AttributeList;
import com.pelvonia.ipex.parser.DocumentHandler;
import com.pelvonia.ipex.parser.ElementContent;
import com.pelvonia.ipex.parser.ElementContentToken;
import com.pelvonia.ipex.parser.EntityResolver;
import com.pelvonia.ipex.parser.Parser;
import com.pelvonia.ipex.stream.InputStream;
import com.pelvonia.ipex.util.Pair;
import com.pelvonia.ipex.xpath.NormalizeInfoProvider;
import com.pelvonia.ipex.xpath.URI;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;
import org.w3c.dom.Text;

/**
 * A Parser drives this handler through the overridden callbacks. A callback that returns false has
 * usually reported a code through reportError first, and the codes are classed by the number
 * ranges in reportError's comment.
 */
class DOMDocumentHandler2 extends DocumentHandler {
	// Constants
	public static final short XML = 1;
	public static final short DTD = 2;
	public static final short ENTITY = 3;

	// Variables - General
	private DocumentImpl _doc;
	/**
	 * Parent of nodes created while no element is open: the document, a caller-given node, or the
	 * doctype, depending on the constructor.
	 */
	private NodeImpl _nodeRoot;
	/**
	 * Its URI is reset whenever a stream, external subset or parameter entity starts or ends, so
	 * it follows the top of _stackPath.
	 */
	private DOMParserErrorHandler2 _errorHandler;
	private EntityResolver _entityResolver;
	/**
	 * Bit flags tested throughout. Bit 0x1 expands entities inline, (flags & 3) == 3 enables
	 * stripping through _provider and turns CDATA into text, (flags & 5) == 5 drops
	 * whitespace-only text, 0x100 allows a doctype whose type is not 1, and 0x200 loads entity
	 * streams of any type and makes a missing stream an error.
	 */
	private int _nNormalize;
	/**
	 * Set by startDocument; together with _bValidate it turns on the checks on external
	 * declarations (codes 204 and 220).
	 */
	private boolean _bStandalone;
	/**
	 * Stack of open elements; the last entry is the parent for new content.
	 */
	private ArrayList<ElementImpl> _vecElement;
	/**
	 * Scratch lists, cleared at the start of each startElement and then handed to the new element.
	 */
	private ArrayList<AttrImpl> _vecElementAttr;
	private ArrayList<Namespace> _vecElementNamespace;
	/**
	 * Scratch list for the nodes of one attribute value when bit 0x1 is clear.
	 */
	private ArrayList<Node> _vecAttrValue;
	/**
	 * Accumulator for a value built with bit 0x1 set: extractAttributeValue appends to it, and
	 * each caller sets it to null before and after use.
	 */
	private Node _nodeAttrValue;
	/**
	 * Pushed for preserve-space elements; null is pushed otherwise, so every test compares the
	 * entry with null.
	 */
	private static Boolean _trueObject = Boolean.TRUE;
	/**
	 * One entry per element in _vecElement, pushed and popped together with it.
	 */
	private ArrayList<Boolean> _vecPreserveSpace;
	/**
	 * In-scope namespace declarations, outermost first; lookups scan from the end so an inner
	 * declaration shadows an outer one with the same prefix.
	 */
	private ArrayList<Namespace> _vecActiveNamespace;
	/**
	 * Names of entities that enclosing handlers are expanding; a reference to any of them is
	 * reported with code 148, which stops an entity from reaching itself through nested parses.
	 */
	private TreeSet<String> _setEntityName;

	// Variables - DTD
	private boolean _bInDoctype;
	private boolean _bValidate;
	private DocumentTypeImpl _doctype;
	/**
	 * Stack of entity names this handler is expanding, pushed before a nested parse or recursive
	 * value expansion and popped after it.
	 */
	private ArrayList<String> _vecProcessedEntity;
	/**
	 * Set when a doctype or parameter entity cannot be loaded; both flags make undefined entities
	 * tolerable in isErrorUndefinedEntity.
	 */
	private boolean _bFailLoadDoctype;
	/**
	 * Once set, every later declaration callback records nothing.
	 */
	private boolean _bFailEvalParameterEntity;
	/**
	 * General entities in declaration order; each declare method checks findEntity first, so the
	 * first declaration of a name wins.
	 */
	private ArrayList<EntityData> _vecEntity;
	/**
	 * Definition being filled between startAttlistDecl and endAttlistDecl.
	 */
	private AttributeDefinition _attrDef;
	/**
	 * Filled only when validating.
	 */
	private TreeMap<String, ElementDefinition> _mapElemDef;
	/**
	 * Attribute tokens keyed by element name; startElement reads them for defaults and for value
	 * normalization.
	 */
	private TreeMap<String, ArrayList<AttributeDefinitionToken>> _mapAttrToken;
	/**
	 * Parameter entities in declaration order; findParameterEntity returns the first match.
	 */
	private ArrayList<ParameterEntityData> _vecParameterEntity;
	/**
	 * Parameter entities being parsed, pushed in startParseParameterEntity and popped in
	 * endParseParameterEntity.
	 */
	private ArrayList<ParameterEntityData> _stackParameterEntity;
	/**
	 * Tells endDoctypeDecl to pop the path entry pushed by startParseExternalSubset.
	 */
	private boolean _bExternalSubset;
	/**
	 * Nesting depth of ignored conditional sections; declarations are recorded only while it is
	 * zero.
	 */
	private int _nIgnoreCount;
	/**
	 * Decides whitespace stripping; when null no provider-based stripping happens.
	 */
	private NormalizeInfoProvider _provider;
	/**
	 * Base URI of each open stream; the top is given to elements, processing instructions and
	 * entity declarations.
	 */
	private ArrayList<URI> _stackUri;

	/**
	 * May be null, in which case reportError and the content-model check report nothing.
	 */
	private DOMErrorHandler _pDOMErrorHandler;
	/**
	 * One (original URI, URI) pair per open source; the first value of the top pair is the URI
	 * errors are reported against.
	 */
	private ArrayList<Pair> _stackPath;

	// Method - Constructor
	public DOMDocumentHandler2(DocumentImpl doc, DOMParserErrorHandler2 errorHandler, int nNormalize,
			boolean bValidate, NormalizeInfoProvider provider, DOMErrorHandler pDOMErrorHandler,
			EntityResolver entityResolver) {
		// Handler for a whole document: content goes directly under doc, and validation follows
		// bValidate.
		_doc = doc;
		_nodeRoot = doc;
		_errorHandler = errorHandler;
		_nNormalize = nNormalize;
		_bStandalone = false;

		_bValidate = bValidate;
		_bInDoctype = false;
		_nIgnoreCount = 0;
		_doctype = null;
		_bFailLoadDoctype = false;
		_bFailEvalParameterEntity = false;

		_bExternalSubset = false;

		_provider = provider;

		_pDOMErrorHandler = pDOMErrorHandler;
		_entityResolver = entityResolver;

		_vecElement = new ArrayList<ElementImpl>();
		_vecElementAttr = new ArrayList<AttrImpl>();
		_vecElementNamespace = new ArrayList<Namespace>();
		_vecAttrValue = new ArrayList<Node>();
		_nodeAttrValue = null;
		_vecPreserveSpace = new ArrayList<Boolean>();
		_vecActiveNamespace = new ArrayList<Namespace>();
		_setEntityName = new TreeSet<String>();

		_vecProcessedEntity = new ArrayList<String>();
		_vecEntity = new ArrayList<EntityData>();
		_mapElemDef = new TreeMap<String, ElementDefinition>();
		_mapAttrToken = new TreeMap<String, ArrayList<AttributeDefinitionToken>>();
		_vecParameterEntity = new ArrayList<ParameterEntityData>();
		_stackParameterEntity = new ArrayList<ParameterEntityData>();

		_stackUri = new ArrayList<URI>();

		_stackPath = new ArrayList<Pair>();

		// xml and xmlns sit at the bottom of the namespace stack, owned by no open element, so
		// endElement never pops them.
		_vecActiveNamespace.add(_doc.getXmlNamespace());
		_vecActiveNamespace.add(_doc.getXmlnsNamespace());

	}

	/**
	 * Handler for an entity's replacement text parsed under nodeRoot; validation is off and the
	 * doctype comes from the document.
	 */
	public DOMDocumentHandler2(String strEntityName, TreeSet<String> setEntityName, DocumentImpl doc,
			NodeImpl nodeRoot, DOMParserErrorHandler2 errorHandler, int nNormalize, NormalizeInfoProvider provider,
			DOMErrorHandler pDOMErrorHandler, NodeImpl nodeNamespace, EntityResolver entityResolver) {
		_doc = doc;
		_nodeRoot = nodeRoot;
		_errorHandler = errorHandler;
		_nNormalize = nNormalize;
		_bStandalone = false;
		// A copy, so adding strEntityName below leaves the caller's set unchanged while nested
		// references to this entity are still caught.
		_setEntityName = new TreeSet<String>(setEntityName);

		_bValidate = false;
		_bInDoctype = false;
		_nIgnoreCount = 0;
		_doctype = (DocumentTypeImpl) doc.getDoctype();

		_bFailLoadDoctype = false;
		_bFailEvalParameterEntity = false;

		_bExternalSubset = false;

		_provider = provider;

		_pDOMErrorHandler = pDOMErrorHandler;
		_entityResolver = entityResolver;

		_vecElement = new ArrayList<ElementImpl>();
		_vecElementAttr = new ArrayList<AttrImpl>();
		_vecElementNamespace = new ArrayList<Namespace>();
		_vecAttrValue = new ArrayList<Node>();
		_nodeAttrValue = null;
		_vecPreserveSpace = new ArrayList<Boolean>();
		_vecActiveNamespace = new ArrayList<Namespace>();

		_vecProcessedEntity = new ArrayList<String>();
		_vecEntity = new ArrayList<EntityData>();
		_mapElemDef = new TreeMap<String, ElementDefinition>();
		_mapAttrToken = new TreeMap<String, ArrayList<AttributeDefinitionToken>>();
		_vecParameterEntity = new ArrayList<ParameterEntityData>();
		_stackParameterEntity = new ArrayList<ParameterEntityData>();
		_stackUri = new ArrayList<URI>();

		_stackPath = new ArrayList<Pair>();

		_setEntityName.add(strEntityName);

		// Seeds the namespaces in scope at nodeNamespace, so prefixes in the replacement text
		// resolve as they would at the reference point.
		if (null != nodeNamespace) {
			NamedNodeMap nmp = nodeNamespace.getInscopeNamespaces();

			if (null != nmp) {
				Namespace ns = null;

				for (int i = 0; i < nmp.getLength(); i++) {
					ns = (Namespace) nmp.item(i);

					_vecActiveNamespace.add(ns);
				}
			}
		}

		// Falls back to the two built-in namespaces when no scope was given or it held none.
		if (_vecActiveNamespace.isEmpty()) {
			_vecActiveNamespace.add(_doc.getXmlNamespace());
			_vecActiveNamespace.add(_doc.getXmlnsNamespace());
		}

	}

	/**
	 * Handler for DTD content placed under doctype; _bInDoctype starts true, so comments and
	 * processing instructions are dropped, and no namespaces or provider are set.
	 */
	public DOMDocumentHandler2(DocumentImpl doc, DocumentTypeImpl doctype, DOMParserErrorHandler2 errorHandler,
			DOMErrorHandler pDOMErrorHandler, EntityResolver entityResolver) {

		_doc = doc;
		_nodeRoot = doctype;
		_errorHandler = errorHandler;
		_nNormalize = 0;
		_bInDoctype = true;
		_nIgnoreCount = 0;

		_bValidate = false;
		_doctype = doctype;
		_bStandalone = false;

		_bFailLoadDoctype = false;
		_bFailEvalParameterEntity = false;

		_bExternalSubset = false;

		_provider = null;

		_pDOMErrorHandler = pDOMErrorHandler;
		_entityResolver = entityResolver;

		_vecElement = new ArrayList<ElementImpl>();
		_vecElementAttr = new ArrayList<AttrImpl>();
		_vecElementNamespace = new ArrayList<Namespace>();
		_vecAttrValue = new ArrayList<Node>();
		_nodeAttrValue = null;
		_vecPreserveSpace = new ArrayList<Boolean>();
		_vecActiveNamespace = new ArrayList<Namespace>();
		_setEntityName = new TreeSet<String>();

		_vecProcessedEntity = new ArrayList<String>();
		_vecEntity = new ArrayList<EntityData>();
		_mapElemDef = new TreeMap<String, ElementDefinition>();
		_mapAttrToken = new TreeMap<String, ArrayList<AttributeDefinitionToken>>();
		_vecParameterEntity = new ArrayList<ParameterEntityData>();
		_stackParameterEntity = new ArrayList<ParameterEntityData>();

		_stackUri = new ArrayList<URI>();

		_stackPath = new ArrayList<Pair>();
	}

	@Override
	public void startParse(InputStream stream) {
		// A stream without a URI reuses the enclosing stream's URI object, so entity text inherits
		// its base URI. Otherwise a new URI is registered with the document, which also happens
		// when the stack is empty even if strURI is null.
		String strOriginalURI = stream.getOriginalURI();
		String strURI = stream.getURI();

		if (null == strURI && !_stackUri.isEmpty()) {
			_stackUri.add(_stackUri.get(_stackUri.size() - 1));
		} else {
			URI uri = new URI(strURI, strOriginalURI);

			_doc.addURI(uri);
			_stackUri.add(uri);
		}

		if (null != strOriginalURI) {
			_errorHandler.setURI(strOriginalURI);

			if (null != _pDOMErrorHandler) {
				_pDOMErrorHandler.setURI(strOriginalURI);
			}
		}

		// A pair is pushed on every call, so each endParse pops exactly one.
		_stackPath.add(new Pair(strOriginalURI, strURI));
	}

	@Override
	public void endParse() {
		// Requires a matching startParse; both stacks are popped together.
		_stackUri.remove(_stackUri.size() - 1);

		_stackPath.remove(_stackPath.size() - 1);

		// Restore the URI of the enclosing stream for error reporting
		if (!_stackPath.isEmpty()) {
			_errorHandler.setURI((String) _stackPath.get(_stackPath.size() - 1).first);

			if (null != _pDOMErrorHandler) {
				_pDOMErrorHandler.setURI((String) _stackPath.get(_stackPath.size() - 1).first);
			}
		}
	}

	@Override
	public boolean startDocument(String strVersion, String strEncoding, boolean bStandalone) {
		_bStandalone = bStandalone;
		_doc.getDocumentInfo().setStandalone(_bStandalone);
		// Reads the top of _stackUri, so startParse must have run first.
		_doc.setBaseURI(_stackUri.get(_stackUri.size() - 1));

		return true;
	}

	@Override
	public boolean endDocument() {
		return true;
	}

	@Override
	public boolean startElement(String strPrefix, String strLocalName, AttributeList attrlist, int nLine) {
		// Builds the element in four steps: add DTD defaults to attrlist, create namespace
		// declarations, create ordinary attributes, then resolve the element's own name and attach
		// it. Declarations come first so every prefix on the element and its attributes can
		// resolve against them. Any failure reports a code and returns false before the element is
		// attached.
		ArrayList<AttrImpl> vecAttr = _vecElementAttr;

		vecAttr.clear();

		ArrayList<Namespace> vecNamespace = _vecElementNamespace;

		vecNamespace.clear();

		int n = 0;
		ArrayList<AttributeDefinitionToken> itToken = null;

		// Adds a token's default only when its default type is 1 or 2 and attrlist has no
		// attribute of that name. Example: tokens for "a" with default "x" and for "b" give an
		// element written with only b="y" a new Attribute("a", "x", line), and b keeps "y". A
		// second token with the same name finds the first one's attribute and is skipped.
		if (!_mapAttrToken.isEmpty()) {
			// Add default attributes
			String strName = getName(strPrefix, strLocalName);

			itToken = _mapAttrToken.get(strName);

			if (null != itToken) {
				// Add default attributes
				for (int it = 0; it < itToken.size(); it++) {
					AttributeDefinitionToken token = itToken.get(it);
					short type = token.getDefaultType();

					if (type == 1 || type == 2) {
						String strDefaultValue = token.getDefaultValue();

						// Create Attr instance
						if (attrlist == null) {
							// A list is created only when a default actually has to be added.
							attrlist = new AttributeList();
						}

						// Linear search by qualified name; n ends equal to the length when no
						// attribute matches.
						for (n = 0; n < attrlist.getLength()
								&& !attrlist.getAttribute(n).getName().equals(token.getName()); n++) {
							;
						}

						if (n == attrlist.getLength()) {
							Attribute attr = new Attribute(token.getName(), strDefaultValue, token.getLine());

							attrlist.add(attr);
						}
					}
				}
			}
		}

		// Starts from the parent's preserve-space flag; an element with no open parent starts with
		// false.
		boolean bPreserveSpace = ((_vecPreserveSpace.isEmpty())
				? false
				: (_vecPreserveSpace.get(_vecPreserveSpace.size() - 1) != null));

		// Create namespace
		if (attrlist != null) {
			// First pass: namespace declarations only.
			for (n = 0; n < attrlist.getLength(); n++) {
				Attribute attribute = attrlist.getAttribute(n);
				String strAttrPrefix = attribute.getPrefix();
				String strAttrLocalName = attribute.getLocalName();

				if (attribute.isNamespaceDecl()) {
					String strNamespaceURI = extractQName(strAttrPrefix, false);

					// An unresolved prefix is an error unless it is "xmlns".
					if (null == strNamespaceURI && null != strAttrPrefix
							&& !strAttrPrefix.equals("xmlns")) {
						reportError(144, attribute.getLine(), attribute.getName());
						return false;
					}

					// Duplicate check by namespace URI and local name, where null and empty
					// compare equal through isEqualStringBuffer.
					for (int itAttr = 0; itAttr < vecAttr.size(); itAttr++) {
						AttrImpl attr = vecAttr.get(itAttr);

						if (isEqualStringBuffer(strNamespaceURI, attr.getNamespaceURIBuffer())
								&& isEqualStringBuffer(strAttrLocalName, attr.getLocalNameBuffer())) {
							reportError(139, attribute.getLine(), attribute.getName());

							return false;
						}
					}

					AttrImpl attr = new AttrImpl(_doc, strNamespaceURI, strAttrPrefix, strAttrLocalName);

					attr.setLine(attribute.getLine());

					if (attribute.isDefault() == false) {
						// A literal '<' in a written value is rejected with the same code as a
						// failed expansion.
						if (attribute.getValue().indexOf('<') != -1) {
							reportError(141, attribute.getLine(), attribute.getName());

							return false;
						}

						ArrayList<Node> vec;

						// With bit 0x1 the value collects into _nodeAttrValue, which must start
						// null; otherwise the scratch list is cleared and reused.
						if ((_nNormalize & 1) != 0) {
							vec = null;
							_nodeAttrValue = null;
						} else {
							vec = _vecAttrValue;
							vec.clear();
						}

						if (!extractAttributeValue(attribute.getValue(), vec, _nNormalize, attribute.getLine(), false)) {
							reportError(141, attribute.getLine(), attribute.getName());

							return false;
						}

						// With bit 0x1, when a DTD token names this attribute, its normalizeValue
						// rewrites the text. A validating standalone document reports 204 when
						// that changes the value of an attribute declared outside the internal
						// subset.
						if ((_nNormalize & 1) != 0 && null != itToken && null != _nodeAttrValue) {
							AttributeDefinitionToken token = null;

							for (int it = 0; it < itToken.size(); it++) {
								token = itToken.get(it);

								if (token.getName().equals(attribute.getName())) {
									break;
								}

								token = null;
							}

							if (null != token) {
								String strValue = _nodeAttrValue.getNodeValue();
								String strNormalizedValue = token.normalizeValue(strValue);

								_nodeAttrValue.setNodeValue(strNormalizedValue);
								if (_bValidate && _bStandalone && !strValue.equals(strNormalizedValue)
										&& !token.getAttributeDefinition().isInternalDecl()) {
									reportError(204, attribute.getLine(), attribute.getName());

									return false;
								}
							}
						}

						// Attaches the single collected text node, or each node in vec in order;
						// an empty value attaches nothing. Clearing _nodeAttrValue lets the next
						// attribute start fresh.
						if ((_nNormalize & 1) != 0) {
							if (_nodeAttrValue != null) {
								attr.appendChild(_nodeAttrValue);
								_nodeAttrValue = null;
							}
						} else {
							for (int it = 0; it < vec.size(); it++) {
								attr.appendChild(vec.get(it), false);
							}
						}
					} else {
						// Defaults were already expanded in attributeDecl, so the stored string is
						// set as is.
						attr.setValue(attribute.getValue());
					}

					if (attribute.isDefault()) {
						attr.setSpecified(false);
					}

					vecAttr.add(attr);

					// xml:space="preserve" turns the flag on and "default" turns it off; any other
					// value keeps the inherited flag.
					if (strNamespaceURI != null && strNamespaceURI.equals("http://www.w3.org/XML/1998/namespace")
							&& strAttrLocalName.equals("space")) {
						if (attribute.getValue().equals("preserve")) {
							bPreserveSpace = true;
						} else if (attribute.getValue().equals("default")) {
							bPreserveSpace = false;
						}
					}

					// The declaration's value is the namespace URI it binds.
					String strURI = attr.getValue();

					// A prefixed declaration with prefix "xml" is rejected (142), and any other
					// prefixed one with an empty or null URI is rejected (143).
					if (null != strAttrPrefix && strAttrPrefix.equals("xml")) {
						reportError(142, attribute.getLine(), attribute.getName());

						return false;
					} else if (null != strAttrPrefix && (null == strURI || strURI.length() == 0)) {
						reportError(143, attribute.getLine(), attribute.getName());

						return false;
					}

					Namespace namespace = new Namespace(_doc, attr);
					namespace.setLine(attribute.getLine());

					if (attribute.isDefault()) {
						namespace.setSpecified(false);
					}

					// Pushed before ordinary attributes and the element name are resolved, so they
					// can use it; endElement pops it through its owner element.
					_vecActiveNamespace.add(namespace);
					vecNamespace.add(namespace);
				}
			}

			// A capacity hint only, sized for the ordinary attributes still to come.
			vecAttr.ensureCapacity(attrlist.getLength() - vecNamespace.size());

			// Second pass: ordinary attributes, handled as in the first pass except that no
			// Namespace is created. The duplicate check also covers the declarations already in
			// vecAttr.
			for (n = 0; n < attrlist.getLength(); n++) {
				Attribute attribute = attrlist.getAttribute(n);
				String strAttrPrefix = attribute.getPrefix();
				String strAttrLocalName = attribute.getLocalName();

				if (attribute.isNamespaceDecl() == false) {
					// Unprefixed attributes get a null namespace, since the default namespace is
					// not used for them.
					String strNamespaceURI = extractQName(strAttrPrefix, false);

					if (null == strNamespaceURI && null != strAttrPrefix
							&& !strAttrPrefix.equals("xmlns")) {
						reportError(144, attribute.getLine(), attribute.getName());

						return false;
					}

					for (int itAttr = 0; itAttr < vecAttr.size(); itAttr++) {
						AttrImpl attr = vecAttr.get(itAttr);

						if (isEqualStringBuffer(strNamespaceURI, attr.getNamespaceURIBuffer())
								&& isEqualStringBuffer(strAttrLocalName, attr.getLocalNameBuffer())) {
							reportError(139, attribute.getLine(), attribute.getName());

							return false;
						}
					}

					AttrImpl attr = new AttrImpl(_doc, strNamespaceURI, strAttrPrefix, strAttrLocalName);

					attr.setLine(attribute.getLine());

					if (!attribute.isDefault()) {
						if (attribute.getValue().indexOf('<') != -1) {
							reportError(141, attribute.getLine(), attribute.getName());

							return false;
						}

						ArrayList<Node> vec;

						if ((_nNormalize & 1) != 0) {
							vec = null;
							_nodeAttrValue = null;
						} else {
							vec = _vecAttrValue;
							vec.clear();
						}

						if (!extractAttributeValue(attribute.getValue(), vec, _nNormalize, attribute.getLine(), false)) {
							reportError(141, attribute.getLine(), attribute.getName());
							return false;
						}

						if ((_nNormalize & 1) != 0 && null != itToken && null != _nodeAttrValue) {
							AttributeDefinitionToken token = null;

							for (int it = 0; it < itToken.size(); it++) {
								token = itToken.get(it);

								if (token.getName().equals(attribute.getName())) {
									break;
								}

								token = null;
							}

							if (null != token) {
								String strValue = _nodeAttrValue.getNodeValue();
								String strNormalizedValue = token.normalizeValue(strValue);

								_nodeAttrValue.setNodeValue(strNormalizedValue);
								if (_bValidate && _bStandalone && !strValue.equals(strNormalizedValue)
										&& !token.getAttributeDefinition().isInternalDecl()) {
									reportError(204, attribute.getLine(), attribute.getName());

									return false;
								}
							}
						}

						if ((_nNormalize & 1) != 0) {
							if (_nodeAttrValue != null) {
								attr.appendChild(_nodeAttrValue);
								_nodeAttrValue = null;
							}
						} else {
							for (int it = 0; it < vec.size(); it++) {
								attr.appendChild(vec.get(it), false);
							}
						}
					} else {
						attr.setValue(attribute.getValue());
					}

					if (attribute.isDefault()) {
						attr.setSpecified(false);
					}

					vecAttr.add(attr);

					if (null != strNamespaceURI && strNamespaceURI.equals("http://www.w3.org/XML/1998/namespace")
							&& strAttrLocalName.equals("space")) {
						if (attribute.getValue().equals("preserve")) {
							bPreserveSpace = true;
						} else if (attribute.getValue().equals("default")) {
							bPreserveSpace = false;
						}
					}
				}
			}
		}

		// The element name uses the default namespace, so an unprefixed element takes the nearest
		// declaration with a null or empty prefix, or null when there is none.
		String strNamespaceURI = extractQName(strPrefix, true);

		// Only a prefixed name that resolves to nothing is an error; an unprefixed name may end up
		// with no namespace.
		if (null == strNamespaceURI && null != strPrefix) {
			reportError(144, nLine, getName(strPrefix, strLocalName));

			return false;
		}

		ElementImpl elem = new ElementImpl(_doc, strNamespaceURI, strPrefix, strLocalName);

		elem.setLine(nLine);

		// Base URI of the stream that holds the start tag.
		elem.setBaseURI(_stackUri.get(_stackUri.size() - 1));

		elem.setAttrList(vecAttr, true);
		elem.setNamespaceList(vecNamespace, true);

		// The first element goes under _nodeRoot, and later ones under the current top element.
		if (_vecElement.isEmpty()) {
			_nodeRoot.appendChild(elem);
		} else {
			_vecElement.get(_vecElement.size() - 1).appendChild(elem, false);
		}

		// Element and preserve flag are pushed together; endElement pops both.
		_vecElement.add(elem);
		_vecPreserveSpace.add(bPreserveSpace ? _trueObject : null);

		return true;
	}

	@Override
	public boolean endElement(String strPrefix, String strLocalName, boolean bEmptyTag, int nLine) {
		// The closing name must equal the top open element's prefix and local name, null and empty
		// counting as equal; a mismatch or no open element gives 138.
		boolean bError = false;
		ElementImpl elem = null;

		if (_vecElement.isEmpty()) {
			bError = true;
		} else {
			elem = _vecElement.get(_vecElement.size() - 1);

			if (!isEqualStringBuffer(elem.getPrefixBuffer(), strPrefix)
					|| !isEqualStringBuffer(elem.getLocalNameBuffer(), strLocalName)) {
				bError = true;
			}
		}

		if (bError) {
			reportError(138, nLine, getName(strPrefix, strLocalName));

			return false;
		}

		int it = 0;

		// Drop the namespaces declared on the element being closed
		for (it = _vecActiveNamespace.size(); it > 0; it--) {
			Namespace namespace = _vecActiveNamespace.get(it - 1);

			if (namespace.getOwnerElement() != elem) {
				break;
			}
		}

		while (it < _vecActiveNamespace.size()) {
			_vecActiveNamespace.remove(it);
		}

		// Text children use their pend-strip mark, which is cleared, and any other child is always
		// a candidate; the provider then decides with the element's preserve flag. Removal waits
		// until the walk ends so sibling links stay valid while iterating.
		if ((_nNormalize & 3) == 3 && null != _provider) {
			elem = _vecElement.get(_vecElement.size() - 1);

			ArrayList<NodeImpl> vecRemove = new ArrayList<NodeImpl>();
			NodeImpl node = (NodeImpl) elem.getFirstChild();

			while (node != null) {
				boolean bPendStrip = true;

				if (node.getNodeType() == Node.TEXT_NODE) {
					TextImpl text = (TextImpl) node;

					bPendStrip = text.isPendStrip();
					text.setPendStrip(false);
				}

				if (bPendStrip && _provider.isStrip(node, _vecPreserveSpace.get(_vecPreserveSpace.size() - 1) != null)) {
					vecRemove.add(node);
				}

				node = (NodeImpl) node.getNextSibling();
			}

			elem.removeChildren(vecRemove);
		}

		// Popped only after stripping, because stripping reads the top preserve flag.
		_vecElement.remove(_vecElement.size() - 1);

		_vecPreserveSpace.remove(_vecPreserveSpace.size() - 1);

		return true;
	}

	@Override
	public boolean text(StringBuffer strText, boolean bContainCharRef, int nLine) {
		// Text that came from character references goes through the content-model check first.
		if (bContainCharRef
				&& !checkCDataCharRefPosition((short) 10003, nLine)) {
			return false;
		}

		boolean bPendStrip = false;

		// With (flags & 5) == 5, whitespace-only text creates no node; for example "  \n" returns
		// true at once.
		if ((_nNormalize & 5) == 5) {
			// Skip whitespace-only text
			int nIndex = 0;

			while (nIndex < strText.length()
					&& com.pelvonia.ipex.util.Character.isWhitespace(strText.charAt(nIndex))) {
				nIndex++;
			}

			if (nIndex >= strText.length()) {
				return true;
			}
		} else if ((_nNormalize & 3) == 3 && null != _provider
						&& !_vecElement.isEmpty()) {
			// The provider's answer: 1 drops the text, 2 keeps it, 3 keeps it marked pending so
			// endElement decides once the element is complete.
			int nStripResult = _provider.isStrip(strText.substring(0), _vecElement.get(_vecElement.size() - 1),
					_vecPreserveSpace.get(_vecPreserveSpace.size() - 1) != null);

			if (nStripResult == 1) {
				return true;
			} else if (nStripResult == 2) {
				// keep the text
			} else if (nStripResult == 3) {
				bPendStrip = true;
			}
		}

		NodeImpl node = null;

		if (_vecElement.isEmpty()) {
			node = _nodeRoot;
		} else {
			node = (NodeImpl) _vecElement.get(_vecElement.size() - 1);
		}

		// Text right after a text node is merged into it, so chunks from character references and
		// entities form one node; the merged chunk keeps the existing node's line and pending
		// mark.
		node = (NodeImpl) node.getLastChild();

		if (node != null && node.getNodeType() == Node.TEXT_NODE) {
			((TextImpl) node).appendData(strText.substring(0));
		} else {
			// Only a new node records its line and pending mark.
			TextImpl text = new TextImpl(_doc, strText, false);

			text.setLine(nLine);

			if (bPendStrip) {
				text.setPendStrip(true);
			}

			appendNode(text);
		}

		return true;
	}

	@Override
	public boolean characterReference(char c, int nLine) {
		// Checks the content model, then passes a one-character buffer to text with
		// bContainCharRef false, so the check runs only once.
		if (!checkCDataCharRefPosition((short) 10003, nLine)) {
			return false;
		}

		StringBuffer str = new StringBuffer();

		str.append(c);

		return text(str, false, nLine);
	}

	@Override
	public boolean entityReference(String strEntityName, int nLine) {
		// A name being expanded by an enclosing handler is reported with 148.
		if (_setEntityName.contains(strEntityName)) {
			reportError(148, nLine, strEntityName);

			return false;
		}

		// The five predefined names always become text, in any mode.
		if (isPredefinedEntity(strEntityName)) {
			String str = resolvePredefinedEntity(strEntityName);

			text(new StringBuffer(str), false, nLine);
		} else if ((_nNormalize & 1) != 0) {
			// Bit 0x1: expands inline. An undefined name is an error only when
			// isErrorUndefinedEntity says so, and is skipped otherwise.
			EntityData entityData = findEntity(strEntityName);

			if (null == entityData) {
				if (isErrorUndefinedEntity()) {
					reportError(145, nLine, strEntityName);

					return false;
				}
			} else {
				if (entityData.isUnparsedEntity()) {
					reportError(146, nLine, strEntityName);

					return false;
				}

				InputStream stream = null;
				// A validating standalone document may only use entities declared in the internal
				// subset (220).
				if (_bValidate && _bStandalone) {
					if (!entityData.isInternalDecl()) {
						reportError(220, nLine, strEntityName);

						return false;
					}
				}

				// The stream is fetched for type 1 entities, or for any type with 0x200 set.
				// Without 0x200 a missing stream just drops the reference; with it the reference
				// fails with 147.
				if (((_nNormalize & 0x200) != 0) || (entityData.type() == 1)) {
					stream = entityData.getStream(_entityResolver);
				}

				if (stream == null) {
					if ((_nNormalize & 0x200) != 0) {
						reportError(147, nLine, strEntityName);

						return false;
					}
				} else {
					char c = stream.getChar();

					if (c == '\uffff' && !checkCDataCharRefPosition((short) 5, nLine)) {
						return false;
					}

					stream.seekBegin();

					// Guards against an entity reaching itself within this handler; the name is
					// popped after the nested parse whether it succeeded or not.
					if (_vecProcessedEntity.indexOf(strEntityName) != -1) {
						reportError(148, nLine, strEntityName);

						return false;
					}

					_vecProcessedEntity.add(strEntityName);

					int nBaseLine = 0;

					// Type 1 entities give the nested parser their declaration line as base line;
					// other types start at 0.
					if (entityData.type() == 1) {
						nBaseLine = entityData.getLine();
					}

					int nParserFlags = 0;

					// This branch needs bit 0x1, so the flags are always 3 here.
					if ((_nNormalize & 1) != 0) {
						nParserFlags |= 3;
					}

					// The nested Parser drives this same handler, so the replacement text's events
					// land in the current open element and share every stack. It runs in mode 2
					// for type 1 entities and mode 3 otherwise.
					Parser parser = new Parser((entityData.type() == 1
							? (short) 2
							: (short) 3),
							stream, this, _errorHandler, _entityResolver,
							nParserFlags, nBaseLine, null);

					boolean b = parser.parse();

					_vecProcessedEntity.remove(_vecProcessedEntity.size() - 1);

					if (!b) {
						reportError(149, nLine, strEntityName);

						return false;
					}
				}
			}
		} else {
			// Without bit 0x1 the document builds an EntityReference node, with the current open
			// element, or _nodeRoot, as namespace context. A DOMException from it is reported as
			// 145.
			NodeImpl nodeNamespace = ((_vecElement.isEmpty())
					? _nodeRoot
					: (NodeImpl) _vecElement.get(_vecElement.size() - 1));

			try {
				EntityReferenceImpl er = (EntityReferenceImpl) _doc
						.createEntityReference(strEntityName, nodeNamespace, getNormalize(), _pDOMErrorHandler,
								isErrorUndefinedEntity(), _bValidate, _setEntityName, false);

				er.setLine(nLine);
				nodeNamespace.appendChild(er);
			} catch (DOMException e) {
				reportError(145, nLine, strEntityName);

				return false;
			}
		}

		return true;
	}

	@Override
	public boolean comment(String strComment, int nLine) {
		// Comments inside the doctype are not kept.
		if (!_bInDoctype) {
			CommentImpl comment = (CommentImpl) _doc.createComment(strComment, false);

			comment.setLine(nLine);
			appendNode(comment);
		}

		return true;
	}

	@Override
	public boolean processingInstruction(String strTarget, String strData, int nLine) {
		if (!_bInDoctype) {
			ProcessingInstructionImpl pi = (ProcessingInstructionImpl) _doc
					.createProcessingInstruction(strTarget, strData, false);

			pi.setLine(nLine);

			// The processing instruction gets the base URI of the current stream.
			pi.setBaseURI(_stackUri.get(_stackUri.size() - 1));

			appendNode(pi);
		}

		return true;
	}

	@Override
	public boolean cdata(StringBuffer strData, int nLine) {
		// With (flags & 3) == 3 a CDATA section becomes ordinary text and merges with adjacent
		// text; otherwise it stays a CDATASection node.
		if ((_nNormalize & 3) == 3) {
			if (!checkCDataCharRefPosition((short) 4, nLine)) {
				return false;
			}

			text(strData, false, nLine);
		} else {
			CDATASectionImpl pCDATASection = new CDATASectionImpl(_doc, strData);

			pCDATASection.setLine(nLine);
			appendNode(pCDATASection);
		}

		return true;
	}

	@Override
	public boolean startDoctypeDecl(java.lang.String strName, short type, String strPublicId, String strSystemId,
			int nLine) {
		// The doctype can be loaded when its type is 1 or bit 0x100 is set; validation without
		// either fails with 135.
		boolean bCanLoad = (((_nNormalize & 0x100) != 0) || (type == 1));

		if (_bValidate && !bCanLoad) {
			reportError(135, nLine, "");

			return false;
		}

		// Types 1, 3 and 2 use the overloads with no identifiers, public and system ids, and
		// system id only; any other type returns false without a report.
		if (type == 1) {
			_doctype = (DocumentTypeImpl) _doc.createDocumentType(strName);
		} else if (type == 3) {
			_doctype = (DocumentTypeImpl) _doc.createDocumentType(strName, strPublicId, strSystemId);
		} else if (type == 2) {
			_doctype = (DocumentTypeImpl) _doc.createDocumentType(strName, strSystemId);
		} else {
			return false;
		}

		_doctype.setLine(nLine);
		// Appended to the document itself rather than _nodeRoot.
		_doc.appendChild(_doctype);
		_bInDoctype = true;

		// Marks the DTD as not loaded, which relaxes undefined-entity errors.
		if (!bCanLoad) {
			_bFailLoadDoctype = true;
		}

		return true;
	}

	@Override
	public boolean startParseExternalSubset() {
		_bExternalSubset = true;

		// Requires startDoctypeDecl to have set _doctype; its system id serves as both values of
		// the path entry.
		String strOriginalURI = _doctype.getSystemId();

		_errorHandler.setURI(strOriginalURI);

		if (null != _pDOMErrorHandler) {
			_pDOMErrorHandler.setURI(strOriginalURI);
		}

		_stackPath.add(new Pair(strOriginalURI, strOriginalURI));

		return true;
	}

	@Override
	public boolean endDoctypeDecl(int nLine) {
		_bInDoctype = false;

		// Pops the entry pushed by startParseExternalSubset and restores the enclosing URI.
		if (_bExternalSubset) {
			_stackPath.remove(_stackPath.size() - 1);

			if (!_stackPath.isEmpty()) {
				_errorHandler.setURI((String) _stackPath.get(_stackPath.size() - 1).first);

				if (null != _pDOMErrorHandler) {
					_pDOMErrorHandler.setURI((String) _stackPath.get(_stackPath.size() - 1).first);
				}
			}
		}

		return true;
	}

	@Override
	public boolean elementDecl(String strElementName, ElementContent elementContent, boolean bInternalDecl, int nLine) {
		// Nothing is recorded inside an ignored section or after a parameter entity could not be
		// parsed.
		if (0 == _nIgnoreCount && !_bFailEvalParameterEntity) {
			ElementDefinition elemDefOld = _doctype.getElementDefinitionNode(strElementName);

			// A repeated declaration is ignored when not validating and reported as 201 when
			// validating.
			if (null != elemDefOld) {
				if (!_bValidate) {
					return true;
				}

				reportError(201, nLine, strElementName);

				return false;
			}

			ElementDefinition elemDef = null;

			// Types 1 and 2 carry no model; type 3 holds a flat list of names; type 4 converts a
			// nested model.
			if (elementContent.getType() == 1) {
				elemDef = _doc.createElementDefinition(strElementName, (short) 1, null, bInternalDecl,
						false);
			} else if (elementContent.getType() == 2) {
				elemDef = _doc.createElementDefinition(strElementName, (short) 2, null, bInternalDecl, false);
			} else if (elementContent.getType() == 3) {
				com.pelvonia.ipex.parser.ModelGroupToken mgt = elementContent.getModelGroupToken();
				ArrayList<ElementContentToken> v = mgt.getContent();
				ArrayList<ElementDefinitionToken> vecToken = new ArrayList<ElementDefinitionToken>();

				for (int it = 0; it < v.size(); it++) {
					ElementContentToken token = v.get(it);
					// Every token in a type 3 model is cast to an element token.
					com.pelvonia.ipex.parser.ElementToken pet = (com.pelvonia.ipex.parser.ElementToken) token;

					vecToken.add(new ElementToken(pet.getName(), convertOccurrenceType(pet.getOccurrenceType())));
				}

				// A non-empty list is wrapped in a group built with codes 1 and 4; an empty one
				// keeps only the group's occurrence, which must be 4 or 1.
				if (!vecToken.isEmpty()) {
					ModelGroupToken modelGroupToken = new ModelGroupToken(vecToken,
							(short) 1, (short) 4);

					elemDef = _doc.createElementDefinition(strElementName, (short) 3,
							modelGroupToken, bInternalDecl, false);
				} else {
					ModelGroupToken modelGroupToken = null;

					if (mgt.getOccurrenceType() == 4) {
						modelGroupToken = new ModelGroupToken((short) 4);
					} else if (mgt.getOccurrenceType() == 1) {
						modelGroupToken = new ModelGroupToken((short) 1);
					} else {
						return false;
					}

					elemDef = _doc.createElementDefinition(strElementName, (short) 3,
							modelGroupToken, bInternalDecl, false);
				}
			} else if (elementContent.getType() == 4) {
				ModelGroupToken token = convertElementDefinitionToken(elementContent.getModelGroupToken());

				elemDef = _doc.createElementDefinition(strElementName, (short) 4, token, bInternalDecl,
						false);
			} else {
				return false;
			}

			elemDef.setLine(nLine);
			_doctype.setElementDefinitionNode(elemDef);

			// The name map is kept only when validating.
			if (_bValidate) {
				_mapElemDef.put(elemDef.getName(), elemDef);
			}

			return true;
		}

		return true;
	}

	@Override
	public boolean startAttlistDecl(String strElementName, boolean bInternalDecl, int nLine) {
		if (0 == _nIgnoreCount && !_bFailEvalParameterEntity) {
			// Must run before attributeDecl, which adds tokens to _attrDef; endAttlistDecl then
			// stores it in the doctype.
			_attrDef = _doc.createAttributeDefinition(strElementName, bInternalDecl, false);
			_attrDef.setLine(nLine);

			return true;
		}

		return true;
	}

	@Override
	public boolean endAttlistDecl(int nLine) {
		if (0 == _nIgnoreCount && !_bFailEvalParameterEntity) {
			_doctype.setAttributeDefinitionNode(_attrDef);

			return true;
		}

		return true;
	}

	@Override
	public boolean attributeDecl(String strAttrName, AttrType attrType, AttrDefault attrDefault, boolean bInternalDecl,
			int nLine) {
		if (0 == _nIgnoreCount && !_bFailEvalParameterEntity) {
			short type = convertAttributeType(attrType.getType());

			ArrayList<String> vecEnum = new ArrayList<String>();

			// Enumerated values are copied only for attribute types 9 and 10.
			if (attrType.getType() == 9 || attrType.getType() == 10) {
				ArrayList<String> v = attrType.getEnum();

				for (int it = 0; it < v.size(); it++) {
					vecEnum.add(v.get(it));
				}
			}

			short defaultType = convertAttributeDefaultType(attrDefault.getType());
			String strDefault = null;

			// Only default types 1 and 2 carry a value; types 3 and 4 have none, and any other
			// type fails.
			if (attrDefault.getType() == 1 || attrDefault.getType() == 2) {
				strDefault = attrDefault.getValue();
			} else if (attrDefault.getType() != 3 && attrDefault.getType() != 4) {
				return false;
			}

			// A default value is expanded once here, with normalization and undefined entities
			// always treated as errors, so startElement can set it without parsing again. Example:
			// "a&amp;b" is stored as "a&b". If expansion yields no text node, the raw value is
			// kept.
			if (null != strDefault && strDefault.length() != 0) {
				if (strDefault.indexOf('<') != -1) {
					reportError(150, nLine, strAttrName);

					return false;
				}

				// A null vec with normalize 1 collects everything into _nodeAttrValue, and
				// bForceErrorIfNoEntity makes every undefined entity an error.
				if (!extractAttributeValue(strDefault, null, 1, nLine, true)) {
					reportError(150, nLine, strAttrName);

					return false;
				}

				// When expansion produced no text node, the raw default is kept.
				if (_nodeAttrValue != null) {
					strDefault = _nodeAttrValue.getNodeValue();
					_nodeAttrValue = null;
				}
			}

			AttributeDefinitionToken adt = new AttributeDefinitionToken(_attrDef, strAttrName,
					type, vecEnum, defaultType, strDefault);

			adt.setLine(nLine);
			_attrDef.addToken(adt);

			// Tokens are also listed by element name; several ATTLISTs for one element append to
			// one list.
			ArrayList<AttributeDefinitionToken> vecADT = _mapAttrToken
					.get(_attrDef.getName());

			if (null == vecADT) {
				vecADT = new ArrayList<AttributeDefinitionToken>();
				_mapAttrToken.put(_attrDef.getName(), vecADT);
			}

			vecADT.add(adt);
		}

		return true;
	}

	@Override
	public boolean internalEntityDecl(String strName, String strData, boolean bInternalDecl, int nLine) {
		if (0 == _nIgnoreCount && !_bFailEvalParameterEntity) {
			// A name that is already declared keeps its first declaration. The entity records the
			// current stream's URI.
			EntityData entityData = findEntity(strName);

			if (entityData == null) {
				entityData = new EntityData(this, (short) 1, strName, strData,
						"", "", "", bInternalDecl,
						_stackUri.get(_stackUri.size() - 1).getURI(), nLine);
				_vecEntity.add(entityData);
				entityData.getEntity(_doctype);
			}
		}

		return true;
	}

	@Override
	public boolean externalEntityDecl(String strName, short type, String strPublicId, String strSystemId,
			boolean bInternalDecl, int nLine) {
		if (0 == _nIgnoreCount && !_bFailEvalParameterEntity) {
			EntityData entityData = findEntity(strName);

			if (null == entityData) {
				// Type 3 stays 3, and every other type is stored as 2.
				entityData = new EntityData(this, ((type == 3) ? (short) 3 : (short) 2),
						strName, "", strPublicId, strSystemId, "",
						bInternalDecl, _stackUri.get(_stackUri.size() - 1).getURI(), nLine);
				_vecEntity.add(entityData);
				entityData.getEntity(_doctype);
			}
		}

		return true;
	}

	@Override
	public boolean unparsedEntityDecl(String strName, short type, String strPublicId, String strSystemId,
			String strNotation, boolean bInternalDecl, int nLine) {
		if (0 == _nIgnoreCount && !_bFailEvalParameterEntity) {
			EntityData entityData = findEntity(strName);

			if (null == entityData) {
				// Mapped like externalEntityDecl, with the notation name added.
				entityData = new EntityData(this, ((type == 3) ? (short) 3 : (short) 2)
						, strName, "", strPublicId, strSystemId, strNotation,
						bInternalDecl, _stackUri.get(_stackUri.size() - 1).getURI(), nLine);
				_vecEntity.add(entityData);
				entityData.getEntity(_doctype);
			}
		}

		return true;
	}

	@Override
	public boolean parameterEntityDecl(String strName, short type, String strPublicId, String strSystemId,
			String strData, boolean bInternalDecl, int nLine) {
		if (0 == _nIgnoreCount && !_bFailEvalParameterEntity) {
			// Types 2 and 3 are kept, and any other type is stored as 1. No duplicate check here,
			// but findParameterEntity returns the first one declared.
			short t = 1;

			if (type == 1) {
				// ... Nothing to do
			} else if (type == 2) {
				t = 2;
			} else if (type == 3) {
				t = 3;
			}

			ParameterEntityData ped = new ParameterEntityData(t, strName,
					strData, strPublicId, strSystemId, bInternalDecl, nLine);

			_vecParameterEntity.add(ped);
		}

		return true;
	}

	@Override
	public boolean notationDecl(String strName, short type, String strPublicId, String strSystemId,
			boolean bInternalDecl, int nLine) {
		if (0 == _nIgnoreCount && !_bFailEvalParameterEntity) {
			Notation notationOld = _doctype.getNotationNode(strName);

			// A repeated notation keeps the first one; the duplicate gets 303, which reportError
			// sends as a warning, only when validating.
			if (notationOld != null) {
				if (_bValidate) {
					reportError(303, nLine, strName);
				}
			} else {
				NotationImpl notation = null;

				// Type 2 has a system id only, type 3 public and system ids, and type 4 a public
				// id with an empty system id and the extra flag set.
				if (type == 2) {
					notation = (NotationImpl) _doc
							.createNotation(strName, strSystemId, bInternalDecl, false);
				} else if (type == 3) {
					notation = (NotationImpl) _doc
							.createNotation(strName, strPublicId, strSystemId, false, bInternalDecl, false);
				} else if (type == 4) {
					notation = (NotationImpl) _doc
							.createNotation(strName, strPublicId, "", true, bInternalDecl, false);
				}

				notation.setLine(nLine);
				_doctype.setNotationNode(notation);
			}
		}

		return true;
	}

	@Override
	public boolean startConditionalSect(boolean bInclude) {
		if (!bInclude) {
			// Only excluded sections count, so nested ones raise the depth and the matching end
			// lowers it.
			_nIgnoreCount++;
		}

		return true;
	}

	@Override
	public boolean endConditionalSect(boolean bInclude) {
		if (!bInclude) {
			_nIgnoreCount--;
		}

		return true;
	}

	@Override
	public boolean startParseParameterEntity(String strEntityName, boolean bParse, int nLine) {
		// A validating parse cannot skip a parameter entity (136).
		if (_bValidate && !bParse) {
			reportError(136, nLine, strEntityName);

			return false;
		}

		if (bParse) {
			// A parsed entity is pushed for endParseParameterEntity; one whose type is not 1 also
			// pushes its system id onto the path so errors point into it.
			ParameterEntityData ped = findParameterEntity(strEntityName);

			if (ped.type() != 1) {
				String strOriginalURI = ped.getSystemId();

				_errorHandler.setURI(strOriginalURI);

				if (null != _pDOMErrorHandler) {
					_pDOMErrorHandler.setURI(strOriginalURI);
				}

				_stackPath.add(new Pair(strOriginalURI, strOriginalURI));
			}

			_stackParameterEntity.add(ped);
		} else {
			// Skipping the entity marks the DTD as not loaded and stops all later declarations
			// from being recorded.
			_bFailLoadDoctype = true;
			_bFailEvalParameterEntity = true;
		}

		return true;
	}

	@Override
	public boolean endParseParameterEntity(String strEntityName, int nLine) {
		// Requires a matching startParseParameterEntity that parsed; the path is popped only for
		// the same types that pushed one.
		ParameterEntityData ped = _stackParameterEntity
				.remove(_stackParameterEntity.size() - 1);

		if (ped.type() != 1) {
			_stackPath.remove(_stackPath.size() - 1);

			if (!_stackPath.isEmpty()) {
				_errorHandler.setURI((String) _stackPath.get(_stackPath.size() - 1).first);

				if (null != _pDOMErrorHandler) {
					_pDOMErrorHandler.setURI((String) _stackPath.get(_stackPath.size() - 1).first);
				}
			}
		}

		return true;
	}

	private int getNormalize() {
		return _nNormalize;
	}

	private boolean appendNode(NodeImpl node) {
		// The same parent rule as startElement: _nodeRoot when nothing is open, else the top
		// element.
		if (_vecElement.isEmpty()) {
			_nodeRoot.appendChild(node);
		} else {
			_vecElement.get(_vecElement.size() - 1).appendChild(node, false);
		}

		return true;
	}

	private String extractQName(String strPrefix, boolean bUseDefaultNamespace) {
		// Returns the namespace URI for a prefix. An unprefixed name gets null unless
		// bUseDefaultNamespace is set; otherwise the innermost matching declaration's URI is used,
		// or null when none matches.
		String strNamespaceURI;
		// Resolve namespace
		if (strPrefix == null && !bUseDefaultNamespace) {
			strNamespaceURI = null;
		} else {
			Namespace namespace = getActiveNamespace(strPrefix);

			if (null != namespace) {
				strNamespaceURI = namespace.getURIBuffer();
			} else {
				strNamespaceURI = null;
			}
		}

		return strNamespaceURI;
	}

	private Namespace getActiveNamespace(String strPrefix) {
		// Scans from the innermost declaration; a null prefix also matches an empty one.
		for (int it = _vecActiveNamespace.size() - 1; it >= 0; it--) {
			Namespace namespace = _vecActiveNamespace.get(it);

			if (isEqualStringBuffer(strPrefix, namespace.getPrefixBuffer())) {
				return namespace;
			}
		}

		return null;
	}

	/**
	 * Expands entity and character references in an attribute value. With bit 0x1 of normalize
	 * set, everything collects into the single text node _nodeAttrValue and internal entities are
	 * expanded recursively; otherwise text and EntityReference nodes are added to vec. The caller
	 * must reset _nodeAttrValue or clear vec first. Example with bit 0x1: "a&lt;b&#x41;" becomes
	 * "a<bA". Failures that break out of the loop discard what was built.
	 */
	private boolean extractAttributeValue(String strValue, ArrayList<Node> vec, int normalize, int nLine,
			boolean bForceErrorIfNoEntity) {
		// pBegin and pEnd delimit runs: text up to the next '&', then a reference up to the next
		// ';'.
		boolean bValid = true;
		int pBegin = 0;
		int pEnd = pBegin;

		while (pEnd < strValue.length()) {
			// Text
			while (pEnd < strValue.length() && (strValue.charAt(pEnd) != '&')) {
				pEnd++;
			}

			if (pBegin != pEnd) {
				StringBuffer str;

				if (pEnd >= strValue.length()) {
					str = new StringBuffer(strValue.substring(pBegin));
				} else {
					str = new StringBuffer(strValue.substring(pBegin, pEnd));
				}

				if ((normalize & 1) != 0) {
					// Normalize
					String strTemp = str.substring(0);
					int nt, nr, nn, n;

					// Finds the first tab, CR or LF. Example: in "ab\ncd\te" the tab is at 5 and
					// the LF at 2, so n becomes 2 and conversion starts there.
					nt = strTemp.indexOf(9);
					nr = strTemp.indexOf(13);
					nn = strTemp.indexOf(10);
					n = nt;

					if ((n == -1) || ((nr >= 0) && (nr < n))) {
						n = nr;
					}

					if ((n == -1) || ((nn >= 0) && (nn < n))) {
						n = nn;
					}

					// Only literal tab, CR and LF become spaces, from the first one found onward;
					// characters that come from character references are appended later and are
					// kept. Example: "a\tb" gives "a b", but "a&#9;b" keeps its tab.
					if (n != -1) {
						for (; n != str.length(); n++) {
							char c = str.charAt(n);

							if (com.pelvonia.ipex.util.Character.isWhitespace(c) && c != 32) {
								str.setCharAt(n, ' ');
							}
						}
					}

					// Appends to the shared node, so text from nested entity expansions joins the
					// same node.
					if (_nodeAttrValue != null) {
						((Text) _nodeAttrValue).appendData(str.substring(0));
					} else {
						_nodeAttrValue = new TextImpl(_doc, str, false);
					}
				} else {
					// Do not normalize
					if (!vec.isEmpty() && vec.get(vec.size() - 1).getNodeType() == Node.TEXT_NODE) {
						((TextImpl) vec.get(vec.size() - 1)).appendData(str.substring(0));
					} else {
						vec.add(new TextImpl(_doc, str, false));
					}

				}
			}

			// Entity reference
			if (pEnd >= strValue.length())
				continue;

			// pBegin now points at '&'.
			pBegin = pEnd;

			while (pEnd < strValue.length() && (strValue.charAt(pEnd) != ';')) {
				pEnd++;
			}

			// An '&' with no later ';' makes the value invalid.
			if (pEnd >= strValue.length()) {
				bValid = false;
				break;
			}

			// "&#" starts a character reference; a result of '\0' is reported as 125 and returns
			// at once.
			if (strValue.charAt(pBegin + 1) == '#') {
				char c = resolveCharacterReference(strValue, pBegin, pEnd);

				if (c == '\0') {
					reportError(125, nLine, strValue.substring(pBegin, pEnd + 1));

					return false;
				}

				String strChar = Character.valueOf(c).toString();

				if ((normalize & 1) != 0) {
					if (_nodeAttrValue != null) {
						((Text) _nodeAttrValue).appendData(strChar);
					} else {
						_nodeAttrValue = _doc.createTextNode(strChar, false);
					}
				} else if (!vec.isEmpty() && vec.get(vec.size() - 1).getNodeType() == Node.TEXT_NODE) {
					((Text) vec.get(vec.size() - 1)).appendData(strChar);
				} else {
					vec.add(_doc.createTextNode(strChar, false));
				}
			} else {
				String strEntity = strValue.substring(pBegin + 1, pEnd);

				if (isPredefinedEntity(strEntity)) {
					String str = resolvePredefinedEntity(strEntity);

					if ((normalize & 1) != 0) {
						if (_nodeAttrValue != null) {
							((Text) _nodeAttrValue).appendData(str);
						} else {
							_nodeAttrValue = _doc.createTextNode(str, false);
						}
					} else if (!vec.isEmpty() && vec.get(vec.size() - 1).getNodeType() == Node.TEXT_NODE) {
						((Text) vec.get(vec.size() - 1)).appendData(str);
					} else {
						vec.add(_doc.createTextNode(str, false));
					}
				} else {
					// Names are checked before lookup: an invalid name gives 116, and a name being
					// expanded by an enclosing handler gives 148.
					if (!EntityReferenceImpl.isValidName(strEntity)) {
						reportError(116, nLine, strEntity);

						return false;
					}

					if (_setEntityName.contains(strEntity)) {
						reportError(148, nLine, strEntity);

						return false;
					}

					// Without a doctype any named entity is undefined, whatever the mode.
					if (_doctype == null) {
						reportError(145, nLine, strEntity);

						bValid = false;
						break;
					}

					// Bit 0x1: only internal entities whose text has no '<' are expanded, by
					// recursing into this method, which appends to the same _nodeAttrValue.
					// Example: with e = "x&amp;y", the value "a&e;b" becomes "ax&yb".
					if ((normalize & 1) != 0) {
						EntityData entityData = findEntity(strEntity);

						if (null == entityData) {
							if (bForceErrorIfNoEntity || isErrorUndefinedEntity()) {
								reportError(145, nLine, strEntity);

								bValid = false;
								break;
							}
						} else {
							// Only internal entities may be referenced in attribute values
							if (entityData.type() != 1) {
								reportError(146, nLine, strEntity);

								bValid = false;
								break;
							}

							if (_bValidate && _bStandalone) {
								if (!entityData.isInternalDecl()) {
									reportError(220, nLine, strEntity);

									bValid = false;
									break;
								}
							}

							String strData = entityData.getData();

							// A '<' in the replacement text fails without a report of its own.
							if (strData.indexOf('<') != -1) {
								bValid = false;
								break;
							}

							// The same recursion guard as entityReference, shared with it through
							// _vecProcessedEntity.
							if (_vecProcessedEntity.indexOf(strEntity) != -1) {
								reportError(148, nLine, strEntity);

								return false;
							}

							_vecProcessedEntity.add(strEntity);

							boolean b = extractAttributeValue(strData, vec, normalize, nLine, bForceErrorIfNoEntity);

							_vecProcessedEntity.remove(_vecProcessedEntity.size() - 1);

							if (!b) {
								bValid = false;
								break;
							}
						}
					} else {
						// Without bit 0x1 the doctype's entity must have identifier type 1. An
						// EntityReference node is added to vec before its content is checked, and
						// a failure clears vec at the end.
						EntityImpl entity = (EntityImpl) _doctype.getEntityNode(strEntity);

						if (entity != null) {
							if (entity.getIdentifierType() != 1) {
								reportError(146, nLine, strEntity);

								bValid = false;
								break;
							}

							if (_bValidate && _bStandalone) {
								if (!entity.isInternalDecl()) {
									reportError(220, nLine, strEntity);

									bValid = false;
									break;
								}
							}

							EntityReferenceImpl er = null;

							try {
								er = (EntityReferenceImpl) _doc.createEntityReference(strEntity, null,
										getNormalize(), _pDOMErrorHandler, false, true);
								er.setLine(nLine);
								vec.add(er);
							} catch (DOMException e) {
								bValid = false;

								break;
							}

							// Allows only text, node type 10003 and references to entities of
							// identifier type 1, or with no entity, under the reference.
							boolean bEntityRef = false;
							NodeIterator it = new NodeIterator((NodeImpl) er.getFirstChild());

							while (it.currentNode() != null) {
								short type = it.currentNode().getNodeType();

								if (type == Node.ENTITY_REFERENCE_NODE) {
									bEntityRef = true;

									EntityImpl ent = (EntityImpl) ((EntityReferenceImpl) it.currentNode()).getEntity();
									if (null != ent && ent.getIdentifierType() != 1) {
										reportError(146, nLine, strEntity);

										bValid = false;

										break;
									}
								} else if (type != Node.TEXT_NODE
										&& type != 10003) {
									bValid = false;

									break;
								}

								it.nextNode();
							}

							// When nested references were seen, a second walk with
							// EntityReferenceExpandSiblingIterator applies the same text-only test
							// to the nodes it visits.
							if (bEntityRef && bValid) {
								EntityReferenceExpandSiblingIterator it1 = new EntityReferenceExpandSiblingIterator(
										(NodeImpl) er.getFirstChild());

								while (it1.currentNode() != null) {
									short type = it1.currentNode().getNodeType();

									if (type != Node.TEXT_NODE && type != 10003) {
										bValid = false;

										break;
									}

									it1.nextNode();
								}
							}

							if (!bValid) {
								break;
							}
						} else if (bForceErrorIfNoEntity || isErrorUndefinedEntity()) {
							reportError(145, nLine, strEntity);

							bValid = false;
							break;
						}
					}
				}
			}

			pBegin = pEnd + 1;
		}

		// On failure the partial result is dropped, so callers never attach half a value.
		if (!bValid) {
			if ((normalize & 1) != 0) {
				_nodeAttrValue = null;
			} else {
				vec.clear();
			}
		}

		return bValid;
	}

	private boolean checkCDataCharRefPosition(short type, int nLine) {
		// Runs only when validating with a doctype, and reads the top open element, so an element
		// must be open. Undeclared elements always pass.
		if (_bValidate && _doctype != null) {
			ElementImpl elem = _vecElement.get(_vecElement.size() - 1);
			ElementDefinition elemDef = _doctype.getElementDefinitionNode(elem.getNodeName());

			if (null != elemDef) {
				short ct = elemDef.getContentType();
				boolean bInvalid = false;

				// Content types 1 and 4 refuse character references (10003) and CDATA (4); content
				// type 1 also refuses entity content (5).
				if (type == 10003 || type == 4) {
					bInvalid = ((ct == 1) || (ct == 4));
				} else if (type == 5) {
					bInvalid = (ct == 1);
				}

				if (bInvalid) {
					if (null != _pDOMErrorHandler) {

						String strName = "";

						if (type == 10003) {
							strName = "#character-reference";
						} else if (type == 4) {
							strName = "#cdata-section";
						} else if (type == 5) {
							strName = "#entity-reference";
						}

						// Reports 214 against the element, with a pseudo-name for the kind of
						// content.
						_pDOMErrorHandler.error(214, elem, nLine, strName);
					}

					return false;
				}
			}
		}

		return true;
	}

	private boolean isErrorUndefinedEntity() {
		// Undefined entities are errors when validating, when standalone, or when the whole DTD
		// was read. Example: a non-validating, non-standalone document whose external DTD was not
		// loaded returns false.
		if (_bValidate || _bStandalone) {
			return true;
		} else if (!_bFailEvalParameterEntity && !_bFailLoadDoctype) {
			return true;
		}

		return false;
	}

	private EntityData findEntity(String strName) {
		// Linear search; the first entity with the name wins.
		for (int it = 0; it < _vecEntity.size(); it++) {
			EntityData ed = _vecEntity.get(it);

			if (ed.getName().equals(strName)) {
				return ed;
			}
		}

		return null;
	}

	private ParameterEntityData findParameterEntity(String strName) {
		// Same linear first-match search over parameter entities; null when none matches.
		for (int it = 0; it < _vecParameterEntity.size(); it++) {
			ParameterEntityData ped = _vecParameterEntity.get(it);

			if (ped.getName().equals(strName)) {
				return ped;
			}
		}

		return null;
	}

	// Codes 101-199 are fatal errors, 201-299 errors, above 300 warnings
	private void reportError(int code, int nLine, String strHint) {
		// Nothing is reported when no DOM error handler is set; no node is passed with the code.
		if (null != _pDOMErrorHandler) {
			if ((100 < code && code < 200)) {
				_pDOMErrorHandler.fatalError(code, null, nLine, strHint);
			} else if ((200 < code && code < 300)) {
				_pDOMErrorHandler.error(code, null, nLine, strHint);
			} else if (300 < code) {
				_pDOMErrorHandler.warning(code, null, nLine, strHint);
			}
		}

	}

	public static String getName(String strPrefix, String strLocalName) {
		// Example: ("a", "b") gives "a:b", and (null, "b") gives "b".
		if (strPrefix != null) {
			return strPrefix + ":" + strLocalName;
		}

		return strLocalName;
	}

	public static boolean isEqualStringBuffer(String strLhs, String strRhs) {
		// Null equals null or empty. Example: ("", null) is true and ("a", null) is false; two
		// non-null strings use equals.
		if (null == strLhs) {
			return null == strRhs || strRhs.length() == 0;
		}

		if (null == strRhs) {
			return null == strLhs || strLhs.length() == 0;
		}

		return strLhs.equals(strRhs);
	}

	public static boolean isPredefinedEntity(String str) {
		// Only the five predefined names; anything else goes through the DTD.
		return str.equals("lt") || str.equals("gt") || str.equals("amp") || str.equals("quot")
				|| str.equals("apos");
	}

	public static String resolvePredefinedEntity(String str) {
		// Returns an empty string for any other name.
		if (str.equals("lt")) {
			return "<";
		} else if (str.equals("gt")) {
			return ">";
		} else if (str.equals("amp")) {
			return "&";
		} else if (str.equals("quot")) {
			return "\"";
		} else if (str.equals("apos")) {
			return "'";
		}

		return "";
	}

	/**
	 * Example: for "&#x41;" with pBegin 0 and pEnd 5, "41" is read as hex. For "&#65;", "65" is
	 * read as decimal.
	 */
	public static char resolveCharacterReference(String str, int pBegin, int pEnd) {
		// pBegin points at '&' and pEnd at ';'; only a lowercase 'x' selects hex.
		boolean bHex = str.charAt(pBegin + 2) == 'x';

		// Skip "&#" or "&#x"
		pBegin += (bHex ? 3 : 2);
		return Parser.getReferedChar(str.substring(pBegin, pEnd), bHex);
	}

	public static short convertOccurrenceType(short type) {
		// These converters return their argument unchanged, so parser codes pass straight through
		// as DOM codes.
		return type;
	}

	public static short convertConnectionType(short type) {
		return type;
	}

	static public ModelGroupToken convertElementDefinitionToken(com.pelvonia.ipex.parser.ModelGroupToken mgt) {
		// Converts recursively: token type 2 becomes an ElementToken, type 1 a nested group, and
		// any other type is left out.
		ArrayList<ElementContentToken> v = mgt.getContent();
		ArrayList<ElementDefinitionToken> vec = new ArrayList<ElementDefinitionToken>();

		for (int it = 0; it < v.size(); it++) {
			ElementContentToken token = v.get(it);

			if (token.getType() == 2) {
				vec.add(new ElementToken(((com.pelvonia.ipex.parser.ElementToken) token).getName(),
						convertOccurrenceType(token.getOccurrenceType())));
			} else if (token.getType() == 1) {
				vec.add(convertElementDefinitionToken(
						(com.pelvonia.ipex.parser.ModelGroupToken) token));
			}
		}

		// The group keeps the parser group's connection and occurrence codes.
		return new ModelGroupToken(vec, convertConnectionType(mgt.getConnectionType()),
				convertOccurrenceType(mgt.getOccurrenceType()));
	}

	static public short convertAttributeType(short type) {
		return type;
	}

	static public short convertAttributeDefaultType(short type) {
		return type;
	}

}
