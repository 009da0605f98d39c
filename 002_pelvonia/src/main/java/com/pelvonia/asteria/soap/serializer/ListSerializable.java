package com.pelvonia.asteria.soap.serializer;

import java.util.ArrayList;

import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.xml.NSStack;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;

/**
 * java.util.List의 요소가 모두 Serializable일 때, 리스트 전체를 Java 직렬화하여
 * 주고받는 Serializer/Deserializer. 리스트는 ArrayList로 복사하여 보냅니다.
 */
public class ListSerializable extends Serializable
{
	@Override
	protected Class getTargetClass()
	{
		return java.util.List.class;
	}

	@Override
	public void marshall(String inScopeEncStyle,
		Class javaType, Object src, Object context,
		java.io.Writer sink, NSStack nsStack,
		XMLJavaMappingRegistry xjmr, SOAPContext ctx)
		throws IllegalArgumentException, java.io.IOException
	{
		if(src != null && !(src instanceof java.util.List))
			throw new IllegalArgumentException("Tried to pass a '"
					+ src.getClass().toString() + "' to ListSerializable Serializer");
		Object list = (src == null || src instanceof java.io.Serializable) ? src : new ArrayList<Object>((java.util.List<?>)src);
		super.marshall(inScopeEncStyle, javaType, list, context, sink, nsStack, xjmr, ctx);
	}
}
