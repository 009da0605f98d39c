package com.pelvonia.asteria.soap.serializer;

import java.util.HashMap;

import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.xml.NSStack;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;

/**
 * java.util.Map의 키와 값이 모두 Serializable일 때, 맵 전체를 Java 직렬화하여
 * 주고받는 Serializer/Deserializer. 맵은 HashMap으로 복사하여 보냅니다.
 */
public class MapSerializable extends Serializable
{
	@Override
	protected Class getTargetClass()
	{
		return java.util.Map.class;
	}

	@Override
	public void marshall(String inScopeEncStyle,
		Class javaType, Object src, Object context,
		java.io.Writer sink, NSStack nsStack,
		XMLJavaMappingRegistry xjmr, SOAPContext ctx)
		throws IllegalArgumentException, java.io.IOException
	{
		if(src != null && !(src instanceof java.util.Map))
			throw new IllegalArgumentException("Tried to pass a '"
					+ src.getClass().toString() + "' to MapSerializable Serializer");
		Object map = (src == null || src instanceof java.io.Serializable) ? src : new HashMap<Object, Object>((java.util.Map<?, ?>)src);
		super.marshall(inScopeEncStyle, javaType, map, context, sink, nsStack, xjmr, ctx);
	}
}
