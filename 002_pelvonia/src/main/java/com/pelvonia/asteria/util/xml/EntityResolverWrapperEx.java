package com.pelvonia.asteria.util.xml;

import java.io.IOException;

import org.apache.xerces.util.EntityResolverWrapper;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Hands a SAX EntityResolver to Xerces' internal entity-resolver property. Unlike Xerces'
 * EntityResolverWrapper, the resolver gets the system identifier as written in the document, not
 * the one expanded against the document's base, so resolvers such as DirectoryEntityResolver can
 * look a relative name up in their own directories.
 */
public class EntityResolverWrapperEx extends EntityResolverWrapper
{
	public EntityResolverWrapperEx(EntityResolver resolver)
	{
		super(resolver);
	}

	/**
	 * @return the resolver's source, or null to let Xerces open the entity itself
	 */
	public XMLInputSource resolveEntity(XMLResourceIdentifier resourceIdentifier) throws XNIException, IOException
	{
		String publicId = resourceIdentifier.getPublicId();
		String systemId = resourceIdentifier.getLiteralSystemId();
		if (fEntityResolver == null || (publicId == null && systemId == null))
			return null;
		InputSource inputSource;
		try
		{
			inputSource = fEntityResolver.resolveEntity(publicId, systemId);
		}
		catch (SAXException e)
		{
			Exception ex = e.getException();
			throw new XNIException(ex != null ? ex : e);
		}
		if (inputSource == null)
			return null;
		XMLInputSource xmlInputSource = new XMLInputSource(inputSource.getPublicId(), inputSource.getSystemId(),
			resourceIdentifier.getBaseSystemId());
		xmlInputSource.setByteStream(inputSource.getByteStream());
		xmlInputSource.setCharacterStream(inputSource.getCharacterStream());
		xmlInputSource.setEncoding(inputSource.getEncoding());
		return xmlInputSource;
	}
}
