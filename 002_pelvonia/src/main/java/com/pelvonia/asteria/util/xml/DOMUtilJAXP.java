/*
 * Builds and parses DOM documents through JAXP. Each operation asks getDocumentBuilder for a fresh
 * builder set up from the inherited DOMUtil options, with external entities, external DTD loading
 * and XInclude turned off and the error handler and entity resolver attached. Stream and reader
 * input goes through parse(InputSource), which closes the stream afterwards; file input first
 * sniffs the XML declaration to pick a charset. SAX failures are rethrown as ProcessorException.
 */
package com.pelvonia.asteria.util.xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * JAXP를 이용해서 DOM tree를 생성하는 기능을 제공.
 * 
 */
public class DOMUtilJAXP extends DOMUtil
{
	/**
	 * Captures the quoted value after encoding= in a declaration joined into one string, e.g.
	 * <?xml version="1.0" encoding="EUC-KR"?> gives EUC-KR; matches() needs some text before
	 * encoding= and after the closing quote.
	 */
	private static final Pattern XMLDECL_ENCODING_PATTERN =
			Pattern.compile(".+encoding=['\"](.+)['\"].+");
	
	/**
	 * A new factory and builder are made on every call, so option changes take effect on the next
	 * call; a rejected setting prints the stack trace and yields null.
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
			DocumentBuilder ret = factory.newDocumentBuilder();
			ret.setErrorHandler(getErrorHandler());
			if (getEntityResolver() != null)
				ret.setEntityResolver(getEntityResolver());
			return ret;
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public Document createDocument()
	{
		final DocumentBuilder builder = getDocumentBuilder();
		return builder.newDocument();
	}
	
	public Document createDocument(String namespaceURI, String qname, DocumentType doctype)
	{
		final DocumentBuilder builder = getDocumentBuilder();
		return builder.getDOMImplementation().createDocument(namespaceURI, qname, doctype);
	}
	
	public Document parse(File file) throws IOException, ProcessorException
	{
		final DocumentBuilder builder = getDocumentBuilder();
		try {
			// Reading through a Reader in the sniffed charset lets the declared encoding govern
			// decoding; any failure on that path, an unknown charset name or a parse error alike,
			// is swallowed and the builder then parses the file directly.
			String encoding = getEncoding(file);
			if (encoding != null) {
				try {
					try(BufferedReader br = Files.newBufferedReader(file.toPath(), 
							Charset.forName(encoding))) {
						InputSource is = new InputSource(br);
						is.setEncoding(encoding);
						return builder.parse(is);
					}
				} catch(Exception e) {
				}
			}
			
			return builder.parse(file);
		} catch (SAXException e) {
			throw new ProcessorException(e);
		}
	}
	
	public Document parse(String url) throws IOException, ProcessorException
	{
		final DocumentBuilder builder = getDocumentBuilder();
		try {
			return builder.parse(url);
		} catch (SAXException e) {
			throw new ProcessorException(e);
		}
	}
	
	public Document parse(InputStream is) throws IOException, ProcessorException
	{
		return parse(new InputSource(is));
	}
	
	public Document parse(Reader reader) throws IOException, ProcessorException
	{
		return parse(new InputSource(reader));
	}
	
	public Document parse(InputSource is) throws IOException, ProcessorException
	{
		final DocumentBuilder builder = getDocumentBuilder();
		try {
			return builder.parse(is);
		} catch (SAXException e) {
			throw new ProcessorException(e);
		}
		finally {
			// Closing whichever stream the source carries means parse(InputStream) and
			// parse(Reader) close the caller's stream even when parsing fails.
			if (is.getByteStream() != null)
				is.getByteStream().close();
			else if (is.getCharacterStream() != null)
				is.getCharacterStream().close();
		}
	}

	public String getDeclaredEncoding()
	{
		return null;
	}
	
	public DocumentType createDocumentType(String qname, String publicId, String systemId)
	{
		final DocumentBuilder builder = getDocumentBuilder();
		return builder.getDOMImplementation().createDocumentType(qname, publicId, systemId);
	}
	
	/**
	 * Reads the first line and, if it opens an XML declaration not closed on that line, joins up
	 * to ten more lines until one contains ?>, then matches the result against
	 * XMLDECL_ENCODING_PATTERN. The file is decoded as UTF-8 for this, and an exception, a missing
	 * declaration or no match all yield "utf-8", so the result is never null.
	 */
	private String getEncoding(File file) {
		try {
			try(BufferedReader br = Files.newBufferedReader(file.toPath())) {
				StringBuilder buf = new StringBuilder();
				String line = br.readLine();
				if (line != null && line.startsWith("<?xml")) {
					buf.append(line);
					int lineCount = 0;
					if(!line.contains("?>")) {
						line = br.readLine();
						while (line != null) {
							lineCount++;
							buf.append(line);
							if (line.contains("?>")) {
								break;
							}
							if (lineCount >= 10) {
								break;
							}
							line = br.readLine();
						}
					}
				}

				String xmlDecl = buf.toString();
				if (xmlDecl.length() > 0) {
					Matcher m = XMLDECL_ENCODING_PATTERN.matcher(xmlDecl);
					if (m.matches())
						return m.group(1);
				}
			}
		} catch (Exception e) {
		}

		return "utf-8";
	}
}
