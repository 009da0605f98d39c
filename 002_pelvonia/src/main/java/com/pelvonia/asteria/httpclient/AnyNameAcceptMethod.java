package com.pelvonia.asteria.httpclient;

import org.apache.commons.httpclient.methods.EntityEnclosingMethod;

/**
 * A variation of {@link org.apache.commons.httpclient.methods.PostMethod}
 * can post an arbitrary method name.
 *
 */
public class AnyNameAcceptMethod extends EntityEnclosingMethod
{
	private String _methodName;

	/**
	 * Returns the name given at construction instead of a fixed one, so any method name can be
	 * sent.
	 */
	public AnyNameAcceptMethod(String name)
	{
		_methodName = name;
	}

	public AnyNameAcceptMethod(String uri, String name)
	{
		super(uri);
		_methodName = name;
	}

	public String getName()
	{
		return _methodName;
	}
}
