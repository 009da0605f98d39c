package com.pelvonia.asteria.soap.serializer;

import java.util.ArrayList;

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
	protected Object serializableCopy(Object src)
	{
		return new ArrayList<Object>((java.util.List<?>)src);
	}
}
