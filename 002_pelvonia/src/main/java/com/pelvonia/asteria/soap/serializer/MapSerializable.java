package com.pelvonia.asteria.soap.serializer;

import java.util.HashMap;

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
	protected Object serializableCopy(Object src)
	{
		return new HashMap<Object, Object>((java.util.Map<?, ?>)src);
	}
}
