/*
 * Adapts a SAX EntityResolver to the IPEX resolver interface by turning the InputSource it returns
 * into an IPEX input stream.
 */
package com.pelvonia.asteria.util.xml;

import com.pelvonia.ipex.parser.EntityResolver;
import com.pelvonia.ipex.stream.InputStream;
import com.pelvonia.ipex.stream.InputStreamByReader;
import com.pelvonia.ipex.stream.InputStreamByStream;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * EntityResolver의 구현. 
 */
public class EntityResolverIPEX extends EntityResolver
{
	private org.xml.sax.EntityResolver _resolver = null;

	/**
	 * 생성자.
	 */
	public EntityResolverIPEX(org.xml.sax.EntityResolver resolver)
	{
		_resolver = resolver;
	}

	// inherits javadoc comment
	public InputStream resolveEntity(String strPublicId, String strSystemId, String strBaseURI)
	{
		try
		{
			// The base URI is not passed on. A null source, a source with no stream, or an
			// IOException or SAXException all return null; a byte stream is preferred over a
			// character stream.
			InputSource source = _resolver.resolveEntity(strPublicId, strSystemId);
			if (source == null)
				return null;
			if (source.getByteStream() != null)
				return new InputStreamByStream(source.getByteStream());
			if (source.getCharacterStream() == null)
				return null;
			return new InputStreamByReader(source.getCharacterStream());
		}
		catch (IOException e) {
			return null;
		}
		catch (SAXException e) {
			return null;
		}
	}
}
