/*
 * Tests a pattern against an evaluation context; failures raise XPathException.
 */
package com.pelvonia.ipex.xpath;

public interface Pattern
{
	public boolean match(Context context)
		throws XPathException;
}
