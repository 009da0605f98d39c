/*
 * Wraps an xs:element declaration and answers its name, qualified name, type, occurrence bounds
 * and nillability, deferring to the element named by ref when there is one. getRefElement resolves
 * ref through the provider and caches the result in _ref. getType also uses _ref to hold an inline
 * anonymous simple or complex type. Type lookup tries the ref target, a cached type, the type
 * attribute and an inline type in that order, falling back to BaseType.XSD_ANYTYPE.
 */
package com.pelvonia.asteria.webservice.schema;

import javax.xml.namespace.QName;

import org.apache.axis.wsdl.symbolTable.Utils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <code>XSElement</code>는 Element 요소에 대한 래핑 클래스입니다.
 */
public class XSElement extends SchemaWrapper
{
	/**
	 * Sentinel that maxOccurs returns for "unbounded"; callers must test for it before comparing
	 * counts.
	 */
	public static final int OCCUR_UNBOUNDED = -1;

	/**
	 * <code>XSElement</code>를 생성합니다.
	 * @param el
	 */
	public XSElement(Element el)
	{
		super(el);
	}

	public XSElement(Element el, SchemaProvider provider)
	{
		super(el, provider);
	}

	@Override
	public int getSchemaType()
	{
		return XS_ELEMENT;
	}

	/**
	 * 이 Element의 이름을 알아냅니다.
	 * 
	 * @return java.lang.String
	 */
	public String getName()
	{
		XSElement ref = getRefElement();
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
		XSElement ref = getRefElement();
		if (ref != null)
			return ref.getTargetNamespace();
		return super.getTargetNamespace();
	}

	public XSElement getRefElement()
	{
		// The schema type check keeps an inline type cached by getType from being mistaken for a
		// ref target.
		if (_ref != null && _ref.getSchemaType() == XS_ELEMENT)
			return (XSElement) _ref;

		Attr attr = _el.getAttributeNode(XSConstants.A_REF);
		if (attr == null)
			return null;

		_ref = _provider.getElement(getQName(attr.getNodeValue()));
		return (XSElement) _ref;
	}

	/**
	 * A top-level element (parent is schema) is always qualified, and an explicit form wins next.
	 * Otherwise only an elementFormDefault of "qualified" qualifies it.
	 */
	protected boolean isFormQualified()
	{
		XSElement ref = getRefElement();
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

		form = Utils.getScopedAttribute(_el, XSConstants.A_ELEMENTFORMDEFAULT);
		if (form != null && form.equals(XSConstants.V_QUALIFIED))
			return true;

		return false;
	}

	/**
	 * 이 Element의 Type 을 알아냅니다.
	 * 
	 * @return XSType
	 */
	public XSType getType()
	{
		XSElement ref = getRefElement();
		if (ref != null)
			return ref.getType();

		if (_ref != null)
		{
			int type = _ref.getSchemaType();
			if (type == XS_SIMPLETYPE || type == XS_COMPLEXTYPE)
				return (XSType) _ref;
		}

		Attr attr = _el.getAttributeNode(XSConstants.A_TYPE);
		if (attr != null)
		{
			return _provider.getType(getQName(attr.getNodeValue()));
		}

		/* "type" 속성 대신에 성분(내포형) 으로 포함되었는지 확인 */
		for (Node node = _el.getFirstChild(); node != null; node = node.getNextSibling())
		{
			// Only the first simpleType or complexType child is wrapped; once _ref is set, the
			// loop returns it and later calls reuse it.
			if (isSchemaNode(node, XSConstants.E_SIMPLETYPE))
				_ref = new XSSimpleType((Element) node, _provider);
			else if (isSchemaNode(node, XSConstants.E_COMPLEXTYPE))
				_ref = new XSComplexType((Element) node, _provider);
			if (_ref != null)
				return (XSType) _ref;
		}
		return BaseType.XSD_ANYTYPE;
	}

	/**
	 * minOccurs attribute의 값을 리턴합니다
	 */
	public int minOccurs()
	{
		// A missing minOccurs means 1; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		Attr attr = _el.getAttributeNode(XSConstants.A_MINOCCURS);
		if (attr == null)
			return 1;
		return Integer.parseInt(attr.getNodeValue());
	}

	public int maxOccurs()
	{
		Attr attr = _el.getAttributeNode(XSConstants.A_MAXOCCURS);
		if (attr == null)
			return 1;

		String s = attr.getNodeValue();
		if (s.equals("unbounded"))
			return OCCUR_UNBOUNDED;
		return Integer.parseInt(s);
	}

	public boolean hasOccurs()
	{
		// True for repeating elements: maxOccurs="unbounded" or "3" qualify, while an absent value
		// or "1" does not.
		int n = maxOccurs();
		return (n == OCCUR_UNBOUNDED || n > 1);
	}

	/**
	 * nillable attribute의 값을 리턴합니다.
	 * @return boolean
	 */
	public boolean isNillable()
	{
		// A local nillable attribute overrides the ref target; only the exact text "true" counts
		// as nillable.
		Attr attr = _el.getAttributeNode("nillable");
		if (attr == null)
		{
			XSElement ref = getRefElement();
			return (ref != null ? ref.isNillable() : false);
		}

		String s = attr.getNodeValue();
		return (s.equals("true"));
	}

}
