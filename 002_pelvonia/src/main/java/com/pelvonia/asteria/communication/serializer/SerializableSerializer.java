/*
 * Encodes a Serializable object for Apache SOAP as a structure whose "data" child holds its Java
 * serialization bytes as base64 text, and decodes such a structure back into an object. marshall
 * checks the object against getTargetClass and writes the structure header. It then has xjmr write
 * the encoded text as a String element, calls the postMarshall hook for any further children, and
 * closes the element. unmarshall reads the "data" child through Marshaller.getItemNoNull and
 * deserializes it. A null source is written as a null structure and read back as a Bean with a
 * null value.
 */
package com.pelvonia.asteria.communication.serializer;

import com.pelvonia.asteria.soap.Marshaller;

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
import org.apache.soap.util.StringUtils;
import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.NSStack;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.Serializer;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SOAP codec for a Serializable class: the object is written with Java serialization, base64
 * encoded, in a child element "data". Subclasses name the class with getTargetClass and may write
 * further children in postMarshall (read back by overriding unmarshall).
 */
public abstract class SerializableSerializer implements Serializer, Deserializer
{
	private static final String DATA = "data";

	/**
	 * The class (or super class) of the objects this serializer handles.
	 */
	protected abstract Class getTargetClass();

	public void marshall(String inScopeEncStyle,
							Class javaType,
							Object src,
							Object context,
							Writer sink,
							NSStack nsStack,
							XMLJavaMappingRegistry xjmr,
							SOAPContext ctx)
								throws IllegalArgumentException, IOException
	{
		nsStack.pushScope();

		// Null passes this check so that it can be written as a null structure below; any other
		// object must be an instance of the target class, or nothing is written.
		if (src != null && !getTargetClass().isInstance(src)) {
			throw new IllegalArgumentException();
		}

		if (src == null) {
			SoapEncUtils.generateNullStructure(inScopeEncStyle, javaType,
												context, sink, nsStack, xjmr);
		} else {
			SoapEncUtils.generateStructureHeader(inScopeEncStyle,
												javaType, context,
												sink, nsStack, xjmr);
			sink.write(StringUtils.lineSeparator);

			// The child gets a scope of its own, so namespace declarations made while writing
			// "data" are popped before postMarshall runs.
			nsStack.pushScope();
			xjmr.marshall(inScopeEncStyle, String.class,
							encode(src), DATA,
							sink, nsStack, ctx);
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			postMarshall(inScopeEncStyle, javaType, src, context, sink, nsStack, xjmr, ctx);

			// The closing tag takes its name from the text of context, the same context the header
			// above was written from.
			sink.write("</" + context + '>');
		}

		nsStack.popScope();
	}

	/**
	 * Called after the "data" child is written, before the element is closed. Writes nothing.
	 */
	protected void postMarshall(String inScopeEncStyle,
							Class javaType,
							Object src,
							Object context,
							Writer sink,
							NSStack nsStack,
							XMLJavaMappingRegistry xjmr,
							SOAPContext ctx)
								throws IllegalArgumentException, IOException
	{
	}

	public Bean unmarshall(String inScopeEncStyle,
							QName elementType,
							Node src,
							XMLJavaMappingRegistry xjmr,
							SOAPContext ctx)
								throws IllegalArgumentException
	{
		Element root = (Element)src;

		// An element marked as null gives a Bean of the target class with no value, the
		// counterpart of generateNullStructure in marshall.
		if (SoapEncUtils.isNull(root)) {
			return new Bean(getTargetClass(), null);
		}

		// The "data" child is read as a String, and decode then reverses encode.
		String data = (String)Marshaller.getItemNoNull(inScopeEncStyle,
										xjmr, ctx, root, DATA, String.class);
		return new Bean(getTargetClass(), decode(data));
	}

	private static String encode(Object src) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(src);
		}
		// The bytes are taken only after the try block has closed oos, so every buffered byte of
		// the stream has been flushed into bos.
		return Base64.getEncoder().encodeToString(bos.toByteArray());
	}

	private static Object decode(String data) throws IllegalArgumentException
	{
		// The MIME decoder skips line breaks and other characters outside the base64 alphabet, so
		// text split over lines still decodes.
		try (ObjectInputStream ois = new ObjectInputStream(
				new ByteArrayInputStream(Base64.getMimeDecoder().decode(data)))) {
			return ois.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// A read failure and an unknown class both surface as IllegalArgumentException,
			// carrying only the text of the cause.
			throw new IllegalArgumentException(e.toString());
		}
	}
}
