/*
 * Turns the parser's DocumentHandler callbacks into SAX events for the ContentHandler,
 * LexicalHandler, DeclHandler, DTDHandler and ErrorHandler it was given. As declarations arrive
 * from the DTD it records general entities, attribute declarations, element names, notations and
 * parameter-entity names, and later uses them to add default attributes, expand entity references
 * and normalize attribute values. Namespace scope is kept in a list of bindings tagged with
 * element depth, and a stack of input streams keeps the locator's system id and entity base URIs
 * current. Entity references are parsed by nested Parser instances that call back into this same
 * handler, so all events share one state. startAttlistDecl has to come before attributeDecl, and
 * startParse before the first external or unparsed entity declaration; each callback reports a
 * failure through reportError and returns false.
 */
package com.pelvonia.ipex.sax;

import com.pelvonia.ipex.parser.AttrDefault;
import com.pelvonia.ipex.parser.AttrType;
import com.pelvonia.ipex.parser.Attribute;
import com.pelvonia.ipex.parser.AttributeList;
import com.pelvonia.ipex.parser.DocumentHandler;
import com.pelvonia.ipex.parser.ElementContent;
import com.pelvonia.ipex.parser.ElementContentToken;
import com.pelvonia.ipex.parser.ElementToken;
import com.pelvonia.ipex.parser.ModelGroupToken;
import com.pelvonia.ipex.parser.Parser;
import com.pelvonia.ipex.stream.InputStream;
import com.pelvonia.ipex.stream.InputStreamByReader;
import com.pelvonia.ipex.stream.InputStreamByStream;
import com.pelvonia.ipex.stream.InputStreamByString;
import com.pelvonia.ipex.stream.InputStreamByURL;
import com.pelvonia.ipex.util.Pair;
import com.pelvonia.ipex.xpath.Name;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * Nested entity parses are handed this same instance, so element stack, namespace bindings and
 * entity recursion guards span the document and all its entities.
 */
class SAXDocumentHandler extends DocumentHandler {
	private org.xml.sax.ContentHandler _contentHandler;
	private org.xml.sax.DTDHandler _pDTDHandler;
	private org.xml.sax.ErrorHandler _errorHandler;
	private org.xml.sax.ext.LexicalHandler _lexicalHandler;
	private org.xml.sax.ext.DeclHandler _declHandler;
	private SAXEntityResolver _entityResolver;
	private com.pelvonia.ipex.parser.ErrorHandler _parserErrorHandler;
	private DefaultLocator _locator;
	/**
	 * Bit mask tested against the XMLReaderImpl.FLAG_* constants to decide which optional events
	 * and loads happen.
	 */
	private int _nFlags;

	/**
	 * Streams currently being parsed, innermost last; the top gives the base URI recorded for
	 * entity declarations and the locator's system id.
	 */
	private ArrayList<InputStream> _stackStream;
	/**
	 * Open elements as (prefix, local name) pairs; endElement compares against the last one to
	 * detect mismatched end tags.
	 */
	private ArrayList<Pair> _stackElement;
	/**
	 * Namespace bindings as (depth Integer, Namespace) pairs in declaration order; searched from
	 * the end so inner bindings shadow outer ones.
	 */
	private ArrayList<Pair> _vecNamespace;
	/**
	 * Element names already declared; only the first declaration of a name reaches the
	 * DeclHandler.
	 */
	private TreeSet<String> _setElementDecl;
	/**
	 * General entities by name; the first declaration of a name is kept and later ones are
	 * ignored.
	 */
	private TreeMap<String, Entity> _mapEntity;
	/**
	 * Attribute declarations keyed first by element qualified name ("prefix:local" or just local)
	 * and then by attribute name.
	 */
	private TreeMap<String, TreeMap<String, AttributeDecl>> _mapAttrDecl;
	/**
	 * Element name and attribute map of the ATTLIST currently open between startAttlistDecl and
	 * endAttlistDecl.
	 */
	private String _keyCurrentAttrDecl;
	private TreeMap<String, AttributeDecl> _valueCurrentAttrDecl;
	/**
	 * Only names are stored for parameter entities, to report each name's first declaration once.
	 */
	private TreeSet<String> _setParameterEntity;
	private TreeSet<String> _setNotation;
	/**
	 * Entities whose expansion is in progress; finding a name already here means an entity refers
	 * back to itself.
	 */
	private TreeSet<String> _setParsedEntity;
	/**
	 * Set once the external subset starts, so endDoctypeDecl knows to close the "[dtd]" entity it
	 * opened.
	 */
	private boolean _bLoadExternalSubset;
	/**
	 * Starts at 1 so root-level bindings get depth 1, while the built-in xml binding at depth 0 is
	 * never popped by endElement.
	 */
	private int _nLevel;
	private boolean _bStandalone;
	/**
	 * Depth of nested ignored conditional sections; declarations are dropped while it is nonzero.
	 */
	private int _nIgnore;
	/**
	 * Set when the external DTD subset is not loaded; lets undeclared entities become skipped
	 * entities instead of errors.
	 */
	private boolean _bSkipDTD;
	/**
	 * Set when a parameter entity is not parsed; it is never cleared here, so every later
	 * declaration is dropped.
	 */
	private boolean _bSkipPE;

