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
 * SOAP의 ENCODED형 java.util.BitSet 클래스를 표준 BitSet 클래스로 역직렬화하기위한 
 * 표준 Serializer/Deserializer를 구현한 클래스입니다.
 */
public class BitSet implements Serializer, Deserializer
{
	/**
	 * java.util.BitSet type 객체를 SOAP 메시지의 ENCODED 타입으로 변환합니다.
	 * 
	 * @param inScopeEncStyle Name space of the encoding, e.g., 
	 *  <tt>http://schemas.xmlsoap.org/soap/encoding/</tt> for SOAP encoding.
         * @param javaType The java type to generate
         * @param src The source value (instance of the class) to be marshalled
         * @param context The name of the element to write
         * @param sink Where to write characters
         * @param nsStack The namespace stack used while serializing
         * @param xjmr The XMLJavaMappingRegistry used for serialization
         * @param ctx The SOAP context in which this serialization takes place.
         */	
	public void marshall(String inScopeEncStyle,
		Class javaType, Object src, Object context,
		Writer sink, NSStack nsStack, 
		XMLJavaMappingRegistry xjmr, SOAPContext ctx)
		throws IllegalArgumentException, IOException
	{
		nsStack.pushScope();
		
		if(src != null && !(src instanceof java.util.BitSet))
			throw new IllegalArgumentException("Tried to pass a '"
					+ src.getClass().toString() +"' to BitSet Serializer");
	
		if(src == null)
			SoapEncUtils.generateNullStructure(inScopeEncStyle,
					javaType, context, sink, nsStack, xjmr);
		else
		{
			SoapEncUtils.generateStructureHeader(inScopeEncStyle,
					javaType, context, sink, nsStack, xjmr);
			sink.write(unparse((java.util.BitSet)src));
			// Closes the element opened by generateStructureHeader. context is used as the element
			// name.
			sink.write("</" + context + '>');
		}
		
		nsStack.popScope();
	}

	/**
	 * 파싱된 SOAP 메시지에서 java.util.BitSet 객체를 생성합니다.
	 * 
	 * @param inScopeEncStyle Namespace of the encoding scheme under
	 *  which this element is under
        * @param elementType  The XML element type, as a QName
        * @param src  The parsed node from which this is deserialised.
        * @param xjmr	The
	 *	<tt>XMLJavaMappingRegistry</tt>, used to restore mappings
        * @param ctx  The SOAP context in which this serialization takes place.
        * @return A Bean containing an instance of java.util.BitSet
        * @exception  IllegalArgumentException  
        */	
	public Bean unmarshall(String inScopeEncStyle,
		QName elementType, Node src, XMLJavaMappingRegistry xjmr, 
		SOAPContext ctx
	) throws IllegalArgumentException
	{
		Element root = (Element)src;
		
		// An element marked as null becomes a Bean holding null, not an empty BitSet.
		if(SoapEncUtils.isNull(root))
			return new Bean(java.util.BitSet.class, null);
			
		String value = DOMUtils.getChildCharacterData(root);
		return new Bean(java.util.BitSet.class, parse(value));
	}
	
	
	/**
	 * 문자열로 부터 java.util.BitSet 객체를 생성합니다.
	 * 
	 * @param value String
	 * @return java.util.BitSet
	 * @exception  IllegalArgumentException
	 * 
	 */
	public static java.util.BitSet parse(String value) 
		throws IllegalArgumentException
	{
		// Null, empty and whitespace-only input give an empty BitSet, not an exception. Leading
		// and trailing whitespace is trimmed.
		if(value == null || (value = value.trim()).equals(""))
			return new java.util.BitSet();
			
		java.util.BitSet bitset = new java.util.BitSet(value.length());
		// The rightmost character is bit 0. For example, "110" sets bits 1 and 2.
		for(int i = value.length() - 1, j = 0; i >= 0; --i, ++j)
		{
			char c = value.charAt(i);
			// Any character other than '0' or '1', including inner whitespace, rejects the whole
			// string.
			if(c == '0' || c == '1')
			{
				if(c == '1') bitset.set(j);
			}
			else
				throw new IllegalArgumentException(
					"String represents no valid BitSet for this Deserializer"
				);
		}
		
		return bitset;
	}
	
	/**
	 * java.util.BitSet 객체로부터 문자열을 생성합니다.
	 * 
	 * @param bitset java.util.BitSet
	 * @return String
	 * 
	 */
	public static String unparse(java.util.BitSet bitset)
	{
		// size() is the allocated capacity in bits, not length(). Output is therefore padded with
		// leading zeros up to the capacity. For example, a set holding only bit 1 with size 64
		// gives 62 zeros followed by "10". parse reads that string back to the same set bits.
		StringBuilder buff = new StringBuilder(bitset.size());
	
		for(int i = bitset.size() - 1; i >= 0; --i)
			buff.append(bitset.get(i) ? '1' : '0');
			
		return buff.toString();
	}
}
