package com.pelvonia.asteria.webservice.schema;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <code>SchemaWrapper</code>는 XML 스키마의 Element를 래핑하는 클래스에 대한
 * 추상 클래스입니다.
 */
public abstract class SchemaWrapper
{
	/** XML Schema Element를 나타냅니다. */
	public static final int XS_ELEMENT = 1;
	/** XML Schema SimpleType을 나타냅니다. */
	public static final int XS_SIMPLETYPE = 2;
	/** XML Schema ComplexType을 나타냅니다. */
	public static final int XS_COMPLEXTYPE = 3;
	/** XML Schema Attribute를 나타냅니다. */
	public static final int XS_ATTRIBUTE = 4;
	/** XML Schema Group을 나타냅니다. */
	public static final int XS_GROUP = 5;
	/** XML Schema AttributeGroup을 나타냅니다. */
	public static final int XS_ATTRIBUTEGROUP = 6;

	/**
	 * Each wrapper holds one schema DOM element. _ref caches whatever the element points to: a ref
	 * target or an inline anonymous type. Subclasses therefore check the schema type of _ref
	 * before casting it.
	 */
	protected Element _el;
	protected SchemaProvider _provider;
	protected SchemaWrapper _ref = null;

	/**
	 * With no provider given, one is built from the wrapped element itself.
	 */
	public SchemaWrapper(Element el)
	{
		this(el, new SchemaProviderByNode(el));
	}

	/**
	 * <code>SchemaWrapper</code>를 생성합니다.
	 * @param el
	 * @param provider
	 */
	public SchemaWrapper(Element el, SchemaProvider provider)
	{
		_el = el;
		_provider = provider;
	}

	public QName getQName(String qname)
	{
		return XSConstants.getQName(_el, qname);
	}

	public Element getElement()
	{
		return _el;
	}

	/**
	 * Children match only when they use the same schema namespace as the wrapped element. With no
	 * element, the 2001 namespace is used.
	 */
	protected boolean isSchemaNode(Node node, String name)
	{
		String nsuri = (_el == null ? XSConstants.XSD_NSURI : _el.getNamespaceURI());
		return (node.getNodeType() == Node.ELEMENT_NODE && nsuri.equals(node.getNamespaceURI()) && name.equals(node.getLocalName()));
	}

	public abstract int getSchemaType();

	/**
	 * Walks up to the nearest schema element. Returns null if there is none, and an empty string
	 * if that element has no targetNamespace attribute.
	 */
	public String getTargetNamespace()
	{
		for (Node n = _el; n != null; n = n.getParentNode())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE && XSConstants.isSchemaXSD(n.getNamespaceURI()) && n.getLocalName().equals(XSConstants.E_SCHEMA))
			{
				Element elSchema = (Element) n;
				return elSchema.getAttribute(XSConstants.A_TARGETNAMESPACE);
			}
		}
		return null;
	}
}