	public SAXDocumentHandler(org.xml.sax.ContentHandler contentHandler,
			org.xml.sax.DTDHandler pDTDHandler, org.xml.sax.ErrorHandler errorHandler,
			org.xml.sax.ext.LexicalHandler lexicalHandler, org.xml.sax.ext.DeclHandler declHandler,
			SAXEntityResolver entityResolver, com.pelvonia.ipex.parser.ErrorHandler parserErrorHandler,
			DefaultLocator locator, int nFlags) {
		_contentHandler = contentHandler;
		_pDTDHandler = pDTDHandler;
		_errorHandler = errorHandler;
		_lexicalHandler = lexicalHandler;
		_declHandler = declHandler;
		_entityResolver = entityResolver;
		_parserErrorHandler = parserErrorHandler;
		_locator = locator;
		_nFlags = nFlags;
		_nLevel = 1;
		_bStandalone = false;
		_nIgnore = 0;
		_bLoadExternalSubset = false;
		_stackStream = new ArrayList<InputStream>();
		_stackElement = new ArrayList<Pair>();
		_vecNamespace = new ArrayList<Pair>();
		_setElementDecl = new TreeSet<String>();
		_mapEntity = new TreeMap<String, Entity>();
		_mapAttrDecl = new TreeMap<String, TreeMap<String, AttributeDecl>>();
		_setParameterEntity = new TreeSet<String>();
		_setNotation = new TreeSet<String>();
		_setParsedEntity = new TreeSet<String>();
		_keyCurrentAttrDecl = null;
		_valueCurrentAttrDecl = null;
		_bSkipDTD = false;
		_bSkipPE = false;

		// The xml prefix is bound at depth 0, below any element depth, so it stays visible for the
		// whole document.
		_vecNamespace.add(new Pair(Integer.valueOf(0), new Namespace("xml",
				"http://www.w3.org/XML/1998/namespace")));
	}

	@Override
	public void startParse(InputStream stream) {
		// The system id is only updated for a non-empty URI, so a stream without one keeps the
		// enclosing stream's id.
		_stackStream.add(stream);
		if (stream.getURI() != null && stream.getURI().length() != 0) {
			_locator.setSystemId(stream.getURI());
		}
	}

	@Override
	public void endParse() {
		// Pops the finished stream, then walks down the stack to the nearest stream with a
		// non-empty URI; the check runs before each read, so the first non-empty URI ends the
		// loop, and if none is found the bottom stream's URI is used as is.
		_stackStream.remove(_stackStream.size() - 1);
		if (!_stackStream.isEmpty()) {
			String strURI = "";

			int it = _stackStream.size() - 1;
			for (; it >= 0; it--) {
				if (strURI != null && strURI.length() != 0) {
					break;
				}
				strURI = _stackStream.get(it).getURI();
			}
			_locator.setSystemId(strURI);
		}
	}

	@Override
	public boolean startDocument(String strVersion, String strEncoding,
			boolean bStandalone) {
		try {
			// Kept for entityReference and expandAttributeValue, where a standalone document turns
			// an undeclared entity into an error even if parts of the DTD were skipped.
			_bStandalone = bStandalone;

			if (_contentHandler != null) {
				_locator.setLine(1);
				_contentHandler.startDocument();
			}
		} catch (SAXException e) {
			reportError(e);
			return false;
		}

		return true;
	}

	@Override
	public boolean endDocument() {
		try {
			if (_contentHandler != null) {
				_contentHandler.endDocument();
			}
		} catch (SAXException e) {
			reportError(e);
			return false;
		}

		return true;
	}

	@Override
	public boolean startElement(java.lang.String strPrefix,
			java.lang.String strLocalName, AttributeList attrlist, int nLine) {
		try {
			_locator.setLine(nLine);

			// Adds declared defaults: for each declared attribute of this element whose default
			// type is 1 or 2 and that is absent from the start tag (matched by full name), an
			// attribute carrying the declared default value is appended.
			if (!_mapAttrDecl.isEmpty()) {

				StringBuilder strElemName = new StringBuilder();

				if (strPrefix != null) {
					strElemName.append(strPrefix);
					strElemName.append(':');
				}

				strElemName.append(strLocalName);

				TreeMap<String, AttributeDecl> itE = _mapAttrDecl.get(strElemName
						.substring(0));

				if (itE != null) {
					for (Map.Entry<String, AttributeDecl> entry : itE.entrySet()) {
						if (entry.getValue().getDefaultType() != 1) {
							if (entry.getValue().getDefaultType() != 2) {
								continue;
							}
						}
						int n = 0;
						for (n = 0; n < attrlist.getLength(); n++) {
							if (attrlist.getAttribute(n).getName()
									.equals(entry.getKey())) {
								break;
							}
						}

						if (n == attrlist.getLength()) {
							Attribute attr = new Attribute(entry
									.getKey(), entry.getValue()
									.getDefaultValue(), 0);
							attrlist.add(attr);
						}
					}
				}
			}

			// Second pass over the attributes: namespace declarations become bindings and are
			// removed from the list before AttributesImpl sees it.
			ArrayList<String> vecPrefix = new ArrayList<String>();
			ArrayList<Integer> vecRemove = new ArrayList<Integer>();

			int n = 0;
			for (n = 0; n < attrlist.getLength(); n++) {
				Attribute attr = attrlist.getAttribute(n);

				if (attr.isNamespaceDecl()) {

					// Not forced (false), so an undeclared entity in the URI is tolerated when DTD
					// parts were skipped and the document is not standalone.
					String strURI = expandAttributeValue(attr.getValue(),
							null, nLine, false);

					if (strURI == null) {
						reportError((short) 44, attr.getValue(),
								nLine);
						return false;
					}

					// Type 1 is used for normalization unless the declaration gives another type.
					short attrType = 1;
					AttributeDecl decl = getAttributeDecl(strPrefix,
							strLocalName, attr);

					if (decl != null) {
						attrType = decl.getType();
					}

					strURI = AttributesImpl.normalizeValue(strURI, attrType);

					// For xmlns:p the bound prefix is the local name p; a plain xmlns gives null,
					// which stands for the default namespace, so a repeated xmlns is caught by the
					// same duplicate check.
					String prefix = null;
					if (attr.getPrefix() != null) {
						prefix = attr.getLocalName();
					} else {
						prefix = null;
					}

					if (vecPrefix.indexOf(prefix) != -1) {
						reportError((short) 41, attr
								.getName(), nLine);
						return false;
					}

					vecPrefix.add(prefix);

					// Any declaration of the prefix "xml" is rejected, whatever its URI.
					if (prefix != null && prefix.equals("xml")) {
						reportError((short) 43, prefix,
								nLine);
						return false;
					}

					// Only a named prefix needs a non-empty URI; xmlns="" is recorded, giving
					// unprefixed names an empty namespace.
					if (prefix != null && (strURI == null || strURI.length() == 0)) {
						reportError((short) 44, prefix,
								nLine);
						return false;
					}

					// Tagged with the depth before _nLevel++ below; endElement decrements first
					// and then pops entries carrying that depth.
					_vecNamespace.add(new Pair(Integer.valueOf(_nLevel), new Namespace(prefix,
							strURI)));
					// Indices are removed afterwards from the highest down so earlier indices stay
					// valid; declarations at 0 and 2 are removed as 2, then 0.
					vecRemove.add(Integer.valueOf(n));

					if (_contentHandler != null) {
						_contentHandler.startPrefixMapping(
								prefix != null ? prefix : "", strURI);
					}
				}
			}

			for (int itR = vecRemove.size() - 1; itR >= 0; itR--) {
				attrlist.remove((vecRemove.get(itR)).intValue());
			}

			// Resolved after this tag's own bindings were added, so <p:a xmlns:p="u"> resolves p
			// to u.
			String strNamespaceURI = getNamespaceURI(strPrefix, true);

			if (strPrefix != null && strNamespaceURI == null) {
				reportError((short) 45, strPrefix, nLine);
				return false;
			}

			AttributesImpl attrs = null;
			try {
				attrs = new AttributesImpl(this, strPrefix, strLocalName, attrlist, nLine);
			}
			catch(SAXParseException e) {
				// Returns false without calling reportError here.
				return false;
			}

			if (_contentHandler != null) {
				StringBuilder strQName = new StringBuilder();

				// The qualified name stays empty unless FLAG_NAMESPACE_PREFIX is set; the length
				// check avoids a leading colon for unprefixed names.
				if ((_nFlags & XMLReaderImpl.FLAG_NAMESPACE_PREFIX) != 0) {
					if (strPrefix != null) {
						strQName.append(strPrefix);
					}

					if (strQName.length() != 0) {
						strQName.append(':');
					}

					strQName.append(strLocalName);
				}

				_contentHandler.startElement(strNamespaceURI != null ? strNamespaceURI
						: "", strLocalName, strQName.substring(0), attrs);
			}

			// Pushed only after the ContentHandler accepted the start tag, and depth grows after
			// that.
			_stackElement.add(new Pair(strPrefix, strLocalName));
			_nLevel++;

		} catch (SAXException e) {
			reportError(e);
			return false;
		}

		return true;
	}

