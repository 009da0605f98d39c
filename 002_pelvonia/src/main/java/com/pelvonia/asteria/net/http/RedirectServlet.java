/*
 * Redirects each request to a target read from the servlet context init parameters, or answers 404
 * when none is set. A non-empty "context" value takes precedence and yields that prefix plus the
 * request's servlet path. Otherwise a non-empty "location" value is used as a fixed target.
 */
package com.pelvonia.asteria.net.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectServlet extends DefaultServlet {

	private static final long serialVersionUID = -9093582416341190003L;

	public static final String INITPARAM_LOCATION = "location";

	public static final String INITPARAM_CONTEXT = "context";

	protected String _location = null;

	protected boolean _bcontext = false;

	public void init() throws ServletException {

		_location = getServletContext().getInitParameter(INITPARAM_CONTEXT);

		if (_location != null && _location.length()==0) {
			_location = null;
		}

		if (_location != null) {

			_bcontext = true;

			// The trailing slash is dropped so the prefix and servlet path join with one slash:
			// "/app/" becomes "/app", and "/foo" then redirects to "/app/foo". A lone "/" is kept.
			if (!_location.equals("/") && _location.endsWith("/")) {
				_location = _location.substring(0, _location.length()-1);	// 最後の / をはずす
			}

		} else {

			_location = getServletContext().getInitParameter(INITPARAM_LOCATION);

			if (_location != null && _location.length()==0) {
				_location = null;
			}
		}
	}

	public void destroy() {
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		if (_location != null) {

			if (!_bcontext) {
				response.sendRedirect(appendParameters(request, _location, false));

			} else {
				// A root prefix is replaced by nothing when the servlet path starts with "/", so
				// "/" with "/foo" yields "/foo" rather than "//foo".
				response.sendRedirect(appendParameters(request, (_location.equals("/") && request.getServletPath().startsWith("/") ? "" : _location) + request.getServletPath(), false));
			}

		} else {

			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
}
