/*
 * Lets an implementer supply a base URI string through one getter.
 */
package com.pelvonia.ipex.xpath;

public interface BaseURIProvider {
	public String getBaseURI();
}
