/*
 * Writes a TimeZone as its ID text inside the element and reads it back with TimeZone.getTimeZone.
 * A null value becomes the SOAP null structure on the way out and a null Bean on the way in. The
 * two methods share no state.
 */
package com.pelvonia.asteria.soap.serializer;

import java.io.IOException;
import java.io.Writer;

import org.apache.soap.encoding.soapenc.SoapEncUtils;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.Bean;
import org.apache.soap.util.xml.DOMUtils;
import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.NSStack;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.Serializer;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * java.util.TimeZone을 그 ID 문자열(예: "Asia/Tokyo")로 주고받는 Serializer/Deserializer.
 */
public class TimeZone implements Serializer, Deserializer
{
	public void marshall(String inScopeEncStyle,
		Class javaType, Object src, Object context,
		Writer sink, NSStack nsStack,
		XMLJavaMappingRegistry xjmr, SOAPContext ctx)
		throws IllegalArgumentException, IOException
	{
		// Matched by the popScope at the end of the method.
		nsStack.pushScope();

		if(src != null && !(src instanceof java.util.TimeZone))
			throw new IllegalArgumentException("Tried to pass a '"
					+ src.getClass().toString() + "' to TimeZone Serializer");

		if(src == null)
			SoapEncUtils.generateNullStructure(inScopeEncStyle,
					javaType, context, sink, nsStack, xjmr);
		else
		{
			SoapEncUtils.generateStructureHeader(inScopeEncStyle,
					javaType, context, sink, nsStack, xjmr);
			// The ID, such as Asia/Tokyo, is the element's whole text content. The closing tag
			// reuses context as the element name.
			sink.write(((java.util.TimeZone)src).getID());
			sink.write("</" + context + '>');
		}

		nsStack.popScope();
	}

	public Bean unmarshall(String inScopeEncStyle,
		QName elementType, Node src, XMLJavaMappingRegistry xjmr,
		SOAPContext ctx) throws IllegalArgumentException
	{
		Element root = (Element)src;

		if(SoapEncUtils.isNull(root))
			return new Bean(java.util.TimeZone.class, null);

		String id = DOMUtils.getChildCharacterData(root);
		// Missing content (null) falls back to GMT, and surrounding white space is trimmed, so "
		// Asia/Tokyo " gives Asia/Tokyo. getTimeZone itself answers GMT for an ID it does not
		// know.
		return new Bean(java.util.TimeZone.class, java.util.TimeZone.getTimeZone(id == null ? "GMT" : id.trim()));
	}
}
