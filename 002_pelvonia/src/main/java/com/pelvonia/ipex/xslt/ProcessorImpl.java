/*
 * Runs a compiled stylesheet over an input tree and delegates template, variable, key and
 * decimal-format queries to that stylesheet. A run builds a ProcessorContext at the input's owner
 * document and seeds it with those caller parameters the stylesheet declares. It then finds the
 * template matching the input node in the default mode and drives it with a TemplateContext that
 * writes into a ResultHandler. Flags, read flags, the error handler and providers are plain fields
 * that contexts read during a run, so they take effect only if set before process is called.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.DOMErrorHandler;
import com.pelvonia.ipex.dom.IPEXDocument;
import com.pelvonia.ipex.dom.NodeImpl;
import com.pelvonia.ipex.dom.XMLReader;
import com.pelvonia.ipex.stream.InputStream;
import com.pelvonia.ipex.xpath.FunctionProvider;
import com.pelvonia.ipex.xpath.GlobalContextCache;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.Value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

class ProcessorImpl extends Processor {
	/**
	 * Both flag sets start at zero; each reader built in this document ORs the fixed bits 3 into
	 * the read flags.
	 */
	private int						_nFlags = 0;
	private int						_nReadFlags = 0;
	private DOMErrorHandler			_pDOMErrorHandler;
	private FunctionProvider		_functionProvider;
	private InstructionExtensionElementProvider	_instructionExtensionElementProvider;
	private MessageListener			_messageListener;
	private ValueComparatorProvider	_valueComparatorProvider;
	private Stylesheet				_stylesheet;
	private Document				_doc;
	private GlobalContextCache		_cacheContext;
	private VariableMapCache		_cacheVariableMap;
	private StringVectorCache		_cacheStringVector;
	private NodeVectorCache			_cacheNodeVector;

	public ProcessorImpl(Stylesheet stylesheet, InstructionEventConnector eventConnector) {
		_stylesheet = stylesheet;
		_doc = null;
		_pDOMErrorHandler = null;
		_instructionExtensionElementProvider = null;
		_messageListener = null;
		_valueComparatorProvider = null;
		// Each cache is fetched once here from its static accessor and handed out unchanged by the
		// getters at the end.
		_cacheContext = GlobalContextCache.getGlobalContextCache();
		_cacheVariableMap = VariableMapCache.getVariableMapCache();
		_cacheStringVector = StringVectorCache.getStringVectorCache();
		_cacheNodeVector = NodeVectorCache.getNodeVectorCache();
	}

	public void process(Node node, ResultHandler resultHandler, TreeMap<Name, Value> mapParameter, boolean bNormalize) throws XSLTException {
		// Normalization runs on the given node before any context is built, using this processor's
		// normalize info.
		if (bNormalize) {
			NormalizeInfoProvider	nip = new NormalizeInfoProvider(this);
			((NodeImpl)node).normalizeXPath(nip);
		}
		// Root context: size 1, position 0, default mode, carrying the DOM error handler for
		// documents loaded during the run.
		ProcessorContext	context = new ProcessorContext(this, node.getOwnerDocument(), 1, 0, _pDOMErrorHandler);
		try {
			if (mapParameter != null) {
				Iterator<Map.Entry<Name, Value>>	itP = mapParameter.entrySet().iterator();
	
				while (itP.hasNext()) {
					Map.Entry<Name, Value>	entry = itP.next();
	
					// Parameters the stylesheet does not declare are dropped; declared ones are
					// cached with bDelete false, so releasing the context leaves the caller's
					// Value objects alone.
					if (_stylesheet.isParamAvailable(entry.getKey()))
						context.setCachedVariable(entry.getKey(), entry.getValue(), false);
				}
			}
			// Matching uses the default mode and no current template, so the main stylesheet is
			// searched; if nothing matches, the result handler gets neither a start nor an end
			// call.
			Template template = getMatchedTemplate(node, new Name(), null);
			if (template != null) {
				resultHandler.start(_stylesheet.getOutput(), 0);
				TemplateContext c = new TemplateContext(template, context, node, 1, 0, new Name());
				// end() is reached only when the template finishes without throwing; the
				// TemplateContext is released in either case, and before the outer context.
				try {
					template.process(c, resultHandler);
					resultHandler.end();
				} finally {
					c.release();
				}
			}
		} finally {
			context.release();
		}
	}

	public boolean process(InputStream stream, ResultHandler resultHandler, TreeMap<Name, Value> pmapParameter) throws XSLTException {
		Document	doc = IPEXDocument.createDocumentObject();
		NormalizeInfoProvider	nip = new NormalizeInfoProvider(this);
		XMLReader	reader = new XMLReader(stream, getReadFlags() | 3, getDOMErrorHandler(), nip);
		// A parse failure returns false without touching the result handler; on success the new
		// document is processed without a separate normalize pass, since the normalize info was
		// already handed to the reader.
		if (!reader.read(doc))
			return false;
		process(doc, resultHandler, pmapParameter, false);
		return true;
	}

	public void setFlags(int nFlags) {
		_nFlags = nFlags;
	}

	public int getFlags() {
		return _nFlags;
	}

	public void setReadFlags(int nFlags) {
		_nReadFlags = nFlags;
	}

	public int getReadFlags() {
		return _nReadFlags;
	}

	public void setDOMErrorHandler(DOMErrorHandler pDOMErrorHandler) {
		_pDOMErrorHandler = pDOMErrorHandler;
	}

	public DOMErrorHandler getDOMErrorHandler() {
		return _pDOMErrorHandler;
	}

	public void setFunctionProvider(FunctionProvider functionProvider) {
		_functionProvider = functionProvider;
	}

	public FunctionProvider getFunctionProvider() {
		return _functionProvider;
	}

	public void setInstructionExtensionElementProvider(InstructionExtensionElementProvider instructionExtensionElementProvider) {
		_instructionExtensionElementProvider = instructionExtensionElementProvider;
	}

	public InstructionExtensionElementProvider getInstructionExtensionElementProvider() {
		return _instructionExtensionElementProvider;
	}

	public void setMessageListener(MessageListener messageListener) {
		_messageListener = messageListener;
	}

	public MessageListener getMessageListener() {
		return _messageListener;
	}

	public void setValueComparatorProvider(ValueComparatorProvider valueComparatorProvider) {
		_valueComparatorProvider = valueComparatorProvider;
	}

	public ValueComparatorProvider getValueComparatorProvider() {
		return _valueComparatorProvider;
	}

	public Stylesheet getStylesheet() {
		return _stylesheet;
	}

	public Template getMatchedTemplate(Node node, Name mode, Template currentTemplate) throws XSLTException {
		// Throwaway context at the node in the requested mode; it is released before returning.
		ProcessorContext	context = new ProcessorContext(this, node, 1, 0, mode);
		try {
			Template	template = null;
	
			// With a current template, only that template's stylesheet is searched and the flag is
			// true; otherwise the main stylesheet is searched with false.
			if (currentTemplate != null) {
				Stylesheet	stylesheet = currentTemplate.getStylesheet();
	
				template = stylesheet.getMatchedTemplate(context, true);
			} else
				template = _stylesheet.getMatchedTemplate(context, false);
			return template;
		} finally {
			context.release();
		}
	}

	public Template getNamedTemplate(Name name) {
		return _stylesheet.getNamedTemplate(name);
	}

	public Value getVariable(Name name, ProcessContext context) {
		return _stylesheet.getVariable(name, context);
	}

	public boolean isVariableAvailable(Name name) {
		return _stylesheet.isVariableAvailable(name);
	}

	public void getVariables(TreeMap<Name, Value> mapVariable, ProcessContext context) {
		_stylesheet.getVariables(mapVariable, context);
	}

	public void getKey(Name name, ArrayList<Key> vecKey) {
		_stylesheet.getKey(name, vecKey);
	}

	public boolean matchKey(Name name, String strValue, Node node) {
		// Collects every key declared under the name and returns true at the first one matching
		// the node against the value; an empty key list gives false.
		ArrayList<Key>	v = new ArrayList<Key>();
		getKey(name, v);
		for (int i = 0; i < v.size(); i++) {
			if ((v.get(i)).match(node, strValue))
				return true;
		}
		return false;
	}

	public DecimalFormatSymbols getDecimalFormat(Name name) {
		return _stylesheet.getDecimalFormat(name);
	}

	public Document getResultDocument() {
		// Created on first request and then reused for the life of this processor.
		if (_doc == null)
			_doc = IPEXDocument.createDocumentObject();
		return _doc;
	}

	public GlobalContextCache getContextCache() {
		return _cacheContext;
	}

	public VariableMapCache getVariableMapCache() {
		return _cacheVariableMap;
	}

	public StringVectorCache getStringVectorCache() {
		return _cacheStringVector;
	}

	public NodeVectorCache getNodeVectorCache() {
		return _cacheNodeVector;
	}
}
