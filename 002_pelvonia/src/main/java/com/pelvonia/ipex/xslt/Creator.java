/*
 * Turns an XSLT stylesheet DOM tree into a ready Processor in two phases. createProcessor first
 * walks the top-level elements of the main stylesheet through processStylesheet, and does the same
 * recursively for every imported or included document. That walk registers keys, outputs, aliases,
 * space rules, decimal formats and both named and matching templates in a Stylesheet, and queues
 * templates, top-level variables and attribute sets with the TopLevelContext they came from. Only
 * after the whole import tree is read are the queued bodies compiled, so call-template,
 * use-attribute-sets and variable lookups see every declaration. compileNode dispatches each body
 * element to a compileX method, which validates attributes, adds an Instruction to the current
 * holder and compiles the element's children with the new instruction as holder.
 * Forward-compatible mode comes from the nearest version setting; it turns most validation errors
 * into ignored attributes or instructions flagged with bError.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.AttrImpl;
import com.pelvonia.ipex.dom.DOMErrorHandler;
import com.pelvonia.ipex.dom.DocumentImpl;
import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.dom.IPEXDocument;
import com.pelvonia.ipex.dom.Namespace;
import com.pelvonia.ipex.dom.XMLReader;
import com.pelvonia.ipex.stream.InputStreamByURL;
import com.pelvonia.ipex.util.GlobalFunctions;
import com.pelvonia.ipex.util.NameCharacter;
import com.pelvonia.ipex.util.Pair;
import com.pelvonia.ipex.xpath.Expr;
import com.pelvonia.ipex.xpath.FunctionProvider;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.NamespaceProvider;
import com.pelvonia.ipex.xpath.Path;
import com.pelvonia.ipex.xpath.Pattern;
import com.pelvonia.ipex.xpath.Step;
import com.pelvonia.ipex.xpath.Union;
import com.pelvonia.ipex.xpath.ValueCache;
import com.pelvonia.ipex.xpath.ValueNumber;
import com.pelvonia.ipex.xpath.ValueString;
import com.pelvonia.ipex.xpath.VariableBindingProvider;
import com.pelvonia.ipex.xpath.XPathException;
import com.pelvonia.ipex.xpath.xpath_scan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Builder whose lists are filled by the parse phase and drained by the compile phase of
 * createProcessor. The lists collect entries from every document of the import and include tree,
 * not from one document only.
 */
class Creator
{
	/**
	 * Reader flags for imported and included documents; createImport and createInclude OR them
	 * with 3 before reading, so callers cannot clear those bits.
	 */
	private int _nReadFlags;
	/**
	 * Passed to every XMLReader that reads an imported or included document and to the finished
	 * processor; null means no handler is set.
	 */
	private DOMErrorHandler _pDOMErrorHandler;
	/**
	 * Consulted for extension elements at top level (onTopLevelElement) and inside bodies
	 * (getInstruction), then handed to the processor. When null, top-level extension elements are
	 * ignored and body ones become InstructionUnknownExtensionElement.
	 */
	private InstructionExtensionElementProvider _instructionExtensionElementProvider;
	
	/**
	 * Documents read for xsl:import, plus the main stylesheet's document when bOwnDocument is set;
	 * emptied at the end of createProcessor. Included documents go to their Stylesheet through
	 * addDocument instead.
	 */
	private ArrayList<Document> _listDocument;
	/**
	 * One context per processed stylesheet root, imported and included ones included;
	 * processStylesheet appends each before parsing, so the list follows visit order.
	 */
	private ArrayList<TopLevelContext> _listTopLevelContext;

	/**
	 * Each Template paired with the TopLevelContext of its document; compileTemplates compiles the
	 * bodies only after every declaration is registered.
	 */
	private ArrayList<Pair> _listTemplate;
	/**
	 * Top-level xsl:variable and xsl:param entries, each a Variable with its TopLevelContext;
	 * compiled first and also searched by isVariableAvailable.
	 */
	private ArrayList<Pair> _listVariable;
	/**
	 * Holds only the first AttributeSet object per name, because createAttributeSet returns null
	 * when it merges a later declaration into an existing set.
	 */
	private ArrayList<Pair> _listAttributeSet;
	/**
	 * Listeners registered on the Creator; createProcessor builds a connector from this one only
	 * when it has listeners.
	 */
	private InstructionEventConnector _eventConnector;
	/**
	 * Root stylesheet of the current createProcessor call. It is set after the parse phase, so
	 * getNamedTemplate and getAttributeSet must not run before compilation starts.
	 */
	private Stylesheet _stylesheet = null;
	
	/**
	 * Read flags start at 0 and the extension provider at null by Java defaults; only the lists
	 * and the listener connector need objects.
	 */
	public Creator()
	{
		_pDOMErrorHandler = null;

		_eventConnector = new InstructionEventConnector();
		_listTopLevelContext = new ArrayList<TopLevelContext>();
		_listTemplate = new ArrayList<Pair>();
		_listVariable = new ArrayList<Pair>();
		_listAttributeSet = new ArrayList<Pair>();
		_listDocument = new ArrayList<Document>();
	}

	/**
	 * Runs the whole build for one stylesheet element, and the order matters. The default
	 * stylesheet is imported before the user stylesheet is parsed, parsing registers every
	 * declaration, and only then are variables, attribute sets, outputs and templates compiled.
	 * The compiled bodies look up named templates, attribute sets and variables that parsing
	 * registered. postCreate runs last, on the fully compiled stylesheet.
	 */
	public Processor createProcessor(Element elemXsltW3C, boolean bNormalize, boolean bOwnDocument)
		throws XSLTException
	{
		// The element must come from the com.pelvonia.ipex.dom implementation, because of this
		// cast.
		ElementImpl elemXslt = (ElementImpl)elemXsltW3C;
		// With bOwnDocument the owner document joins _listDocument while building and is also
		// given to the Stylesheet below; otherwise the Stylesheet receives null and the caller
		// keeps the document.
		if(bOwnDocument)
			_listDocument.add(elemXslt.getOwnerDocument());

		// Normalization runs on the tree before anything in it is parsed; imported and included
		// documents get an XSLTNormalizeInfoProvider through their XMLReader instead of this call.
		if(bNormalize == true) {
			XSLTNormalizeInfoProvider nip = new XSLTNormalizeInfoProvider();
			elemXslt.normalizeXPath(nip);
		}
		
		// Stays null when no listeners are registered, so the null checks in every compile method
		// skip setEventConnector. Otherwise a new connector is built from the Creator's; later add
		// or remove calls still act on the Creator's own connector object.
		InstructionEventConnector eventConnector = null;
		if(_eventConnector.empty() == false)
			eventConnector = new InstructionEventConnector(_eventConnector);
		//import default stylesheet
		Stylesheet stylesheet = new Stylesheet(bOwnDocument ? elemXslt.getOwnerDocument() : null);
		// The built-in default stylesheet is added as an import before processStylesheet adds any
		// imports taken from xsl:import elements.
		stylesheet.addImportedStylesheet(new DefaultStylesheet(eventConnector));

		// Parse phase: fills the template, variable and attribute-set lists and registers
		// declarations, recursing into imports and includes.
		processStylesheet(elemXslt, stylesheet, eventConnector);
		// Set only now, so the compile-phase lookups see the fully populated root stylesheet.
		_stylesheet = stylesheet;
		{
			// Variables are compiled before templates; each lands in the variable holder of the
			// stylesheet that declared it.
			compileVariables();
			// Attribute sets resolve their use-attribute-sets names here, which works because
			// every set was registered during parsing.
			compileAttributeSets();
			// Delegates to the root stylesheet's mergeOutput, after createOutput has already
			// merged repeated xsl:output declarations within each stylesheet.
			compileOutputs();
			// Templates come last, because their bodies may reference named templates and
			// attribute sets from anywhere in the import tree.
			compileTemplates();

			stylesheet.postCreate();
		}
		// Emptied once the stylesheet is built, so a later createProcessor call starts without
		// this call's documents.
		_listDocument.clear();

		// The processor gets the same connector, possibly null, that every instruction received.
		// It also gets the error handler and extension provider current at this moment; later
		// setter calls change only the Creator's fields.
		Processor processor = new ProcessorImpl(stylesheet, eventConnector);
		processor.setDOMErrorHandler(getDOMErrorHandler());
		processor.setInstructionExtensionElementProvider(getInstructionExtensionElementProvider());
		
		return processor;
	}

	public int getReadFlags(){
		return _nReadFlags;
	}
	/**
	 * Must be set before createProcessor to affect how imported and included documents are read.
	 */
	public void setReadFlags(int nReadFlags){
		_nReadFlags = nReadFlags;
	}

	public DOMErrorHandler getDOMErrorHandler(){
		return _pDOMErrorHandler;
	}
	public void setDOMErrorHandler(DOMErrorHandler pDOMErrorHandler){
		_pDOMErrorHandler = pDOMErrorHandler;
	}

	public InstructionExtensionElementProvider getInstructionExtensionElementProvider(){
		return _instructionExtensionElementProvider;
	}
	public void setInstructionExtensionElementProvider(InstructionExtensionElementProvider provider){
		_instructionExtensionElementProvider = provider;
	}
	/**
	 * Listeners must be registered before createProcessor, because that call decides from the
	 * connector's emptiness whether instructions get a connector at all.
	 */
	public void addEventListener(InstructionEventListener listener)
	{
		_eventConnector.addEventListener(listener);
	}
	public void removeEventListener(InstructionEventListener listener)
	{
		_eventConnector.removeEventListener(listener);
	}

