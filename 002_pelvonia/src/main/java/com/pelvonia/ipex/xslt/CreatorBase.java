/*
 * Wraps one Creator made at construction and forwards the read flags, DOM error handler,
 * extension-element provider and event listeners to it. Settings made here therefore apply to
 * whatever a subclass later builds through getCreator.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.DOMErrorHandler;

/// Base class of creator class.
public class CreatorBase
{
	private Creator				_creator;

	protected CreatorBase()
	{
		_creator = new Creator();
	}

	public int getReadFlags()
	{
		return _creator.getReadFlags();
	}

	public void setReadFlags(int nFlags)
	{
		_creator.setReadFlags(nFlags);
	}

	public DOMErrorHandler getDOMErrorHandler()
	{
		return _creator.getDOMErrorHandler();
	}

	public void setDOMErrorHandler(DOMErrorHandler pDOMErrorHandler)
	{
		_creator.setDOMErrorHandler(pDOMErrorHandler);
	}

	public InstructionExtensionElementProvider getInstructionExtensionElementProvider()
	{
		return _creator.getInstructionExtensionElementProvider();
	}
	
	public void setInstructionExtensionElementProvider(InstructionExtensionElementProvider provider)
	{
		_creator.setInstructionExtensionElementProvider(provider);
	}

	public void addEventListener(InstructionEventListener listener)
	{
		_creator.addEventListener(listener);
	}
	
	public void removeEventListener(InstructionEventListener listener)
	{
		_creator.removeEventListener(listener);
	}
	
	/**
	 * Only subclasses can reach the wrapped Creator, and it stays the same instance for the
	 * object's whole life.
	 */
	protected Creator getCreator()
	{
		return _creator;
	}
	
}
