/*
 * Wraps an xs:group model group and collects its elements, either from the group named by ref or
 * from its own all, sequence and choice children via ContentUtil. The local list is built once and
 * cached; other children are ignored.
 */
package com.pelvonia.asteria.webservice.schema;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <code>XSGroup</code>
 */
public class XSGroup extends SchemaWrapper
{
	private List _elements = null;

	public XSGroup(Element el)
	{
		super(el);
	}

	public XSGroup(Element el, SchemaProvider provider)
	{
		super(el, provider);
	}

	@Override
	public int getSchemaType()
	{
		return XS_GROUP;
	}

	/**
	 * 이 객체가 ref 를 이용해서 다른 Group을 참조하는 경우, 지정된 Group을 리턴합니다.
	 * 
	 * @return XSGroup
	 */
	public XSGroup getRefGroup()
	{
		// Any non-null _ref is the referenced group, since in this class only this method assigns
		// it.
		if (_ref != null)
			return (XSGroup) _ref;

		Attr attr = _el.getAttributeNode(XSConstants.A_REF);
		if (attr == null)
			return null;

		_ref = _provider.getGroup(getQName(attr.getNodeValue()));
		return (XSGroup) _ref;
	}

	/**
	 * 이 객체에 속한 Element 목록을 리턴합니다.
	 * 
	 * @return java.util.List
	 */
	public List getContainedElements()
	{
		// A ref group returns its target's list, so the same list object is shared rather than
		// copied into this wrapper.
		XSGroup ref = getRefGroup();
		if (ref != null)
			return ref.getContainedElements();

		if (_elements != null)
			return _elements;

		_elements = new ArrayList();
		for (Node node = _el.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (isSchemaNode(node, XSConstants.E_ALL))
				ContentUtil.processAll(node, _provider, _elements);
			else if (isSchemaNode(node, XSConstants.E_SEQUENCE))
				ContentUtil.processSequence(node, _provider, _elements);
			else if (isSchemaNode(node, XSConstants.E_CHOICE))
				ContentUtil.processChoice(node, _provider, _elements);
		}
		return _elements;
	}
}
