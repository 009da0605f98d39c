package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowlibrary2.component.ComponentException;

import java.io.ObjectStreamException;

/**
 * <code>InetFactoryComponentException</code> is thrown from <code>InetFactoryComponent</code> classes.
 *
 */
@SuppressWarnings("serial")
public class InetFactoryComponentException extends ComponentException
{
	/**
	 * Constructs a object.
	 * @param e original exception
	 */
	public InetFactoryComponentException(Exception e)
	{
		super(e);
	}

	// Serialized as a plain ComponentException keeping the message and component
	private Object writeReplace() throws ObjectStreamException
	{
		ComponentException ret = new ComponentException(getMessage());
		ret.setComponent(getComponent());
		return ret;
	}
}
