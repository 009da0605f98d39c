/*
 * Wraps the rest of the filter chain so that each request ends with one access log line, and turns
 * exceptions thrown down the chain into a 500 response. init takes the log category and three
 * priorities from init parameters, falling back to the context's logger. doFilter runs the chain
 * and reports failures through the request context's logger. Its finally block then formats the
 * log line and picks the logger method from the response status class.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.log.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class AccessLogFilter implements Filter {
	private HttpLogger _logger = null;
	/**
	 * Priorities for statuses below 400, for 4xx, and for 5xx or higher; 20000 matches no case in
	 * doFilter's switch and so logs at info, while 30000 logs at warn.
	 */
	private int _priority = 20000;
	private int _priority4 = 30000;
	private int _priority5 = 30000;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String category = filterConfig.getInitParameter("category");
		if (category == null || category.length() == 0) {
			// With no category parameter, the name is the context logger's category plus .access;
			// for example, web becomes web.access.
			category = getContextLogger((HttpFilterConfig) filterConfig).getCategoryName() + ".access";
		}
		String priority = filterConfig.getInitParameter("priority");
		if (priority != null && priority.length() > 0) {
			_priority = Logger.convertPriority(priority);
		}
		priority = filterConfig.getInitParameter("priority4");
		if (priority != null && priority.length() > 0) {
			_priority4 = Logger.convertPriority(priority);
		}
		priority = filterConfig.getInitParameter("priority5");
		if (priority != null && priority.length() > 0) {
			_priority5 = Logger.convertPriority(priority);
		}
		// If HttpLogger cannot be built for the category, the exception is dropped and the context
		// logger is used instead.
		try {
			_logger = new HttpLogger(category);
		} catch (Exception e) {}
		if (_logger == null) {
			_logger = getContextLogger((HttpFilterConfig) filterConfig);
		}
	}
	
	private static HttpLogger getContextLogger(HttpFilterConfig filterConfig) {
		Object context = filterConfig.getContextObject();
		if (context instanceof com.pelvonia.asteria.net.http.HttpContext) {
			return ((HttpContext) context).getLogger();
		} else if (context instanceof com.pelvonia.asteria.net.http.HostContext) {
			return ((HostContext) context).getLogger();
		} else if (context instanceof com.pelvonia.asteria.net.http.HttpProcess) {
			return ((HttpProcess) context).getLogger();
		}
		return null;
	}
	
	@Override
	public void destroy() {
	}
	
	protected void sendExceptionError(HttpResponse response) throws IOException {
		// Once the response is committed a new error page cannot be sent. The status is only set,
		// the connection is marked to close and _bufferCount is reset to zero. Otherwise a normal
		// 500 error is sent.
		if (response.isCommitted()) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setConnectionClose();
			response._bufferCount = 0;
		} else {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		try {
			filterChain.doFilter(request, response);
		} catch (ServletException e) {
			sendExceptionError((HttpResponse) response);
			((Request) request).getContext().getLogger().debug((HttpRequest) request, 1001, e);
		} catch (InterruptedIOException e) {
			sendExceptionError((HttpResponse) response);
			((Request) request).getContext().getLogger().error((HttpRequest) request, 1001, e);
		} catch (Throwable t) {
			sendExceptionError((HttpResponse) response);
			((Request) request).getContext().getLogger().error((HttpRequest) request, 1001, t);
		} finally {
			// Runs even after an exception and gives, for example, GET /a?x=1 HTTP/1.1 404 0; the
			// query part is added only when present.
			StringBuilder buff = new StringBuilder(256).append(((HttpRequest) request).getMethod()).append(' ').append(((HttpRequest) request).getRequestURI());
			String s = ((HttpRequest) request).getQueryString();
			if (s != null) {
				buff.append('?').append(s);
			}
			buff.append(' ').append(request.getProtocol()).append(' ').append(((HttpResponse) response).getStatus()).append(' ').append(((HttpResponse) response).getWritedContentLength()).toString();
			int priority = 0;
			// Integer division maps 404 to 4, and maps 503 or any higher code to 5 or more.
			int status100 = ((HttpResponse) response).getStatus() / 100;
			if (status100 == 4) {
				priority = _priority4;
			} else if (status100 >= 5) {
				priority = _priority5;
			} else {
				priority = _priority;
			}
			String m = buff.toString();
			switch (priority) {
				case 10000:
					_logger.debug((HttpRequest) request, m);
					break;
				case 30000:
					_logger.warn((HttpRequest) request, m);
					break;
				case 40000:
					_logger.error((HttpRequest) request, m);
					break;
				case 50000:
					_logger.fatal((HttpRequest) request, m);
					break;
				default:
					_logger.info((HttpRequest) request, m);
			}
		}
	}
}
