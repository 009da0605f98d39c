/*
 * Builds a flow from a template through a wizard dialog. The user picks an OpenAPI file, a path,
 * an HTTP method and request and response content types, and the generated flow XML is then edited
 * to match. When each page is left, the listener reads the options for the following step, either
 * from the REST sender or from elements cached earlier. It stores them as newline-joined lists in
 * the shared info map, and pages whose list is absent are skipped. Once the dialog is affirmed,
 * processWizard collects the chosen values, asks the sender for schemas, appends parameters and
 * stream definitions to the HTTP components and parses the result into a Project.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectParser;
import com.pelvonia.asteria.flowbuilder2.flow.creator.PageItem;
import com.pelvonia.asteria.flowbuilder2.flow.creator.PreparablePage;
import com.pelvonia.asteria.flowbuilder2.flow.creator.ReplaceItem;
import com.pelvonia.asteria.flowbuilder2.flow.creator.TemplateFlowCreator;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.component.network.restplugin.OpenApiUtil;
import com.pelvonia.asteria.flowlibrary2.component.network.restplugin.RestContext;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageList;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.AbstractWizardPage;
import com.jidesoft.wizard.WizardDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OpenApiFlowCreator extends TemplateFlowCreator {

	// OpenAPI file selection
	private final static String KEYWORD_INIT_PAGE = "init";
	// path
	private final static String KEYWORD_PATH_PAGE = "pathpage";
	// method
	private final static String KEYWORD_METHOD_PAGE = "methodpage";
	// request content type
	private final static String KEYWORD_REQUESTCONTENT_PAGE = "requestcontentpage";
	// response content type
	private final static String KEYWORD_RESPONSECONTEN_PAGE = "responsecontentpage";

	/**
	 * Keys under which option lists are put into _infoMap; the listener skips the matching page
	 * whenever its key is absent.
	 */
	private final static String KEYWORD_PATH_LIST = "pathlist";
	private final static String KEYWORD_METHOD_LIST = "methodlist";
	private final static String KEYWORD_REQUESTCONTENT_LIST = "requestContentList";
	private final static String KEYWORD_RESPONSECONTENT_LIST = "responseContentList";
	/**
	 * Keywords looked up in each page's ReplaceItem to read what the user entered.
	 */
	private final static String KEYWORD_FILEPATH = "filepath";
	private final static String KEYWORD_PATH = "path";
	private final static String KEYWORD_METHOD = "method";
	private final static String KEYWORD_REQUESTCONTENT = "requestcontent";
	private final static String KEYWORD_RESPONSECONTENT = "responsecontent";

	/**
	 * Supplies the sender that loads the OpenAPI options document and the schema document.
	 */
	private RestContext _restContext = new RestContext();

	// Variables related to wizard & OAS creation
	private PageList _model = null;
	/**
	 * Maps option names to their elements: path entries are used by setHttpMethodList and method
	 * entries by setContentTypeList.
	 */
	private Map<String, Element> _pathOptionsMap = new HashMap<>();
	private Map<String, Element> _methodOptionsMap = new HashMap<>();
	/**
	 * Replaced in createInfoMap by the base class map, so lists added during the wizard end up in
	 * the same map returned to the caller.
	 */
	private Map<String, String> _infoMap = new HashMap<>();
	/**
	 * Filled by readSelectedValues only after the dialog closes, then passed unchanged to
	 * getOpenApiSchemas.
	 */
	private String _filePath;
	private String _selectedPath;
	private String _selectedMethod;
	private String _selectedRequestType;
	private String _selectedResponseType;

	/**
	 * Returns null when the dialog is not affirmed; otherwise the flow file is read as UTF-8 and
	 * patched in memory, and the file itself is not rewritten. The project path is normalised to
	 * forward slashes, so a path like C:\a\b.xml is passed as C:/a/b.xml.
	 */
	protected Project processWizard(File flowFile, RootContext rootContext, ReplaceItem infoItem) throws Exception {
		boolean dialogAffirmed = callWizardDialog(rootContext, infoItem);
		if (!dialogAffirmed) {
			return null;
		}
		// Read the created flow file
		String xml = new String(FileUtil.readFile(flowFile), "utf-8");

		Document doc = DOMUtil.newInstance().parse(new StringReader(xml));

		// Setting details after flow creation
		setOASDetails(doc);

		// returns parsed project with the modifications
		return new ProjectParser().parse(doc, flowFile.getCanonicalPath().replace('\\', '/'));
	}

	@Override
	protected Map<String, String> createInfoMap(RootContext rc, Project project, String flowname) {
		// Keeping the returned map lets the wizard listener put option lists into it and test for
		// them later.
		_infoMap = super.createInfoMap(rc, project, flowname);
		return _infoMap;
	}

	private boolean callWizardDialog(RootContext rc, ReplaceItem infoItem) throws Exception {
		final WizardDialog dlg = new WizardDialog(Application.getInstance().getMainFrame(), getDisplayName());
		// Hiding instead of disposing on close keeps the dialog result readable after setVisible
		// returns; dispose happens in the finally block.
		dlg.setDefaultCloseOperation(WizardDialog.HIDE_ON_CLOSE);
		dlg.setDefaultGraphic(IconConstants.getWizardLogo().getImage());

		try {
			// prepare page model
			_model = new PageList();
			PageListener listener = new PageListener() {
				public void pageEventFired(PageEvent e) {
					// For event id 7099, a PreparablePage is given the items of all pages before
					// it; for the page at index 3, that is items 0 to 2.
					if (e.getID() == 7099) {
						if (dlg.getCurrentPage() instanceof PreparablePage) {
							PreparablePage page = (PreparablePage) dlg.getCurrentPage();
							page.prepare(infoItem, _pageList.subList(0, _model.getIndexOf(page)));
						}
					} else {
						// For event id 7101, the keyword of the current page decides which option
						// lists are rebuilt before the next page is chosen.
						if (e.getID() == 7101) {
							int currentIndex = _model.getIndexOf(dlg.getCurrentPage());
							PageItem currentItem = _pageList.get(currentIndex);
							String currentKeyword = currentItem.getKeyword();
							if (currentKeyword != null) {
								try {
									if (currentKeyword.equalsIgnoreCase(KEYWORD_INIT_PAGE)) {
										readAndSetOpenApiProperties(currentItem);
									} else if (currentKeyword.equalsIgnoreCase(KEYWORD_PATH_PAGE)) {
										setHttpMethodList(currentItem);
									} else if (currentKeyword.equalsIgnoreCase(KEYWORD_METHOD_PAGE)) {
										setContentTypeList(currentItem);
									}
								} catch (IOException ex) {
									ex.printStackTrace();
								}
							}
							// Skip following pages whose option lists are not available
							int nextIndex = currentIndex + 1;
							// The scan stops before the last page, so the last page is never
							// skipped. It also stops at the first page with a null keyword or with
							// an available list. Example: with six pages, leaving page 0 after a
							// file without paths skips pages 1 to 4 (all lists were cleared), so
							// nextIndex becomes 5.
							for (int index = currentIndex + 1; index < _pageList.size() - 1; index++) {
								PageItem nextItem = _pageList.get(index);
								String nextKeyword = nextItem.getKeyword();
								if (nextKeyword == null) {
									break;
								}
								if (nextKeyword.equalsIgnoreCase(KEYWORD_PATH_PAGE)
										&& !_infoMap.containsKey(KEYWORD_PATH_LIST)) {
									nextIndex = nextIndex + 1;
								} else if (nextKeyword.equalsIgnoreCase(KEYWORD_METHOD_PAGE)
										&& !_infoMap.containsKey(KEYWORD_METHOD_LIST)) {
									nextIndex = nextIndex + 1;
								} else if (nextKeyword.equalsIgnoreCase(KEYWORD_REQUESTCONTENT_PAGE)
										&& !_infoMap.containsKey(KEYWORD_REQUESTCONTENT_LIST)) {
									nextIndex = nextIndex + 1;
								} else if (nextKeyword.equalsIgnoreCase(KEYWORD_RESPONSECONTEN_PAGE)
										&& !_infoMap.containsKey(KEYWORD_RESPONSECONTENT_LIST)) {
									nextIndex = nextIndex + 1;
								} else {
									break;
								}
							}
							// The default next page is overridden only when at least one page was
							// skipped.
							if (nextIndex > currentIndex + 1) {
								dlg.setNextPage(_model.getPage(nextIndex));
							}
						}
					}
				}
			};

			// add pages to dialog
			for (int i = 0; i < _pageList.size(); i++) {
				PageItem item = _pageList.get(i);
				// Flags tell each page whether it is first or last, which the page creator can
				// use.
				AbstractWizardPage page = item.createPage(rc, i == 0, i == _pageList.size() - 1);
				page.addPageListener(listener);
				_model.append(page);
			}

			// set model to dialog
			dlg.setPageList(_model);
			dlg.pack();
			dlg.setResizable(true);
			dlg.setLocationRelativeTo(null);
			dlg.setVisible(true);

			// return dialog result
			if (dlg.getDialogResult() == 0) {
				return true;
			} else {
				return false;
			}
		} finally {
			dlg.dispose();
		}
	}

	/**
	 * Clears every list that depends on the file first, so a changed file leaves no stale choices.
	 * Only the first top-level "paths" element of the options document is used; the method returns
	 * right after handling it. A blank file path loads nothing.
	 */
	private void readAndSetOpenApiProperties(PageItem currentItem) throws IOException {
		String filePath = null;
		// Resetting previous data if user changes the OA file path
		_pathOptionsMap.clear();
		_infoMap.remove(KEYWORD_PATH_LIST);
		_infoMap.remove(KEYWORD_METHOD_LIST);
		_infoMap.remove(KEYWORD_REQUESTCONTENT_LIST);
		_infoMap.remove(KEYWORD_RESPONSECONTENT_LIST);

		Object value = currentItem.getValue();
		if (value != null && value instanceof ReplaceItem) {
			ReplaceItem replaceItem = (ReplaceItem) value;

			Object val = replaceItem.get(KEYWORD_FILEPATH);
			if (!StringUtil.isEmpty((String) val)) {
				filePath = val.toString();
			}
		}

		if (filePath != null) {
			Document optionsDoc = _restContext.getSender().getOpenApiOptions(filePath);
			for (Node node = optionsDoc.getDocumentElement().getFirstChild(); node != null; node = node
					.getNextSibling()) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element el = (Element) node;
					if (el.getLocalName().equals("paths")) {
						_pathOptionsMap = OpenApiUtil.getOptionsMap(el, "path", true);
						if (!_pathOptionsMap.isEmpty()) {
							// The isEmpty check is required because getOptionsList reads the first
							// key without checking hasNext.
							_infoMap.put(KEYWORD_PATH_LIST, getOptionsList(_pathOptionsMap.keySet().iterator()));
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the method list and clears both content lists, because they derive from the chosen
	 * method. Nothing is loaded if no path was entered or no paths were read.
	 */
	private void setHttpMethodList(PageItem currentItem) throws IOException {
		String selectedPath = null;
		_methodOptionsMap.clear();
		_infoMap.remove(KEYWORD_METHOD_LIST);
		_infoMap.remove(KEYWORD_REQUESTCONTENT_LIST);
		_infoMap.remove(KEYWORD_RESPONSECONTENT_LIST);

		Object value = currentItem.getValue();
		if (value != null && value instanceof ReplaceItem) {
			ReplaceItem replaceItem = (ReplaceItem) value;

			Object val = replaceItem.get(KEYWORD_PATH);
			if (!StringUtil.isEmpty((String) val)) {
				selectedPath = val.toString();
			}
		}
		if (selectedPath != null && !_pathOptionsMap.isEmpty()) {
			// The element cached for the chosen path supplies the httpMethod options.
			Element pathElement = _pathOptionsMap.get(selectedPath);

			_methodOptionsMap = OpenApiUtil.getOptionsMap(pathElement, "httpMethod", true);
			if (!_methodOptionsMap.isEmpty()) {
				_infoMap.put(KEYWORD_METHOD_LIST, getOptionsList(_methodOptionsMap.keySet().iterator()));
			}
		}
	}

	/**
	 * Both content lists come from the same method element but are published independently, so
	 * either page can be skipped on its own.
	 */
	private void setContentTypeList(PageItem currentItem) throws IOException {
		String selectedMethod = null;
		_infoMap.remove(KEYWORD_REQUESTCONTENT_LIST);
		_infoMap.remove(KEYWORD_RESPONSECONTENT_LIST);

		Object value = currentItem.getValue();
		if (value != null && value instanceof ReplaceItem) {
			ReplaceItem replaceItem = (ReplaceItem) value;

			Object val = replaceItem.get(KEYWORD_METHOD);
			if (!StringUtil.isEmpty((String) val)) {
				selectedMethod = val.toString();
			}
		}
		if (selectedMethod != null && !_methodOptionsMap.isEmpty()) {
			Element methodElement = _methodOptionsMap.get(selectedMethod);
			Map<String, Element> bodyContentOptions = OpenApiUtil.getOptionsMap(methodElement,
					"bodyContentType", false);
			if (!bodyContentOptions.isEmpty()) {
				_infoMap.put(KEYWORD_REQUESTCONTENT_LIST, getOptionsList(bodyContentOptions.keySet().iterator()));
			}

			Map<String, Element> resContentOptions = OpenApiUtil.getOptionsMap(methodElement,
					"resContentType", false);
			if (!resContentOptions.isEmpty()) {
				_infoMap.put(KEYWORD_RESPONSECONTENT_LIST, getOptionsList(resContentOptions.keySet().iterator()));
			}
		}
	}

	/**
	 * Joins the options with the platform line separator; keys "/a" and "/b" become "/a", a
	 * newline, then "/b". The iterator must have at least one element, since next is called before
	 * any hasNext check.
	 */
	private String getOptionsList(Iterator<String> optionsIter) throws IOException {
		StringWriter writer = new StringWriter();
		BufferedWriter out = new BufferedWriter(writer);
		out.append(optionsIter.next());
		while (optionsIter.hasNext()) {
			out.newLine();
			out.append(optionsIter.next());
		}
		out.flush();
		return writer.toString();
	}

	/**
	 * Applies the schemas for the chosen operation to the flow document. Any failure is printed
	 * and leaves the document partly or not at all modified.
	 */
	private void setOASDetails(Document doc) {
		// Get data from wizard
		readSelectedValues();

		Document schemaDoc;
		try {
			schemaDoc = _restContext.getSender().getOpenApiSchemas(_filePath, _selectedPath, _selectedMethod,
					_selectedRequestType, _selectedResponseType, false);
			try {
				XPath xPath = XPathFactory.newInstance().newXPath();
				// Binds the prefixes used by the XPath expressions below; only fe appears in them.
				xPath.setNamespaceContext(new NamespaceContextMap("fb", "http://www.pelvonia.com/asteria/flowbuilder",
						"fe", "http://www.pelvonia.com/asteria/flowengine", "mp",
						"http://www.pelvonia.com/asteria/mapper"));

				String compByTypeExpr = "/fe:Project/fe:Flow/fe:Component[@type='%s']";
				String compByNameExpr = "/fe:Project/fe:Flow/fe:Component[@name='%s']";
				// Selects the Input of the Link whose Output is named after the HttpEnd component,
				// i.e. the component feeding HttpEnd. For an HttpEnd named End1, it matches a Link
				// whose Output name is End1.
				String linkInputExpr = "/fe:Project/fe:Flow/fe:Link/fe:Output[@name='%s']/preceding-sibling::fe:Input";

				// Getting HttpStart & HttpEnd components and the component linked to HttpEnd
				Element httpStartElement = (Element) xPath.evaluate(String.format(compByTypeExpr, "HttpStart"), doc,
						XPathConstants.NODE);
				Element httpEndElement = (Element) xPath.evaluate(String.format(compByTypeExpr, "HttpEnd"), doc,
						XPathConstants.NODE);
				String endComponentName = httpEndElement.getAttribute("name");
				Element linkInputElement = (Element) xPath.evaluate(String.format(linkInputExpr, endComponentName), doc,
						XPathConstants.NODE);
				String inputComponentName = linkInputElement.getAttribute("name");
				Element endComponentInputElement = (Element) xPath.evaluate(String.format(compByNameExpr, inputComponentName), doc,
						XPathConstants.NODE);

				Map<String, String> requestParameters = null;
				boolean hasRequestBody = false;
				// Each top-level element of the schema document is routed by its local name to the
				// component it configures.
				for (Node node = schemaDoc.getDocumentElement().getFirstChild(); node != null; node = node
						.getNextSibling()) {
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element el = (Element) node;
						if (el.getLocalName().equals("responseHeader")) {
							if (httpEndElement != null) {
								setParameters(el, httpEndElement, doc, "AdditionalHeaders");
							}
						} else if (el.getLocalName().equals("response")) {
							if (endComponentInputElement != null) {
								Pair<Integer, FieldDefinition> fieldDefinition = OpenApiUtil.getStreamDefinition(el);
								setFieldDefinition(fieldDefinition, endComponentInputElement, doc);
							}
						} else if (httpStartElement != null) {
							if (el.getLocalName().equals("urlParam")) {
								requestParameters = setParameters(el, httpStartElement, doc,
										"RequestParameters");
							} else if (el.getLocalName().equals("cookies")) {
								// Cookie
								setParameters(el, httpStartElement, doc, "Cookie");
							} else if (el.getLocalName().equals("requestHeader")) {
								// Header
								setParameters(el, httpStartElement, doc, "Header");
							} else if (el.getLocalName().equals("requestBody")) {
								Pair<Integer, FieldDefinition> fieldDefinition = OpenApiUtil.getStreamDefinition(el);
								hasRequestBody = setFieldDefinition(fieldDefinition, httpStartElement, doc);
							}
						}
					}
				}
				// Without a request body stream, HttpStart still gets an output stream. It holds
				// one field per URL parameter, typed through FieldType.strToType, and is left
				// empty when there are none.
				if (!hasRequestBody && httpStartElement != null) {
					FieldDefinition fd = new FieldDefinition();
					// Checking if request parameter exists or not, if yes, add them to Input stream
					if (requestParameters != null && !requestParameters.isEmpty()) {
						for (String name : requestParameters.keySet()) {
							fd.add(new Field(name, FieldType.strToType(requestParameters.get(name))));
						}
					}
					setFieldDefinition(new Pair<>(8, fd), httpStartElement, doc);
				}
			} catch (Exception ex) {
				OpenApiUtil.deleteFFTFiles(schemaDoc);
				throw ex;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Resets all selections, then scans every page's keywords. When several pages carry the same
	 * keyword, the last page wins. Keywords are matched case-insensitively.
	 */
	private void readSelectedValues() {
		_filePath = null;
		_selectedPath = null;
		_selectedMethod = null;
		_selectedRequestType = null;
		_selectedResponseType = null;
		for (int i = 0; i < _pageList.size(); i++) {
			PageItem item = _pageList.get(i);
			Object value = item.getValue();
			if (value != null && value instanceof ReplaceItem) {
				ReplaceItem replaceItem = (ReplaceItem) value;
				Iterator<String> it = replaceItem.keywords();
				String key;
				while (it.hasNext()) {
					key = it.next();
					Object val = replaceItem.get(key);
					String inputValue;
					if (val != null) {
						inputValue = val.toString();
						// Values still starting with "$" were not filled in
						if (!inputValue.startsWith("$")) {
							if (key.equalsIgnoreCase(KEYWORD_FILEPATH)) {
								_filePath = val.toString();
							} else if (key.equalsIgnoreCase(KEYWORD_PATH)) {
								_selectedPath = val.toString();
							} else if (key.equalsIgnoreCase(KEYWORD_METHOD)) {
								_selectedMethod = val.toString();
							} else if (key.equalsIgnoreCase(KEYWORD_REQUESTCONTENT)) {
								_selectedRequestType = val.toString();
							} else if (key.equalsIgnoreCase(KEYWORD_RESPONSECONTENT)) {
								_selectedResponseType = val.toString();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Appends one AdditionalProp element named after the category, even when it gets no rows. It
	 * adds a Row for each child "field" element with a non-empty name; the Type attribute is set
	 * only when a type is present. Returns name to type in document order. A duplicate name adds a
	 * second row but overwrites its map entry.
	 */
	private Map<String, String> setParameters(Element openApiElement, Element componentElement,
			Document projectDocument, String categoryName) {
		Map<String, String> parameters = new LinkedHashMap<>();
		String nsuri = componentElement.getNamespaceURI();
		Element categoryProperty = projectDocument.createElementNS(nsuri,
				"AdditionalProp");
		categoryProperty.setAttribute("name", categoryName);
		componentElement.appendChild(categoryProperty);
		for (Node child = openApiElement.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE
					&& "field".equals(child.getNodeName())) {
				Element childElem = (Element) child;
				String name = childElem.getAttribute("name");
				if (!StringUtil.isEmpty(name)) {
					Element row = projectDocument.createElementNS(nsuri, "Row");
					row.setAttribute("Name", name);
					String type = childElem.getAttribute("type");
					if (!StringUtil.isEmpty(type)) {
						row.setAttribute("Type", type);
					}
					parameters.put(name, type);
					categoryProperty.appendChild(row);
				}
			}
		}
		return parameters;
	}

	/**
	 * Appends Output, then Stream with the format from the pair's first value, then FieldDef when
	 * a definition is present. Returns false only when the pair itself is null, which callers use
	 * to tell whether a request body was set.
	 */
	private boolean setFieldDefinition(Pair<Integer, FieldDefinition> fieldDefinition, Element componentElement,
			Document projectDocument) throws IOException {
		if (fieldDefinition != null) {
			String nsuri = componentElement.getNamespaceURI();
			Element outputElement = projectDocument.createElementNS(nsuri, "Output");
			componentElement.appendChild(outputElement);
			Element streamElement = projectDocument.createElementNS(nsuri, "Stream");
			streamElement.setAttribute("format", StreamType.toString(fieldDefinition.first));
			outputElement.appendChild(streamElement);

			if (fieldDefinition.second != null) {
				Element fieldDefElement = projectDocument.createElementNS(nsuri, "FieldDef");
				fieldDefinition.second.assignTo(fieldDefElement);
				streamElement.appendChild(fieldDefElement);
			}
			return true;
		}
		return false;
	}

	/**
	 * Fixed namespace context built from alternating prefix and URI arguments, so the argument
	 * count must be even.
	 */
	private static class NamespaceContextMap implements NamespaceContext {
		private final Map<String, String> namespaceMap = new HashMap<>();

		public NamespaceContextMap(String... namespaces) {
			for (int i = 0; i < namespaces.length; i += 2) {
				namespaceMap.put(namespaces[i], namespaces[i + 1]);
			}
		}

		@Override
		public String getNamespaceURI(String prefix) {
			// Unknown prefixes resolve to XMLConstants.NULL_NS_URI rather than null.
			return namespaceMap.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
		}

		@Override
		public String getPrefix(String namespaceURI) {
			// Returns the first prefix bound to the URI in hash map iteration order, or null when
			// none is bound.
			for (Map.Entry<String, String> entry : namespaceMap.entrySet()) {
				if (entry.getValue().equals(namespaceURI)) {
					return entry.getKey();
				}
			}
			return null;
		}

		@Override
		public Iterator<String> getPrefixes(String namespaceURI) {
			// Lists every prefix bound to the given URI; the iterator is empty when there is none.
			return namespaceMap.keySet().stream().filter(prefix -> namespaceMap.get(prefix).equals(namespaceURI))
					.iterator();
		}
	}
}
