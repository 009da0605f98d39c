package com.pelvonia.asteria.net.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Runs the filters in order and then the target at the end of the chain: a servlet, an
 * HttpContext or a HostContext, as told by the type given to setServlet.
 */
public class HttpFilterChain implements FilterChain {

	static final int TYPE_SERVLET = 1;
	static final int TYPE_HTTPCONTEXT = 2;
	static final int TYPE_HOSTCONTEXT = 3;

	private List<HttpFilterConfig> _configs = new ArrayList<HttpFilterConfig>();

	private int _pos = 0;

	private Object _target = null;

	private int _type = 0;

	HttpFilterChain() {
	}

	void addFilterConfig(HttpFilterConfig config) {
		_configs.add(config);
	}

	void setServlet(Object target, int type) {
		_target = target;
		_type = type;
	}

	void startFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		_pos = 0;
		doFilter(request, response);
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		if (_pos < _configs.size()) {
			HttpFilterConfig config = _configs.get(_pos++);
			config.getFilter().doFilter(request, response, this);
			return;
		}
		switch (_type) {
		case TYPE_SERVLET:
			((Servlet) _target).service(request, response);
			break;
		case TYPE_HTTPCONTEXT:
			invokeHttpContext((HttpContext) _target, (HttpRequest) request, (HttpResponse) response);
			break;
		case TYPE_HOSTCONTEXT:
			invokeHostContext((HostContext) _target, (HttpRequest) request, (HttpResponse) response);
			break;
		default:
			break;
		}
	}

	/**
	 * Without a context there is nothing to serve the request, and it gets a 404.
	 */
	static void invokeHttpContext(HttpContext context, HttpRequest request, HttpResponse response)
			throws IOException, ServletException {
		if (context == null) {
			response.sendError(HttpResponse.SC_NOT_FOUND);
			return;
		}
		context.invoke(request, response);
	}

	static void invokeHostContext(HostContext hcontext, HttpRequest request, HttpResponse response)
			throws IOException, ServletException {
		if (hcontext == null) {
			response.sendError(HttpResponse.SC_NOT_FOUND);
			return;
		}
		hcontext.invoke(request, response);
	}
}
