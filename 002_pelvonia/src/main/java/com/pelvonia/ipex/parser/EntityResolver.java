/*
 * Subclasses map a public ID, system ID and base URI to an InputStream.
 */
package com.pelvonia.ipex.parser;

import com.pelvonia.ipex.stream.InputStream;

public abstract class EntityResolver
{
	public abstract InputStream resolveEntity(String strPublicId, String strSystemId, String strBaseURI);
}
