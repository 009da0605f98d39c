/*
 * Wraps an xs:complexType and derives its child element list, attribute list and base type from
 * the schema DOM. getContainedElements walks group, all, choice and sequence content and
 * complexContent derivations, pulling in the base type's elements for extensions.
 * getContainedAttributes walks attributes, attribute groups and derivation nodes in the same way.
 * Both lists are built lazily once and cached. Both walks record the base type QName in _baseType,
 * which getBaseType reads after forcing the element walk.
 */
package com.pelvonia.asteria.webservice.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <code>XSComplexType</code>
 */
public class XSComplexType extends DefinedType
{
	private static final String[] ELEMENTS_TARGET =
		{
			XSConstants.E_SIMPLECONTENT,
			XSConstants.E_COMPLEXCONTENT,
			XSConstants.E_GROUP,
			XSConstants.E_SEQUENCE,
			XSConstants.E_CHOICE,
			XSConstants.E_ALL };

	protected List _elements = null;
	protected List _attributes = null;
	private boolean _bAbstract = false;
	private QName _baseType = null;

	/**
	 * <code>XSComplexType</code>를 생성합니다.
	 * @param el
	 */
	public XSComplexType(Element el)
	{
		super(el);
		// Only the exact value "true" marks the type abstract; a missing attribute reads as the
		// empty string and so gives false.
		_bAbstract = el.getAttribute("abstract").equals("true");
	}

	public XSComplexType(Element el, SchemaProvider provider)
	{
		super(el, provider);
		_bAbstract = el.getAttribute("abstract").equals("true");
	}

	@Override
	public int getSchemaType()
	{
		return XS_COMPLEXTYPE;
	}
	
	@Override
	public int getTypeType()
	{
		return XSType.TYPE_COMPLEX;
	}

	public boolean isAbstract()
	{
		return _bAbstract;
	}

	@Override
	public List getContainedElements()
	{
		if (_elements != null)
			return _elements;
		// The list is assigned before processContent runs because the helpers append into
		// _elements directly.
		_elements = new ArrayList();
		processContent(_el);
		return _elements;
	}

	private void processContent(Node target)
	{
		for (Node node = target.getFirstChild(); node != null; node = node.getNextSibling())
		{
			// simpleContent carries no child elements, so it is skipped here; its attributes are
			// handled by processAttributes.
			if (isSchemaNode(node, XSConstants.E_SIMPLECONTENT))
				continue;
			else if (isSchemaNode(node, XSConstants.E_COMPLEXCONTENT))
			{
				processComplexContent(node);
			}
			else if (isSchemaNode(node, XSConstants.E_GROUP))
			{
				XSGroup group = new XSGroup((Element) node, _provider);
				_elements.addAll(group.getContainedElements());
			}
			else if (isSchemaNode(node, XSConstants.E_ALL))
			{
				ContentUtil.processAll(node, _provider, _elements);
			}
			else if (isSchemaNode(node, XSConstants.E_CHOICE))
			{
				ContentUtil.processChoice(node, _provider, _elements);
			}
			else if (isSchemaNode(node, XSConstants.E_SEQUENCE))
			{
				ContentUtil.processSequence(node, _provider, _elements);
			}
		}
	}

	/**
	 * For an extension, the base type's elements are added before the local content, so inherited
	 * elements come first. A restriction records the base but copies none of its elements, relying
	 * on the restriction's own content. Derivation content is still processed when the provider
	 * cannot find the base.
	 */
	private void processComplexContent(Node target)
	{
		for (Node node = target.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (isSchemaNode(node, XSConstants.E_RESTRICTION))
			{
				String base = ((Element) node).getAttribute(XSConstants.A_BASE);
				XSComplexType baseType = _provider.getComplexType(getQName(base));
				if (baseType != null)
					_baseType = baseType.getQName();
				processContent(node);
			}
			else if (isSchemaNode(node, XSConstants.E_EXTENSION))
			{
				String base = ((Element) node).getAttribute(XSConstants.A_BASE);
				XSComplexType baseType = _provider.getComplexType(getQName(base));
				if (baseType != null)
				{
					_baseType = baseType.getQName();
					_elements.addAll(baseType.getContainedElements());
				}
				processContent(node);
			}
		}
	}

	@Override
	public List getContainedAttributes()
	{
		if (_attributes != null)
			return _attributes;
		_attributes = new ArrayList();
		processAttributes(_el);
		return _attributes;
	}

	private void processAttributes(Element target)
	{
		for (Node node = target.getFirstChild(); node != null; node = node.getNextSibling())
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
			else if (isSchemaNode(node, XSConstants.E_SIMPLECONTENT) || isSchemaNode(node, XSConstants.E_COMPLEXCONTENT))
			{
				processAttributes((Element) node);
			}
			else if (isSchemaNode(node, XSConstants.E_RESTRICTION) || isSchemaNode(node, XSConstants.E_EXTENSION))
			{
				String base = ((Element) node).getAttribute(XSConstants.A_BASE);
				XSComplexType baseType = _provider.getComplexType(getQName(base));
				if (baseType != null)
				{
					_baseType = baseType.getQName();
					_attributes.addAll(baseType.getContainedAttributes());
				}
				processAttributes((Element) node);
			}
		}
	}

	/**
	 * 지정된 Element에 해당하는 자식 엘리먼트의 타입을 리턴합니다.
	 * 
	 * @return XSType
	 */
	public XSType getChildType(Element el)
	{
		return getChildType(new QName(el.getNamespaceURI(), el.getLocalName()));
	}
	
	/**
	 * Linear search by QName over the contained elements; returns the first match's type, or null
	 * when no element matches.
	 */
	public XSType getChildType(QName qname)
	{
		List list = getContainedElements();
		for (int i = 0; i < list.size(); i++)
		{
			XSElement el = (XSElement) list.get(i);
			if (qname.equals(el.getQName()))
				return el.getType();
		}
		return null;
	}

	public QName getBaseType()
	{
		// _baseType is filled only as a side effect of the content walks, so the element walk is
		// forced first. The result stays null unless a walk has met a restriction or extension
		// whose base the provider found.
		if (_elements == null)
			getContainedElements();
		return _baseType;
	}
}
