package com.pelvonia.asteria.util.xml;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * <p>Description: 외부 엔터티를 읽지 않는 구현</p>
 * <p>Function: 모든 외부 엔터티를 빈 내용으로 해석한다.</p>
 */
public class EmptyEntityResolver implements EntityResolver
{
	/**
	 * EntityResolver 인터페이스의 구현. 어떤 엔터티도 읽지 않고 빈 스트림을 리턴.
	 */
	public InputSource resolveEntity(String publicId, String systemId)
	{
		InputSource source = new InputSource(new StringReader(""));
		source.setPublicId(publicId);
		source.setSystemId(systemId);
		return source;
	}
}
