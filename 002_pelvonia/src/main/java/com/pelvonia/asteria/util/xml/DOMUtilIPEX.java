/*
 * Builds and parses DOM documents with the IPEX reader, turning the parse options inherited from
 * DOMUtil into XMLReader flags. Every public parse overload wraps its source in an IPEX input
 * stream and ends in the private parse. That method attaches the SAX error handler and entity
 * resolver through the ErrorHandlerIPEX and EntityResolverIPEX adapters and always closes the
 * stream. It also stores the stream's encoding, which getDeclaredEncoding then reports.
 */
package com.pelvonia.asteria.util.xml;

import com.pelvonia.ipex.dom.DOMErrorHandler;
import com.pelvonia.ipex.dom.DOMImplementationImpl;
import com.pelvonia.ipex.dom.XMLReader;
import com.pelvonia.ipex.stream.InputStreamByFile;
import com.pelvonia.ipex.stream.InputStreamByReader;
import com.pelvonia.ipex.stream.InputStreamByStream;
import com.pelvonia.ipex.stream.InputStreamByURL;
import com.pelvonia.ipex.xpath.NormalizeInfoProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * IPEX를 이용해서 DOM tree를 생성하는 기능을 제공.
 * 
 */
public class DOMUtilIPEX extends DOMUtil
{
	/**
	 * Encoding of the most recent successful parse; it is null until one succeeds and is left
	 * unchanged when a parse fails.
	 */
	private String _encoding;
	
	public DOMUtilIPEX()
	{
	}
	
	public Document createDocument()
	{
		return new DOMImplementationImpl().createDocument();
	}
	
	public Document createDocument(String namespaceURI, String qname, DocumentType doctype)
	{
		return new DOMImplementationImpl().createDocument(namespaceURI, qname, doctype);
	}
	
	public Document parse(File file) throws IOException, ProcessorException
	{
		return parse(new InputStreamByFile(file));
	}
	
	public Document parse(String url) throws IOException, ProcessorException
	{
		try {
			// When the IPEX URL stream rejects the string as malformed, the same string is retried
			// as a file path.
			return parse(new InputStreamByURL(url));
		} catch (MalformedURLException e) {
			return parse(new InputStreamByFile(url));
		}
	}
	
	public Document parse(InputStream is) throws IOException, ProcessorException
	{
		return parse(new InputStreamByStream(is));
	}
	
	public Document parse(Reader reader) throws IOException, ProcessorException
	{
		return parse(new InputStreamByReader(reader));
	}
	
	public Document parse(InputSource is) throws IOException, ProcessorException
	{
		// The byte stream wins when both are set; a source with neither throws
		// IllegalStateException.
		if (is.getByteStream() != null)
			return parse(is.getByteStream());
		else if (is.getCharacterStream() != null)
			return parse(is.getCharacterStream());
			
		throw new IllegalStateException();
	}
	
	private Document parse(com.pelvonia.ipex.stream.InputStream is) throws IOException, ProcessorException
	{
		try {
			// XMLReader 파싱 플래그
			int flag = 1;
			// Each enabled option ORs its own bits into the flag, so several options combine in
			// one value.
			if (isIgnoreWhitespace())
				flag |= 5;
			NormalizeInfoProvider nip = null;
			// The normalize provider is installed only when comments are ignored, yet it also
			// decides whitespace stripping, which it does only while isIgnoreWhitespace is on.
			if (isIgnoreComments()) {
				flag |= 3;
				nip = new CommentCutNormalizeInfoProvider();
			}
			if (!isExpandEntityReferences())
				flag |= 8;
			if (isValidating())
				flag |= 0x1300;
			
			DOMErrorHandler handler = null;
			if (getErrorHandler() != null)
				handler = new ErrorHandlerIPEX(getErrorHandler());
			XMLReader reader = new XMLReader(is, flag, handler, nip);
			if (getEntityResolver() != null)
				reader.setEntityResolver(
					new EntityResolverIPEX(getEntityResolver()));
				
			Document ret = reader.read();
			// A null result means the reader failed; its stored exception, or a new
			// Exception("Unknown") when it has none, becomes the cause of the ProcessorException.
			if (ret == null)
				throw new ProcessorException(
					reader.getException() == null ? new Exception("Unknown") : reader.getException());
			_encoding = is.getEncoding();
			return ret;
		}
		finally { is.close(); }
	}

	public String getDeclaredEncoding()
	{
		return _encoding;
	}
	
	public DocumentType createDocumentType(String qname, String publicId, String systemId)
	{
		return new DOMImplementationImpl().createDocumentType(qname, publicId, systemId);
	}
	
	private class CommentCutNormalizeInfoProvider implements NormalizeInfoProvider
	{
		/**
		 * Returns 1 only when whitespace is ignored, bPreserve is false and every character passes
		 * DOMUtil.isWhitespace; for example " \n\t" gives 1 and " a " gives 2. An empty string has
		 * no characters to check and also gives 1.
		 */
		public short isStrip(String strText, Element elemParent, boolean bPreserve)
		{
			if (!isIgnoreWhitespace())
				return 2;

			if (bPreserve)
				return 2;
			for (int i = 0 ; i < strText.length() ; i++) {
				char c = strText.charAt(i);
				if (!DOMUtil.isWhitespace(c))
					return 2;
			}
				
			//오로지 공백문자만으로 구성되어있다면 삭제한다.
			return 1;
		}
		
		//Comment node인 경우에는 무시하라.
		public boolean isStrip(Node node, boolean bPreserve)
		{
			return node.getNodeType() == Node.COMMENT_NODE;
		}
	}
}