	/**
	 * Parses one stylesheet document's root element. An XSLT-namespace root must be xsl:stylesheet
	 * or xsl:transform with a version attribute; its attributes are validated and each top-level
	 * child goes to a createX method. Any other root is a literal result element serving as the
	 * whole stylesheet; it needs xsl:version and becomes one template. Imports call this with a
	 * new Stylesheet and includes with the same one, each with a fresh TopLevelContext.
	 */
	private void processStylesheet(ElementImpl elemStylesheet, Stylesheet stylesheet, InstructionEventConnector eventConnector)
		throws XSLTException
	{
		// A fresh context per document, so version, forward-compatible mode and prefix lists of
		// one document never carry into an imported or included one.
		TopLevelContext topLevelContext = new TopLevelContext(this, stylesheet, elemStylesheet, eventConnector);
		_listTopLevelContext.add(topLevelContext);

		if(elemStylesheet.isNamespaceURI("http://www.w3.org/1999/XSL/Transform")) {
			// An XSLT-namespace root with any other local name, such as xsl:template, is rejected
			// with its node name.
			if(elemStylesheet.isLocalName("stylesheet") == false && elemStylesheet.isLocalName("transform") == false)
				throw new XSLTException((short) 1, elemStylesheet, elemStylesheet.getNodeName());
			AttrImpl attrVersion = (AttrImpl)elemStylesheet.getAttributeNode("version");
			if(attrVersion == null)
				throw new XSLTException((short) 2, elemStylesheet, "");
			// Set before the attribute loop so that the forward-compatible check inside the loop
			// already reflects this element's version.
			topLevelContext.setVersion(attrVersion);
			for(int nAttr=0; nAttr<elemStylesheet.getAttributeCount(); nAttr++) {
				AttrImpl attr = (AttrImpl)elemStylesheet.getAttributeNode(nAttr);
				// Namespace declarations and attributes in any namespace are skipped; only
				// unqualified attributes are validated.
				if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
					continue;
				if(attr.isLocalName("version") == true || attr.isLocalName("id") == true)
					continue;
				if(attr.isLocalName("extension-element-prefixes") == true)
				{
					topLevelContext.setExtensionElementPrefixes(attr);
					continue;
				}
				if(attr.isLocalName("exclude-result-prefixes") == true)
				{
					topLevelContext.setExcludeResultPrefixes(attr);
					continue;
				}
				// In forward-compatible mode an unknown unqualified attribute is ignored;
				// otherwise it raises an error naming the attribute.
				if(topLevelContext.isForwardCompatibleMode() == true)
					continue;
				throw new XSLTException((short) 8, attr, attr.getNodeName());
			}

			// Becomes true at the first XSLT top-level element that is not xsl:import, after which
			// an xsl:import is rejected. For the sequence import, template, import: the first
			// import leaves it false, the template sets it, and the second import throws.
			// Top-level elements outside the XSLT namespace never set it.
			boolean bElemNotImport = false;
			for(Node node=elemStylesheet.getFirstChild(); node!=null; node=node.getNextSibling()){
				switch(node.getNodeType()) {
				case Node.ELEMENT_NODE:
					ElementImpl elem = (ElementImpl)node;
					// Unqualified top-level elements are rejected even in forward-compatible mode.
					if(elem.isNamespaceURI(null) == true )
						throw new XSLTException((short) 4, elem, elem.getNodeName());

					if(elem.isNamespaceURI("http://www.w3.org/1999/XSL/Transform") == true){
						boolean bUnknown = false;
						boolean bImport = false;
						String strLocalName = elem.getLocalName();
						// Dispatch goes by first character and then by exact name; a name without
						// a case, or one not matched in its case, sets bUnknown.
						switch(strLocalName.charAt(0)) {
						case 'a':
							if(strLocalName.compareTo("attribute-set") == 0) {
								// A null result means the declaration merged into an earlier set
								// of the same name, so only the first set per name is queued for
								// compilation.
								AttributeSet attributeSet = createAttributeSet(elem, topLevelContext);
								if(attributeSet != null)
									_listAttributeSet.add(new Pair(attributeSet, topLevelContext));	//add to vector to resolving complete use-attribute-sets
							} else bUnknown = true;
							break;
						case 'd':
							if(strLocalName.compareTo("decimal-format") == 0)
								createDecimalFormat(elem, topLevelContext);
							else bUnknown = true;
							break;
						case 'i':
							if(strLocalName.compareTo("import") == 0)
							{
								// Imports must come before every other XSLT top-level element.
								if(bElemNotImport == true)
									throw new XSLTException((short) 141, elem, "");
								bImport = true;
								// The imported document is read and parsed completely, including
								// its own imports, before the next sibling is examined.
								createImport(elem, topLevelContext);
							}
							else if(strLocalName.compareTo("include") == 0)
								createInclude(elem, topLevelContext);
							else bUnknown = true;
							break;
						case 'k':
							if(strLocalName.compareTo("key") == 0)
								createKey(elem, topLevelContext);
							else bUnknown = true;
							break;
						case 'n':
							if(strLocalName.compareTo("namespace-alias") == 0)
								createNamespaceAlias(elem, topLevelContext);
							else bUnknown = true;
							break;
						case 'o':
							if(strLocalName.compareTo("output") == 0)
								createOutput(elem, topLevelContext);
							else bUnknown = true;
							break;
						// Both preserve-space and strip-space go to createSpace. A top-level param
						// is queued like a variable: createVariable reads only its name, and
						// compileParam handles select and content later.
						case 'p':
							if(strLocalName.compareTo("preserve-space") == 0)
								createSpace(elem, topLevelContext);
							else if(strLocalName.compareTo("param") == 0)
								_listVariable.add(new Pair(createVariable(elem), topLevelContext));
							else bUnknown = true;
							break;
						case 's':
							if(strLocalName.compareTo("strip-space") == 0)
								createSpace(elem, topLevelContext);
							else bUnknown = true;
							break;
						case 't':
							if(strLocalName.compareTo("template") == 0) {
								// Match patterns and the name are registered right away; the body
								// is compiled later from _listTemplate.
								Template template = createTemplate(elem, topLevelContext);
								_listTemplate.add(new Pair(template, topLevelContext));
							} else bUnknown = true;
							break;
						case 'v':
							if(strLocalName.compareTo("variable") == 0)
								_listVariable.add(new Pair(createVariable(elem), topLevelContext));
							else bUnknown = true;
							break;
						default:
							bUnknown = true;
							break;
						}
						// An unknown or misplaced XSLT name raises an error unless
						// forward-compatible; in forward-compatible mode the element is skipped at
						// top level.
						if(bUnknown == true)
							handleInvalidXsltElement(elem, topLevelContext);
						// Any XSLT element other than xsl:import ends the import section,
						// including one just judged unknown.
						if(bElemNotImport == false && bImport == false)
							bElemNotImport = true;
					}
					else {
						// A foreign top-level element is handed to the extension provider only
						// when its namespace is an extension namespace and a provider is set;
						// otherwise it is ignored.
						if(topLevelContext.isExtensionElementNamespaceURI(elem.getNamespaceURIBuffer()) == true)
						{
							InstructionExtensionElementProvider provider = getInstructionExtensionElementProvider();
							if(provider != null)
								provider.onTopLevelElement(elem);
						}
					}
					break;
				// Text directly under the stylesheet element is an error; comments and processing
				// instructions fall through the switch and are ignored.
				case Node.TEXT_NODE:
					throw new XSLTException((short) 3, node, "");
				}
			}
		}
		else {//Literal result element as stylesheet
			// A literal result element used as stylesheet must carry xsl:version; its other
			// XSLT-namespace attributes are examined when compileLiteralElement compiles it as the
			// body.
			AttrImpl attrVersion = (AttrImpl)elemStylesheet.getAttributeNodeNS("http://www.w3.org/1999/XSL/Transform", "version");
			if(attrVersion == null)
				throw new XSLTException((short) 2, elemStylesheet, "");

			// createTemplate gives a non-XSLT element the match pattern "/" with no name or mode,
			// so this single template matches the document root.
			Template template = createTemplate(elemStylesheet, topLevelContext);
			_listTemplate.add(new Pair(template, topLevelContext));
		}
	}
	/**
	 * Reads match, name, priority and mode from an xsl:template, creates the Template and
	 * registers it once per alternative of the match union, plus once by name if named. For a
	 * literal result element used as stylesheet the attribute checks are skipped and the match is
	 * "/". Without an explicit priority each alternative uses its own path priority; with one, all
	 * alternatives share it. The body is not compiled here.
	 */
	private Template createTemplate(ElementImpl elemTemplate, TopLevelContext context)
		throws XSLTException
	{
		String strMatch = "";
		Name name = new Name();
		double dPriority = 0;
		boolean bPriority = false;
		Name mode = new Name();
		
		if(elemTemplate.isNamespaceURI("http://www.w3.org/1999/XSL/Transform") == true)
		{
		for(int nAttr=0; nAttr<elemTemplate.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemTemplate.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;
			else if(attr.isLocalName("match") == true) {
				strMatch = attr.getValue();
				// An empty match attribute is rejected, although leaving match out is allowed when
				// a name is given.
				if(strMatch.length() == 0)
					throw new XSLTException((short) 22, elemTemplate, strMatch);
			}
			else if(attr.isLocalName("name") == true) {
				String strName = attr.getValue();
				// The name must be a non-empty QName whose prefix resolves on this element;
				// expandQName fills name.
				if(strName.length() == 0 || NameCharacter.validQName(strName) == false || elemTemplate.expandQName(strName, name, false) == false)
					throw new XSLTException((short) 25, elemTemplate, strName);
			}
			else if(attr.isLocalName("priority") == true) {
				String strPriority = attr.getValue();
				// The priority text goes through the XPath string-to-number conversion; both
				// cached values are released in finally, also when the exception is thrown.
				ValueString pvs = ValueCache.getValueCache().getValueString(strPriority);
				ValueNumber pvn = pvs.number();
				try {
					// A flags value of 1 sends the priority down the rejection path: 0 in
					// forward-compatible mode, an error otherwise. bPriority stays false on that
					// path, so the path priorities below take the place of that 0.
					if(pvn.flags() == 1) {
						if(context.isForwardCompatibleMode() == true)
							dPriority = 0;	//invalid priority is 0
						else throw new XSLTException((short) 26, elemTemplate, strPriority);
					} else {
						// priority="2" gives dPriority 2.0 and marks it explicit, so every
						// alternative of the match is registered with 2.0.
						dPriority = pvn.value();
						bPriority = true;
					}
				} finally {
					pvs.release();
					pvn.release();
				}
			}
			else if(attr.isLocalName("mode") == true) {
				String strMode = attr.getValue();
				// An unusable mode is an error, or in forward-compatible mode is reset to a fresh
				// Name, the same as having no mode attribute.
				if(strMode.length() == 0 || NameCharacter.validQName(strMode) == false || elemTemplate.expandQName(strMode, mode, false) == false) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 27, elemTemplate, strMode);
					else mode = new Name();
				}
			}
			else if(context.isForwardCompatibleMode() == false)
				throw new XSLTException((short) 8, attr, "");
		}
		// A template needs a match or a name, and mode and priority are valid only together with
		// match. A Name counts as present when its second part is non-empty.
		if(strMatch.length() == 0 && ((String)name.second).length() == 0)
			throw new XSLTException((short) 23, elemTemplate, "");
		if(strMatch.length() == 0 && ((String)mode.second).length() != 0)
			throw new XSLTException((short) 24, elemTemplate, "");
		if(strMatch.length() == 0 && bPriority == true)
			throw new XSLTException((short) 129, elemTemplate, "");
		}
		else strMatch = "/";	//element is not a standard XSLT element - like literal result element

		// Mode and forward-compatible mode are fixed on the template from the document's top-level
		// context.
		Template template = new Template(context.getStylesheet(), elemTemplate, mode, context.isForwardCompatibleMode(), false);
		if(context.getEventConnector() != null)
			template.setEventConnector(context.getEventConnector());

		if(strMatch.length() != 0)
		{
			try {
				BaseContext contextBase = new BaseContext(context, elemTemplate);
				// Match patterns may not reference variables. The result is cast to Union so each
				// | alternative is registered separately; match="a|b" yields two paths, each added
				// with the same mode and template.
				Union union = (Union)createPattern(strMatch, contextBase, false);
				ArrayList<Path> vecPath = union.path();
				for(int it=0; it<vecPath.size(); it++)
				{
					Path path = vecPath.get(it);
					if(bPriority == false)
						dPriority = path.getPriority();

					context.getStylesheet().addTemplate(path, mode, dPriority, template);
				}
			}
			catch(XPathException ep) {
				// Any pattern error is reported with the whole match string and the underlying
				// XPathException.
				throw new XSLTException((short) 22, elemTemplate, strMatch, ep);
			}
		}	
		if(((String)name.second).length() != 0)
		{
			// A false result from addNamedTemplate is reported as an error carrying the text of
			// the name attribute.
			if(context.getStylesheet().addNamedTemplate(name, template) == false) {
				if(strMatch.length() == 0) {}
				throw new XSLTException((short) 28, elemTemplate, elemTemplate.getAttribute("name"));
			}
		}
		
		return template;
	}
	/**
	 * Parse-phase step for top-level xsl:variable and xsl:param: it only checks that a name exists
	 * and resolves, so isVariableAvailable can find the entry. select and content are checked
	 * later by compileVariable or compileParam; bParam only chooses the error codes and the
	 * Variable kind.
	 */
	private Variable createVariable(ElementImpl elemVariable)
		throws XSLTException
	{
		boolean bParam = elemVariable.isLocalName("param");
		AttrImpl attrName = (AttrImpl)elemVariable.getAttributeNode("name");
		if(attrName == null)
			throw new XSLTException(bParam ? (short) 154 : (short) 69, elemVariable, "");

		Name name = new Name();
		String strValue = attrName.getNodeValue();
		if(elemVariable.expandQName(strValue, name, false) == false)
			throw new XSLTException(bParam ? (short) 153 : (short) 68, elemVariable, strValue);

		return new Variable(elemVariable, name, bParam);
	}
	/**
	 * Reads stylesheet-prefix and result-prefix, resolves both to namespace URIs on this element
	 * and registers the pair with addNamespaceAlias. compileLiteralElement later asks
	 * getAliasedNamespaceURI for the result URI.
	 */
	private void createNamespaceAlias(ElementImpl elemNamespaceAlias, TopLevelContext context) throws XSLTException
	{
		if(elemNamespaceAlias.hasChildNodes() == true)
			throw new XSLTException((short) 122, elemNamespaceAlias, "");

		String strStylesheetURI = null;
		String strResultURI = null;
		for(int nAttr=0; nAttr<elemNamespaceAlias.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemNamespaceAlias.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;
			if(attr.isLocalName("stylesheet-prefix") == false && attr.isLocalName("result-prefix") == false) {
				if(context.isForwardCompatibleMode() == false)
					throw new XSLTException((short) 8, attr, "");
				continue;
			}

			boolean bStylesheet = attr.isLocalName("stylesheet-prefix");
			String strValue = attr.getValue();
			// #default selects the default namespace, looked up with the empty prefix; any other
			// value must be an NCName.
			if(strValue.equals("#default") == true)
				strValue = "";
			else if(strValue.length() == 0 || NameCharacter.validNCName(strValue) == false)
				throw new XSLTException(bStylesheet ? (short) 123 : (short) 125, elemNamespaceAlias, strValue);
			Namespace namespace = elemNamespaceAlias.getInscopeNamespaceByPrefix(strValue);
			// The prefix must be in scope on this element and bound to a non-empty URI, so an
			// undeclared prefix or an empty default namespace is rejected.
			if(namespace == null || namespace.getURI().length() == 0)
				throw new XSLTException(bStylesheet ? (short) 123 : (short) 125, elemNamespaceAlias, strValue);
			if(bStylesheet == true)
				strStylesheetURI = namespace.getURI();
			else strResultURI = namespace.getURI();
		}
		// Both prefixes are required, each reported with its own error.
		if(strStylesheetURI == null)
			throw new XSLTException((short) 124, elemNamespaceAlias, "");
		if(strResultURI == null)
			throw new XSLTException((short) 126, elemNamespaceAlias, "");
		// A false return from addNamespaceAlias is an error naming the stylesheet URI.
		if(context.getStylesheet().addNamespaceAlias(strStylesheetURI, strResultURI) == false)
			throw new XSLTException((short) 127, elemNamespaceAlias, strStylesheetURI);
	}
	/**
	 * Handles xsl:strip-space and xsl:preserve-space alike, with bStrip choosing the error codes
	 * and the kind of each Space. The elements list is split on whitespace and each token is
	 * parsed as one XPath step, so elements="para xs:*" adds two Space entries.
	 */
	private void createSpace(ElementImpl elemSpace, TopLevelContext context) throws XSLTException
	{
		boolean bStrip = elemSpace.isLocalName("strip-space");
		if(elemSpace.hasChildNodes() == true)
			throw new XSLTException(bStrip ? (short) 130 : (short) 131, elemSpace, "");

		String strElements = "";
		ArrayList<String> v = new ArrayList<String>();
		for(int nAttr=0; nAttr<elemSpace.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemSpace.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;
			if(attr.isLocalName("elements") == true) {
				strElements = attr.getValue();
				GlobalFunctions.expandWhitespaceSeparatedList(strElements, v);
				// An attribute holding only whitespace yields no tokens and is rejected.
				if(v.isEmpty() == true)	// no candidate
					throw new XSLTException(bStrip ? (short) 20 : (short) 21, elemSpace, attr.getValue());
			}
			else if(context.isForwardCompatibleMode() == false)
				throw new XSLTException((short) 8, attr, "");
		}
		// v is empty here only when no elements attribute was present.
		if(v.isEmpty() == true)
			throw new XSLTException(bStrip ? (short) 18 : (short) 19, elemSpace, "");

		BaseContext contextBase = new BaseContext(context, elemSpace);
		for(int it=0; it<v.size(); it++)
		{
			try {
				Step step = createStep(v.get(it), contextBase);
				context.getStylesheet().addSpace(new Space(elemSpace, step, bStrip));
			}
			catch(XPathException ep) {
				// A token that does not parse as a step fails the whole element, reported with the
				// full attribute text; Space entries already added for earlier tokens stay.
				throw new XSLTException(bStrip ? (short) 20 : (short) 21, elemSpace, strElements, ep);
			}
		}
	}
	/**
	 * Validates an xsl:key and registers it by name. match is parsed as a pattern and use as an
	 * expression, neither allowed to reference variables. All three attributes are required and
	 * checked after the loop, and content is forbidden.
	 */
	private void createKey(ElementImpl elemKey, TopLevelContext context)
		throws XSLTException
	{
		if(elemKey.hasChildNodes() == true)
			throw new XSLTException((short) 109, elemKey, "");

		BaseContext contextBase = new BaseContext(context, elemKey);
		Name name = new Name();
		Pattern pattern = null;
		Expr expr = null;
		for(int nAttr=0; nAttr<elemKey.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemKey.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("name") == true) {
				String strName = attr.getNodeValue();
				if(NameCharacter.validQName(strName) == false || elemKey.expandQName(strName, name, false) == false)
					throw new XSLTException((short) 103, elemKey, strName);
			} else if(attr.isLocalName("match") == true) {
				try {
					pattern = createPattern(attr.getValue(), contextBase, false);
				}
				catch(XPathException ep) {
					throw new XSLTException((short) 105, elemKey, attr.getValue(), ep);
				}
			} else if(attr.isLocalName("use") == true) {
				try {
					expr = createExpr(attr.getValue(), contextBase, false);
				}
				catch(XPathException ep) {
					throw new XSLTException((short) 107, elemKey, attr.getValue(), ep);
				}
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}
		// The name is checked first, so a key missing several attributes reports the missing name.
		if(((String)name.second).length() == 0)
			throw new XSLTException((short) 104, elemKey, "");
		if(pattern == null)
			throw new XSLTException((short) 106, elemKey, "");
		if(expr == null)
			throw new XSLTException((short) 108, elemKey, "");

		Key key = new Key(elemKey, pattern, expr);
		context.getStylesheet().addKey(name, key);
	}
	/**
	 * Builds a DecimalFormatSymbols from an xsl:decimal-format and registers it under its name; an
	 * absent or empty name leaves the fresh Name. Single-character properties must be exactly one
	 * character long, while infinity and NaN accept any string.
	 */
	private void createDecimalFormat(ElementImpl elemDecimalFormat, TopLevelContext context)
		throws XSLTException
	{
		if(elemDecimalFormat.hasChildNodes() == true)
			throw new XSLTException((short) 119, elemDecimalFormat, "");

		// Starts from the symbols given by DecimalFormatSymbols(false); each attribute overrides
		// one of them.
		DecimalFormatSymbols df = new DecimalFormatSymbols(false);
		Name name = new Name();
		for(int nAttr=0; nAttr<elemDecimalFormat.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemDecimalFormat.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("name") == true) {
				String strValue = attr.getValue();
				if(strValue.length() != 0)
					if(NameCharacter.validQName(strValue) == false || elemDecimalFormat.expandQName(strValue, name, false) == false)
						throw new XSLTException((short) 110, elemDecimalFormat, strValue);
			} else if(attr.isLocalName("decimal-separator") == true) {
				String strValue = attr.getValue();
				// decimal-separator="," sets ','; an empty value or ".." is rejected.
				if(strValue.length() != 1)
					throw new XSLTException((short) 111, elemDecimalFormat, strValue);
				df.setDecimalSeparator(strValue.charAt(0));
			} else if(attr.isLocalName("grouping-separator") == true) {
				String strValue = attr.getValue();
				if(strValue.length() != 1)
					throw new XSLTException((short) 112, elemDecimalFormat, strValue);
				df.setGroupingSeparator(strValue.charAt(0));
			} else if(attr.isLocalName("percent") == true) {
				String strValue = attr.getValue();
				if(strValue.length() != 1)
					throw new XSLTException((short) 113, elemDecimalFormat, strValue);
				df.setPercent(strValue.charAt(0));
			} else if(attr.isLocalName("infinity") == true) {
				df.setInfinity(attr.getValue());
			} else if(attr.isLocalName("minus-sign") == true) {
				String strValue = attr.getValue();
				if(strValue.length() != 1)
					throw new XSLTException((short) 114, elemDecimalFormat, strValue);
				df.setMinusSign(strValue.charAt(0));
			} else if(attr.isLocalName("NaN") == true) {
				df.setNaN(attr.getValue());
			} else if(attr.isLocalName("per-mille") == true) {
				String strValue = attr.getValue();
				if(strValue.length() != 1)
					throw new XSLTException((short) 115, elemDecimalFormat, strValue);
				df.setPerMill(strValue.charAt(0));
			} else if(attr.isLocalName("zero-digit") == true) {
				String strValue = attr.getValue();
				if(strValue.length() != 1)
					throw new XSLTException((short) 116, elemDecimalFormat, strValue);
				df.setZeroDigit(strValue.charAt(0));
			} else if(attr.isLocalName("digit") == true) {
				String strValue = attr.getValue();
				if(strValue.length() != 1)
					throw new XSLTException((short) 117, elemDecimalFormat, strValue);
				df.setDigit(strValue.charAt(0));
			} else if(attr.isLocalName("pattern-separator") == true) {
				String strValue = attr.getValue();
				if(strValue.length() != 1)
					throw new XSLTException((short) 118, elemDecimalFormat, strValue);
				df.setPatternSeparator(strValue.charAt(0));
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}
		
		Stylesheet stylesheet = context.getStylesheet();
		// A second declaration of the same name is allowed only when all its symbols equal the
		// stored ones; a differing one is an error. An equal one is still passed to
		// addDecimalFormat.
		DecimalFormatSymbols existing = stylesheet.getDecimalFormat(name);
		if(existing != null && existing.equals(df) == false)
			throw new XSLTException((short) 120, elemDecimalFormat, elemDecimalFormat.getAttribute("name"));
		stylesheet.addDecimalFormat(name, df);
	}
	/**
	 * Reads an xsl:attribute-set's name and use-attribute-sets list but compiles nothing; the
	 * listed names stay unresolved until compileAttributeSet. Returns the new set, or null when a
	 * set of that name already existed and this declaration was merged into it.
	 */
	public AttributeSet createAttributeSet(ElementImpl elemAttributeSet, TopLevelContext context)
		throws XSLTException
	{
		Name name = new Name();
		ArrayList<Name> vecAttributeSet = new ArrayList<Name>();

		for(int nAttr=0; nAttr<elemAttributeSet.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemAttributeSet.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("name") == true) {
				if(elemAttributeSet.expandQName(attr.getValue(), name, false) == false)
					throw new XSLTException((short) 100, elemAttributeSet, attr.getValue());
			} else if(attr.isLocalName("use-attribute-sets") == true) {
				// Each whitespace-separated name is expanded against this element's namespaces; an
				// empty list or one bad name fails with the whole attribute value.
				ArrayList<String> v = new ArrayList<String>();
				GlobalFunctions.expandWhitespaceSeparatedList(attr.getValue(), v);
				if(v.isEmpty() == true)
					throw new XSLTException((short) 142, elemAttributeSet, attr.getValue());

				for(int it=0; it<v.size(); it++) {
					Name nameAS = new Name();
					if(elemAttributeSet.expandQName(v.get(it), nameAS, false) == false)
						throw new XSLTException((short) 142, elemAttributeSet, attr.getValue());
					
					vecAttributeSet.add(nameAS);
				}
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}
		
		AttributeSet as = new AttributeSet(context.getStylesheet(), elemAttributeSet, name, vecAttributeSet);
		// addAttributeSet returns the set previously stored under this name, if any.
		AttributeSet asOld = context.getStylesheet().addAttributeSet(name, as);
		if(asOld != null)
		{
			// The older set absorbs this one and remains the object queued for compilation;
			// returning null keeps processStylesheet from queuing this one as well.
			asOld.merge(as);
			as = null;
		}
		
		return as;
	}
	/**
	 * Parses one xsl:output into an Output and records in nSpecified which attributes were
	 * actually given. The bits are 1 method, 2 version, 4 encoding, 8 omit-xml-declaration, 0x10
	 * standalone, 0x20 doctype-public, 0x40 doctype-system, 0x80 indent and 0x100 media-type;
	 * cdata-section-elements sets none. A value tolerated in forward-compatible mode clears its
	 * bit again, so it counts as unspecified. A repeated declaration merges into the stylesheet's
	 * first one.
	 */
	private void createOutput(ElementImpl elemOutput, TopLevelContext context)
		throws XSLTException
	{
		if(elemOutput.hasChildNodes() == true)
			throw new XSLTException((short) 145, elemOutput, "");

		// 1 is kept when method is absent or, in forward-compatible mode, unsupported; xml, html
		// and text map to 2, 3 and 4.
		short method = 1;
		String strVersion = null;
		String strEncoding = null;
		boolean bOmitXmlDeclaration = false;
		boolean bStandalone = false;
		String strDoctypePublic = null;
		String strDoctypeSystem = null;
		TreeSet<Pair> setCDATASection = new TreeSet<Pair>();
		boolean bIndent = false;
		String strMediaType = null;
		int nSpecified = 0;
		
		for(int nAttr=0; nAttr<elemOutput.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemOutput.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("method") == true) {
				nSpecified |= 1;

				String strMethod = attr.getValue();
				Name methodName = new Name();
				if(strMethod.length() == 0 || elemOutput.expandQName(strMethod, methodName, false) == false)
					throw new XSLTException((short) 96, elemOutput, strMethod);
				// A method name with a namespace part resolves with first non-null and is
				// rejected.
				if(methodName.first != null)	// qualified method names are not supported
					throw new XSLTException((short) 96, elemOutput, strMethod);

				if(((String)methodName.second).compareTo("xml") == 0)
					method = 2;
				else if(((String)methodName.second).compareTo("html") == 0)
					method = 3;
				else if(((String)methodName.second).compareTo("text") == 0)
					method = 4;
				else {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 96, elemOutput, strMethod);
					nSpecified &= ~1;	//unsupported methods - maybe specified in forward-compatible mode - treat as if method attribute is never specified
				}
			} else if(attr.isLocalName("version") == true) {
				nSpecified |= 2;

				strVersion = attr.getValue();
				// The version must pass validVersionNum, e.g. "1.0". An invalid one stays in
				// strVersion, but in forward-compatible mode its bit is cleared.
				if(strVersion.length() == 0 || NameCharacter.validVersionNum(strVersion) == false) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 97, elemOutput, strVersion);
					nSpecified &= ~2;
				}
			} else if(attr.isLocalName("encoding") == true) {
				nSpecified |= 4;
				strEncoding = attr.getValue();
			} else if(attr.isLocalName("omit-xml-declaration") == true) {
				nSpecified |= 8;
				String strValue = attr.getValue();
				if(strValue.compareTo("yes") == 0)
					bOmitXmlDeclaration = true;
				else if(strValue.compareTo("no") == 0)
					bOmitXmlDeclaration = false;
				else {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 98, elemOutput, strValue);
					nSpecified &= ~8;	//same stuff as described in method
				}
			} else if(attr.isLocalName("standalone") == true) {
				nSpecified |= 0x10;
				String strValue = attr.getValue();
				if(strValue.compareTo("yes") == 0)
					bStandalone = true;
				else if(strValue.compareTo("no") == 0)
					bStandalone = false;
				else {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 95, elemOutput, strValue);
					nSpecified &= ~0x10;	//same stuff as described in method
				}
			} else if(attr.isLocalName("doctype-public") == true) {
				nSpecified |= 0x20;
				strDoctypePublic = attr.getValue();
			} else if(attr.isLocalName("doctype-system") == true) {
				nSpecified |= 0x40;
				strDoctypeSystem = attr.getValue();
			} else if(attr.isLocalName("cdata-section-elements") == true) {
				// Each token must be a QName that resolves on this element; one bad token rejects
				// the element, and valid ones go into a TreeSet.
				ArrayList<String> v = new ArrayList<String>();
				GlobalFunctions.expandWhitespaceSeparatedList(attr.getValue(), v);
				for(int it=0; it<v.size(); it++){
					Name name = new Name();
					if(NameCharacter.validQName(v.get(it)) == false || elemOutput.expandQName(v.get(it), name, false) == false)
						throw new XSLTException((short) 93, elemOutput, v.get(it));
					setCDATASection.add(name);
				}
			} else if(attr.isLocalName("indent") == true) {
				nSpecified |= 0x80;
				String strValue = attr.getValue();
				if(strValue.compareTo("yes") == 0)
					bIndent = true;
				else if(strValue.compareTo("no") == 0)
					bIndent = false;
				else {
						if(context.isForwardCompatibleMode() == false)
							throw new XSLTException((short) 94, elemOutput, strValue);
						nSpecified &= ~0x80;	//same stuff as described in method
				}
			} else if(attr.isLocalName("media-type") == true) {
				nSpecified |= 0x100;
				strMediaType = attr.getValue();
				// An empty media-type is an error even in forward-compatible mode.
				if(strMediaType.length() == 0)
					throw new XSLTException((short) 135, elemOutput, strMediaType);
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}

		Output output = new Output(method, strVersion, strEncoding, bOmitXmlDeclaration, bStandalone, strDoctypeSystem, strDoctypePublic, setCDATASection, bIndent, strMediaType, nSpecified);
		Output outputOld = context.getStylesheet().addOutput(output);
		if(outputOld != null)
		{
			//there is one defined element already -> merge to it whole new defined only
			outputOld.merge(output, elemOutput, true);
		}
	}
	/**
	 * Resolves href against the element's base URI, reads the target into a new document and
	 * parses it with processStylesheet into a new Stylesheet. That Stylesheet is then added as an
	 * import of the current one. Because processStylesheet recurses, the imported document's own
	 * imports are read before this method returns.
	 */
	private void createImport(ElementImpl elemImport, TopLevelContext context)
		throws XSLTException
	{
		if(elemImport.hasChildNodes() == true)
			throw new XSLTException((short) 133, elemImport, "");

		String strHref = "";
		for(int nAttr=0; nAttr<elemImport.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemImport.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("href") == true) {
				strHref = attr.getValue();
				if(strHref.length() == 0)
					throw new XSLTException((short) 12, elemImport, strHref);
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}
		if(strHref.length() == 0)
			throw new XSLTException((short) 17, elemImport, strHref);

		// A null base URI is passed on as an empty string.
		String strURI = elemImport.getBaseURI() == null ? "" : elemImport.getBaseURI();
		InputStreamByURL is = null;
		try {
			is = new InputStreamByURL(strHref, strURI);
		}
		catch(IOException ioe) {
			// Failing to open the stream reports the same code as an empty href; a failed read
			// reports a separate code below.
			throw new XSLTException((short) 12, elemImport, strHref);
		}

		DocumentImpl doc = (DocumentImpl)IPEXDocument.createDocumentObject();
		XSLTNormalizeInfoProvider nip = new XSLTNormalizeInfoProvider();
		// Reads with the configured flags ORed with 3, the current error handler and XSLT
		// normalization info.
		XMLReader reader = new XMLReader(is, getReadFlags() | 3, getDOMErrorHandler(), nip);
		if(reader.read(doc) == false)
			throw new XSLTException((short) 13, elemImport, strHref);
		// Kept in _listDocument for the rest of createProcessor; the new Stylesheet receives it
		// too.
		_listDocument.add(doc);

		Stylesheet stylesheet = new Stylesheet(doc);
		// The event connector is passed on, so instructions from imported documents are wired the
		// same way as the main ones.
		processStylesheet((ElementImpl)doc.getDocumentElement(), stylesheet, context.getEventConnector());
		context.getStylesheet().addImportedStylesheet(stylesheet);
	}
	/**
	 * Like createImport, but the included document is parsed into the current Stylesheet, so its
	 * templates and declarations join the including stylesheet directly. It still gets its own
	 * TopLevelContext, and the document goes to the stylesheet through addDocument rather than
	 * _listDocument.
	 */
	private void createInclude(ElementImpl elemInclude, TopLevelContext context)
		throws XSLTException
	{
		if(elemInclude.hasChildNodes() == true)
			throw new XSLTException((short) 132, elemInclude, "");

		String strHref = "";
		for(int nAttr=0; nAttr<elemInclude.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemInclude.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("href") == true) {
				strHref = attr.getValue();
				if(strHref.length() == 0)
					throw new XSLTException((short) 14, elemInclude, strHref);
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}
		if(strHref.length() == 0)
			throw new XSLTException((short) 16, elemInclude, strHref);

		String strURI = elemInclude.getBaseURI() == null ? "" : elemInclude.getBaseURI();
		InputStreamByURL is;
		try {
			is = new InputStreamByURL(strHref, strURI);
		}
		catch(IOException ioe) {
			throw new XSLTException((short) 14, elemInclude, strHref);
		}

		DocumentImpl doc = (DocumentImpl)IPEXDocument.createDocumentObject();
		XSLTNormalizeInfoProvider nip = new XSLTNormalizeInfoProvider();
		XMLReader reader = new XMLReader(is, getReadFlags() | 3, getDOMErrorHandler(), nip);
		if(reader.read(doc) == false)
			throw new XSLTException((short) 15, elemInclude, strHref);

		Stylesheet stylesheet = context.getStylesheet();
		stylesheet.addDocument(doc);

		processStylesheet((ElementImpl)doc.getDocumentElement(), stylesheet, context.getEventConnector());
	}
	/**
	 * Compiles each queued template body with the Template as holder. For an xsl:template only the
	 * children are compiled; a literal result element used as stylesheet is itself compiled as the
	 * single body instruction.
	 */
	private void compileTemplates() throws XSLTException
	{
		for(int it=0; it!=_listTemplate.size(); it++)
		{
			Pair pair = _listTemplate.get(it);
			ElementImpl elem = ((Template)pair.first).getElement();
			CompileContext context = new CompileContext((TopLevelContext)pair.second, (Template)pair.first, elem);
			if(elem.isNamespaceURI("http://www.w3.org/1999/XSL/Transform") == true)
				compileChildNodes(elem, context);
			else compileNode(elem, context);
		}
	}
	/**
	 * Compiles top-level variables and params into the variable holder of the stylesheet that
	 * declared them. Both kinds share _listVariable, so isParam picks the method.
	 */
	private void compileVariables() throws XSLTException
	{
		for(int it=0; it!=_listVariable.size(); it++)
		{
			Pair pair = _listVariable.get(it);
			Variable variable = (Variable)pair.first;
			ElementImpl elem = variable.getElement();
			CompileContext context = new CompileContext((TopLevelContext)pair.second, ((TopLevelContext)pair.second).getStylesheet().getVariableHolder(), elem);
			if(variable.isParam() == true)
				compileParam(elem, context);
			else compileVariable(elem, context);
		}
	}
	/**
	 * Compiles each queued attribute set with the context of its declaring document.
	 */
	private void compileAttributeSets() throws XSLTException
	{
		for(int itA=0; itA!=_listAttributeSet.size(); itA++)
		{
			Pair pair = _listAttributeSet.get(itA);
			compileAttributeSet((AttributeSet)pair.first, (TopLevelContext)pair.second);
		}
	}
	/**
	 * First turns the use-attribute-sets names collected by createAttributeSet into AttributeSet
	 * objects from the root stylesheet. Then it compiles the children of every element gathered in
	 * this set, with the set as holder. An unknown name is reported on the first element with its
	 * whole use-attribute-sets value.
	 */
	private void compileAttributeSet(AttributeSet attributeSet, TopLevelContext context)
		throws XSLTException
	{
		ArrayList<AttributeSet> listAttributeSet = new ArrayList<AttributeSet>();
		ArrayList<Name> vas = attributeSet.getAttributeSet();
		for(int itA=0; itA<vas.size(); itA++) {
			// getAttributeSet receives the shared list to fill and returns false for a name it
			// cannot resolve.
			if(_stylesheet.getAttributeSet(vas.get(itA), listAttributeSet) == false) {
				throw new XSLTException((short) 142, attributeSet.getElements().get(0), attributeSet.getElements().get(0).getAttribute("use-attribute-sets"));
			}
		}
		attributeSet.setAttributeSet(listAttributeSet);
		
		ArrayList<Element> ve = attributeSet.getElements();
		for(int itE=0; itE<ve.size(); itE++) {
			CompileContext contextThis = new CompileContext(context, attributeSet, (ElementImpl)ve.get(itE));
			compileChildNodes((ElementImpl)ve.get(itE), contextThis);
		}
	}
	private void compileOutputs() throws XSLTException
	{
		_stylesheet.mergeOutput();
	}
	/**
	 * Compiles every child in document order into the holder of context.
	 */
	private void compileChildNodes(ElementImpl elemParent, CompileContext context)
		throws XSLTException
	{
		for(Node node=elemParent.getFirstChild(); node!=null; node=node.getNextSibling()){
			compileNode(node, context);
		}
	}
	/**
	 * Routes one node of a body. XSLT elements go to their compileX method; a name not handled
	 * here first goes to handleInvalidXsltElement, which throws unless forward-compatible. It is
	 * then kept as InstructionUnknown with its children, so a nested xsl:fallback survives.
	 * Elements in other namespaces become literal result elements and text nodes literal text;
	 * other node types produce nothing.
	 */
	private void compileNode(Node node, CompileContext context)
		throws XSLTException
	{
		short type = node.getNodeType();
		if(type == Node.ELEMENT_NODE){
			ElementImpl elem = (ElementImpl)node;
			if(elem.isNamespaceURI("http://www.w3.org/1999/XSL/Transform") == true)
			{
				boolean bUnknown = false;
				String strLocalName = node.getLocalName();
				// Same dispatch scheme as at top level. xsl:key inside a body has no case here,
				// falls to default and is treated by handleInvalidXsltElement as a known but
				// misplaced name.
				switch(strLocalName.charAt(0)) {
				case 'a':
					if(strLocalName.compareTo("apply-imports") == 0)
						compileApplyImports(elem, context);
					else if(strLocalName.compareTo("apply-templates") == 0)
						compileApplyTemplates(elem, context);
					else if(strLocalName.compareTo("attribute") == 0)
						compileAttribute(elem, context);
					else bUnknown = true;
					break;
				case 'c':
					if(strLocalName.compareTo("call-template") == 0)
						compileCallTemplate(elem, context);
					else if(strLocalName.compareTo("choose") == 0)
						compileChoose(elem, context);
					else if(strLocalName.compareTo("comment") == 0)
						compileComment(elem, context);
					else if(strLocalName.compareTo("copy") == 0)
						compileCopy(elem, context);
					else if(strLocalName.compareTo("copy-of") == 0)
						compileCopyOf(elem, context);
					else bUnknown = true;
					break;
				case 'e':
					if(strLocalName.compareTo("element") == 0)
						compileElement(elem, context);
					else bUnknown = true;
					break;
				case 'f':
					if(strLocalName.compareTo("fallback") == 0)
						compileFallback(elem, context);
					else if(strLocalName.compareTo("for-each") == 0)
						compileForEach(elem, context);
					else bUnknown = true;
					break;
				case 'i':
					if(strLocalName.compareTo("if") == 0)
						compileIf(elem, context);
					else bUnknown = true;
					break;
				case 'm':
					if(strLocalName.compareTo("message") == 0)
						compileMessage(elem, context);
					else bUnknown = true;
					break;
				case 'n':
					if(strLocalName.compareTo("number") == 0)
						compileNumber(elem, context);
					else bUnknown = true;
					break;
				case 'o':
					if(strLocalName.compareTo("otherwise") == 0)
						compileOtherwise(elem, context);
					else bUnknown = true;
					break;
				case 'p':
					if(strLocalName.compareTo("param") == 0)
						compileParam(elem, context);
					else if(strLocalName.compareTo("processing-instruction") == 0)
						compileProcessingInstruction(elem, context);
					else bUnknown = true;
					break;
				case 's':
					if(strLocalName.compareTo("sort") == 0)
						compileSort(elem, context);
					else bUnknown = true;
					break;
				case 't':
					if(strLocalName.compareTo("text") == 0)
						compileText(elem, context);
					else bUnknown = true;
					break;
				case 'v':
					if(strLocalName.compareTo("value-of") == 0)
						compileValueOf(elem, context);
					else if(strLocalName.compareTo("variable") == 0)
						compileVariable(elem, context);
					else bUnknown = true;
					break;
				case 'w':
					if(strLocalName.compareTo("when") == 0)
						compileWhen(elem, context);
					else if(strLocalName.compareTo("with-param") == 0)
						compileWithParam(elem, context);
					else bUnknown = true;
					break;
				default:
					bUnknown = true;
					break;
				}
				if(bUnknown == true)
				{
					handleInvalidXsltElement(elem, context);
					compileUnknown(elem, context);
				}
			} else {
				//Literal Result Element
				compileLiteralElement(elem, context);
			}

		} else
		if(type == Node.TEXT_NODE){
			Text text = (Text)node;
			compileLiteralText(text, context);
		}
	}
	/**
	 * xsl:apply-imports takes no content and no unqualified attributes (the latter tolerated in
	 * forward-compatible mode), and becomes one instruction with no children.
	 */
	private void compileApplyImports(ElementImpl elemApplyImports, CompileContext context)
		throws XSLTException
	{
		if(elemApplyImports.hasChildNodes() == true)
			throw new XSLTException((short) 146, elemApplyImports, "");
		for(int nAttr=0; nAttr<elemApplyImports.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemApplyImports.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(context.isForwardCompatibleMode() == false)
				throw new XSLTException((short) 8, attr, "");
		}

		InstructionApplyImports instruction = new InstructionApplyImports(elemApplyImports);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addInstruction(instruction);
	}
	/**
	 * Builds InstructionApplyTemplates from an optional select and mode, then compiles the
	 * children into it. select may be absent, so expr can stay null; a select that fails to parse
	 * in forward-compatible mode is recorded through bError instead of throwing.
	 */
	private void compileApplyTemplates(ElementImpl elemApplyTemplates, CompileContext context)
		throws XSLTException
	{
		BaseContext contextBase = new BaseContext(context, elemApplyTemplates);
		Expr expr = null;
		Name mode = new Name();

		boolean bError = false;
		for(int nAttr=0; nAttr<elemApplyTemplates.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemApplyTemplates.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("select") == true) {
				String strSelect = attr.getValue();
				try {
					expr = createExpr(strSelect, contextBase, true);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 29, elemApplyTemplates, strSelect, ep);
					bError = true;
				}
			} else if(attr.isLocalName("mode") == true) {
				String strMode = attr.getValue();
				// An invalid mode falls back to a fresh Name in forward-compatible mode, the same
				// as no mode.
				if(NameCharacter.validQName(strMode) == false || elemApplyTemplates.expandQName(strMode, mode, false) == false) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 30, elemApplyTemplates, strMode);
					mode = new Name();
				}
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}

		InstructionApplyTemplates instruction = new InstructionApplyTemplates(elemApplyTemplates, expr, mode, false, bError);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addInstruction(instruction);

		InstructionApplyTemplates holder = instruction;
		// Children reach the instruction through the holder methods, e.g. xsl:sort through addSort
		// and xsl:with-param through addWithParam.
		CompileContext contextThis = new CompileContext(context, holder, elemApplyTemplates);
		compileChildNodes(elemApplyTemplates, contextThis);
	}
	/**
	 * xsl:attribute needs a name attribute value template, and namespace is optional; its children
	 * are compiled into the instruction.
	 */
	private void compileAttribute(ElementImpl elemAttribute, CompileContext context)
		throws XSLTException
	{
		BaseContext contextBase = new BaseContext(context, elemAttribute);
		AttributeValueTemplate avtName = null;
		AttributeValueTemplate avtNamespace = null;
		boolean bError = false;
		for(int nAttr=0; nAttr<elemAttribute.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemAttribute.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("name") == true) {
				try {
					avtName = createAttributeValueTemplate(attr, contextBase);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 49, elemAttribute, attr.getValue());
					bError = true;
				}
			} else if(attr.isLocalName("namespace") == true) {
				try {
					avtNamespace = createAttributeValueTemplate(attr, contextBase);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 49, elemAttribute, attr.getValue());
					bError = true;
				}
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}
		// A missing name is an error; a name that failed to parse in forward-compatible mode is
		// carried as bError instead.
		if(avtName == null && bError == false)
			throw new XSLTException((short) 50, elemAttribute, "");

		InstructionAttribute instruction = new InstructionAttribute(elemAttribute, avtName, avtNamespace, bError);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addInstruction(instruction);

		InstructionAttribute holder = instruction;
		CompileContext contextThis = new CompileContext(context, holder, elemAttribute);
		compileChildNodes(elemAttribute, contextThis);
	}
	/**
	 * Resolves the called name against the root stylesheet at compile time, which works because
	 * every named template was registered during the parse phase. An unknown template is an error
	 * unless forward-compatible. The instruction stores only the Name, and its with-param children
	 * are compiled into it.
	 */
	private void compileCallTemplate(ElementImpl elemCallTemplate, CompileContext context)
		throws XSLTException
	{
		Name name = new Name();
		for(int nAttr=0; nAttr<elemCallTemplate.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemCallTemplate.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("name") == true) {
				String strName = attr.getValue();
				if(NameCharacter.validQName(strName) == false || elemCallTemplate.expandQName(strName, name, false) == false)
					throw new XSLTException((short) 64, elemCallTemplate, strName);
				Template template = getNamedTemplate(name);
				if(template == null && context.isForwardCompatibleMode() == false)
					throw new XSLTException((short) 67, elemCallTemplate, strName);
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}
		// Checked after the loop, so an absent name attribute is caught as well.
		if(((String)name.second).length() == 0)
			throw new XSLTException((short) 65, elemCallTemplate, "");
		
		InstructionCallTemplate instruction = new InstructionCallTemplate(elemCallTemplate, name);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addInstruction(instruction);

		InstructionCallTemplate holder = instruction;
		CompileContext contextThis = new CompileContext(context, holder, elemCallTemplate);
		compileChildNodes(elemCallTemplate, contextThis);
	}
	/**
	 * The children of xsl:choose register through addWhen and addOtherwise on the instruction. The
	 * check for at least one xsl:when must follow compileChildNodes, because only then have the
	 * children been added.
	 */
	private void compileChoose(ElementImpl elemChoose, CompileContext context)
		throws XSLTException
	{
		for(int nAttr=0; nAttr<elemChoose.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemChoose.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(context.isForwardCompatibleMode() == false)
				throw new XSLTException((short) 8, attr, "");
		}

		InstructionChoose instruction = new InstructionChoose(elemChoose);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addInstruction(instruction);

		InstructionChoose holder = instruction;
		CompileContext contextThis = new CompileContext(context, holder, elemChoose);
		compileChildNodes(elemChoose, contextThis);
		
		if(holder.hasWhen() == false)
			throw new XSLTException((short) 57, elemChoose, "");
	}
	/**
	 * xsl:comment accepts no unqualified attributes; its content is compiled into the instruction.
	 */
	private void compileComment(ElementImpl elemComment, CompileContext context)
		throws XSLTException
	{
		for(int nAttr=0; nAttr<elemComment.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemComment.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(context.isForwardCompatibleMode() == false)
				throw new XSLTException((short) 8, attr, "");
		}

		InstructionComment instruction = new InstructionComment(elemComment);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addInstruction(instruction);

		InstructionComment holder = instruction;
		CompileContext contextThis = new CompileContext(context, holder, elemComment);
		compileChildNodes(elemComment, contextThis);
	}
	/**
	 * Resolves use-attribute-sets at compile time into AttributeSet objects, expanding each QName
	 * through the attribute node; an invalid or unknown name fails with that token. Without the
	 * attribute the list stays empty.
	 */
	private void compileCopy(ElementImpl elemCopy, CompileContext context)
		throws XSLTException
	{
		ArrayList<AttributeSet> listAttributeSet = new ArrayList<AttributeSet>();
		for(int nAttr=0; nAttr<elemCopy.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemCopy.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("use-attribute-sets") == true) {
				ArrayList<String> v = new ArrayList<String>();
				GlobalFunctions.expandWhitespaceSeparatedList(attr.getValue(), v);
				for(int it=0; it<v.size(); it++) {
					Name name = new Name();
					if(NameCharacter.validQName(v.get(it)) == false || attr.expandQName(v.get(it), name, false) == false)
						throw new XSLTException((short) 60, attr, v.get(it));
					if(getAttributeSet(name, listAttributeSet) == false)
						throw new XSLTException((short) 60, attr, v.get(it));
				}
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}

		InstructionCopy instruction = new InstructionCopy(elemCopy, listAttributeSet);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addInstruction(instruction);

		InstructionCopy holder = instruction;
		CompileContext contextThis = new CompileContext(context, holder, elemCopy);
		compileChildNodes(elemCopy, contextThis);
	}
	/**
	 * xsl:copy-of takes a required select and no content; a select that fails in
	 * forward-compatible mode is kept as bError with a null expression.
	 */
	private void compileCopyOf(ElementImpl elemCopyOf, CompileContext context)
		throws XSLTException
	{
		if(elemCopyOf.hasChildNodes() == true)
			throw new XSLTException((short) 63, elemCopyOf, "");

		BaseContext contextBase = new BaseContext(context, elemCopyOf);
		Expr expr = null;
		boolean bError = false;
		for(int nAttr=0; nAttr<elemCopyOf.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemCopyOf.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("select") == true) {
				String strSelect = attr.getValue();
				try {
					expr = createExpr(strSelect, contextBase, true);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 61, elemCopyOf, strSelect, ep);
					bError = true;
				}
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}
		if(expr == null && bError == false)
			throw new XSLTException((short) 62, elemCopyOf, "");

		InstructionCopyOf instruction = new InstructionCopyOf(elemCopyOf, expr, bError);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addInstruction(instruction);
	}
	/**
	 * Takes name and namespace attribute value templates as xsl:attribute does, and resolves
	 * use-attribute-sets immediately as xsl:copy does; the content is compiled into the
	 * instruction.
	 */
	private void compileElement(ElementImpl elemElement, CompileContext context)
		throws XSLTException
	{
		BaseContext contextBase = new BaseContext(context, elemElement);
		AttributeValueTemplate avtName = null;
		AttributeValueTemplate avtNamespace = null;
		ArrayList<AttributeSet> listAttributeSet = new ArrayList<AttributeSet>();

		boolean bError = false;
		for(int nAttr=0; nAttr<elemElement.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemElement.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("name") == true) {
				try {
					avtName = createAttributeValueTemplate(attr, contextBase);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 45, elemElement, attr.getValue());
					bError = true;
				}
			} else if(attr.isLocalName("namespace") == true) {
				try {
					avtNamespace = createAttributeValueTemplate(attr, contextBase);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 45, elemElement, attr.getValue());
					bError = true;
				}
			} else if(attr.isLocalName("use-attribute-sets") == true) {
				ArrayList<String> v = new ArrayList<String>();
				GlobalFunctions.expandWhitespaceSeparatedList(attr.getValue(), v);
				for(int it=0; it<v.size(); it++) {
					Name name = new Name();
					if(NameCharacter.validQName(v.get(it)) == false || attr.expandQName(v.get(it), name, false) == false)
						throw new XSLTException((short) 48, attr, v.get(it));
					if(getAttributeSet(name, listAttributeSet) == false)
						throw new XSLTException((short) 48, attr, v.get(it));
				}
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}

		// Reached with avtName null whenever no usable name template was built.
		if(avtName == null)
			throw new XSLTException((short) 46, elemElement, "");

		InstructionElement instruction = new InstructionElement(elemElement, avtName, avtNamespace, listAttributeSet, bError);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addInstruction(instruction);

		InstructionElement holder = instruction;
		CompileContext contextThis = new CompileContext(context, holder, elemElement);
		compileChildNodes(elemElement, contextThis);
	}
	/**
	 * xsl:fallback is added through addFallback rather than addInstruction, so the holder can keep
	 * it apart from ordinary instructions; its children are compiled into it.
	 */
	private void compileFallback(ElementImpl elemFallback, CompileContext context)
		throws XSLTException
	{
		for(int nAttr=0; nAttr<elemFallback.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemFallback.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(context.isForwardCompatibleMode() == false)
				throw new XSLTException((short) 8, attr, "");
		}

		InstructionFallback instruction = new InstructionFallback(elemFallback);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addFallback(instruction);

		InstructionFallback holder = instruction;
		CompileContext contextThis = new CompileContext(context, holder, elemFallback);
		compileChildNodes(elemFallback, contextThis);
	}
	/**
	 * xsl:for-each requires select; its children, xsl:sort elements included, are compiled into
	 * the instruction.
	 */
	private void compileForEach(ElementImpl elemForEach, CompileContext context)
		throws XSLTException
	{
		BaseContext contextBase = new BaseContext(context, elemForEach);
		Expr expr = null;
		boolean bError = false;
		for(int nAttr=0; nAttr<elemForEach.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemForEach.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("select") == true) {
				String strSelect = attr.getValue();
				try {
					expr = createExpr(strSelect, contextBase, true);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 43, elemForEach, strSelect, ep);
					bError = true;
				}
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}
		if(expr == null && bError == false)
			throw new XSLTException((short) 44, elemForEach, "");

		InstructionForEach instruction = new InstructionForEach(elemForEach, expr, bError);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addInstruction(instruction);

		InstructionForEach holder = instruction;
		CompileContext contextThis = new CompileContext(context, holder, elemForEach);
		compileChildNodes(elemForEach, contextThis);
	}
	/**
	 * xsl:if requires test; the body is compiled into the instruction.
	 */
	private void compileIf(ElementImpl elemIf, CompileContext context)
		throws XSLTException
	{
		BaseContext contextBase = new BaseContext(context, elemIf);
		Expr expr = null;
		boolean bError = false;
		for(int nAttr=0; nAttr<elemIf.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemIf.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("test") == true) {
				String strTest = attr.getValue();
				try {
					expr = createExpr(strTest, contextBase, true);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 56, elemIf, strTest, ep);
					bError = true;
				}
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}
		if(expr == null && bError == false)
			throw new XSLTException((short) 55, elemIf, "");

		InstructionIf instruction = new InstructionIf(elemIf, expr, bError);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addInstruction(instruction);

		InstructionIf holder = instruction;
		CompileContext contextThis = new CompileContext(context, holder, elemIf);
		compileChildNodes(elemIf, contextThis);
	}
	/**
	 * terminate accepts yes or no; another value is an error unless forward-compatible, where
	 * bTerminate stays false. The message content is compiled into the instruction.
	 */
	private void compileMessage(ElementImpl elemMessage, CompileContext context)
		throws XSLTException
	{
		boolean bTerminate = false;

		for(int nAttr=0; nAttr<elemMessage.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemMessage.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("terminate") == true) {
				String strTerminate = attr.getValue();
				if(strTerminate.compareTo("yes") == 0)
					bTerminate = true;
				else if(strTerminate.compareTo("no") != 0) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 83, elemMessage, strTerminate);
				}
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}

		InstructionMessage instruction = new InstructionMessage(elemMessage, bTerminate);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addInstruction(instruction);

		InstructionMessage holder = instruction;
		CompileContext contextThis = new CompileContext(context, holder, elemMessage);
		compileChildNodes(elemMessage, contextThis);
	}
	/**
	 * Collects the counting attributes level, count, from and value, and the formatting ones,
	 * which are attribute value templates grouped into a StringFormat. level maps single to 1,
	 * which is also the default and the forward-compatible fallback, multiple to 2 and any to 3.
	 * count and from are patterns and value an expression, all allowed to reference variables;
	 * content is not allowed.
	 */
	private void compileNumber(ElementImpl elemNumber, CompileContext context)
		throws XSLTException
	{
		if(elemNumber.hasChildNodes() == true)
			throw new XSLTException((short) 147, elemNumber, "");

		BaseContext contextBase = new BaseContext(context, elemNumber);
		short level = 1;
		Pattern patternFrom = null;
		Pattern patternCount = null;
		Expr expr = null;
		AttributeValueTemplate avtFormat = null;
		AttributeValueTemplate avtLang = null;
		AttributeValueTemplate avtLetterValue = null;
		AttributeValueTemplate avtGroupingSeparator = null;
		AttributeValueTemplate avtGroupingSize = null;
		
		boolean bError = false;
		for(int nAttr=0; nAttr<elemNumber.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemNumber.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("level") == true) {
				String strLevel = attr.getValue();
				if(strLevel.compareTo("multiple") == 0)
					level = 2;
				else if(strLevel.compareTo("any") == 0)
					level = 3;
				else if(strLevel.compareTo("single") != 0) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 86, elemNumber, strLevel);
				}
			} else if(attr.isLocalName("count") == true) {
				String strCount = attr.getValue();
				try {
					patternCount = createPattern(strCount, contextBase, true);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 87, elemNumber, strCount, ep);
					bError = true;
				}
			} else if(attr.isLocalName("from") == true) {
				String strFrom = attr.getValue();
				try {
					Pattern pattern = createPattern(strFrom, contextBase, true);
					patternFrom = pattern;
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 88, elemNumber, strFrom, ep);
					bError = true;
				}
			} else if(attr.isLocalName("value") == true) {
				String strValue = attr.getValue();
				try {
					expr = createExpr(strValue, contextBase, true);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 89, elemNumber, strValue, ep);
					bError = true;
				}
			} else if(attr.isLocalName("format") == true) {
				try {
					avtFormat = createAttributeValueTemplate(attr, contextBase);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 148, elemNumber, attr.getValue(), ep);
					bError = true;
				}
			} else if(attr.isLocalName("lang") == true) {
				try {
					avtLang = createAttributeValueTemplate(attr, contextBase);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 149, elemNumber, attr.getValue(), ep);
					bError = true;
				}
			} else if(attr.isLocalName("letter-value") == true) {
				try {
					avtLetterValue = createAttributeValueTemplate(attr, contextBase);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 150, elemNumber, attr.getValue(), ep);
					bError = true;
				}
			} else if(attr.isLocalName("grouping-separator") == true) {
				try {
					avtGroupingSeparator = createAttributeValueTemplate(attr, contextBase);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 151, elemNumber, attr.getValue(), ep);
					bError = true;
				}
			} else if(attr.isLocalName("grouping-size") == true) {
				try {
					avtGroupingSize = createAttributeValueTemplate(attr, contextBase);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 152, elemNumber, attr.getValue(), ep);
					bError = true;
				}
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}

		// The five formatting templates, each null when its attribute is absent, are bundled with
		// the element into one StringFormat.
		StringFormat stringFormat = new StringFormat(elemNumber, avtFormat, avtLang, avtLetterValue, avtGroupingSeparator, avtGroupingSize);
		InstructionNumber instruction = new InstructionNumber(elemNumber, expr, level, patternCount, patternFrom, stringFormat, bError);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addInstruction(instruction);
	}
	/**
	 * Registered with addOtherwise on the holder of the enclosing context; its body is compiled
	 * into the instruction.
	 */
	private void compileOtherwise(ElementImpl elemOtherwise, CompileContext context)
		throws XSLTException
	{
		for(int nAttr=0; nAttr<elemOtherwise.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemOtherwise.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(context.isForwardCompatibleMode() == false)
				throw new XSLTException((short) 8, attr, "");
		}

		InstructionOtherwise instruction = new InstructionOtherwise(elemOtherwise);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addOtherwise(instruction);

		InstructionOtherwise holder = instruction;
		CompileContext contextThis = new CompileContext(context, holder, elemOtherwise);
		compileChildNodes(elemOtherwise, contextThis);
	}
	/**
	 * Compiles xsl:param both at top level, where the holder is the stylesheet's variable holder,
	 * and inside bodies. select is parsed with the CompileContext itself rather than a BaseContext
	 * built for this element. select and content are mutually exclusive, and a false return from
	 * setVariable is an error.
	 */
	private void compileParam(ElementImpl elemParam, CompileContext context)
		throws XSLTException
	{
		Name name = new Name();
		boolean bError = false;
		Expr expr = null;
		for(int nAttr=0; nAttr<elemParam.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemParam.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("name") == true) {
				String strName = attr.getValue();
				if(strName.length() == 0 || NameCharacter.validQName(strName) == false || elemParam.expandQName(strName, name, false) == false)
					throw new XSLTException((short) 153, elemParam, strName);
			} else if(attr.isLocalName("select") == true) {
				String strSelect = attr.getValue();
				try {
					expr = createExpr(strSelect, context, true);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 155, elemParam, strSelect, ep);
					bError = true;
				}
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}
		if(((String)name.second).length() == 0)
			throw new XSLTException((short) 154, elemParam, "");
		// select="1" together with text content throws; with neither, no expression and no
		// children are stored.
		if(expr != null && elemParam.hasChildNodes() == true)
			throw new XSLTException((short) 156, elemParam, "");

		InstructionParam instruction = new InstructionParam(elemParam, name, expr, bError);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addParam(instruction);

		InstructionParam holder = instruction;
		// The binding goes into the enclosing context, so later siblings compile with the name
		// bound; the children use a context created after it.
		if(context.setVariable(holder.getName()) == false)
			throw new XSLTException((short) 163, elemParam, elemParam.getAttribute("name"));

		CompileContext contextThis = new CompileContext(context, holder, elemParam);
		compileChildNodes(elemParam, contextThis);
	}
	/**
	 * xsl:processing-instruction needs a name attribute value template; its content is compiled
	 * into the instruction.
	 */
	private void compileProcessingInstruction(ElementImpl elemProcessingInstruction, CompileContext context)
		throws XSLTException
	{
		BaseContext contextBase = new BaseContext(context, elemProcessingInstruction);
		AttributeValueTemplate avtName = null;
		boolean bError = false;
		for(int nAttr=0; nAttr<elemProcessingInstruction.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemProcessingInstruction.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("name") == true) {
				try {
					avtName = createAttributeValueTemplate(attr, contextBase);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 38, elemProcessingInstruction, attr.getValue(), ep);
					bError = true;
				}
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}
		if(avtName == null)
			throw new XSLTException((short) 37, elemProcessingInstruction, "");

		InstructionProcessingInstruction instruction = new InstructionProcessingInstruction(elemProcessingInstruction, avtName, bError);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addInstruction(instruction);

		InstructionProcessingInstruction holder = instruction;
		CompileContext contextThis = new CompileContext(context, holder, elemProcessingInstruction);
		compileChildNodes(elemProcessingInstruction, contextThis);
	}
	/**
	 * xsl:sort has no content. select, lang, data-type, order and case-order are all optional and
	 * stored as given, with select possibly null. It registers through addSort on the enclosing
	 * holder.
	 */
	private void compileSort(ElementImpl elemSort, CompileContext context)
		throws XSLTException
	{
		if(elemSort.hasChildNodes() == true)
			throw new XSLTException((short) 136, elemSort, "");

		BaseContext contextBase = new BaseContext(context, elemSort);
		Expr expr = null;
		AttributeValueTemplate avtLang = null;
		AttributeValueTemplate avtDataType = null;
		AttributeValueTemplate avtOrder = null;
		AttributeValueTemplate avtCaseOrder = null;
		boolean bError = false;
		for(int nAttr=0; nAttr<elemSort.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemSort.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("select") == true) {
				String strSelect = attr.getValue();
				try {
					expr = createExpr(strSelect, contextBase, true);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 74, elemSort, strSelect, ep);
					bError = true;
				}
			} else if(attr.isLocalName("lang") == true) {
				try {
					avtLang = createAttributeValueTemplate(attr, contextBase);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 76, elemSort, attr.getValue(), ep);
					bError = true;
				}
			} else if(attr.isLocalName("data-type") == true) {
				try {
					avtDataType = createAttributeValueTemplate(attr, contextBase);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 77, elemSort, attr.getValue(), ep);
					bError = true;
				}
			} else if(attr.isLocalName("order") == true) {
				try {
					avtOrder = createAttributeValueTemplate(attr, contextBase);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 78, elemSort, attr.getValue(), ep);
					bError = true;
				}
			} else if(attr.isLocalName("case-order") == true) {
				try {
					avtCaseOrder = createAttributeValueTemplate(attr, contextBase);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 79, elemSort, attr.getValue(), ep);
					bError = true;
				}
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}

		InstructionSort instruction = new InstructionSort(elemSort, expr, avtLang, avtDataType, avtOrder, avtCaseOrder, bError);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addSort(instruction);
	}
	/**
	 * disable-output-escaping accepts yes or no; the text children are then compiled into the
	 * instruction as literal text.
	 */
	private void compileText(ElementImpl elemText, CompileContext context)
		throws XSLTException
	{
		boolean bDisableOutputEscaping = false;

		for(int nAttr=0; nAttr<elemText.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemText.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("disable-output-escaping") == true) {
				String strValue = attr.getValue();
				if(strValue.compareTo("yes") == 0)
					bDisableOutputEscaping = true;
				else if(strValue.compareTo("no") != 0) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 134, attr, strValue);
				}
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}

		InstructionText instruction = new InstructionText(elemText, bDisableOutputEscaping);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addInstruction(instruction);

		InstructionText holder = instruction;
		CompileContext contextThis = new CompileContext(context, holder, elemText);
		compileChildNodes(elemText, contextThis);
	}
	/**
	 * Required select plus optional disable-output-escaping; content is not allowed.
	 */
	private void compileValueOf(ElementImpl elemValueOf, CompileContext context)
		throws XSLTException
	{
		if(elemValueOf.hasChildNodes() == true)
			throw new XSLTException((short) 35, elemValueOf, "");

		BaseContext contextBase = new BaseContext(context, elemValueOf);
		Expr expr = null;
		boolean bDisableOutputEscaping = false;
		boolean bError = false;
		for(int nAttr=0; nAttr<elemValueOf.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemValueOf.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("select") == true) {
				String strSelect = attr.getValue();
				try {
					expr = createExpr(strSelect, contextBase, true);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 33, elemValueOf, strSelect, ep);
					bError = true;
				}
			} else if(attr.isLocalName("disable-output-escaping") == true) {
				String strValue = attr.getValue();
				if(strValue.compareTo("yes") == 0)
					bDisableOutputEscaping = true;
				else if(strValue.compareTo("no") != 0) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 137, attr, strValue);
				}
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}
		if(expr == null && bError == false)
			throw new XSLTException((short) 34, elemValueOf, "");

		InstructionValueOf instruction = new InstructionValueOf(elemValueOf, expr, bDisableOutputEscaping, bError);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addInstruction(instruction);
	}
	/**
	 * Compiles xsl:variable at top level or in a body; select and content are mutually exclusive.
	 * After the instruction is added, setVariable records the name in the enclosing context for
	 * later siblings, and the children compile under a context created afterwards.
	 */
	private void compileVariable(ElementImpl elemVariable, CompileContext context)
		throws XSLTException
	{
		BaseContext contextBase = new BaseContext(context, elemVariable);
		Name name = new Name();
		Expr expr = null;
		boolean bError = false;
		for(int nAttr=0; nAttr<elemVariable.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemVariable.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("name") == true) {
				String strName = attr.getValue();
				if(strName.length() == 0 || NameCharacter.validQName(strName) == false || elemVariable.expandQName(strName, name, false) == false)
					throw new XSLTException((short) 68, elemVariable, strName);
			} else if(attr.isLocalName("select") == true) {
				String strSelect = attr.getValue();
				try {
					expr = createExpr(strSelect, contextBase, true);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 70, elemVariable, strSelect, ep);
					bError = true;
				}
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}
		if(((String)name.second).length() == 0)
			throw new XSLTException((short) 69, elemVariable, "");
		if(expr != null && elemVariable.hasChildNodes() == true)
			throw new XSLTException((short) 71, elemVariable, "");

		InstructionVariable instruction = new InstructionVariable(elemVariable, name, expr, bError);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addInstruction(instruction);

		if(context.setVariable(instruction.getName()) == false)
			throw new XSLTException((short) 72, elemVariable, elemVariable.getAttribute("name"));

		InstructionVariableBase holder = instruction;
		CompileContext contextThis = new CompileContext(context, holder, elemVariable);
		compileChildNodes(elemVariable, contextThis);
	}
	/**
	 * xsl:when requires test and registers through addWhen on the enclosing holder; its body is
	 * compiled into the instruction.
	 */
	private void compileWhen(ElementImpl elemWhen, CompileContext context)
		throws XSLTException
	{
		BaseContext contextBase = new BaseContext(context, elemWhen);
		Expr expr = null;
		boolean bError = false;
		for(int nAttr=0; nAttr<elemWhen.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemWhen.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("test") == true) {
				String strTest = attr.getValue();
				try {
					expr = createExpr(strTest, contextBase, true);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 58, elemWhen, strTest, ep);
					bError = true;
				}
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}
		// expr stays null both when test is absent and when it failed to parse in
		// forward-compatible mode; either case throws here.
		if(expr == null)
			throw new XSLTException((short) 59, elemWhen, "");

		InstructionWhen instruction = new InstructionWhen(elemWhen, expr, bError);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addWhen(instruction);

		InstructionWhen holder = instruction;
		CompileContext contextThis = new CompileContext(context, holder, elemWhen);
		compileChildNodes(elemWhen, contextThis);
	}
	/**
	 * xsl:with-param needs a name and takes either select or content, not both. It registers
	 * through addWithParam, and its content is compiled into it.
	 */
	private void compileWithParam(ElementImpl elemWithParam, CompileContext context)
		throws XSLTException
	{
		BaseContext contextBase = new BaseContext(context, elemWithParam);
		Name name = new Name();
		Expr expr = null;
		boolean bError = false;
		for(int nAttr=0; nAttr<elemWithParam.getAttributeCount(); nAttr++) {
			AttrImpl attr = (AttrImpl)elemWithParam.getAttributeNode(nAttr);
			if(attr.isNamespace() == true || attr.isNamespaceURI(null) == false)
				continue;

			if(attr.isLocalName("name") == true) {
				String strName = attr.getValue();
				if(strName.length() == 0 || NameCharacter.validQName(strName) == false || elemWithParam.expandQName(strName, name, false) == false)
					throw new XSLTException((short) 158, elemWithParam, strName);
			} else if(attr.isLocalName("select") == true) {
				String strSelect = attr.getValue();
				try {
					expr = createExpr(strSelect, contextBase, true);
				}
				catch(XPathException ep) {
					if(context.isForwardCompatibleMode() == false)
						throw new XSLTException((short) 160, elemWithParam, strSelect, ep);
					bError = true;
				}
			} else if(context.isForwardCompatibleMode() == false) {
				throw new XSLTException((short) 8, attr, "");
			}
		}
		if(((String)name.second).length() == 0)
			throw new XSLTException((short) 159, elemWithParam, "");
		if(expr != null && elemWithParam.hasChildNodes() == true)
			throw new XSLTException((short) 161, elemWithParam, "");

		InstructionWithParam instruction = new InstructionWithParam(elemWithParam, name, expr, bError);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addWithParam(instruction);

		InstructionWithParam holder = instruction;
		CompileContext contextThis = new CompileContext(context, holder, elemWithParam);
		compileChildNodes(elemWithParam, contextThis);
	}
	/**
	 * Keeps an unrecognized XSLT element as InstructionUnknown and compiles its children into it,
	 * so any xsl:fallback inside is registered on it through addFallback.
	 */
	private void compileUnknown(ElementImpl elemUnknown, CompileContext context)
		throws XSLTException
	{
		InstructionUnknown instruction = new InstructionUnknown(elemUnknown);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addInstruction(instruction);

		InstructionUnknown holder = instruction;
		CompileContext contextThis = new CompileContext(context, holder, elemUnknown);
		compileChildNodes(elemUnknown, contextThis);
	}
	/**
	 * Compiles an element outside the XSLT namespace. A copied context takes any xsl:version,
	 * xsl:extension-element-prefixes and xsl:exclude-result-prefixes on the element, so they apply
	 * only to it and its descendants. In an extension namespace it becomes the provider's
	 * instruction or an InstructionUnknownExtensionElement. Otherwise it becomes an
	 * InstructionLiteralElement with aliased names, attribute templates, resolved attribute sets
	 * and the namespace declarations to copy.
	 */
	private void compileLiteralElement(ElementImpl elem, CompileContext context)
		throws XSLTException
	{
		//Literal Result Element
		CompileContext contextThis = new CompileContext(context);
		// extension-element-prefixes is applied first, so the extension test below already counts
		// prefixes declared on this element.
		AttrImpl attrExtensionElementPrefixes = (AttrImpl)elem.getAttributeNodeNS("http://www.w3.org/1999/XSL/Transform", "extension-element-prefixes");
		if(attrExtensionElementPrefixes != null)
			contextThis.setExtensionElementPrefixes(attrExtensionElementPrefixes);
		AttrImpl attrVersion = (AttrImpl)elem.getAttributeNodeNS("http://www.w3.org/1999/XSL/Transform", "version");
		if(attrVersion != null)
			contextThis.setVersion(attrVersion);
		AttrImpl attrExcludeResultPrefixes = (AttrImpl)elem.getAttributeNodeNS("http://www.w3.org/1999/XSL/Transform", "exclude-result-prefixes");
		if(attrExcludeResultPrefixes != null)
			contextThis.setExcludeResultPrefixes(attrExcludeResultPrefixes);
		
		if(contextThis.isExtensionElementNamespaceURI(elem.getNamespaceURIBuffer()) == true)
		{
			Instruction instruction = null;
			InstructionExtensionElementProvider provider = getInstructionExtensionElementProvider();
			InstructionExtensionElement instructionEE = null;
			// With no provider, or one returning null, the element becomes an
			// InstructionUnknownExtensionElement.
			if(provider != null)
				instructionEE = provider.getInstruction(elem);
			instruction = instructionEE;

			InstructionUnknownExtensionElement instructionUnknown = null;
			if(instructionEE == null)
			{
				InstructionUnknownExtensionElement unknown = new InstructionUnknownExtensionElement(elem);
				instructionUnknown = unknown;
				instruction = instructionUnknown;
			}
			
			if(context.getEventConnector() != null)
				instruction.setEventConnector(context.getEventConnector());
			contextThis.getInstructionHolder().addInstruction(instruction);

			InstructionHolder holder = null;
			if(instructionEE != null)
				holder = instructionEE;
			else holder = instructionUnknown;
			CompileContext contextThis2 = new CompileContext(contextThis, holder, elem);
			compileChildNodes(elem, contextThis2);
		}
		else {
			TreeSet<String> setAliasedPrefix = new TreeSet<String>();
			// first is the namespace URI, null when the element has none; second is the qualified
			// node name, prefix included.
			Name name = new Name(elem.getNamespaceURI(), elem.getNodeName());
			if(name.first != null) {	//apply namespace alias
				String strResultURI = contextThis.getAliasedNamespaceURI((String)name.first);
				// An alias changes only the URI. If prefix axsl is aliased, axsl:stylesheet keeps
				// that qualified name but gets the result URI, and axsl is recorded so its
				// declaration is not copied below.
				if(strResultURI.equals((String)name.first) == false) {
					name.first = strResultURI;
					setAliasedPrefix.add(elem.getPrefix());
				}
			}
			BaseContext contextBase = new BaseContext(context, elem);
			ArrayList<Pair> listAttribute = new ArrayList<Pair>();
			ArrayList<AttributeSet> listAttributeSet = new ArrayList<AttributeSet>();
			boolean bError = false;
			for(int nAttr=0; nAttr<elem.getAttributeCount(); nAttr++){
				AttrImpl attr = (AttrImpl)elem.getAttributeNode(nAttr);
				// Namespace declarations are handled by the namespace loop below, not as
				// attributes.
				if(attr.isNamespace() == true)
					continue;
					
				// XSLT-namespace attributes are directives and are never output; only
				// use-attribute-sets yields anything here.
				if(attr.isNamespaceURI("http://www.w3.org/1999/XSL/Transform") == true) {
					if(attr.isLocalName("use-attribute-sets") == true) {
						ArrayList<String> v = new ArrayList<String>();
						GlobalFunctions.expandWhitespaceSeparatedList(attr.getValue(), v);
						for(int it=0; it<v.size(); it++) {
							Name nm = new Name();
							if(NameCharacter.validQName(v.get(it)) == false || attr.expandQName(v.get(it), nm, false) == false)
								throw new XSLTException((short) 82, attr, v.get(it));
							if(getAttributeSet(nm, listAttributeSet) == false)
								throw new XSLTException((short) 82, attr, v.get(it));
						}
					} else if(attr.isLocalName("version") == true || attr.isLocalName("exclude-result-prefixes") == true || attr.isLocalName("extension-element-prefixes") == true) {
					} else if(contextThis.isForwardCompatibleMode() == false) {
						throw new XSLTException((short) 8, attr, "");
					}
				} else {
					// Other attributes become output attributes. A namespaced one is aliased like
					// the element name, and every value is parsed as an attribute value template,
					// e.g. href="{$base}/x".
					Name nm = new Name(attr.getNamespaceURI(), attr.getNodeName());
					if(nm.first != null) {	//apply namespace alias
						String strResultURI = contextThis.getAliasedNamespaceURI((String)nm.first);
						if(strResultURI.equals((String)nm.first) == false) {
							nm.first = strResultURI;
							setAliasedPrefix.add(attr.getPrefix());
						}
					}
					try {
						AttributeValueTemplate avt = createAttributeValueTemplate(attr, contextBase);
						listAttribute.add(new Pair(nm, avt));
					}
					catch(XPathException ep) {
						// In forward-compatible mode a bad template drops only that attribute and
						// marks the instruction with bError.
						if(context.isForwardCompatibleMode() == false)
							throw new XSLTException((short) 9, elem, attr.getNodeValue(), ep);
						bError = true;
					}
				}
			}

			ArrayList<Name> listNamespaceDecl = new ArrayList<Name>();
			// Copies the element's namespace nodes except those excluded by
			// exclude-result-prefixes, those whose prefix was replaced by an alias, and the XSLT
			// namespace.
			for(int nNS=0; nNS<elem.getNamespaceCount(); nNS++)
			{
				Namespace pNS = elem.getNamespaceNode(nNS);
				if(contextThis.isExcludeResultNamespaceURI(pNS.getURIBuffer()))
					continue;
				if(setAliasedPrefix.contains(pNS.getPrefix()))
					continue;
				//the XSLT namespace is never copied to the result
				if(pNS.getURI().compareTo("http://www.w3.org/1999/XSL/Transform") != 0)
					listNamespaceDecl.add(new Name(pNS.getPrefix(), pNS.getURI()));
			}

			InstructionLiteralElement instruction = new InstructionLiteralElement(elem, name, listAttribute, listNamespaceDecl, listAttributeSet, contextThis.isForwardCompatibleMode(), bError);
			if(context.getEventConnector() != null)
				instruction.setEventConnector(context.getEventConnector());
			contextThis.getInstructionHolder().addInstruction(instruction);

			InstructionLiteralElement holder = instruction;
			// The children compile under contextThis, so this element's version and prefix
			// settings carry down to its descendants.
			CompileContext contextThis2 = new CompileContext(contextThis, holder, elem);
			compileChildNodes(elem, contextThis2);
		}
	}
	/**
	 * Text nodes in a body are added through addLiteralText rather than addInstruction.
	 */
	private void compileLiteralText(Text text, CompileContext context)
		throws XSLTException
	{
 		InstructionLiteralText instruction = new InstructionLiteralText(text);
		if(context.getEventConnector() != null)
			instruction.setEventConnector(context.getEventConnector());
		context.getInstructionHolder().addLiteralText(instruction);
	}

	/**
	 * Parses an XSLT pattern with functions and namespaces taken from context. When
	 * bPermitVariableReference is false, null is passed instead of the variable binding provider,
	 * which keeps variables out of template and key match patterns.
	 */
	public Pattern createPattern(String strPattern, BaseContext context, boolean bPermitVariableReference)
		throws XPathException
	{
		CreatorFunctionProvider fp = new CreatorFunctionProvider(context);
		CreatorVariableBindingProvider vbp = new CreatorVariableBindingProvider(context);
		com.pelvonia.ipex.xpath.Creator creator = new com.pelvonia.ipex.xpath.Creator();
		return creator.createPattern(strPattern, bPermitVariableReference ? vbp : null, context.getNamespaceProvider(), fp);
	}
	/**
	 * Wraps context in function and variable providers and delegates to the four-argument
	 * overload; every call makes a new XPath Creator.
	 */
	public Expr createExpr(String strExpr, BaseContext context, boolean bPermitVariableReference)
		throws XPathException
	{
		CreatorFunctionProvider fp = new CreatorFunctionProvider(context);
		CreatorVariableBindingProvider vbp = new CreatorVariableBindingProvider(context);
		return createExpr(strExpr, vbp, context.getNamespaceProvider(), fp);
	}
	public Expr createExpr(String strExpr, VariableBindingProvider variableBindingProvider, NamespaceProvider namespaceProvider, FunctionProvider functionProvider)
		throws XPathException
	{
		com.pelvonia.ipex.xpath.Creator creator = new com.pelvonia.ipex.xpath.Creator();
		return creator.createExpr(strExpr, variableBindingProvider, namespaceProvider, functionProvider);
	}
	/**
	 * Used for strip-space and preserve-space names: the scanner parses the text as one location
	 * step with the context's namespaces, and a nonzero parse result becomes an XPathException.
	 */
	public Step createStep(String strStep, BaseContext context)
		throws XPathException
	{
		xpath_scan scan = new xpath_scan(strStep, context.getNamespaceProvider());
		if(scan.parse() != 0)
			throw new XPathException((short) 7);
		return scan.getResultStep();
	}
	/**
	 * Builds the same providers as createExpr and passes the whole attribute node on to a new
	 * AttributeValueTemplateCreator.
	 */
	public AttributeValueTemplate createAttributeValueTemplate(AttrImpl attr, BaseContext context)
		throws XSLTException, XPathException
	{
		CreatorFunctionProvider fp = new CreatorFunctionProvider(context);
		CreatorVariableBindingProvider vbp = new CreatorVariableBindingProvider(context);
		return createAttributeValueTemplate(attr, vbp, context.getNamespaceProvider(), fp);
	}
	public AttributeValueTemplate createAttributeValueTemplate(AttrImpl attr, VariableBindingProvider variableBindingProvider, NamespaceProvider namespaceProvider, FunctionProvider functionProvider)
		throws XSLTException, XPathException
	{
		AttributeValueTemplateCreator c = new AttributeValueTemplateCreator();
		return c.create(attr, variableBindingProvider, namespaceProvider, functionProvider);
	}
	/**
	 * Valid only after createProcessor has set _stylesheet; it asks the root stylesheet for the
	 * name.
	 */
	public Template getNamedTemplate(Name name)
	{
		return _stylesheet.getNamedTemplate(name);
	}
	public boolean getAttributeSet(Name name, ArrayList<AttributeSet> vecAttributeSet)
	{
		return _stylesheet.getAttributeSet(name, vecAttributeSet);
	}
	/**
	 * Linear search, by Name.equals, of the top-level variables and params of every processed
	 * document. With $a and $b queued, looking up b breaks at index 1 and returns true; looking up
	 * c runs to index 2, equal to the size, and returns false.
	 */
	public boolean isVariableAvailable(Name name)
	{
		int it = 0;
		for(; it!=_listVariable.size(); it++)
		{
			if(((Variable)_listVariable.get(it).first).getName().equals(name))
				break;
		}
		return (it != _listVariable.size());
	}

	/**
	 * Called for an XSLT-namespace element that the current dispatcher does not accept. A name in
	 * the list below is one this class handles somewhere, so here it is misplaced (xsl:value-of at
	 * top level, xsl:template inside a body) and gets one error code; any other name gets another.
	 * Both errors are suppressed in forward-compatible mode, leaving the caller to skip or keep
	 * the element.
	 */
	public void handleInvalidXsltElement(ElementImpl elem, BaseContext context){
		String strLocalName = elem.getLocalName();
		if(strLocalName.compareTo("stylesheet") != 0
			&& strLocalName.compareTo("transform") != 0
			&& strLocalName.compareTo("import") != 0
			&& strLocalName.compareTo("include") != 0
			&& strLocalName.compareTo("strip-space") != 0
			&& strLocalName.compareTo("preserve-space") != 0
			&& strLocalName.compareTo("output") != 0
			&& strLocalName.compareTo("key") != 0
			&& strLocalName.compareTo("decimal-format") != 0
			&& strLocalName.compareTo("namespace-alias") != 0
			&& strLocalName.compareTo("template") != 0
			&& strLocalName.compareTo("value-of") != 0
			&& strLocalName.compareTo("copy-of") != 0
			&& strLocalName.compareTo("number") != 0
			&& strLocalName.compareTo("apply-templates") != 0
			&& strLocalName.compareTo("apply-imports") != 0
			&& strLocalName.compareTo("for-each") != 0
			&& strLocalName.compareTo("sort") != 0
			&& strLocalName.compareTo("if") != 0
			&& strLocalName.compareTo("choose") != 0
			&& strLocalName.compareTo("when") != 0
			&& strLocalName.compareTo("otherwise") != 0
			&& strLocalName.compareTo("attribute-set") != 0
			&& strLocalName.compareTo("call-template") != 0
			&& strLocalName.compareTo("with-param") != 0
			&& strLocalName.compareTo("variable") != 0
			&& strLocalName.compareTo("param") != 0
			&& strLocalName.compareTo("text") != 0
			&& strLocalName.compareTo("processing-instruction") != 0
			&& strLocalName.compareTo("element") != 0
			&& strLocalName.compareTo("attribute") != 0
			&& strLocalName.compareTo("comment") != 0
			&& strLocalName.compareTo("copy") != 0
			&& strLocalName.compareTo("message") != 0
			&& strLocalName.compareTo("fallback") != 0
		)
		{
			if(context.isForwardCompatibleMode() == false)
				throw new XSLTException((short) 7, elem, elem.getNodeName());
		} else {
			if(context.isForwardCompatibleMode() == false)
				throw new XSLTException((short) 5, elem, elem.getNodeName());
		}
	}
}
