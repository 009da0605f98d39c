/*
 * Lets servlets in this package handle requests through HttpRequest and HttpResponse instead of
 * the servlet interfaces. Each standard HttpServlet hook is overridden to cast its arguments and
 * call a same-named overload, which by default hands the typed objects back to HttpServlet. A
 * request therefore travels through service(HttpServletRequest) here, then service(HttpRequest),
 * then HttpServlet's dispatch, then doGet(HttpServletRequest) here, and finally
 * doGet(HttpRequest), which is where a subclass overrides.
 */
package com.pelvonia.asteria.net.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContextServlet extends HttpServlet
{

	private static final long serialVersionUID = -341702639039750890L;

	/**
	 * Typed overloads for subclasses to override; these super calls compile only because
	 * HttpRequest and HttpResponse are subtypes of the servlet interfaces, and they target
	 * HttpServlet directly, so no call loops back into this class.
	 */
	protected void doDelete(HttpRequest request, HttpResponse response)
		throws IOException, ServletException
	{
		super.doDelete(request, response);
	}

	protected void doGet(HttpRequest request, HttpResponse response)
		throws IOException, ServletException
	{
		super.doGet(request, response);
	}

	protected void doHead(HttpRequest request, HttpResponse response)
		throws IOException, ServletException
	{
		super.doHead(request, response);
	}

	protected void doOptions(HttpRequest request, HttpResponse response)
		throws IOException, ServletException
	{
		super.doOptions(request, response);
	}

	protected void doPost(HttpRequest request, HttpResponse response)
		throws IOException, ServletException
	{
		super.doPost(request, response);
	}

	protected void doPut(HttpRequest request, HttpResponse response)
		throws IOException, ServletException
	{
		super.doPut(request, response);
	}

	protected void doTrace(HttpRequest request, HttpResponse response)
		throws IOException, ServletException
	{
		super.doTrace(request, response);
	}

	protected long getLastModified(HttpRequest request)
	{
		return super.getLastModified(request);
	}

	protected void service(HttpRequest request, HttpResponse response)
		throws IOException, ServletException
	{
		super.service(request, response);
	}

	/**
	 * Each override casts and calls the typed overload, which the compiler picks as the more
	 * specific match; a request or response of any other class fails with ClassCastException.
	 */
	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
	{
		doDelete((HttpRequest) request, (HttpResponse) response);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
	{
		doGet((HttpRequest) request, (HttpResponse) response);
	}

	@Override
	protected void doHead(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
	{
		doHead((HttpRequest) request, (HttpResponse) response);
	}

	@Override
	protected void doOptions(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
	{
		doOptions((HttpRequest) request, (HttpResponse) response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
	{
		doPost((HttpRequest) request, (HttpResponse) response);
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
	{
		doPut((HttpRequest) request, (HttpResponse) response);
	}

	@Override
	protected void doTrace(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
	{
		doTrace((HttpRequest) request, (HttpResponse) response);
	}

	/**
	 * HttpServlet consults this while handling GET and HEAD for conditional requests, so a typed
	 * override of getLastModified also takes effect.
	 */
	@Override
	protected long getLastModified(HttpServletRequest request)
	{
		return getLastModified((HttpRequest) request);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
	{
		service((HttpRequest) request, (HttpResponse) response);
	}

}
