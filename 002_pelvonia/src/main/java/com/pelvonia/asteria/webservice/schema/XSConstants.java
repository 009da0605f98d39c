/*
 * Collects the XML Schema and WSDL namespace URIs and the attribute, element and value names the
 * schema wrappers look up. It also holds helpers that test a node for the XSD namespace and
 * resolve prefixed names to QNames. Namespace tests delegate to Axis Constants.isSchemaXSD, so
 * which URIs count as XSD is decided there. getQName resolves prefixes by scanning xmlns
 * attributes up the ancestor chain.
 */
package com.pelvonia.asteria.webservice.schema;

import javax.xml.namespace.QName;

import org.apache.axis.Constants;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML Schema 관련 스펙 상수들에 대한 구조체입니다.
 */
public class XSConstants
{
	/** XMLNS Namespace URI */
	public static final String XMLNS_NSURI = "http://www.w3.org/2000/xmlns/";
	/** XML Namespace URI */
	public static final String XML_NSURI = "http://www.w3.org/XML/1998/namespace";

	/** XMLSchema Namespace URI */
	public static final String XSD_NSURI_1999 = "http://www.w3.org/1999/XMLSchema";
	public static final String XSD_NSURI_2000 = "http://www.w3.org/2000/10/XMLSchema";
	public static final String XSD_NSURI_2001 = "http://www.w3.org/2001/XMLSchema";
	/**
	 * Default XSD namespace; SchemaWrapper.isSchemaNode falls back to it when a wrapper has no
	 * element.
	 */
	public static final String XSD_NSURI = XSD_NSURI_2001;

	/** WSDL 1.1 Namespace URI */
	public static final String WSDL_NSURI_11 = "http://schemas.xmlsoap.org/wsdl/";
	/** Default WSDL Namespace URI to be used */
	public static final String WSDL_NSURI = WSDL_NSURI_11;

	public static final String A_ARRAYTYPE = "arrayType";
	public static final String A_ATTRIBUTEFORMDEFAULT = "attributeFormDefault";
	public static final String A_BASE = "base";
	public static final String A_ELEMENTFORMDEFAULT = "elementFormDefault";
	public static final String A_FORM = "form";
	public static final String A_MAXOCCURS = "maxOccurs";
	public static final String A_MINOCCURS = "minOccurs";
	public static final String A_NAME = "name";
	public static final String A_NILLABLE = "nillable";
	public static final String A_REF = "ref";
	public static final String A_TARGETNAMESPACE = "targetNamespace";
	public static final String A_TYPE = "type";

	public static final String E_ALL = "all";
	public static final String E_ATTRIBUTE = "attribute";
	public static final String E_ATTRIBUTEGROUP = "attributeGroup";
	public static final String E_CHOICE = "choice";
	public static final String E_COMPLEXCONTENT = "complexContent";
	public static final String E_COMPLEXTYPE = "complexType";
	public static final String E_ELEMENT = "element";
	public static final String E_EXTENSION = "extension";
	public static final String E_GROUP = "group";
	public static final String E_RESTRICTION = "restriction";
	public static final String E_SCHEMA = "schema";
	public static final String E_SEQUENCE = "sequence";
	public static final String E_SIMPLECONTENT = "simpleContent";
	public static final String E_SIMPLETYPE = "simpleType";

	public static final String E_SOAPARRAY = "Array";

	public static final String V_QUALIFIED = "qualified";
	public static final String V_UNQUALIFIED = "unqualified";

	public static boolean isSchemaXSD(String s)
	{
		return Constants.isSchemaXSD(s);
	}

	public static boolean isSchemaNode(Node node)
	{
		return isSchemaXSD(node.getNamespaceURI());
	}

	/**
	 * Unlike SchemaWrapper.isSchemaNode, this does not check the node type and accepts any XSD
	 * namespace, not only the wrapper's own.
	 */
	public static boolean isSchemaNode(Node node, String name)
	{
		return (isSchemaXSD(node.getNamespaceURI()) && name.equals(node.getLocalName()));
	}

	/**
	 * 접두사가 붙은 이름을 context부터 상위 노드의 xmlns 선언을 따라 QName으로 변환합니다.
	 * 선언을 찾지 못하면 이름 그대로의 QName을 리턴합니다.
	 */
	public static QName getQName(Node context, String qname)
	{
		// Example: "tns:Order" gives prefix tns and local name Order, and looks for an xmlns:tns
		// attribute. "Order", with no colon, looks for a default xmlns declaration instead.
		int idx = qname.indexOf(':');
		String prefix = "";
		String name = qname;
		String attrname = "xmlns";

		if (idx >= 0)
		{
			prefix = qname.substring(0, idx);
			name = qname.substring(idx + 1);
			attrname = "xmlns:" + prefix;
		}

		// The nearest declaring ancestor wins, so inner xmlns declarations shadow outer ones;
		// non-element nodes such as the document are skipped.
		for (Node node = context; node != null; node = node.getParentNode())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element el = (Element) node;
				Attr attr = el.getAttributeNode(attrname);
				if (attr != null)
					return new QName(attr.getNodeValue(), name);
			}
		}

		// When no declaration is found, the whole string, prefix included, becomes the local part
		// with no namespace, e.g. QName("tns:Order").
		return new QName(qname);
	}
}
