/*
 * Parses a stream as a DTD into an existing DocumentType node of a document. It wires a DOM-side
 * error adapter and a document handler into a Parser and reports whether the parse succeeded.
 */
package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.parser.EntityResolver;
import com.pelvonia.ipex.parser.Parser;
import com.pelvonia.ipex.stream.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DTDReader extends Reader
{
	// Construction

	public DTDReader() { this(null, 1, null); }
	/**
	 * Defaults to read flags 1 and no error handler, as does the no-argument form, which also has
	 * no stream.
	 */
	public DTDReader(InputStream stream) { this(stream, 1, null); }
	public DTDReader(InputStream stream, int nReadFlags) { this(stream, nReadFlags, null); }
	public DTDReader(InputStream stream, int nReadFlags, DOMErrorHandler pDOMErrorHandler)
	{
		super(stream);

		_nReadFlags = nReadFlags;
		_pDOMErrorHandler = pDOMErrorHandler;
		_entityResolver = null;

		if ((_nReadFlags & 8) != 0)
			_nReadFlags |= 1; // Flag 8 also turns on flag 1.
	}



	// Service Methods

	/** Reads the document as DTD. */
	public boolean read(Document doc, org.w3c.dom.Node nodeRoot)
	{
		// Rejects a null root, any node that is not a doctype, and a doctype owned by another
		// document; an unowned doctype is accepted.
		if (nodeRoot == null
			|| nodeRoot.getNodeType() != Node.DOCUMENT_TYPE_NODE
			|| (nodeRoot.getOwnerDocument() != doc && nodeRoot.getOwnerDocument() != null))
		{
			return false; // Invalid Root
		}

		// An unowned doctype is adopted by doc. The casts here and below require doc to be a
		// DocumentImpl and the root a DocumentTypeImpl.
		if (nodeRoot.getOwnerDocument() == null)
		{
			((NodeImpl)nodeRoot).setOwnerDocument((DocumentImpl)doc);
		}

		DOMParserErrorHandler2 eh2
			= new DOMParserErrorHandler2(_pDOMErrorHandler);

		DOMDocumentHandler2 dh2
			= new DOMDocumentHandler2((DocumentImpl)doc, (DocumentTypeImpl)nodeRoot,
				eh2, _pDOMErrorHandler, getEntityResolver());

		// Flag 0x100 selects 4 for the parser's sixth argument, otherwise 0. The entity resolver
		// must be set before read for it to reach both the handler and the parser.
		Parser parser = new Parser((short)4, stream(), dh2, eh2, getEntityResolver(),
			(_nReadFlags & 0x100) != 0 ? 4 : 0, 0, null);

	 	if (parser.parse() == false)
	 		return false;

	 	return true;
	}


	/** Set and get the EntityResolver. */
	public EntityResolver getEntityResolver() { return _entityResolver; }
	public void setEntityResolver(EntityResolver entityResolver) { _entityResolver = entityResolver; }

// Instances

	/** Parsing Flags */
	private int _nReadFlags;

	/** The Reader's internal DOMparser-errorHandler */
	private DOMErrorHandler _pDOMErrorHandler;

	/** The EntityResolver */
	private EntityResolver _entityResolver;

};
