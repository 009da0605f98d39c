/*
 * Turns an HTTP method name into a value object, reusing one of four shared constants where it
 * can; toString returns the name as given.
 */
package com.pelvonia.asteria.httpclient;

import com.pelvonia.asteria.util.StringUtil;

/**
 * Representing HTTP method
 *
 */
public class HttpMethod
{
	public static final HttpMethod GET = new HttpMethod("GET");
	public static final HttpMethod POST = new HttpMethod("POST");
	public static final HttpMethod PUT = new HttpMethod("PUT");
	public static final HttpMethod DELETE = new HttpMethod("DELETE");

	/**
	 * Matching is case-sensitive, so "get" gets a new instance rather than GET. Unknown names get
	 * a fresh object on each call, and a name StringUtil.isEmpty accepts yields null.
	 */
	public static HttpMethod getInstance(String name)
	{
		if (GET.myName.equals(name))
			return GET;
		if (POST.myName.equals(name))
			return POST;
		if (PUT.myName.equals(name))
			return PUT;
		if (DELETE.myName.equals(name))
			return DELETE;
		if (!StringUtil.isEmpty(name))
			return new HttpMethod(name);
		return null;
	}

	private final String myName;

	/**
	 * Instanciating only by HttpMethod.getInstance().
	 *
	 * @param name method name.
	 */
	private HttpMethod(String name)
	{
		myName = name;
	}

	@Override
	public String toString()
	{
		return myName;
	}
}