	@Override
	public boolean endElement(java.lang.String strPrefix,
			java.lang.String strLocalName, boolean bEmptyTag, int nLine) {
		try {
			_locator.setLine(nLine);

			// Resolved before this element's bindings are popped below, so prefixes it declared
			// still resolve.
			String strNamespaceURI = getNamespaceURI(strPrefix, true);

			if (strPrefix != null && strNamespaceURI == null) {
				reportError((short) 45, strPrefix, nLine);
				return false;
			}

			Pair pairName = new Pair(strPrefix, strLocalName);

			// An end tag must equal the innermost open element; on an empty stack or a mismatch
			// the error is reported only when an ErrorHandler exists, but false is returned either
			// way.
			if (_stackElement.isEmpty()
					|| !_stackElement.get(_stackElement.size() - 1).equals(pairName)) {
				if (_errorHandler != null) {
					String strElemName = "";

					if (strPrefix != null) {
						strElemName = strPrefix + ":";
					}
					strElemName = strElemName + strLocalName;

					reportError((short) 39,
							strElemName, nLine);
				}

				return false;
			}

			_stackElement.remove(_stackElement.size() - 1);

			if (_contentHandler != null) {
				StringBuilder strQName = new StringBuilder();

				if ((_nFlags & XMLReaderImpl.FLAG_NAMESPACE_PREFIX) != 0) {
					if (strPrefix != null) {
						strQName.append(strPrefix);
					}
					if (strQName.length() != 0) {
						strQName.append(':');
					}

					strQName.append(strLocalName);
				}

				_contentHandler.endElement(
						strNamespaceURI != null ? strNamespaceURI : "",
						strLocalName, strQName.substring(0));
			}

			// Depth goes back to the value the element's bindings were tagged with; bindings are
			// appended in nesting order, so all of them sit at the tail and are popped in reverse
			// declaration order, each with endPrefixMapping.
			_nLevel--;

			for (int itNS = _vecNamespace.size() - 1; itNS >= 0; itNS--) {
				if (((Integer) _vecNamespace.get(itNS).first).intValue() != _nLevel) {
					break;
				}

				if (_contentHandler != null) {
					String prefix = ((Namespace) _vecNamespace.get(itNS).second).getPrefix();
					_contentHandler.endPrefixMapping(prefix != null ? prefix : "");
				}

				_vecNamespace.remove(itNS);
			}

		} catch (SAXException e) {
			reportError(e);
			return false;
		}

		return true;
	}

	@Override
	public boolean text(StringBuffer strText, boolean bContainCharRef, int nLine) {
		try {
			if (_contentHandler != null) {
				_locator.setLine(nLine);
				// Characters from a character reference arrive in text; characterReference emits
				// nothing of its own.
				_contentHandler
						.characters(strText.substring(0).toCharArray(), 0, strText.length());
			}
		} catch (SAXException e) {
			reportError(e);
			return false;
		}

		return true;
	}

	@Override
	public boolean characterReference(char c, int nLine) {
		return true;
	}

