/*
 * Wraps an xs:attribute declaration and resolves its name, qualified name and type, following a
 * ref to the referenced declaration when one is present. getRefAttribute resolves the ref through
 * the provider and caches it in the shared _ref field. getName, getTargetNamespace,
 * isFormQualified and getType all defer to that target first. Without a ref, getType reads the
 * type attribute, then an inline simpleType, and otherwise falls back to BaseType.XSD_ANYTYPE.
 */
package com.pelvonia.asteria.webservice.schema;

import javax.xml.namespace.QName;

import org.apache.axis.wsdl.symbolTable.Utils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <code>XSAttribute</code>는 XMLSchema Attribute를 나타냅니다.
 */
public class XSAttribute extends SchemaWrapper
{
	public XSAttribute(Element el)
	{
		super(el);
	}

	/**
	 * <code>XSAttribute</code>를 생성합니다.
	 * @param el
	 */
	public XSAttribute(Element el, SchemaProvider provider)
	{
		super(el, provider);
	}

	@Override
	public int getSchemaType()
	{
		return XS_ATTRIBUTE;
	}

	/**
	 * 이 Attribute의 이름을 알아냅니다.
	 * 
	 * @return java.lang.String
	 */
	public String getName()
	{
		XSAttribute ref = getRefAttribute();
		if (ref != null)
			return ref.getName();
		return _el.getAttribute(XSConstants.A_NAME);
	}

	public QName getQName()
	{
		if (isFormQualified())
		{
			return new QName(getTargetNamespace(), getName());
		}
		return new QName(getName());
	}

	@Override
	public String getTargetNamespace()
	{
		XSAttribute ref = getRefAttribute();
		if (ref != null)
			return ref.getTargetNamespace();
		return super.getTargetNamespace();
	}

	public XSAttribute getRefAttribute()
	{
		// The schema type check matters because getType may also store an inline simple type in
		// _ref; only a cached attribute counts as the ref target.
		if (_ref != null && _ref.getSchemaType() == XS_ATTRIBUTE)
			return (XSAttribute) _ref;

		Attr attr = _el.getAttributeNode(XSConstants.A_REF);
		if (attr == null)
			return null;

		_ref = _provider.getAttribute(getQName(attr.getNodeValue()));
		return (XSAttribute) _ref;
	}

	/**
	 * Decided in this order: a ref target's own answer; then a global declaration (direct child of
	 * schema), which is always qualified; then an explicit form attribute; then an
	 * attributeFormDefault found through the Axis scoped lookup. Anything else is unqualified.
	 */
	protected boolean isFormQualified()
	{
		XSAttribute ref = getRefAttribute();
		if (ref != null)
			return ref.isFormQualified();

		Node parent = _el.getParentNode();
		if (parent != null && isSchemaNode(parent, XSConstants.E_SCHEMA))
			return true;

		String form = _el.getAttribute(XSConstants.A_FORM);
		if (form.equals(XSConstants.V_QUALIFIED))
			return true;
		if (form.equals(XSConstants.V_UNQUALIFIED))
			return false;

		form = Utils.getScopedAttribute(_el, XSConstants.A_ATTRIBUTEFORMDEFAULT);
		if (form != null && form.equals(XSConstants.V_QUALIFIED))
			return true;

		return false;
	}

	/**
	 * 이 Attribute의 Type을 알아냅니다.
	 * 
	 * @return XSType
	 */
	public XSType getType()
	{
		XSAttribute ref = getRefAttribute();
		if (ref != null)
			return ref.getType();

		// An inline simpleType found on an earlier call is reused from _ref instead of being
		// wrapped again.
		if (_ref != null && _ref.getSchemaType() == XS_SIMPLETYPE)
			return (XSType) _ref;

		/* type이란 속성이 있으면 여기서 알아냄 */
		Attr attr = _el.getAttributeNode("type");
		if (attr != null)
		{
			return _provider.getType(getQName(attr.getNodeValue()));
		}

		for (Node node = _el.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (isSchemaNode(node, XSConstants.E_SIMPLETYPE))
			{
				_ref = new XSSimpleType((Element) node, _provider);
				return (XSType) _ref;
			}
		}
		return BaseType.XSD_ANYTYPE;
	}
}
