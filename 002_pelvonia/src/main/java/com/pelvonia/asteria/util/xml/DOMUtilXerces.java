/*
 * Extends the JAXP parser so that, when the builder yields a Xerces CoreDocumentImpl, the encoding
 * that document reports is kept for getDeclaredEncoding. The builder differs from the parent only
 * in passing the entity resolver, wrapped in EntityResolverWrapperEx, through a Xerces internal
 * factory attribute rather than DocumentBuilder.setEntityResolver. The File, String and
 * InputStream overloads record the encoding after the inherited parse returns; Reader and
 * InputSource parses leave it untouched.
 */
package com.pelvonia.asteria.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.w3c.dom.Document;

/**
 * JAXP를 이용해서 DOM tree를 생성하는 기능을 제공.
 * Xerces 문서인 경우 선언된 인코딩을 기억한다.
 * 
 */
public class DOMUtilXerces extends DOMUtilJAXP
{
	private static final String ENTITY_RESOLVER =
		"http://apache.org/xml/properties/internal/entity-resolver";
	/**
	 * Set only by a parse that returns a CoreDocumentImpl; other results and failed parses keep
	 * the previous value.
	 */
	private String _encoding;
	
	/**
	 * 설정에 따라 DocumentBuilder를 생성한다.
	 * 엔터티 리졸버는 Xerces의 내부 속성으로 설정한다.
	 * 
	 * @return DocumentBuilder
	 */
	protected DocumentBuilder getDocumentBuilder()
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setIgnoringComments(isIgnoreComments());
			factory.setIgnoringElementContentWhitespace(isIgnoreWhitespace());
			factory.setValidating(isValidating());
			factory.setExpandEntityReferences(isExpandEntityReferences());
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			// The attribute is set on the factory before newDocumentBuilder, so the builder is
			// created with it.
			if (getEntityResolver() != null)
				factory.setAttribute(ENTITY_RESOLVER, new EntityResolverWrapperEx(getEntityResolver()));
			DocumentBuilder ret = factory.newDocumentBuilder();
			ret.setErrorHandler(getErrorHandler());
			return ret;
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 파일로부터 문서를 읽어들인다.
	 * 
	 * @param source 문서 원본
	 * @return 문서
	 */
	public Document parse(File source) throws IOException, ProcessorException
	{
		// An exception from the inherited parse propagates before _encoding is touched.
		Document ret = super.parse(source);
		if (ret instanceof CoreDocumentImpl)
			_encoding = getEncoding((CoreDocumentImpl)ret);
		return ret;
	}
	
	/** inherits javadoc */
	public Document parse(String url) throws IOException, ProcessorException
	{
		Document ret = super.parse(url);
		if (ret instanceof CoreDocumentImpl)
			_encoding = getEncoding((CoreDocumentImpl)ret);
		return ret;
	}
	
	/** inherits javadoc */
	public Document parse(InputStream is) throws IOException, ProcessorException
	{
		Document ret = super.parse(is);
		if (ret instanceof CoreDocumentImpl)
			_encoding = getEncoding((CoreDocumentImpl)ret);
		return ret;
	}

	/** inherits javadoc */
	public String getDeclaredEncoding()
	{
		return _encoding;
	}
	
	/**
	 * Looks up getXmlEncoding by reflection and falls back to getEncoding when the first is
	 * absent; null is returned when neither exists or the call fails, with the stack trace
	 * printed.
	 */
	private static String getEncoding(CoreDocumentImpl doc)
	{
		Method method = null;
		Class<?>[] params = new Class[0];
		try {
			//getXmlEncoding()이 없으면 getEncoding()을 이용하라.
			method = doc.getClass().getMethod("getXmlEncoding", params);
		} catch (NoSuchMethodException e) {
			try {
				method = doc.getClass().getMethod("getEncoding", params);
			} catch (NoSuchMethodException ex) {
				e.printStackTrace();
				return null;
			}
		}
		
		if (method == null)
			return null;
		
		try {
			return (String)method.invoke(doc);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}
}