	@Override
	public boolean entityReference(String strEntityName, int nLine) {

		try {

			_locator.setLine(nLine);

			// Only entities recorded from the DTD are looked up here.
			Entity entity = _mapEntity.get(strEntityName);

			if (entity != null) {

				if (entity.isUnparsed()) {
					reportError((short) 47, strEntityName, nLine);
					return false;
				}

				// The name stays in _setParsedEntity while its content is parsed, so a reference
				// back to it during that time fails; it is removed at the end whether the nested
				// parse succeeded or not.
				if (!_setParsedEntity.add(strEntityName)) {
					reportError((short) 48, strEntityName, nLine);
					return false;
				}

				boolean b = true;
				if (entity.isExternal()) {

					// External entities are only loaded with FLAG_LOAD_EXTERNAL_GE; otherwise they
					// are reported as skipped.
					if ((_nFlags & XMLReaderImpl.FLAG_LOAD_EXTERNAL_GE) != 0) {

						if (_lexicalHandler != null) {
							_lexicalHandler.startEntity(strEntityName);
						}

						InputStream stream = null;
						EntityResolver entityResolver = _entityResolver.getEntityResolver();
						if (entityResolver != null) {
							try {
								// The locator points at the declaring stream's URI while the
								// resolver runs.
								_locator.setSystemId(entity.getBaseURI());

								InputSource inputSource = entityResolver.resolveEntity(
										entity.getPublicId(), entity.getSystemId());
								if (inputSource != null) {
									// Source preference: the InputSourceImpl's own stream, then a
									// character stream, then a byte stream, then the system id
									// resolved against the working directory.
									if (inputSource instanceof InputSourceImpl
											&& ((InputSourceImpl) inputSource)
													.getInputStream() != null) {
										stream = ((InputSourceImpl) inputSource)
												.getInputStream();
									} else {
										if (inputSource.getCharacterStream() != null) {
											stream = new InputStreamByReader(inputSource
													.getCharacterStream(), inputSource
													.getSystemId());
										} else if (inputSource.getByteStream() != null) {
											stream = new InputStreamByStream(inputSource
													.getByteStream(), inputSource
													.getSystemId());
										} else if (inputSource.getSystemId() != null) {
											stream = new InputStreamByURL(inputSource
													.getSystemId(), new File(System
													.getProperty("user.dir")).toURI()
													.toURL().toString());
										}
									}
								}
							} catch (IOException | IllegalArgumentException e) {
								// A failure while resolving falls through to loading the declared
								// system id directly below.
								stream = null;
							}
						}

						if (stream == null) {

							if (entity.getSystemId() == null) {
								reportError((short) 37,
										strEntityName, nLine);
								return false;
							}

							try {
								// A relative system id is resolved against the URI of the stream
								// that declared the entity, or the working directory when that URI
								// is empty.
								if (entity.getBaseURI() != null
										&& entity.getBaseURI().length() != 0) {
									stream = new InputStreamByURL(entity.getSystemId(),
											entity.getBaseURI());
								} else {
									stream = new InputStreamByURL(entity.getSystemId(),
											new File(System.getProperty("user.dir")).toURI()
													.toURL().toString());
								}
							} catch (IOException | IllegalArgumentException e) {
								reportError((short) 37,
										strEntityName, nLine);
								return false;
							}
						}

						// The nested parser reports back to this handler, so the entity's elements
						// and text flow into the same element stack and namespace scope.
						Parser parser = new Parser((short) 3, stream, this,
								_parserErrorHandler, null, 3, 0, null);
						b = parser.parse();

						// endEntity is only sent when the nested parse succeeded.
						if (b) {
							_locator.setLine(nLine);

							if (_lexicalHandler != null) {
								_lexicalHandler.endEntity(strEntityName);
							}
						}
					} else {

						if (_contentHandler != null) {
							_locator.setLine(nLine);
							_contentHandler.skippedEntity(strEntityName);
						}
					}
				} else {

					if (_lexicalHandler != null) {
						_lexicalHandler.startEntity(strEntityName);
					}

					// Internal replacement text is parsed from a string, starting at the entity's
					// declaration line.
					InputStreamByString is = new InputStreamByString(entity.getValue());

					Parser parser = new Parser((short) 2, is, this,
							_parserErrorHandler, null, 3, entity.getLine(), null);
					b = parser.parse();

					if (b) {
						_locator.setLine(nLine);

						if (_lexicalHandler != null) {
							_lexicalHandler.endEntity(strEntityName);
						}
					}
				}

				_setParsedEntity.remove(strEntityName);

				if (!b) {
					return false;
				}

			} else {

				// When a skipped DTD part or parameter entity could have held the declaration and
				// the document is not standalone, the reference is reported as skipped rather than
				// as an error.
				if ((_bSkipDTD || _bSkipPE) && !_bStandalone) {

					if (_contentHandler != null) {
						_locator.setLine(nLine);
						_contentHandler.skippedEntity(strEntityName);
					}

					return true;
				}

				reportError((short) 46, strEntityName,
						nLine);
				return false;
			}

		} catch (SAXException e) {
			reportError(e);
			return false;
		}
		return true;
	}

	@Override
	public boolean comment(String strComment, int nLine) {
		try {
			if (_lexicalHandler != null) {
				_locator.setLine(nLine);
				_lexicalHandler
						.comment(strComment.toCharArray(), 0, strComment.length());
			}
		} catch (SAXException e) {
			reportError(e);
			return false;
		}

		return true;
	}

	@Override
	public boolean processingInstruction(String strTarget, String strData,
			int nLine) {
		try {
			if (_contentHandler != null) {
				_locator.setLine(nLine);
				_contentHandler.processingInstruction(strTarget, strData);
			}
		} catch (SAXException e) {
			reportError(e);
			return false;
		}

		return true;
	}

