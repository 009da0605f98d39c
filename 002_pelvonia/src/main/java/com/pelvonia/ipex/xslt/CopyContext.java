/*
 * Adds no state or behaviour to ElementContext; only the type differs, and it is built from a
 * ProcessContext.
 */
package com.pelvonia.ipex.xslt;

class CopyContext extends ElementContext
{
	public CopyContext(ProcessContext context)
	{
		super(context);
	}

}
