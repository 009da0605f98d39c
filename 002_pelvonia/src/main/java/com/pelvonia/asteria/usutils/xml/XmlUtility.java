/*
 * Static helpers that parse XML from bytes, strings, files or streams into DOM documents,
 * serialize elements back to text, and query or edit DOM trees by slash-separated element paths.
 * Every read overload ends in readXml, which sets up one Xerces parser whose error handler turns
 * errors into exceptions. DTD and XSD validation serialize the document, add a DOCTYPE or
 * schema-location attribute, and reparse it with validation on. Namespace discovery walks a tree
 * and, given a ResourceResolver, follows schemaLocation hints and schema import elements. A
 * per-thread set of visited locations, created and cleared by the public getNamespaceInfo entry,
 * keeps it from processing a schema twice.
 */
package com.pelvonia.asteria.usutils.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlUtility
{
	public static Document createDocument()
	{
		// A Xerces DocumentImpl is built directly rather than through a JAXP DocumentBuilder;
		// transform uses it as the target of its DOMResult.
		return new org.apache.xerces.dom.DocumentImpl();
	}
	
	public static Document readXmlFromBytes(byte[] xml, String encoding, boolean validate) throws IOException, SAXException
	{
		return readXmlFromBytes(xml, encoding, null, null, validate);
	}
	
	public static Document readXmlFromBytes(byte[] xml, String encoding, boolean validate, boolean namespaceSupport) throws IOException, SAXException
	{
		return readXmlFromBytes(xml, encoding, null, null, validate, namespaceSupport);
	}
	
	public static Document readXmlFromBytes(byte[] xml, String encoding, ErrorHandler errorHandler, EntityResolver resolver, boolean validate) throws IOException, SAXException
	{
		// Overloads that take no namespaceSupport flag pass true, so parsing is namespace-aware
		// unless a caller asks otherwise.
		return readXmlFromBytes(xml, encoding, errorHandler, resolver, validate, true);
	}
	
	public static Document readXmlFromBytes(byte[] xml, String encoding, ErrorHandler errorHandler, EntityResolver resolver, boolean validate, boolean namespaceSupport) throws IOException, SAXException
	{
		return readXmlFromStream(new ByteArrayInputStream(xml), encoding, errorHandler, resolver, validate, namespaceSupport);
	}
	
	public static Document readXmlFromString(String xml, boolean validate) throws IOException, SAXException
	{
		return readXmlFromString(xml, null, null, validate);
	}
	
	public static Document readXmlFromString(String xml, boolean validate, boolean namespaceSupport) throws IOException, SAXException
	{
		return readXmlFromString(xml, null, null, validate, namespaceSupport);
	}

	public static Document readXmlFromString(String xml, ErrorHandler errorHandler, EntityResolver resolver, boolean validate) throws IOException, SAXException
	{
		return readXmlFromString(xml, errorHandler, resolver, validate, true);
	}
	
	public static Document readXmlFromString(String xml, ErrorHandler errorHandler, EntityResolver resolver, boolean validate, boolean namespaceSupport) throws IOException, SAXException
	{
		// The string is read as characters, so no byte decoding happens and any encoding named in
		// the XML declaration has no effect.
		InputSource src = new InputSource(new StringReader(xml));
		return readXml(src, errorHandler, resolver, validate, namespaceSupport);
	}
	
	public static Document readXmlFromFile(String filename, String encoding, boolean validate) throws IOException, SAXException
	{
		return readXmlFromFile(filename, encoding, null, null, validate);
	}
	
	public static Document readXmlFromFile(String filename, String encoding, boolean validate, boolean namespaceSupport) throws IOException, SAXException
	{
		return readXmlFromFile(filename, encoding, null, null, validate, namespaceSupport);
	}

	public static Document readXmlFromFile(String filename, String encoding, ErrorHandler errorHandler, EntityResolver resolver, boolean validate) throws IOException, SAXException
	{
		return readXmlFromFile(filename, encoding, errorHandler, resolver, validate, true);
	}
	
	public static Document readXmlFromFile(String filename, String encoding, ErrorHandler errorHandler, EntityResolver resolver, boolean validate, boolean namespaceSupport) throws IOException, SAXException
	{
		return readXmlFromStream(new FileInputStream(filename), encoding, errorHandler, resolver, validate, namespaceSupport);
	}
	
	public static Document readXmlFromStream(InputStream input, String encoding, boolean validate) throws IOException, SAXException
	{
		return readXmlFromStream(input, encoding, null, null, validate);
	}
	
	public static Document readXmlFromStream(InputStream input, String encoding, boolean validate, boolean namespaceSupport) throws IOException, SAXException
	{
		return readXmlFromStream(input, encoding, null, null, validate, namespaceSupport);
	}
	
	public static Document readXmlFromStream(InputStream input, String encoding, ErrorHandler errorHandler, EntityResolver resolver, boolean validate) throws IOException, SAXException
	{
		return readXmlFromStream(input, encoding, errorHandler, resolver, validate, true);
	}
	
	public static Document readXmlFromStream(InputStream input, String encoding, ErrorHandler errorHandler, EntityResolver resolver, boolean validate, boolean namespaceSupport) throws IOException, SAXException
	{
		InputSource src = new InputSource(input);
		// With a null encoding the parser detects the encoding itself from the byte order mark or
		// the XML declaration.
		if (encoding != null) src.setEncoding(encoding);
		return readXml(src, errorHandler, resolver, validate, namespaceSupport);
	}
	
	/**
	 * Wraps the caller's handler so that it still sees every report, while errors and fatal errors
	 * always abort parsing by being rethrown. Non-fatal errors, which include validation failures,
	 * would otherwise only be reported while parsing went on. Warnings are forwarded but never
	 * thrown.
	 */
	private static class MyErrorHandler implements ErrorHandler
	{
		private ErrorHandler previous;
		
		public MyErrorHandler(ErrorHandler previous)
		{
			this.previous = previous;
		}

		public void error(SAXParseException exception) throws SAXException
		{
			if (previous != null) previous.error(exception);
			// If the wrapped handler throws its own exception, that one propagates and this
			// rethrow is not reached.
			throw exception;
		}

		public void fatalError(SAXParseException exception) throws SAXException
		{
			if (previous != null) previous.fatalError(exception);
			throw exception;
		}

		public void warning(SAXParseException exception) throws SAXException
		{
			if (previous != null) previous.warning(exception);
		}
	}
	
	private static Document readXml(InputSource input, ErrorHandler errorHandler, EntityResolver resolver, boolean validate, boolean namespaceSupport) throws IOException, SAXException
	{
		DOMParser parser = new DOMParser();
		// The wrapper is installed even when errorHandler is null, so validation errors surface as
		// SAXParseException in every case.
		parser.setErrorHandler(new MyErrorHandler(errorHandler));
		if (resolver != null) parser.setEntityResolver(resolver);
		
		// DTD validation, dynamic validation and XSD validation all follow the validate flag; with
		// dynamic on, Xerces validates only when the document names a grammar.
		parser.setFeature("http://xml.org/sax/features/validation", validate);
		parser.setFeature("http://xml.org/sax/features/namespaces", namespaceSupport);
		parser.setFeature("http://apache.org/xml/features/validation/dynamic", validate);
		parser.setFeature("http://apache.org/xml/features/validation/schema", validate);
		// Non-validating parses do not fetch the external DTD, and external parameter entities are
		// also read only when validating.
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", validate);
		// External general entities are turned off regardless of the flags.
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", validate);
		// The Xerces security manager caps entity expansion and similar limits during the parse.
		parser.setProperty("http://apache.org/xml/properties/security-manager", new org.apache.xerces.util.SecurityManager());
		
		parser.parse(input);
		// The DOM is taken from the parser only after parse returns; an exception from parse means
		// no document is returned.
		return parser.getDocument();
	}
	
	public static String writeXmlToString(Element element, String encoding, boolean indent, boolean xmlDecl) throws IOException
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try
		{
			// The same encoding name writes and decodes the bytes, so the characters round-trip; a
			// name the JVM does not support fails with UnsupportedEncodingException, which is an
			// IOException.
			if (writeXml(output, element, encoding, indent, xmlDecl)) return new String(output.toByteArray(), encoding);
			else return null;
		}
		finally
		{
			output.close();
		}
	}
	
	/**
	 * A new identity transformer is created on each call, so no transformer state is shared
	 * between threads. A non-null dtd is written as the DOCTYPE system identifier. Transformer
	 * failures are wrapped in IOException.
	 */
	public static boolean writeXml(OutputStream output, Element element, String encoding, boolean indent, boolean xmlDecl, String dtd) throws IOException
	{
		try
		{
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			if (indent)
			{
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				// The indent amount uses the Apache-specific output property key; a transformer
				// that does not know the key ignores it.
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			}
			if (!xmlDecl) transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			if (dtd != null) transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtd);
			// This property sets the encoding named in the declaration, while the writer below
			// does the actual encoding with the same name, so the two agree.
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
			transformer.transform(new DOMSource(element), new StreamResult(new OutputStreamWriter(output, encoding)));
			return true;
		}
		catch (TransformerException e)
		{
			throw new IOException(e);
		}
	}

	public static boolean writeXml(OutputStream output, Element element, String encoding, boolean indent, boolean xmlDecl) throws IOException
	{
		return writeXml(output, element, encoding, indent, xmlDecl, null);
	}
	
	/** @deprecated Use 6-parameter version of writeXml instead. */
	@Deprecated
	public static byte[] writeXmlToBytes(Element element, String encoding, boolean indent, boolean xmlDecl, int lineWidth, String dtd) throws IOException
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try
		{
			// Writes to memory through the older serializer path, the only one that honours
			// lineWidth.
			if (writeXml(output, element, encoding, indent, xmlDecl, lineWidth, dtd)) return output.toByteArray();
			else return null;
		}
		finally
		{
			output.close();
		}
	}
	
	/** @deprecated Use 4-parameter version of writeXmlToString instead. */
	@Deprecated
	public static String writeXmlToString(Element element, String encoding, boolean indent, boolean xmlDecl, int lineWidth) throws IOException
	{
		// lineWidth is dropped here; output goes through the transformer path with its fixed
		// two-space indent.
		return writeXmlToString(element, encoding, indent, xmlDecl);
	}
	
	/** @deprecated Use 5-parameter version of writeXml instead. */
	@Deprecated
	public static byte[] writeXmlToBytes(Element element, String encoding, boolean indent, boolean xmlDecl, int lineWidth) throws IOException
	{
		return writeXmlToBytes(element, encoding, indent, xmlDecl, lineWidth, null);
	}
	
	/** @deprecated Use 6-parameter version of writeXml instead. */
	@Deprecated
	public static boolean writeXml(OutputStream output, Element element, String encoding, boolean indent, boolean xmlDecl, int lineWidth, String dtd) throws IOException
	{
		// The older Xerces serializer path: whitespace and empty attributes are kept as they are,
		// and lines wrap at lineWidth.
		org.apache.xml.serialize.OutputFormat format = new org.apache.xml.serialize.OutputFormat();
		format.setIndenting(indent);
		format.setOmitXMLDeclaration(!xmlDecl);
		format.setEncoding(encoding);
		format.setLineWidth(lineWidth);
		format.setPreserveSpace(true);
		format.setPreserveEmptyAttributes(true);
		if (dtd != null)
		{
			// A null public identifier means only the system identifier dtd appears in the
			// DOCTYPE.
			format.setDoctype(null, dtd);
		}
		XMLSerializer serializer = new XMLSerializer(output, format);
		serializer.serialize(element);
		return true;
	}
	
	/** @deprecated Use 5-parameter version of writeXml instead. */
	@Deprecated
	public static boolean writeXml(OutputStream output, Element element, String encoding, boolean indent, boolean xmlDecl, int lineWidth) throws IOException
	{
		// lineWidth is dropped and the transformer path is used.
		return writeXml(output, element, encoding, indent, xmlDecl);
	}
	
	/**
	 * Only direct TEXT_NODE children are joined; CDATA sections and text inside child elements are
	 * skipped. For example, <a>x<b>y</b>z</a> gives "xz". The result is never null and is empty
	 * when there is no direct text.
	 */
	public static String getNodeText(Node node)
	{
		StringBuilder sb = new StringBuilder();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE)
			{
				sb.append(child.getNodeValue());
			}
		}
		return sb.toString();
	}
	
	/**
	 * Only the first direct text child is replaced; later text children stay. Setting "q" on
	 * <a>x<b/>z</a> gives <a>q<b/>z</a>, whose text then reads "qz". With no text child a new one
	 * is appended, which needs the node's owner document, so the node cannot itself be a Document.
	 */
	public static void setNodeText(Node node, String text)
	{
		Node child = node.getFirstChild();
		while (child != null)
		{
			if (child.getNodeType() == Node.TEXT_NODE)
			{
				child.setNodeValue(text);
				return;
			}
			child = child.getNextSibling();
		}
		node.appendChild(node.getOwnerDocument().createTextNode(text));
	}
	
	/**
	 * Each segment names a child element, matched by local name, or by node name for DOMs parsed
	 * without namespaces. The first match in document order wins. StringTokenizer drops empty
	 * tokens, so leading, trailing or doubled slashes are ignored and an empty path returns root
	 * itself. For "/a/b" from a document, the result is the root element a, then its first child
	 * element b. There are no predicates, wildcards or attribute steps, and null means some
	 * segment had no match.
	 */
	public static Node simpleXpathSelect(Node root, String xpath)
	{
		Node node = root;
		StringTokenizer tok = new StringTokenizer(xpath, "/");
		while (tok.hasMoreTokens())
		{
			String nodeName = tok.nextToken();
			if (nodeName != null)
			{
				NodeList nodes = node.getChildNodes();
				boolean foundChild = false;
				for (int i = 0; !foundChild && i < nodes.getLength(); i ++)
				{
					Node thisNode = nodes.item(i);
					String name = thisNode.getLocalName();
					if (name == null) name = thisNode.getNodeName();
					if (thisNode.getNodeType() == Node.ELEMENT_NODE &&
						name.equals(nodeName))
					{
						foundChild = true;
						node = nodes.item(i);
					}
				}
				if (!foundChild)
				{
					return null;
				}
			}
		}
		return node;
	}
	
	public static Node simpleXpathSelect(Document doc, String xpath)
	{
		return simpleXpathSelect((Node)doc, xpath);
	}
	
	/**
	 * Returns null only when the path has no match; a matched element with no direct text gives
	 * "".
	 */
	public static String getNodeTextBySimpleXPath(Document doc, String xpath)
	{
		Node node = simpleXpathSelect(doc, xpath);
		if (node != null)
		{
			return getNodeText(node);
		}
		else return null;
	}
	
	/**
	 * Full XPath through Xalan's XPathAPI. A malformed expression returns null rather than
	 * throwing, which callers must tell apart from an empty NodeList.
	 */
	public static NodeList xpathSelect(Document doc, String xpath)
	{
		try
		{
			return XPathAPI.selectNodeList(doc, xpath);
		}
		catch (TransformerException e)
		{
			return null;
		}
	}

	/**
	 * The path must already exist, since nothing is created and a missing path returns false. With
	 * ifEmpty, the value is written only when the direct text is empty; whitespace-only text
	 * counts as present and blocks the write.
	 */
	private static boolean setNodeTextByXpath(Document doc, String xpath, String value, boolean ifEmpty)
	{
		Node node = simpleXpathSelect(doc, xpath);
		if (node != null)
		{
			if (!ifEmpty)
			{
				setNodeText(node, value);
				return true;
			}
			else
			{
				String nodeText = getNodeText(node);
				if (nodeText == null || nodeText.length() == 0)
				{
					setNodeText(node, value);
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean setNodeTextIfEmpty(Document doc, String xpath, String defaultValue)
	{
		return setNodeTextByXpath(doc, xpath, defaultValue, true);
	}
	
	public static boolean setNodeText(Document doc, String xpath, String value)
	{
		return setNodeTextByXpath(doc, xpath, value, false);
	}
	
	public static void validateWithDTD(Document doc, String dtdName, ErrorHandler handler, EntityResolver resolver) throws IOException, SAXException
	{
		String rootTagName = doc.getDocumentElement().getNodeName();
		// The document is serialized without an XML declaration so that the DOCTYPE can be put
		// first.
		String docStr = writeXmlToString(doc.getDocumentElement(), "utf-8", false, false);
		if (dtdName != null && dtdName.length() > 0)
		{
			// For root element order and dtdName order.dtd, the text starts with <!DOCTYPE order
			// SYSTEM "order.dtd"> and a CRLF, then the element.
			docStr = "<!DOCTYPE " + rootTagName + " SYSTEM \"" + dtdName + "\">\r\n" + docStr;
		}
		// The reparsed document is discarded; only the SAXException raised through the error
		// handler reports a failure.
		readXmlFromString(docStr, handler, resolver, true);
	}
	
	public static void validateWithDTD(Document doc, String dtdName) throws IOException, SAXException
	{
		validateWithDTD(doc, dtdName, null, null);
	}
	
	/**
	 * The caller's document is never changed: a non-validating copy gets the schema hints, and
	 * that copy is serialized and reparsed with validation on.
	 */
	public static void validateWithXSD(Document doc, String xsdName, ErrorHandler handler, EntityResolver resolver) throws IOException, SAXException
	{
		String docStr = writeXmlToString(doc.getDocumentElement(), "utf-8", false, true);
		Document docCopy = readXmlFromString(docStr, false);
		if (xsdName != null && xsdName.length() > 0)
		{
			Element root = docCopy.getDocumentElement();
			// Existing schemaLocation and noNamespaceSchemaLocation hints are removed under both
			// schema-instance URIs so that the new hint is the only one the validator sees.
			root.removeAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, SCHEMA_NONS_ATTR);
			root.removeAttributeNS(WIDELY_USED_W3C_XML_SCHEMA_INSTANCE_NS_URI, SCHEMA_NONS_ATTR);
			root.removeAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, SCHEMA_NS_ATTR);
			root.removeAttributeNS(WIDELY_USED_W3C_XML_SCHEMA_INSTANCE_NS_URI, SCHEMA_NS_ATTR);
			// The xsi prefix is declared explicitly on the root so that the attribute added next
			// serializes with a bound prefix.
			root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + XSI_PREFIX, XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
			// The namespace is read from the original root; the copy was parsed namespace-aware,
			// so its root carries the same URI.
			String currentUri = doc.getDocumentElement().getNamespaceURI();
			if (currentUri != null && currentUri.length() > 0)
			{
				// A namespaced root needs a URI and location pair; for root namespace urn:x and
				// xsdName x.xsd the value is "urn:x x.xsd".
				root.setAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, XSI_PREFIX + ":" + SCHEMA_NS_ATTR, currentUri + " " + xsdName);
			}
			else
			{
				// A root with no namespace is given the single-location noNamespaceSchemaLocation
				// form instead.
				root.setAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, XSI_PREFIX + ":" + SCHEMA_NONS_ATTR, xsdName);
			}
		}
		docStr = writeXmlToString(docCopy.getDocumentElement(), "utf-8", false, false);
		readXmlFromString(docStr, handler, resolver, true);
	}
	
	public static void validateWithXSD(Document doc, String xsdName) throws IOException, SAXException
	{
		validateWithXSD(doc, xsdName, null, null);
	}

	public static Document transform(Document doc, Document xsl) throws TransformerException
	{
		TransformerFactory factory = TransformerFactory.newInstance();
		// The stylesheet is compiled from its DOM on every call; nothing is cached between calls.
		Transformer transformer = factory.newTransformer(new DOMSource(xsl));
		Document newDoc = XmlUtility.createDocument();
		// The output goes into a fresh Xerces document, so the source document is not modified.
		transformer.transform(new DOMSource(doc), new DOMResult(newDoc));
		return newDoc;
	}

	/**
	 * Creates each missing element along the path and reuses existing ones. Matching uses
	 * getNodeName, so a prefixed name must be written with its prefix, and new elements are
	 * created without a namespace. The path must not be empty, because charAt(0) is read first. If
	 * the document already has a root element with another name, appending a second one throws
	 * DOMException.
	 */
	public static void createNodesByXpath(Document doc, String xpath)
	{
		int index = 0;
		// A leading slash is skipped by starting the first segment at index 1.
		int lastIndex = xpath.charAt(0) == '/' ? 1 : 0;
		Node curParent = doc;
		// Trace for "/a/b": the first pass takes "a" ending at the slash at 2, the second finds no
		// slash, takes "b" up to length 4, then 4 is not below 3 and the loop stops. A trailing
		// slash ends the loop without creating an empty-named element.
		while (index < xpath.length() - 1)
		{
			index = xpath.indexOf('/', lastIndex);
			if (index == -1) index = xpath.length();
			String thisNodeName = xpath.substring(lastIndex, index);
			boolean found = false;
			NodeList children = curParent.getChildNodes();
			for (int i = 0; !found && i < children.getLength(); i ++)
			{
				Node childNode = children.item(i);
				if (childNode.getNodeType() == Node.ELEMENT_NODE)
				{
					String name = childNode.getNodeName();
					if (name.equals(thisNodeName))
					{
						found = true;
						curParent = childNode;
					}
				}
			}
			if (!found)
			{
				Node newNode = doc.createElement(thisNodeName);
				curParent.appendChild(newNode);
				curParent = newNode;
			}
			lastIndex = index + 1;
		}
	}

	/**
	 * Namespace record used as a value in maps keyed by URI. prefix may be null, schemaLocation is
	 * filled from xsi:schemaLocation hints, and used is true once some element or attribute in the
	 * tree lies in that namespace.
	 */
	public static class NamespaceInfo
	{
		public String prefix;
		public String uri;
		public String schemaLocation;
		public boolean used;
		
		public NamespaceInfo(String prefix, String uri)
		{
			this(prefix, uri, null, false);
		}
		public NamespaceInfo(String prefix, String uri, String location, boolean used)
		{
			this.prefix = prefix;
			this.uri = uri;
			this.schemaLocation = location;
			this.used = used;
		}
	}
	
	/**
	 * openResource receives the context of the schema or document that refers to location and may
	 * return null to skip it. getSource is read right after a successful open, and its value
	 * becomes the context for nested imports.
	 */
	public interface ResourceResolver
	{
		InputStream openResource(Object currentSource, String location) throws IOException;
		Object getSource();
	}
	/**
	 * Consulted before opening a schema; on a cache hit no resource is opened.
	 */
	public interface DOMCacheProvider
	{
		Document getDocument(String location);
		void putDoucment(String location, Object source, Document document);
	}
	
	public interface SchemaProcessListener
	{
		/**
		 * Called once for each schema location processed; on a cache hit source is null because no
		 * resource was opened.
		 */
		public void notifyProcessingSchema(Object source, String location, Document schemaDoc, ResourceResolver resourceResolver, DOMCacheProvider domCache);
	}
	
	/**
	 * Per-thread set of schema locations already processed during one public getNamespaceInfo
	 * call, so that cyclic or repeated imports are handled once.
	 */
	private static final ThreadLocal<Set<String>> processedSchemas = new ThreadLocal<Set<String>>();
	
	private static void processXSD(Object context, String location, ResourceResolver resolver, DOMCacheProvider domCache, SchemaProcessListener listener, Map<String, NamespaceInfo> map) throws IOException, SAXException
	{
		// Without a resolver no schema is ever loaded; only the starting tree is scanned.
		if (resolver == null) return;
		Set<String> processed = processedSchemas.get();
		// add returns false for a location seen before, which stops both repeats and import
		// cycles.
		if (processed != null && !processed.add(location)) return;

		Document doc = null;
		Object source = null;
		if (domCache != null) doc = domCache.getDocument(location);
		if (doc == null)
		{
			InputStream input = resolver.openResource(context, location);
			// A resource the resolver cannot open is skipped without error.
			if (input == null) return;
			// Schemas are read as UTF-8 without validation but with namespaces, which the
			// local-name checks below rely on.
			doc = XmlUtility.readXmlFromStream(input, "utf-8", false);
			source = resolver.getSource();
			if (domCache != null) domCache.putDoucment(location, resolver.getSource(), doc);
		}
		if (listener != null) listener.notifyProcessingSchema(source, location, doc, resolver, domCache);
		// The schema document is scanned like any other tree, so its namespace declarations and
		// its own schemaLocation hints also enter the map.
		getNamespaceInfo(source, doc.getDocumentElement(), resolver, domCache, listener, null, map);
		// Only direct import children of the schema root are followed, and only when they carry
		// both namespace and schemaLocation; getAttribute returns "" for a missing attribute,
		// which the length checks reject.
		NodeList children = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < children.getLength(); i ++)
		{
			Node childNode = children.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE)
			{
				Element childElem = (Element)childNode;
				String namespaceURI = childElem.getNamespaceURI();
				if ((XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(namespaceURI) ||
					WIDELY_USED_W3C_XML_SCHEMA_NS_URI.equals(namespaceURI)) && 
					childElem.getLocalName().equals(IMPORT_ELEMENT))
				{
					String uri = childElem.getAttribute(NAMESPACE_ATTR);
					String loc = childElem.getAttribute(LOCATION_ATTR);
					if (uri != null && uri.length() > 0 &&
						loc != null && loc.length() > 0)
					{
						// The importing schema's source is passed as context so the resolver can
						// resolve the location against it.
						processXSD(source, loc, resolver, domCache, listener, map);
					}
				}
			}
		}
	}
	
	/**
	 * Marks the node's namespace as used, or records it with the node's prefix. Because the map is
	 * keyed by URI, the first prefix seen for a URI is kept.
	 */
	private static void processNodeNamespace(Node node, Map<String, NamespaceInfo> map)
	{
		if (node.getNamespaceURI() != null)
		{
			NamespaceInfo info = map.get(node.getNamespaceURI());
			if (info != null) info.used = true;
			else
			{
				NamespaceInfo newInfo = new NamespaceInfo(node.getPrefix(), node.getNamespaceURI(), null, true);
				map.put(node.getNamespaceURI(), newInfo);
			}
		}
	}
	/**
	 * Recursive walk over every node. schemaRefList is applied only at the top level, since
	 * recursive calls pass null.
	 */
	private static void getNamespaceInfo(Object context, Node node, ResourceResolver resolver, DOMCacheProvider domCache, SchemaProcessListener listener, List<String> schemaRefList, Map<String, NamespaceInfo> map) throws IOException, SAXException
	{
		processNodeNamespace(node, map);
		if (schemaRefList != null)
		{
			for (int i = 0; i < schemaRefList.size(); i ++)
			{
				String href = schemaRefList.get(i);
				processXSD(context, href, resolver, domCache, listener, map);
			}
		}
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; attrs != null && i < attrs.getLength(); i ++)
		{
			Attr attr = (Attr)attrs.item(i);
			// Namespace declaration attributes lie in the xmlns namespace, so this call also
			// records that URI as a used entry.
			processNodeNamespace(attr, map);
			String namespaceURI = attr.getNamespaceURI();
			String localName = attr.getLocalName();
			// A declaration is either a namespace-less attribute named xmlns or any attribute in
			// the xmlns namespace; only in the second case is the local name taken as the prefix.
			// Entries that already exist are left as they are.
			if ((namespaceURI == null && XMLNS_PREFIX.equals(localName)) ||
				XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI))
			{
				String prefix = null;
				if (namespaceURI != null) prefix = localName;
				String uri = attr.getValue();
				if (!map.containsKey(uri))
				{
					NamespaceInfo info = new NamespaceInfo(prefix, uri, null, false);
					map.put(uri, info);
				}
			}
			else if ((XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(namespaceURI) ||
					WIDELY_USED_W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(namespaceURI)) &&
					SCHEMA_NS_ATTR.equals(localName))
			{
				String val = attr.getValue();
				if (val != null && val.length() > 0)
				{
					// Tokens are read in URI and location pairs; a final unpaired token is
					// ignored. "urn:a a.xsd urn:b b.xsd" gives two entries and two schema loads.
					// An existing entry only has its schemaLocation replaced.
					StringTokenizer tok = new StringTokenizer(val);
					while (tok.hasMoreTokens())
					{
						String uri = tok.nextToken();
						if (tok.hasMoreTokens())
						{
							String location = tok.nextToken();
							if (!map.containsKey(uri))
							{
								NamespaceInfo info = new NamespaceInfo(null, uri, location, false);
								map.put(uri, info);
							}
							else
							{
								NamespaceInfo info = map.get(uri);
								info.schemaLocation = location;
							}
							processXSD(context, location, resolver, domCache, listener, map);
						}
					}
				}
			}
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i ++)
		{
			Node child = children.item(i);
			// Text and other non-element children are visited too; they have no namespace or
			// attributes, so they add nothing.
			getNamespaceInfo(context, child, resolver, domCache, listener, null, map);
		}
	}

	public static Map<String, NamespaceInfo> getNamespaceInfo(Object context, Element elem, ResourceResolver resolver, DOMCacheProvider domCache, SchemaProcessListener listener, List<String> schemaRefList) throws IOException, SAXException
	{
		Map<String, NamespaceInfo> ret = new HashMap<String, NamespaceInfo>();
		// Only the outermost call on a thread creates the visited set. Nested calls, for example
		// from a listener, share it, and only the owner removes it in finally, so no set outlives
		// the call on a pooled thread.
		boolean owner = processedSchemas.get() == null;
		if (owner) processedSchemas.set(new HashSet<String>());
		try
		{
			getNamespaceInfo(context, elem, resolver, domCache, listener, schemaRefList, ret);
		}
		finally
		{
			if (owner) processedSchemas.remove();
		}
		return ret;
	}
	
	public static Map<String, NamespaceInfo> getNamespaceInfo(Object context, Element elem, ResourceResolver resolver, DOMCacheProvider domCache, SchemaProcessListener listener) throws IOException, SAXException
	{
		return getNamespaceInfo(context, elem, resolver, domCache, listener, null);
	}
	
	public static Map<String, NamespaceInfo> getNamespaceInfo(Object context, Element elem) throws IOException, SAXException
	{
		// Without a resolver only the element's own tree is scanned and no schema is opened.
		return getNamespaceInfo(context, elem, null, null, null, null);
	}
	
	/**
	 * Elements whose namespace is not listed are removed with their whole subtree. Elements with
	 * no namespace are kept and searched. Children are visited backwards because the NodeList is
	 * live and shrinks as nodes are removed. If the root element is unwanted, the document is left
	 * without a document element.
	 */
	private static void removeUnwantedNodes(Node root, List<String> namespaceURIs)
	{
		String thisURI = root.getNamespaceURI();
		if (thisURI != null && !namespaceURIs.contains(thisURI))
		{
			root.getParentNode().removeChild(root);
		}
		else
		{
			NodeList children = root.getChildNodes();
			for (int i = children.getLength() - 1; i >= 0; i --)
			{
				Node child = children.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE)
				{
					removeUnwantedNodes(child, namespaceURIs);
				}
			}
		}
	}
	
	public static Map<String, String> getSchemaEntries(Element elem)
	{
		Map<String, String> ret = new HashMap<String, String>();
		String val = elem.getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, SCHEMA_NS_ATTR);
		if (val.length() == 0) val = elem.getAttributeNS(WIDELY_USED_W3C_XML_SCHEMA_INSTANCE_NS_URI, SCHEMA_NS_ATTR);
		if (val.length() > 0)
		{
			StringTokenizer tok = new StringTokenizer(val);
			while (tok.hasMoreTokens())
			{
				String uri = tok.nextToken();
				if (tok.hasMoreTokens())
				{
					String location = tok.nextToken();
					// A later pair with the same URI overwrites the earlier location.
					ret.put(uri, location);
				}
			}
		}
		return ret;
	}

	public static Map<String, String> getNodeNamespaceEntries(Element elem)
	{
		Map<String, String> ret = new HashMap<String, String>();
		// The wildcard lookup returns all descendant elements, not elem itself, in document order;
		// the first prefix seen for each URI is kept, and "" stands for no prefix.
		NodeList nodeList = elem.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < nodeList.getLength(); i ++)
		{
			Node node = nodeList.item(i);
			String uri = node.getNamespaceURI();
			if (!ret.containsKey(uri))
			{
				ret.put(uri, node.getPrefix() == null ? "": node.getPrefix());
			}
		}
		return ret;
	}
	public static Document createDocumentSubset(Document sourceDoc, List<String> namespaceURIs)
	{
		// The deep clone leaves the source document unchanged.
		Document ret = (Document)sourceDoc.cloneNode(true);
		removeUnwantedNodes(ret.getDocumentElement(), namespaceURIs);
		return ret;
	}
	
	/**
	 * Removes text, comments, CDATA sections and processing instructions at every level below
	 * root, walking backwards over the live list. Attributes are not child nodes, so they stay.
	 */
	private static void removeNonElementNodes(Element root)
	{
		NodeList children = root.getChildNodes();
		for (int i = children.getLength() - 1; i >= 0; i --)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				removeNonElementNodes((Element)child);
			}
			else
			{
				root.removeChild(child);
			}
		}
	}
	public static Document createSkeltonDocument(Document sourceDoc)
	{
		Document ret = (Document)sourceDoc.cloneNode(true);
		removeNonElementNodes(ret.getDocumentElement());
		return ret;
	}
	
	private static boolean hasMatch(String op, String[] matches)
	{
		for (int i = 0; i < matches.length; i ++)
		{
			if (op.equals(matches[i])) return true;
		}
		return false;
	}
	/**
	 * Matches by local name, or by node name when there is none, and compares case-sensitively. A
	 * matching element goes with its subtree, so its descendants are not searched. If the document
	 * element itself matches, it is detached from the document.
	 */
	private static void _removeElements(Element root, String[] nodeNames)
	{
		String thisName = root.getLocalName();
		if (thisName == null) thisName = root.getNodeName();
		if (hasMatch(thisName, nodeNames))
		{
			root.getParentNode().removeChild(root);
		}
		else
		{
			NodeList children = root.getChildNodes();
			for (int i = children.getLength() - 1; i >= 0; i --)
			{
				Node child = children.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE)
				{
					_removeElements((Element)child, nodeNames);
				}
			}
		}
	}
	public static void removeElements(Document doc, String elementName)
	{
		_removeElements(doc.getDocumentElement(), new String[]{elementName});
	}
	
	public static void removeElements(Document doc, String[] elementNames)
	{
		_removeElements(doc.getDocumentElement(), elementNames);
	}

	/**
	 * Names are qualified names as passed to hasAttribute and removeAttribute, and a null array
	 * removes every attribute. Removal runs backwards because the NamedNodeMap is live. Attributes
	 * with a DTD default come back with their default value after removal, as the DOM defines.
	 */
	private static void _removeAttributes(Element root, String[] attrNames)
	{
		if (attrNames != null)
		{
			for (int i = 0; i < attrNames.length; i ++)
			{
				if (root.hasAttribute(attrNames[i]))
				{
					root.removeAttribute(attrNames[i]);
				}
			}
		}
		else
		{
			NamedNodeMap attrs = root.getAttributes();
			for (int i = attrs.getLength() - 1; i >= 0; i --)
			{
				Attr attr = (Attr)attrs.item(i);
				root.removeAttribute(attr.getName());
			}
		}
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i ++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				_removeAttributes((Element)child, attrNames);
			}
		}
	}
	
	public static void removeAttributes(Document doc, String attrName)
	{
		_removeAttributes(doc.getDocumentElement(), new String[]{attrName});
	}
	
	public static void removeAttributes(Document doc, String[] attrNames)
	{
		_removeAttributes(doc.getDocumentElement(), attrNames);
	}
	
	public static void removeAttributes(Document doc)
	{
		_removeAttributes(doc.getDocumentElement(), null);
	}

	public static void duplicateSubtree(Element input, Element output)
	{
		NodeList children = output.getChildNodes();
		// Existing children of output are removed backwards because the list is live; output's own
		// attributes are kept.
		for (int i = children.getLength() - 1; i >= 0; i --)
		{
			output.removeChild(children.item(i));
		}
		children = input.getChildNodes();
		for (int i = 0; i < children.getLength(); i ++)
		{
			// Each child of input is deep-imported into output's document, so input is unchanged
			// and the two may belong to different documents; input's own attributes are not
			// copied.
			output.appendChild(output.getOwnerDocument().importNode(children.item(i), true));
		}
	}
	
	private static void _setAttributes(Element elem, String name, String value)
	{
		// Only elements that already have the attribute are updated; no attribute is added where
		// it is missing.
		if (elem.hasAttribute(name)) elem.setAttribute(name, value);
		NodeList children = elem.getChildNodes();
		for (int i = 0; i < children.getLength(); i ++)
		{
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				_setAttributes((Element)node, name, value);
			}
		}
	}
	public static void setAttributes(Document doc, String name, String value)
	{
		_setAttributes(doc.getDocumentElement(), name, value);
	}
	
	// Variants of the schema namespace URIs using the host "www.w3c" instead of "www.w3.org"
	private static final String WIDELY_USED_W3C_XML_SCHEMA_NS_URI = "http://www.w3c" + XMLConstants.W3C_XML_SCHEMA_NS_URI.substring(13);
	/**
	 * Each place that matches schema or schema-instance elements or attributes checks both this
	 * form and the standard URI, so documents using either are handled. substring(13) keeps the
	 * standard URI from ".org" onward.
	 */
	private static final String WIDELY_USED_W3C_XML_SCHEMA_INSTANCE_NS_URI = "http://www.w3c" + XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.substring(13);
	private static final String SCHEMA_NONS_ATTR = "noNamespaceSchemaLocation";
	private static final String SCHEMA_NS_ATTR = "schemaLocation";
	private static final String XMLNS_PREFIX = "xmlns";
	private static final String XSI_PREFIX = "xsi";
	private static final String NAMESPACE_ATTR = "namespace";
	/**
	 * The location attribute of an import element has the same name as the schemaLocation hint, so
	 * the constant is shared.
	 */
	private static final String LOCATION_ATTR = SCHEMA_NS_ATTR;
	private static final String IMPORT_ELEMENT = "import";
	
}