	@Override
	public boolean cdata(StringBuffer strData, int nLine) {
		try {
			_locator.setLine(nLine);

			// The locator is set to the CDATA start before startCDATA, and characters are sent
			// only for non-empty content.
			if (_lexicalHandler != null) {
				_lexicalHandler.startCDATA();
			}

			if (_contentHandler != null && strData.length() != 0) {
				_contentHandler.characters(strData.substring(0).toCharArray(), 0,
						strData.length());
			}

			if (_lexicalHandler != null) {
				for (int n = 0; n < strData.length(); n++) {
					if (strData.charAt(n) == '\n') {
						nLine++;
					}
				}
				_locator.setLine(nLine);
				_lexicalHandler.endCDATA();
			}
		} catch (SAXException e) {
			reportError(e);
			return false;
		}

		return true;
	}

	@Override
	public boolean startDoctypeDecl(String strName, short type, String strPublicId,
			String strSystemId, int nLine) {
		try {
			_locator.setLine(nLine);

			if (_lexicalHandler != null) {
				_lexicalHandler.startDTD(strName, strPublicId, strSystemId);
			}

			// For a type other than 1 without FLAG_LOAD_EXTERNAL_PE, the external subset is
			// reported as skipped and _bSkipDTD relaxes later undeclared-entity errors.
			if (type != 1) {
				if ((_nFlags & XMLReaderImpl.FLAG_LOAD_EXTERNAL_PE) == 0) {
					if (_contentHandler != null) {
						_contentHandler.skippedEntity("[dtd]");
					}

					_bSkipDTD = true;
				}
			}

		} catch (SAXException e) {
			reportError(e);
			return false;
		}

		return true;
	}

	@Override
	public boolean startParseExternalSubset() {
		try {
			_bLoadExternalSubset = true;

			if (_lexicalHandler != null) {
				// The matching endEntity("[dtd]") is sent by endDoctypeDecl under the same flag.
				if ((_nFlags & XMLReaderImpl.FLAG_REPORT_PE) != 0) {
					_lexicalHandler.startEntity("[dtd]");
				}
			}
		} catch (SAXException e) {
			reportError(e);
			return false;
		}

		return true;
	}

	@Override
	public boolean endDoctypeDecl(int nLine) {
		try {
			if (_lexicalHandler != null) {
				if (_bLoadExternalSubset) {
					if ((_nFlags & XMLReaderImpl.FLAG_REPORT_PE) != 0) {
						// Closes the "[dtd]" entity before endDTD so the lexical events nest.
						_lexicalHandler.endEntity("[dtd]");
					}
				}
				_locator.setLine(nLine);
				_lexicalHandler.endDTD();
			}
		} catch (SAXException e) {
			reportError(e);
			return false;
		}

		return true;
	}

	@Override
	public boolean elementDecl(String strElementName,
			ElementContent elementContent, boolean bInternalDecl, int nLine) {
		try {
			// Declarations inside ignored sections or after a skipped parameter entity are
			// dropped; the name is recorded even without a DeclHandler.
			if (_nIgnore == 0 && !_bSkipPE) {
				boolean b = _setElementDecl.add(strElementName);

				if (b) {
					if (_declHandler != null) {
						_locator.setLine(nLine);
						_declHandler.elementDecl(strElementName,
								getContentModel(elementContent));
					}
				}
			}

		} catch (SAXException e) {
			reportError(e);
			return false;
		}
		return true;
	}

	@Override
	public boolean startAttlistDecl(String strElementName, boolean bInternalDecl,
			int nLine) {
		if (_nIgnore != 0 || _bSkipPE) {
			return true;
		}

		// A second ATTLIST for the same element reuses its map, so declarations merge.
		TreeMap<String, AttributeDecl> it = _mapAttrDecl.get(strElementName);
		if (it == null) {
			it = new TreeMap<String, AttributeDecl>();
			_mapAttrDecl.put(strElementName, it);
		}

		// attributeDecl adds to this map, so it must be called between startAttlistDecl and
		// endAttlistDecl.
		_keyCurrentAttrDecl = strElementName;
		_valueCurrentAttrDecl = it;

		return true;
	}

	@Override
	public boolean endAttlistDecl(int nLine) {
		if (_nIgnore != 0 || _bSkipPE) {
			return true;
		}

		_keyCurrentAttrDecl = null;
		_valueCurrentAttrDecl = null;

		return true;
	}

	@Override
	public boolean attributeDecl(String strAttrName, AttrType attrType,
			AttrDefault attrDefault, boolean bInternalDecl, int nLine) {
		try {
			if (_nIgnore != 0 || _bSkipPE) {
				return true;
			}

			_locator.setLine(nLine);

			StringBuffer strDefaultWithGE = new StringBuffer();

			// Forced mode makes any undeclared entity in a default an error; the second buffer is
			// filled only when a DeclHandler will need the value with general entity references
			// kept; a missing default value expands to "".
			String strDefault = expandAttributeValue(attrDefault.getValue(),
					(_declHandler != null) ? strDefaultWithGE : null, nLine, true);

			if (strDefault != null) {
				strDefault = AttributesImpl
						.normalizeValue(strDefault, attrType.getType());
				AttributeDecl attrDecl = new AttributeDecl(attrType.getType(),
						attrDefault.getType(), strDefault);

				// The first declaration of an attribute wins; a repeat is accepted silently, after
				// its default has still been checked.
				if (_valueCurrentAttrDecl.containsKey(strAttrName)) {
					return true;
				}

				_valueCurrentAttrDecl.put(strAttrName, attrDecl);

				if (_declHandler != null) {
					String strType = null;

					// Types 9 and 10 are built from the enumeration list, type 9 prefixed by
					// "NOTATION "; values [a, b] with type 10 give "(a|b)".
					if (attrType.getType() == 9
							|| attrType.getType() == 10) {
						StringBuilder sb = new StringBuilder();

						if (attrType.getType() == 9) {
							sb.append("NOTATION ");
						}

						sb.append('(');

						ArrayList<String> v = attrType.getEnum();
						for (int it = 0; it != v.size(); it++) {
							if (it != 0) {
								sb.append('|');
							}
							sb.append(v.get(it));
						}
						sb.append(')');
						strType = sb.substring(0);
					} else {
						strType = AttributeDecl.getTypeString(
								attrType.getType());
					}

					// The DeclHandler gets the unnormalized default with entity references left in
					// place, while the stored AttributeDecl holds the expanded, normalized value.
					_declHandler.attributeDecl(_keyCurrentAttrDecl, strAttrName,strType,
							AttributeDecl.getDefaultTypeString(attrDefault.getType()),
							strDefaultWithGE.substring(0));
				}
			} else {
				reportError((short) 49,
						attrDefault.getValue(), nLine);
				return false;
			}

		} catch (SAXException e) {
			reportError(e);
			return false;
		}

		return true;
	}

