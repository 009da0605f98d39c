/*
 * Lets java.util.List values travel as SOAP-encoded arrays by reusing VectorSerializer. marshall
 * copies a list that is not a Vector into one before delegating, and unmarshall relabels the
 * parent's result so callers get a Bean typed as java.util.List.
 */
package com.pelvonia.asteria.soap.serializer;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

import org.apache.soap.encoding.soapenc.VectorSerializer;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.Bean;
import org.apache.soap.util.xml.NSStack;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;
import org.w3c.dom.Node;

/**
 * java.util.List를 SOAP의 ENCODED형으로 주고받는 Serializer/Deserializer.
 * 각 요소는 등록된 매핑으로 하나씩 직렬화되고, 역직렬화 결과는 Vector(List)입니다.
 */
public class List extends VectorSerializer
{
	@Override
	public void marshall(String inScopeEncStyle,
		Class javaType, Object src, Object context,
		Writer sink, NSStack nsStack,
		XMLJavaMappingRegistry xjmr, SOAPContext ctx)
		throws IllegalArgumentException, IOException
	{
		// The parent works on a Vector, so any other List is copied into one first. A Vector, or
		// null, goes through unchanged.
		if(src instanceof java.util.List && !(src instanceof Vector))
			src = new Vector<Object>((java.util.List<?>)src);
		super.marshall(inScopeEncStyle, javaType, src, context, sink, nsStack, xjmr, ctx);
	}

	@Override
	public Bean unmarshall(String inScopeEncStyle,
		QName elementType, Node src, XMLJavaMappingRegistry xjmr,
		SOAPContext ctx) throws IllegalArgumentException
	{
		Bean bean = super.unmarshall(inScopeEncStyle, elementType, src, xjmr, ctx);
		// Only the Bean's type changes; the value is whatever the parent built.
		return new Bean(java.util.List.class, bean.value);
	}
}
