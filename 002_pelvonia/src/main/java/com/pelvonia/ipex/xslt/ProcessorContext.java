/*
 * Top-level evaluation context for a transformation: it holds the processor, a node with size and
 * position, and a mode. It forwards template, variable, key and decimal-format lookups to the
 * stylesheet through the processor, which it casts to ProcessorImpl. It also keeps three lazily
 * created stores: values cached per variable name (ProcessorImpl.process seeds stylesheet
 * parameters here), a set of variable names marked current, and parsed documents per URI.
 * release() must be called when done; it releases cached values flagged for deletion before
 * releasing the base context.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.DOMErrorHandler;
import com.pelvonia.ipex.dom.XMLReader;
import com.pelvonia.ipex.stream.InputStreamByURL;
import com.pelvonia.ipex.util.Pair;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.Value;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

class ProcessorContext extends ProcessContext {
	private Processor				_processor;
	private DOMErrorHandler			_pDOMErrorHandler;
	private Name					_mode;
	private TreeMap<Name, Pair>		_pmapCachedVariable;
	private TreeSet<Name>			_psetCurrentVariable;
	private TreeMap<String, Document>	_pmapDocument;

	/**
	 * ProcessorImpl.process uses this form: default mode, plus a DOM error handler that
	 * getDocument passes to the reader.
	 */
	public ProcessorContext(Processor processor, Node node, int nSize, int nPosition, DOMErrorHandler pDOMErrorHandler) {
		super(null, node, nSize, nPosition);
		_processor = processor;
		_mode = new Name();
		_pDOMErrorHandler = pDOMErrorHandler;
		_pmapCachedVariable = null;
		_psetCurrentVariable = null;
		_pmapDocument = null;
	}

	/**
	 * ProcessorImpl.getMatchedTemplate uses this form to match in a given mode; the mode is
	 * copied, and with no error handler getDocument passes null to the reader.
	 */
	public ProcessorContext(Processor processor, Node node, int nSize, int nPosition, Name mode) {
		super(null, node, nSize, nPosition);
		_processor = processor;
		_mode = new Name(mode);
		_pDOMErrorHandler = null;
		_pmapCachedVariable = null;
		_psetCurrentVariable = null;
		_pmapDocument = null;
	}

	public void release() {
		if (_pmapCachedVariable != null) {
			Iterator<Pair>	itV = _pmapCachedVariable.values().iterator();

			while (itV.hasNext()) {
				Pair	pair = itV.next();

				// Only entries whose second slot is non-null are released, and setCachedVariable
				// fills that slot only when bDelete is true; parameters seeded with bDelete false
				// are left alone.
				if (pair.second != null)
					((Value)pair.first).release();
			}
		}
		super.release();
	}

	public Value getCachedVariable(Name name) {
		if (_pmapCachedVariable == null)
			return null;
		Pair	pair = _pmapCachedVariable.get(name);
		return pair != null ? (Value)pair.first : null;
	}

	public void setCachedVariable(Name name, Value value, boolean bDelete) {
		if (_pmapCachedVariable == null)
			_pmapCachedVariable = new TreeMap<Name, Pair>();
		// The first value stored for a name wins; a later call with the same name is ignored,
		// including its bDelete flag.
		if (!_pmapCachedVariable.containsKey(name))
			_pmapCachedVariable.put(name, new Pair(value, bDelete ? _objTrue : null));
	}

	public boolean isCurrentVariable(Name name) {
		return _psetCurrentVariable != null && _psetCurrentVariable.contains(name);
	}

	public void addCurrentVariable(Name name) {
		if (_psetCurrentVariable == null)
			_psetCurrentVariable = new TreeSet<Name>();
		if (!_psetCurrentVariable.contains(name))
			_psetCurrentVariable.add(name);
	}

	public void removeCurrentVariable(Name name) {
		_psetCurrentVariable.remove(name);
	}

	public Document getDocument(String strURI) {
		if (_pmapDocument != null) {
			Document	cached = _pmapDocument.get(strURI);

			if (cached != null)
				return cached;
		}
		InputStreamByURL	ifs;
		try {
			// Relative URIs resolve against the working directory; a URI that cannot be opened
			// yields null and nothing is cached.
			ifs = new InputStreamByURL(strURI, new File(System.getProperty("user.dir")).toURI());
		} catch (IOException e) {
			return null;
		}
		NormalizeInfoProvider	nip = new NormalizeInfoProvider(_processor);
		// The processor's read flags are combined with the fixed bits 3, as in
		// ProcessorImpl.process, and the reader gets the processor's normalize info.
		XMLReader	reader = new XMLReader(ifs, _processor.getReadFlags() | 3, _pDOMErrorHandler, nip);
		Document	doc = reader.read();
		// A failed parse is not cached, so a later call for the same URI tries again.
		if (doc == null)
			return null;
		if (_pmapDocument == null)
			_pmapDocument = new TreeMap<String, Document>();
		// Keyed by the URI string exactly as given, so two spellings of one resource are loaded
		// and cached separately.
		_pmapDocument.put(strURI, doc);
		return doc;
	}

	public Processor getProcessor() {
		return _processor;
	}

	public int getFlags() {
		return _processor.getFlags();
	}

	public boolean isForwardCompatibleMode() {
		return false;
	}

	public boolean isDisableOutputEscaping() {
		return false;
	}

	public Template getMatchedTemplate(Node node, Name mode, boolean bImportedOnly) {
		return null;
	}

	public Template getCurrentMatchedTemplate() {
		return null;
	}

	public Template getNamedTemplate(Name name) {
		// Requires the processor to be a ProcessorImpl; this cast and the ones below throw
		// ClassCastException otherwise.
		return ((ProcessorImpl)getProcessor()).getNamedTemplate(name);
	}

	public Name getMode() {
		return _mode;
	}

	public Value getParam(Name name) {
		return null;
	}

	public Value getVariable(Name name) {
		return ((ProcessorImpl)_processor).getVariable(name, this);
	}

	public boolean isVariableAvailable(Name name) {
		return isVariableAvailable(name, true);
	}

	public boolean isVariableAvailable(Name name, boolean bLookupGlobal) {
		// Without global lookup the answer is always false; otherwise the stylesheet decides.
		if (!bLookupGlobal)
			return false;
		return ((ProcessorImpl)_processor).isVariableAvailable(name);
	}

	public void getVariables(TreeMap<Name, Value> mapVariable) {
		((ProcessorImpl)_processor).getVariables(mapVariable, this);
	}

	public ValueComparatorProvider getValueComparatorProvider() {
		return _processor.getValueComparatorProvider();
	}

	public void getKey(Name name, ArrayList<Key> vecKey) {
		((ProcessorImpl)_processor).getKey(name, vecKey);
	}

	public boolean matchKey(Name name, String strValue, Node node) {
		return ((ProcessorImpl)_processor).matchKey(name, strValue, node);
	}

	public DecimalFormatSymbols getDecimalFormat(Name name) {
		return ((ProcessorImpl)_processor).getDecimalFormat(name);
	}
}