	@Override
	public boolean internalEntityDecl(String strName, String strData,
			boolean bInternalDecl, int nLine) {
		try {
			if (_nIgnore != 0 || _bSkipPE) {
				return true;
			}

			// Built before the duplicate check; the first declaration of a name is kept.
			Entity entity = new Entity(strName, strData, nLine);

			if (_mapEntity.containsKey(strName)) {
				return true;
			}

			_mapEntity.put(strName, entity);

			if (_declHandler != null) {
				_locator.setLine(nLine);
				_declHandler.internalEntityDecl(strName, strData);
			}
		} catch (SAXException e) {
			reportError(e);
			return false;
		}

		return true;
	}

	@Override
	public boolean externalEntityDecl(String strName, short type,
			String strPublicId, String strSystemId, boolean bInternalDecl, int nLine) {
		try {
			if (_nIgnore != 0 || _bSkipPE) {
				return true;
			}

			// The base URI is that of the stream containing the declaration, which entityReference
			// later uses to resolve a relative system id; the stream stack must not be empty here.
			Entity entity = new Entity(strName, strPublicId, strSystemId,
					_stackStream.get(_stackStream.size() - 1).getURI(), nLine);

			if (_mapEntity.containsKey(strName)) {
				return true;
			}

			_mapEntity.put(strName, entity);

			if (_declHandler != null) {
				_locator.setLine(nLine);
				_declHandler.externalEntityDecl(strName, strPublicId, strSystemId);
			}
		} catch (SAXException e) {
			reportError(e);
			return false;
		}
		return true;
	}

	@Override
	public boolean unparsedEntityDecl(String strName, short type,
			String strPublicId, String strSystemId, String strNotation,
			boolean bInternalDecl, int nLine) {
		try {
			if (_nIgnore != 0 || _bSkipPE) {
				return true;
			}

			// Stored so a reference to it can be rejected, and reported to the DTDHandler only on
			// first declaration.
			Entity entity = new Entity(strName, strPublicId, strSystemId, strNotation,
					_stackStream.get(_stackStream.size() - 1).getURI(), nLine);

			if (_mapEntity.containsKey(strName)) {
				return true;
			}

			_mapEntity.put(strName, entity);

			if (_pDTDHandler != null) {
				_locator.setLine(nLine);
				_pDTDHandler.unparsedEntityDecl(strName, strPublicId, strSystemId,
						strNotation);
			}
		} catch (SAXException e) {
			reportError(e);
			return false;
		}

		return true;
	}

	@Override
	public boolean parameterEntityDecl(String strName, short type,
			String strPublicId, String strSystemId, String strData,
			boolean bInternalDecl, int nLine) {
		try {
			if (_nIgnore != 0 || _bSkipPE) {
				return true;
			}

			boolean b = _setParameterEntity.add(strName);

			if (b) {
				if (_declHandler != null) {
					_locator.setLine(nLine);

					if (type == 1) {
						// SAX reports parameter entities under their name prefixed with '%'.
						_declHandler.internalEntityDecl("%" + strName, strData);
					} else {
						_declHandler.externalEntityDecl("%" + strName,
								strPublicId, strSystemId);
					}
				}
			}
		} catch (SAXException e) {
			reportError(e);
			return false;
		}

		return true;
	}

	@Override
	public boolean notationDecl(String strName, short type, String strPublicId,
			String strSystemId, boolean bInternalDecl, int nLine) {
		try {
			if (_nIgnore != 0 || _bSkipPE) {
				return true;
			}

			boolean b = _setNotation.add(strName);

			if (b) {
				if (_pDTDHandler != null) {
					_locator.setLine(nLine);
					_pDTDHandler.notationDecl(strName, strPublicId, strSystemId);
				}
			}
		} catch (SAXException e) {
			reportError(e);
			return false;
		}

		return true;
	}

	@Override
	public boolean startConditionalSect(boolean bInclude) {
		if (!bInclude) {
			// Counted so nesting works: two nested ignored sections raise the count to 2, and
			// declarations resume only after both close; included sections leave it unchanged.
			_nIgnore++;
		}

		return true;
	}

	@Override
	public boolean endConditionalSect(boolean bInclude) {
		if (!bInclude) {
			_nIgnore--;
		}

		return true;
	}

	@Override
	public boolean startParseParameterEntity(String strEntityName,
			boolean bParse, int nLine) {
		try {
			if (_nIgnore == 0) {
				_locator.setLine(nLine);

				// A parameter entity that is not parsed is reported as skipped, and _bSkipPE then
				// stops all later declaration handling.
				if (!bParse) {
					if (_contentHandler != null) {
						_contentHandler.skippedEntity("%" + strEntityName);
					}

					_bSkipPE = true;
				} else {
					if (_lexicalHandler != null) {
						if ((_nFlags & XMLReaderImpl.FLAG_REPORT_PE) != 0) {
							_lexicalHandler.startEntity("%" + strEntityName);
						}
					}
				}
			}
		} catch (SAXException e) {
			reportError(e);
			return false;
		}

		return true;
	}

	@Override
	public boolean endParseParameterEntity(String strEntityName, int nLine) {
		try {
			if (_nIgnore == 0) {
				if (_lexicalHandler != null) {
					if ((_nFlags & XMLReaderImpl.FLAG_REPORT_PE) != 0) {
						_locator.setLine(nLine);
						_lexicalHandler.endEntity("%" + strEntityName);
					}
				}
			}
		} catch (SAXException e) {
			reportError(e);
			return false;
		}

		return true;
	}

