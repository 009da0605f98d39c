/*
 * Compiles a stylesheet element once into a Processor and then runs it against source nodes,
 * writing into a result document supplied by the caller. The constructor, or any create overload,
 * does the compiling through a DOMCreator. Each process call builds a fresh DOMResultHandler,
 * keeps it in a field and returns its node. getWriter, getDoctype and getDocumentInfo read that
 * stored handler, so they return null until process has run and afterwards describe only the most
 * recent run.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.DOMErrorHandler;
import com.pelvonia.ipex.dom.DocumentInfo;
import com.pelvonia.ipex.dom.Writer;
import com.pelvonia.ipex.xpath.FunctionProvider;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.Value;

import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XSLTProcessor {
	/**
	 * Built once in the constructor and reused by every process call.
	 */
	private Processor _processor;
	/**
	 * Null until the first process call; each later call replaces it.
	 */
	private DOMResultHandler _resultHandler;

	public XSLTProcessor(Element elemXsl,
		DOMErrorHandler pDOMErrorHandler,
		MessageListener messageListener,
		FunctionProvider functionProvider,
		InstructionExtensionElementProvider instructionExtensionElementProvider,
		ValueComparatorProvider valueComparatorProvider,
		boolean bNormalize) throws XSLTException {
		super();

		// The creator gets the error handler and extension-element provider before createProcessor
		// runs. The resulting processor then receives those two again plus the function, message
		// and comparator providers, any of which is null when a shorter create overload was used.
		DOMCreator creator = new DOMCreator();
		creator.setDOMErrorHandler(pDOMErrorHandler);
		creator.setInstructionExtensionElementProvider(instructionExtensionElementProvider);
		Processor processor = creator.createProcessor(elemXsl, bNormalize);
		processor.setDOMErrorHandler(pDOMErrorHandler);
		processor.setFunctionProvider(functionProvider);
		processor.setInstructionExtensionElementProvider(instructionExtensionElementProvider);
		processor.setMessageListener(messageListener);
		processor.setValueComparatorProvider(valueComparatorProvider);
		_processor = processor;
		_resultHandler = null;
	}

	public Node process(Node nodeSource, Document docResult) throws XSLTException {
		// No parameter map, and run-time normalization defaults to true.
		return process(nodeSource, docResult, (TreeMap<Name, Value>)null, true);
	}

	public Node process(Node nodeSource, Document docResult, TreeMap<Name, Value> mapParameter) throws XSLTException {
		return process(nodeSource, docResult, mapParameter, true);
	}

	/**
	 * This bNormalize applies to the one run and is separate from the constructor's flag, which
	 * goes only to createProcessor.
	 */
	public Node process(Node nodeSource, Document docResult, TreeMap<Name, Value> mapParameter, boolean bNormalize) throws XSLTException {
		// A new handler wraps docResult for each run; keeping it in the field is what lets the
		// getters below report on this run afterwards.
		_resultHandler = new DOMResultHandler(docResult);
		_processor.process(nodeSource, _resultHandler, mapParameter, bNormalize);
		return _resultHandler.getNode();
	}

	public Writer getWriter(Node nodeSource) {
		if (_resultHandler == null) {
			return null;
		} else {
			return _resultHandler.getWriter(nodeSource);
		}
	}

	/**
	 * strName is not used: the lookup passes doc's document element to the handler from the last
	 * run, and doc is dereferenced only once a run has happened.
	 */
	public DocumentType getDoctype(Document doc, String strName) {
		if (_resultHandler == null) {
			return null;
		} else {
			return _resultHandler.getDoctype(doc.getDocumentElement());
		}
	}

	public DocumentInfo getDocumentInfo() {
		if (_resultHandler == null) {
			return null;
		} else {
			return _resultHandler.getDocumentInfo();
		}
	}

	public static XSLTProcessor create(Element elemXsl) throws XSLTException {
		// Shortest form, with every optional collaborator null and compile-time normalization
		// true; each longer overload fills in one more argument in the same order.
		return create(elemXsl, null, null, null, null, null, true);
	}

	public static XSLTProcessor create(Element elemXsl,
		DOMErrorHandler pDOMErrorHandler) throws XSLTException {
		return create(elemXsl, pDOMErrorHandler, null, null, null, null, true);
	}

	public static XSLTProcessor create(Element elemXsl,
		DOMErrorHandler pDOMErrorHandler,
		MessageListener messageListener) throws XSLTException {
		return create(elemXsl, pDOMErrorHandler, messageListener, null, null, null, true);
	}

	public static XSLTProcessor create(Element elemXsl,
		DOMErrorHandler pDOMErrorHandler,
		MessageListener messageListener,
		FunctionProvider functionProvider) throws XSLTException {
		return create(elemXsl, pDOMErrorHandler, messageListener, functionProvider, null, null, true);
	}

	public static XSLTProcessor create(Element elemXsl,
		DOMErrorHandler pDOMErrorHandler,
		MessageListener messageListener,
		FunctionProvider functionProvider,
		InstructionExtensionElementProvider instructionExtensionElementProvider) throws XSLTException {
		return create(elemXsl, pDOMErrorHandler, messageListener, functionProvider, instructionExtensionElementProvider, null, true);
	}

	public static XSLTProcessor create(Element elemXsl,
		DOMErrorHandler pDOMErrorHandler,
		MessageListener messageListener,
		FunctionProvider functionProvider,
		InstructionExtensionElementProvider instructionExtensionElementProvider,
		ValueComparatorProvider valueComparatorProvider) throws XSLTException {
		return create(elemXsl, pDOMErrorHandler, messageListener, functionProvider, instructionExtensionElementProvider, valueComparatorProvider, true);
	}

	public static XSLTProcessor create(Element elemXsl,
		DOMErrorHandler pDOMErrorHandler,
		MessageListener messageListener,
		FunctionProvider functionProvider,
		InstructionExtensionElementProvider instructionExtensionElementProvider,
		ValueComparatorProvider valueComparatorProvider,
		boolean bNormalize) throws XSLTException {

		// The full form only calls the constructor, so every overload behaves exactly like
		// constructing directly with the same arguments.
		return new XSLTProcessor(elemXsl,
			pDOMErrorHandler,
			messageListener,
			functionProvider,
			instructionExtensionElementProvider,
			valueComparatorProvider,
			bNormalize);
	}
}
