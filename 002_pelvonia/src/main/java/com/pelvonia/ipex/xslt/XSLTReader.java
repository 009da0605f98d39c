package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.DOMErrorHandler;
import com.pelvonia.ipex.dom.IPEXDocument;
import com.pelvonia.ipex.dom.Reader;
import com.pelvonia.ipex.dom.Writer;
import com.pelvonia.ipex.dom.XMLReader;
import com.pelvonia.ipex.stream.InputStream;
import com.pelvonia.ipex.xpath.FunctionProvider;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.Value;

import java.util.TreeMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XSLT Reader<br>
 *
 */
public class XSLTReader extends Reader {
    private Processor _processor;
    private DOMResultHandler _resultHandler;
    private DOMErrorHandler _pDOMErrorHandler;
    private Document _docXSLT;
    private TreeMap<Name, Value> _mapParameter;
    private XSLTException _exception;
    private int _nReadFlags;

    /**
     * Create XSLT reader from InputStream of the specified XSLT
     * 
     * @param streamXSLT - InputStream of XSLT
     */
    public XSLTReader(InputStream streamXSLT) {
        // All shorter constructors delegate to the full one, passing 0 for flags and null for
        // every omitted handler or provider.
        this(streamXSLT, null, 0, null, null, null, null, null, null);
    }
    /**
     * Create XSLT reader from InputStream of the specified XSLT
     * 
     * @param streamXSLT - InputStream of XSLT
     * @param stream - stream (only can be assigned on the constructor)
     */
    public XSLTReader(InputStream streamXSLT, InputStream stream) {
        this(streamXSLT, stream, 0, null, null, null, null, null, null);
    }
    /**
     * Create XSLT reader from InputStream of the specified XSLT
     * 
     * @param streamXSLT - InputStream of XSLT
     * @param stream - stream (only can be assigned on the constructor)
     * @param nReadFlags - read flags
     * @see #setValidate(boolean)
     */
    public XSLTReader(InputStream streamXSLT, InputStream stream, int nReadFlags) {
        this(streamXSLT, stream, nReadFlags, null, null, null, null, null, null);
    }
    /**
     * Create XSLT reader from InputStream of the specified XSLT
     * 
     * @param streamXSLT - InputStream of XSLT
     * @param stream - stream (only can be assigned on the constructor)
     * @param nReadFlags - read flags
     * @param pDOMErrorHandler - DOM error handler
     * @see #setValidate(boolean)
     */
    public XSLTReader(InputStream streamXSLT, InputStream stream, int nReadFlags, 
    		           DOMErrorHandler pDOMErrorHandler) {
        this(streamXSLT, stream, nReadFlags, pDOMErrorHandler, null, null, null, null, null);
    }
    /**
     * Create XSLT reader from InputStream of the specified XSLT
     * 
     * @param streamXSLT - InputStream of XSLT
     * @param stream - stream (only can be assigned on the constructor)
     * @param nReadFlags - read flags
     * @param pDOMErrorHandler - DOM error handler
     * @param mapParameter - parameter
     * @see #setValidate(boolean)
     */
    public XSLTReader(InputStream streamXSLT, InputStream stream, int nReadFlags, 
    		           DOMErrorHandler pDOMErrorHandler, TreeMap<Name, Value> mapParameter) {
        this(streamXSLT, stream, nReadFlags, pDOMErrorHandler, mapParameter, null, null, null, null);
    }
    /**
     * Create XSLT reader from InputStream of the specified XSLT
     * 
     * @param streamXSLT - InputStream of XSLT
     * @param stream - stream (only can be assigned on the constructor)
     * @param nReadFlags - read flags
     * @param pDOMErrorHandler - DOM error handler
     * @param mapParameter - parameter
     * @param pMessageListener - message listener
     * @see #setValidate(boolean)
     */
    public XSLTReader(InputStream streamXSLT, InputStream stream, int nReadFlags, 
    		           DOMErrorHandler pDOMErrorHandler, 
    		           TreeMap<Name, Value> mapParameter, 
    		           MessageListener pMessageListener) {
        this(streamXSLT, stream, nReadFlags, pDOMErrorHandler, 
        	  mapParameter, pMessageListener, null, null, null);
    }
    /**
     * Create XSLT reader from InputStream of the specified XSLT
     * 
     * @param streamXSLT - InputStream of XSLT
     * @param stream - stream (only can be assigned on the constructor)
     * @param nReadFlags - read flags
     * @param pDOMErrorHandler - DOM error handler
     * @param mapParameter - parameter
     * @param pMessageListener - message listener
     * @param pFunctionProvider - function provider
     * @see #setValidate(boolean)
     */
    public XSLTReader(InputStream streamXSLT, InputStream stream, int nReadFlags, 
    		           DOMErrorHandler pDOMErrorHandler, 
    		           TreeMap<Name, Value> mapParameter, 
    		           MessageListener pMessageListener, 
    		           FunctionProvider pFunctionProvider) {
        this(streamXSLT, stream, nReadFlags, pDOMErrorHandler, 
        	  mapParameter, pMessageListener, pFunctionProvider, null, null);
    }
    /**
     * Create XSLT reader from InputStream of the specified XSLT
     * 
     * @param streamXSLT - InputStream of XSLT
     * @param stream - stream (only can be assigned on the constructor)
     * @param nReadFlags - read flags
     * @param pDOMErrorHandler - DOM error handler
     * @param mapParameter - parameter
     * @param pMessageListener - message listener
     * @param pFunctionProvider - function provider
     * @param pInstructionExtensionElementProvider - instruction extension element provider
     * @see #setValidate(boolean)
     */
    public XSLTReader(InputStream streamXSLT, InputStream stream, int nReadFlags, 
    		           DOMErrorHandler pDOMErrorHandler, 
    		           TreeMap<Name, Value> mapParameter, 
    		           MessageListener pMessageListener, 
    		           FunctionProvider pFunctionProvider, 
    		           InstructionExtensionElementProvider pInstructionExtensionElementProvider) {
        this(streamXSLT, stream, nReadFlags, pDOMErrorHandler, 
      	      mapParameter, pMessageListener, pFunctionProvider, 
      	      pInstructionExtensionElementProvider, null);
    }
    /**
     * Create XSLT reader from InputStream of the specified XSLT
     * 
     * @param streamXSLT - InputStream of XSLT
     * @param stream - stream (only can be assigned on the constructor)
     * @param nReadFlags - read flags
     * @param pDOMErrorHandler - DOM error handler
     * @param mapParameter - parameter
     * @param pMessageListener - message listener
     * @param pFunctionProvider - function provider
     * @param pInstructionExtensionElementProvider - instruction extension element provider
     * @param pValueComparatorProvider - value comparator provider
     * @see #setValidate(boolean)
     */
    public XSLTReader(InputStream streamXSLT, InputStream stream, int nReadFlags, 
    		           DOMErrorHandler pDOMErrorHandler, 
    		           TreeMap<Name, Value> mapParameter, 
    		           MessageListener pMessageListener, 
    		           FunctionProvider pFunctionProvider, 
    		           InstructionExtensionElementProvider pInstructionExtensionElementProvider, 
    		           ValueComparatorProvider pValueComparatorProvider) {
    	// The base Reader holds the source document stream; read() later gets it back through
    	// stream().
    	super(stream);
        _pDOMErrorHandler = pDOMErrorHandler;
    	_mapParameter = mapParameter;
    	_nReadFlags = nReadFlags;
    	_resultHandler = null;
    	_exception = null;

    	XSLTNormalizeInfoProvider nip = new XSLTNormalizeInfoProvider();
		// The stylesheet is parsed with base flags 3 only, so flags from the caller or setValidate
		// never apply to it.
		XMLReader reader = new XMLReader(streamXSLT, 3, pDOMErrorHandler, nip);
		_docXSLT = IPEXDocument.createDocumentObject();
		// If the stylesheet fails to parse, _processor stays null and every later read returns
		// false.
		if(!reader.read(_docXSLT)) return;
		
    	try {
	    	DOMCreator creator = new DOMCreator();
	        creator.setDOMErrorHandler(pDOMErrorHandler);
	        creator.setInstructionExtensionElementProvider(pInstructionExtensionElementProvider);
	        Processor p = creator.createProcessor(_docXSLT.getDocumentElement(), false);
	    	p.setDOMErrorHandler(pDOMErrorHandler);
	        p.setFunctionProvider(pFunctionProvider);
	        p.setInstructionExtensionElementProvider(pInstructionExtensionElementProvider);
	        p.setMessageListener(pMessageListener);
	        p.setValueComparatorProvider(pValueComparatorProvider);
	    	// Assigned only after every setter has run, so a compile failure leaves _processor
	    	// null.
	    	_processor = p;
    	}
    	catch(XSLTException e) {
    		// Kept so getException can report it; no processor is created in this case.
    		_exception = new XSLTException(e);
    	}
    }