	public String getNamespaceURI(String strPrefix, boolean bUseDefault) {

		// With bUseDefault false a null prefix has no namespace, as needed for unprefixed
		// attributes.
		if (!bUseDefault && strPrefix == null) {
			return null;
		}

		int itNS;
		// Searches newest first so the innermost binding of a prefix wins; returns null when no
		// binding matches.
		for (itNS = _vecNamespace.size() - 1; itNS >= 0; itNS--) {
			if (Name.compareString(
					(((Namespace) _vecNamespace.get(itNS).second).getPrefix()),
					strPrefix) == 0) {
				break;
			}
		}

		return itNS >= 0 ? (((Namespace) _vecNamespace.get(itNS).second)
				.getNamespaceURI()) : null;
	}

	public AttributeDecl getAttributeDecl(String strElemPrefix,
			String strElemLocalName, Attribute attr) {
		if (_mapAttrDecl.isEmpty()) {
			return null;
		}

		StringBuilder strElemName = new StringBuilder();

		if (strElemPrefix != null) {
			strElemName.append(strElemPrefix);
			strElemName.append(':');
		}

		strElemName.append(strElemLocalName);

		// Same element key scheme as startAttlistDecl; the attribute is looked up by its full
		// name.
		TreeMap<String, AttributeDecl> itE = _mapAttrDecl.get(strElemName.substring(0));

		if (itE == null) {
			return null;
		}

		AttributeDecl itA = itE.get(attr.getName());

		return itA;
	}

	/**
	 * Returns the value with character and entity references replaced and tab, CR and LF in
	 * literal text turned into spaces, or null on failure; the optional buffer receives the value
	 * with character references expanded but general entity references kept as &name;, and a null
	 * value gives "".
	 */
	public String expandAttributeValue(String strValue,
			StringBuffer strExpandedValueWithoutGE, int nLine,
			boolean bForceErrorIfNoEntity) {

		StringBuffer strExpandedValue = new StringBuffer();

		if (strExpandedValueWithoutGE != null) {
			strExpandedValueWithoutGE.setLength(0);
		}

		int pBegin = 0;
		int pEnd = 0;

		if (strValue == null) {
			return "";
		}

		while (pBegin < strValue.length()) {

			// Scans literal text up to the next '&' or the end.
			while (pEnd < strValue.length() && strValue.charAt(pEnd) != '&') {
				pEnd++;
			}

			if (pBegin != pEnd) {

				String strTemp;
				if (pEnd >= strValue.length()) {
					strTemp = strValue.substring(pBegin);
				} else {
					strTemp = strValue.substring(pBegin, pEnd);
				}

				if (strTemp.indexOf('<') != -1) {
					// A '<' makes the value invalid; null is returned without reporting here, and
					// callers report their own error.
					return null;
				}

				if (strExpandedValueWithoutGE != null) {
					// The second buffer receives the text before whitespace is replaced.
					strExpandedValueWithoutGE.append(strTemp);
				}

				int nt = strTemp.indexOf('\t');
				int nr = strTemp.indexOf('\r');
				int nn = strTemp.indexOf('\n');

				// Finds the earliest tab, CR or LF; from there every character
				// Character.isWhitespace accepts other than space becomes a space, so "a\tb\nc"
				// becomes "a b c".
				int n = nt;

				if (n == -1 || (nr >= 0 && nr < n)) {
					n = nr;
				}

				if (n == -1 || (nn >= 0 && nn < n)) {
					n = nn;
				}

				if (n != -1) {
					StringBuilder str = new StringBuilder(strTemp);

					for (; n != str.length(); n++) {
						char c = str.charAt(n);

						if (com.pelvonia.ipex.util.Character.isWhitespace(c) && c != ' ') {
							str.setCharAt(n, ' ');
						}
					}
					strTemp = str.substring(0);
				}

				strExpandedValue.append(strTemp);
				pBegin = pEnd;
			}

			// pEnd sits on '&'; it is moved to the next ';', and a reference without one makes the
			// whole value null.
			if (pEnd < strValue.length()) {

				pBegin = pEnd;

				while (pEnd < strValue.length() && strValue.charAt(pEnd) != ';') {
					pEnd++;
				}

				if (pEnd < strValue.length()) {

					// "&#" starts a character reference; only a lowercase 'x' selects hex, so
					// "&#x41;" passes "41" with hex set, while "&#X41;" fails the decimal digit
					// check.
					if (pBegin + 1 < strValue.length() && strValue.charAt(pBegin + 1) == '#') {
						pBegin += 2;
						char c = '\0';

						if (pBegin < strValue.length() && strValue.charAt(pBegin) == 'x') {
							pBegin++;
							int p;

							for (p = pBegin; p < pEnd; p++) {
								if ((strValue.charAt(p) < '0' || '9' < strValue.charAt(p))
										&& (strValue.charAt(p) < 'a' || 'f' < strValue.charAt(p))
										&& (strValue.charAt(p) < 'A' || 'F' < strValue.charAt(p))) {
									break;
								}
							}

							if (p < pEnd) {
								reportError((short) 25,
										strValue.substring(pBegin, pEnd + 1), nLine);
								return null;
							}

							c = Parser.getReferedChar(
									strValue.substring(pBegin, pEnd), true);
						} else {
							int p;

							for (p = pBegin; p < pEnd; p++) {
								if (strValue.charAt(p) < '0' || '9' < strValue.charAt(p)) {
									break;
								}
							}

							if (p < pEnd) {
								reportError((short) 25,
										strValue.substring(pBegin, pEnd + 1), nLine);
								return null;
							}

							c = Parser.getReferedChar(
									strValue.substring(pBegin, pEnd), false);
						}

						// A zero result from getReferedChar is treated as an invalid reference.
						if (c == '\0') {
							reportError((short) 25,
									strValue.substring(pBegin, pEnd + 1), nLine);
							return null;
						}

						strExpandedValue.append(c);

						if (strExpandedValueWithoutGE != null) {
							strExpandedValueWithoutGE.append(c);
						}
					} else {
						String strEntity = strValue.substring(pBegin + 1, pEnd);

						if (strExpandedValueWithoutGE != null) {
							strExpandedValueWithoutGE.append('&');
							strExpandedValueWithoutGE.append(strEntity);
							strExpandedValueWithoutGE.append(';');
						}

						// The five predefined names map straight to their characters and need no
						// declaration.
						char cPreDefEnt = getPredefinedEntity(strEntity);

						if (cPreDefEnt != '\0') {
							strExpandedValue.append(cPreDefEnt);
						} else {
							Entity it = _mapEntity.get(strEntity);

							if (it != null) {
								// Only internal parsed entities may appear in attribute values;
								// their text is expanded recursively with the same forcing flag,
								// guarded by _setParsedEntity against self-reference.
								if (it.isExternal() || it.isUnparsed()) {
									reportError((short) 47, strEntity, nLine);
									return null;
								}

								if (!_setParsedEntity.add(strEntity)) {
									reportError((short) 48, strEntity, nLine);
									return null;
								}

								String value = it.getValue();

								if (value.indexOf('<') != -1) {
									return null;
								}

								String str = expandAttributeValue(value, null,
										nLine, bForceErrorIfNoEntity);

								_setParsedEntity.remove(strEntity);

								if (str == null) {
									return null;
								}

								strExpandedValue.append(str);
							} else {
								// An undeclared name is dropped silently only when DTD parts were
								// skipped, the caller did not force errors and the document is not
								// standalone.
								if (!(_bSkipDTD || _bSkipPE) || bForceErrorIfNoEntity || _bStandalone) {
									reportError((short) 46, strEntity, nLine);
									return null;
								}
							}
						}
					}

					// pEnd is left on the ';', one behind pBegin; ';' is not '&', so the next scan
					// always moves pEnd to at least pBegin before slicing text.
					pBegin = pEnd + 1;
				} else {
					return null;
				}

			}
		}

		return strExpandedValue.substring(0);
	}

