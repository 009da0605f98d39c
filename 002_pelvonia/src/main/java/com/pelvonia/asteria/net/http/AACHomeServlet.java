/*
 * Serves WebDAV rooted at each authenticated user's home directory. service checks HTTP Basic
 * credentials through the AAC client of the host's HTTP process, and only on success changes the
 * request's document root and passes it to the WebDAV handling.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.security.aac.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AACHomeServlet extends WebdavServlet {
	private static final long serialVersionUID = 782947218729561937L;
	/** Basic Authorize 필터 **/
	private AuthorizeFilter _authorize = null;

	@Override
	public void init() throws ServletException {
		super.init();
		// Realm is AAC and role is null, so any user the AAC client accepts gets through; this
		// cast requires the servlet context to be an HttpContext.
		_authorize = new AuthorizeFilter(((HttpContext) getServletContext()).getHostContext().getHttpProcess(), AuthorizeFilter.TYPE_BASIC, "AAC", null);
		_authorize.setPasswordTextHashTry(true);
		setFakeLock(false);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		if (_authorize.authenticate(request, response)) {
			doResourceService(request, response);
		}
	}
	
	protected void doResourceService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// The principal is the User stored by authenticate.
		User user = (User) request.getUserPrincipal();
		((HttpRequest) request).setDocumentRoot(user.getCanonicalHomeDirectory());
		super.service(request, response);
	}
}
