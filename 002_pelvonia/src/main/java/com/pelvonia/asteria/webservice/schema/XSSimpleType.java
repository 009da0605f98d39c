/*
 * Wraps an xs:simpleType and reports the base named by its restriction. With recursive set, it
 * follows chains of user-defined simple types through the provider until the provider's isBaseType
 * accepts a base. It has no contained elements or attributes, so both list accessors return null.
 */
package com.pelvonia.asteria.webservice.schema;

import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <code>XSSimpleType</code>
 */
public class XSSimpleType extends DefinedType
{
	public XSSimpleType(Element el)
	{
		super(el);
	}

	public XSSimpleType(Element el, SchemaProvider provider)
	{
		super(el, provider);
	}

	@Override
	public int getSchemaType()
	{
		return XS_SIMPLETYPE;
	}
	
	@Override
	public int getTypeType()
	{
		return XSType.TYPE_SIMPLE;
	}

	/**
	 * 이 타입의 상속 관계를 알아냅니다.
	 * @param recursive true를 지정하면, 잘 알려진 기본형을 만날 때까지 재귀적으로 확인합니다.
	 * false를 지정하면, 상속받는 기본형(단순형이든 복합형이든)을 리턴합니다.
	 * @return QName
	 */
	public QName getBaseType(boolean recursive)
	{
		for (Node node = _el.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (isSchemaNode(node, XSConstants.E_RESTRICTION))
			{
				String base = ((Element) node).getAttribute(XSConstants.A_BASE);
				if (base.length() == 0)
					return null;
				QName baseQname = getQName(base);
				if (baseQname == null)
					return null;
				// Example: with recursive true, restriction base tns:Code whose own base is
				// xs:string resolves tns:Code through the provider and recurses, returning
				// xs:string. Any step the provider cannot resolve returns null.
				if (recursive && !_provider.isBaseType(baseQname))
				{
					XSSimpleType wrapper = _provider.getSimpleType(baseQname);
					if (wrapper == null)
						return null;
					return wrapper.getBaseType(recursive);
				}
				return baseQname;
			}
		}
		return null;
	}

	@Override
	public List getContainedElements()
	{
		return null;
	}

	@Override
	public List getContainedAttributes()
	{
		return null;
	}


}
