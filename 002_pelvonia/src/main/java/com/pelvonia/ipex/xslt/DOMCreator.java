package com.pelvonia.ipex.xslt;

import org.w3c.dom.Element;

/// (DOM) A class to create XSLT processor.
public class DOMCreator extends CreatorBase
{
	public DOMCreator()
	{
	}

	/// Create XSLT processor based on elemXSLT.
	public Processor createProcessor(Element elemXslt, boolean bNormalize) throws XSLTException
	{
		// The third argument is always false for DOM input.
		return getCreator().createProcessor(elemXslt, bNormalize, false);
	}
	
	/// Create XSLT processor based on elemXSLT.
	public Processor createProcessor(Element elemXslt) throws XSLTException
	{
		return createProcessor(elemXslt, true);
	}
	
}