	public SAXParseException reportError(short code, String strMessage, int nLine) {
		_locator.setLine(nLine);

		// Every error is passed to fatalError; an exception thrown by the ErrorHandler is
		// swallowed, and the built exception is returned to the caller.
		SAXParseException e = new SAXParseExceptionImpl(code, strMessage, _locator);

		if (_errorHandler != null) {
			try {
				_errorHandler.fatalError(e);
			} catch (SAXException e1) {
			}
		}

		return e;
	}

	public void reportError(SAXException e) {
		if (_errorHandler != null) {
			try {
				// Wraps a handler's SAXException with an empty message and the current locator
				// position.
				_errorHandler.fatalError(new SAXParseExceptionImpl("", _locator, e));
			} catch (SAXException e1) {
			}
		}
	}

	public static char getPredefinedEntity(String strEntityName) {

		if (strEntityName.equals("lt")) {
			return '<';
		}
		if (strEntityName.equals("gt")) {
			return '>';
		}
		if (strEntityName.equals("amp")) {
			return '&';
		}
		if (strEntityName.equals("quot")) {
			return '"';
		}
		if (strEntityName.equals("apos")) {
			return '\'';
		}

		// Zero means "not predefined", which none of the five characters can be confused with.
		return '\0';
	}

	public static String getContentModel(ElementContent content) {
		if (content.getType() == 1) {
			return "EMPTY";
		}
		if (content.getType() == 2) {
			return "ANY";
		}
		// Type 3 is mixed content: "(#PCDATA|a|b)" with each child taken as an ElementToken,
		// followed by "*" only when the occurrence type is 4.
		if (content.getType() == 3) {
			ModelGroupToken mgt = content.getModelGroupToken();
			StringBuilder strModel = new StringBuilder("(#PCDATA");
			ArrayList<ElementContentToken> v = mgt.getContent();
			for (int it = 0; it != v.size(); it++) {
				strModel.append("|");
				strModel.append(((ElementToken) v.get(it)).getName());
			}
			strModel.append(")");
			if (mgt.getOccurrenceType() == 4) {
				strModel.append("*");
			}
			return strModel.substring(0);
		}
		if (content.getType() == 4) {
			ModelGroupToken mgt = content.getModelGroupToken();
			// Any other content type than 1 to 4 gives "".
			return getContentModel(mgt);
		}
		return "";
	}

	public static String getContentModel(ModelGroupToken token) {
		// Builds the group recursively: items are joined by "|" for connection type 1 and "," for
		// type 2, and occurrence types 2, 3 and 4 add "?", "+" and "*"; a sequence of a and a "+"
		// group of b or c gives "(a,(b|c)+)".
		StringBuilder strModel = new StringBuilder("(");
		ArrayList<ElementContentToken> v = token.getContent();
		for (int it = 0; it != v.size(); it++) {
			if (it != 0) {
				if (token.getConnectionType() == 1) {
					strModel.append("|");
				} else if (token.getConnectionType() == 2) {
					strModel.append(",");
				}
			}
			ElementContentToken ect = v.get(it);
			if (ect.getType() == 1) {
				strModel.append(getContentModel((ModelGroupToken) ect));
			} else if (ect.getType() == 2) {
				strModel.append(((ElementToken) ect).getName());
			}
		}
		strModel.append(")");

		if (token.getOccurrenceType() != 1) {
			if (token.getOccurrenceType() == 2) {
				strModel.append("?");
			} else if (token.getOccurrenceType() == 3) {
				strModel.append("+");
			} else if (token.getOccurrenceType() == 4) {
				strModel.append("*");
			}
		}
		return strModel.substring(0);
	}
}
