package com.pelvonia.asteria.soap.serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.util.Base64;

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
 * SOAP의 ENCODED형으로 java.io.Serializable 객체를 주고받기 위한 Serializer/Deserializer.
 * 객체는 Java 직렬화한 바이트를 Base64 문자열로 요소의 내용에 씁니다.
 */
public class Serializable implements Serializer, Deserializer
{
	/**
	 * The Java type the deserialized value is handed back as.
	 */
	protected Class getTargetClass()
	{
		return java.io.Serializable.class;
	}

	/**
	 * A serializable copy of a value of the target class that is not java.io.Serializable itself
	 * (only the subclasses' target classes have such values).
	 */
	protected Object serializableCopy(Object src)
	{
		return src;
	}

	public void marshall(String inScopeEncStyle,
		Class javaType, Object src, Object context,
		Writer sink, NSStack nsStack,
		XMLJavaMappingRegistry xjmr, SOAPContext ctx)
		throws IllegalArgumentException, IOException
	{
		nsStack.pushScope();

		if(src != null && !getTargetClass().isInstance(src))
			throw new IllegalArgumentException("Tried to pass a '"
					+ src.getClass().toString() + "' to " + getClass().getSimpleName() + " Serializer");
		if(src != null && !(src instanceof java.io.Serializable))
			src = serializableCopy(src);

		if(src == null)
			SoapEncUtils.generateNullStructure(inScopeEncStyle,
					javaType, context, sink, nsStack, xjmr);
		else
		{
			SoapEncUtils.generateStructureHeader(inScopeEncStyle,
					javaType, context, sink, nsStack, xjmr);
			sink.write(unparse(src));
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
			return new Bean(getTargetClass(), null);

		return new Bean(getTargetClass(), parse(DOMUtils.getChildCharacterData(root)));
	}

	/**
	 * Java 직렬화한 객체를 Base64 문자열로 만듭니다.
	 */
	public static String unparse(Object obj) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(obj);
		}
		return Base64.getEncoder().encodeToString(bos.toByteArray());
	}

	/**
	 * Base64 문자열에서 객체를 복원합니다. 빈 문자열은 null입니다.
	 */
	public static Object parse(String value) throws IllegalArgumentException
	{
		if(value == null || (value = value.trim()).length() == 0)
			return null;
		try (ObjectInputStream ois = new ObjectInputStream(
				new ByteArrayInputStream(Base64.getMimeDecoder().decode(value)))) {
			return ois.readObject();
		}
		catch(IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException("String represents no valid serialized object: " + e.getMessage(), e);
		}
	}
}