	/*
	 * (non-Javadoc)
	 * @see com.pelvonia.ipex.dom.Reader#read()
	 */
	public Document read() {
		// Returns null rather than false on any failure.
		org.w3c.dom.Document doc = IPEXDocument.createDocumentObject();
		if(!read(doc, null)) return null;
		return doc;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvonia.ipex.dom.Reader#read(org.w3c.dom.Document)
	 */
	public boolean read(Document doc) {
		return read(doc, null);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvonia.ipex.dom.Reader#read(org.w3c.dom.Document, org.w3c.dom.Node)
	 */
	public boolean read(Document doc, Node nodeRoot) {
		// No processor means the stylesheet failed to parse or compile; the source stream is not
		// touched.
		if(_processor == null) return false;
		// With no root given, the result is appended directly to the document.
		if(nodeRoot == null) nodeRoot = doc;
		
		// Source whitespace handling follows the compiled stylesheet, so this must be built from
		// _processor.
		NormalizeInfoProvider nip = new NormalizeInfoProvider(_processor);
		// Base flags 3 are always set and caller flags are ORed in, e.g. setValidate(true) gives 3
		// | 0x1300 = 0x1303.
		Reader r = new XMLReader(stream(), 3 | _nReadFlags, _pDOMErrorHandler, nip);
		Document docOrg = IPEXDocument.createDocumentObject();
		if(!r.read(docOrg)) return false;
		
		try {
			// Replaced on every read that gets this far, so getWriter always refers to the latest
			// attempt, even a failed one.
			_resultHandler = new DOMResultHandler(doc);
			_processor.process(docOrg, _resultHandler, _mapParameter, false);

	    	Node node = _resultHandler.getNode();
	    	if(node!=null) {
	    		// Appending a fragment moves its children under nodeRoot.
	    		nodeRoot.appendChild(node);
	    		
	    		if(node.getNodeType()==Node.DOCUMENT_FRAGMENT_NODE) {
	    		}
	    		
	    		// When the result has a first element node,
	    		// its doctype is inserted at the start of the document.
	    		Node child = nodeRoot.getFirstChild();
	    		// This finds the first element under nodeRoot, which may be older content if
	    		// nodeRoot already had children.
	    		for(; child!=null && child.getNodeType()!=Node.ELEMENT_NODE ; child=child.getNextSibling());
	    		if(child != null) {
	    			org.w3c.dom.DocumentType doctype = _resultHandler.getDoctype((org.w3c.dom.Element)child);
	    			if(doctype!=null) {
	    				// The doctype goes at the very start of doc, not under nodeRoot.
	    				doc.insertBefore(doctype, doc.getFirstChild());
	    			}
	    		}
	    	}
		}
        // A DOMException from building the result is treated as a failed read.
		catch(org.w3c.dom.DOMException de) {
			// _exception is left unchanged, so getException may still report an earlier error.
			return false;
		}
    	catch(XSLTException e) {
    		// Overwrites any exception kept from an earlier read or from the constructor.
    		_exception = new XSLTException(e);
    		return false;
    	}
		return true;
	}

	/**
	 * Set Parameter
	 * 
	 * @param mapParameter parameter
	 */
	public void setParameter(TreeMap<Name, Value> mapParameter) {
		// The map is stored by reference and used from the next read on.
		_mapParameter = mapParameter;
	}
	
	/**
	 * Specify whether checks the validity of document or not.
	 * 
	 * @param b true:check the validity of document/ false:does not check
	 */
	public void setValidate(boolean b) {
		// Sets or clears only the 0x1300 bits and leaves the other read flags as they are.
		if(b) _nReadFlags |= 0x1300;
		else _nReadFlags &= ~0x1300;
	}
	
	/**
	 * Get the processor
	 */
	public Processor getProcessor() {
		// Null if the stylesheet failed to parse or compile.
		return _processor;
	}
	
    /**
     * Get Writer instance of the last result for the specified node.
     * 
     * @return Writer instance, or null if nothing has been read yet
     */
    public Writer getWriter(Node nodeRoot) {
    	// Null until a read has got past parsing the source.
    	if(_resultHandler==null) return null;
    	return _resultHandler.getWriter(nodeRoot);
    }
	/**
	 * An XSLT error takes precedence over the base reader's exception.
	 */
	public Exception getException() {
		if(_exception!=null)
			return _exception;
		return super.getException();
	}
}
