/*
 * Wraps an xs:attributeGroup and flattens the attributes it declares, following a ref to the named
 * group through the provider. Direct attribute children become XSAttribute wrappers, and nested
 * attributeGroup children are expanded recursively in document order. The flattened list is built
 * once and cached.
 */
package com.pelvonia.asteria.webservice.schema;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Attribute 집합을 나타냅니다.
 */
public class XSAttributeGroup extends SchemaWrapper
{
	private List _attributes = null;

	public XSAttributeGroup(Element el)
	{
		super(el);
	}

	/**
	 * <code>XSAttributeGroup</code>를 생성합니다.
	 * @param el
	 */
	public XSAttributeGroup(Element el, SchemaProvider provider)
	{
		super(el, provider);
	}

	@Override
	public int getSchemaType()
	{
		return XS_ATTRIBUTEGROUP;
	}

	/**
	 * 이 객체가 ref 를 이용해서 다른 AttributeGroup을 참조하는 경우, 지정된 AttributeGroup을 리턴합니다.
	 * 
	 * @return XSAttributeGroup
	 */
	public XSAttributeGroup getRefAttributeGroup()
	{
		// Any non-null _ref is treated as the referenced group, since in this class only this
		// method assigns it.
		if (_ref != null)
			return (XSAttributeGroup) _ref;

		Attr attr = _el.getAttributeNode(XSConstants.A_REF);
		if (attr == null)
			return null;

		_ref = _provider.getAttributeGroup(getQName(attr.getNodeValue()));
		return (XSAttributeGroup) _ref;
	}

	/**
	 * AttributeGroup에 속한 Attribute를 리턴합니다.
	 * 
	 * @return java.util.List
	 */
	public List getContainedAttributes()
	{
		XSAttributeGroup ref = getRefAttributeGroup();
		if (ref != null)
			return ref.getContainedAttributes();

		// The cache applies only to a group without a ref; a ref group always delegates to its
		// target's own cached list.
		if (_attributes != null)
			return _attributes;

		_attributes = new ArrayList();
		for (Node node = _el.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (isSchemaNode(node, XSConstants.E_ATTRIBUTE))
			{
				_attributes.add(new XSAttribute((Element) node, _provider));
			}
			else if (isSchemaNode(node, XSConstants.E_ATTRIBUTEGROUP))
			{
				XSAttributeGroup group = new XSAttributeGroup((Element) node, _provider);
				_attributes.addAll(group.getContainedAttributes());
			}
		}
		return _attributes;
	}
}
