/*
 * Chooses an XSLT engine for the whole process and builds stylesheet processors from a DOM
 * element, a file or a stream. When the IPEX engine is selected, newInstance returns the IPEX
 * subclass; otherwise it returns the JAXP one. setLibrary stores the choice in static state shared
 * by all callers, and it affects only instances created afterwards. The process overloads fill in
 * a null base URI and utf-8 output before they reach the two abstract forms that subclasses
 * implement.
 */
package com.pelvonia.asteria.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class XSLTUtil
{
	public static final int USE_XALAN = 1;
	public static final int USE_SAXON = 2;
	public static final int USE_IPEX  = 3;

	private static final String JAXP_PROPERTY = "javax.xml.transform.TransformerFactory";
	/**
	 * The default is USE_XALAN, but the system property is set only inside setLibrary, so until it
	 * runs JAXP uses whatever factory the environment provides.
	 */
	private static int _library = USE_XALAN;

	public static void setLibrary(int value)
	{
		switch(value)
		{
		case USE_XALAN:
			System.setProperty(JAXP_PROPERTY, "org.apache.xalan.processor.TransformerFactoryImpl");
			break;
		case USE_SAXON:
			System.setProperty(JAXP_PROPERTY, "com.icl.saxon.TransformerFactoryImpl");
			break;
		case USE_IPEX:
			// IPEX needs no JAXP property because newInstance branches on _library, and a property
			// set by an earlier call stays in place.
			break;
		default:
			// Unknown codes throw before _library changes, so the engine selected earlier is kept.
			throw new IllegalArgumentException(Integer.toString(value));
		}
		_library = value;
	}

	public static XSLTUtil newInstance(Document docStylesheet) throws ProcessorException
	{
		// The stylesheet is rooted at the document's top element and has no base URI.
		return newInstance(docStylesheet.getDocumentElement(), null);
	}

	public static XSLTUtil newInstance(Element nodeStylesheet) throws ProcessorException
	{
		return newInstance(nodeStylesheet, null);
	}

	public static XSLTUtil newInstance(Element nodeStylesheet, String baseURI) throws ProcessorException
	{
		if (_library == USE_IPEX)
			return new XSLTUtilIPEX(nodeStylesheet, baseURI);
		else
			return new XSLTUtilJAXP(nodeStylesheet, baseURI);
	}

	public static XSLTUtil newInstance(File file) throws ProcessorException, IOException
	{
		if (_library == USE_IPEX)
			return new XSLTUtilIPEX(file);
		else
			return new XSLTUtilJAXP(file);
	}

	public static XSLTUtil newInstance(InputStream is, String baseURI) throws ProcessorException
	{
		if (_library == USE_IPEX)
			return new XSLTUtilIPEX(is, baseURI);
		else
			return new XSLTUtilJAXP(is, baseURI);
	}

	public abstract void addParameter(String name, String value);
	public abstract void addParameter(String name, double value);
	public abstract void addParameter(String name, boolean value);
	public abstract void addParameter(String name, Node value);
	public abstract void clearParameters();

	public Document process(Node node) throws ProcessorException
	{
		return process(node, (String)null);
	}

	public void process(Node node, OutputStream os) throws ProcessorException
	{
		process(node, null, os);
	}

	public void process(Node node, OutputStream os, String encoding) throws ProcessorException, UnsupportedEncodingException
	{
		process(node, null, os, encoding);
	}

	public void process(Node node, String baseURI, OutputStream os) throws ProcessorException
	{
		try
		{
			// utf-8 is required on every Java platform, so the catch branch is not expected to
			// run.
			process(node, baseURI, os, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	public abstract Document process(Node node, String baseURI) throws ProcessorException;
	public abstract void process(Node node, String baseURI, OutputStream os, String encoding) throws ProcessorException, UnsupportedEncodingException;
}
