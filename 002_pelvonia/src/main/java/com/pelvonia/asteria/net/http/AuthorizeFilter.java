/*
 * Guards requests with HTTP Basic authentication, checked against the AAC client of an
 * HttpProcess. The filter is set up either through the constructor or through init, using filter
 * parameters and the context object. authenticate decodes the Authorization header, looks the user
 * up and checks roles. It then either stores the user as the request principal or answers 401.
 * doFilter passes the request on only when authenticate returns true.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.usutils.Base64;
import com.pelvonia.asteria.security.aac.AACClient;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class AuthorizeFilter implements Filter {
	public static final int TYPE_BASIC = 1; // Basic Authorize Type
	public static final int TYPE_DIGEST = 2; // Digest Authorize Type

	private int _type = TYPE_BASIC;
	private String _realm = "secured";
	/**
	 * Null or empty means any authenticated user is accepted; otherwise the user needs at least
	 * one listed role.
	 */
	private String[] _roles = null;
	/**
	 * When true, authenticate tries the password first in String form and only then in char-array
	 * form.
	 */
	private boolean _bpasswordhashtry = false;
	private HttpProcess _hprocess = null;

	public AuthorizeFilter() {
	}

	public AuthorizeFilter(HttpProcess hprocess, int type, String realm, String role) {
		_hprocess = hprocess;
		_type = type;
		_realm = realm;
		addRole(role);
	}
	
	/**
	 * Null is ignored, and each call copies the array into one a slot larger, so two calls on a
	 * filter with no roles give a two-element array.
	 */
	public void addRole(String role) {
		if (role == null) return;
		if (_roles == null) {
			_roles = new String[1];
			_roles[0] = role;
		} else {
			String[] roles = new String[_roles.length + 1];
			System.arraycopy(_roles, 0, roles, 0, _roles.length);
			roles[_roles.length] = role;
			_roles = roles;
		}
	}
	
	public void setPasswordTextHashTry(boolean bpasswordhashtry) {
		_bpasswordhashtry = bpasswordhashtry;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String type = filterConfig.getInitParameter("type");
		if (type != null) {
			if (type.equalsIgnoreCase("basic")) {
				_type = TYPE_BASIC;
			} else if (type.equalsIgnoreCase("digest")) {
				_type = TYPE_DIGEST;
			}
		}
		String realm = filterConfig.getInitParameter("realm");
		if (realm != null && realm.length() > 0) {
			_realm = realm;
		}
		// Replaces any roles added through the constructor with the configured role parameters.
		_roles = ((HttpFilterConfig) filterConfig).getInitParameters("role");
		Object context = ((HttpFilterConfig) filterConfig).getContextObject();
		if (context instanceof com.pelvonia.asteria.net.http.HttpContext) {
			_hprocess = ((HttpContext) context).getHostContext().getHttpProcess();
		} else if (context instanceof com.pelvonia.asteria.net.http.HostContext) {
			_hprocess = ((HostContext) context).getHttpProcess();
		} else if (context instanceof com.pelvonia.asteria.net.http.HttpProcess) {
			_hprocess = (HttpProcess) context;
		}
	}
	
	@Override
	public void destroy() {
	}

	public boolean authenticate(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		// A request that already has a principal is accepted without looking at its header or
		// roles.
		if (((HttpRequest) request).getUserPrincipal() != null) {
			return true;
		}
		switch (_type) {
			// Digest is not handled here: it returns false without writing any response.
			case TYPE_DIGEST:
				break;
			case TYPE_BASIC:
				// Basic and any unknown type fall through to the Basic handling in default.
				;
			default:
				String authorization = ((HttpRequest) request).getAuthorization();
				if (authorization != null) {
					String username = parseUsername(authorization);
					String password = parsePassword(authorization);
					if (username != null && password != null && username.length() > 0) {
						AACClient aacclient = _hprocess.getAACClient();
						User user = null;
						// Exceptions from either lookup are swallowed and leave user null. A
						// failed String-form attempt still gets the char-array attempt, and if
						// both fail the request ends in 401.
						if (_bpasswordhashtry) {
							try {
								user = aacclient.getUser(username, new Password(password));
							} catch (Exception e) {}
						}
						if (user == null) {
							try {
								user = aacclient.getUser(username, new Password(password.toCharArray()));
							} catch (Exception e) {}
						}
						// A null user, a failed role check, an empty username or an unparsable
						// header all lead to the 401 and the Basic challenge below.
						if (user != null && checkRole(user)) {
							((HttpRequest) request).setAuthType("BASIC");
							((HttpRequest) request).setUserPrincipal(user);
							return true;
						}
					}
				}
				((HttpResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
				((HttpResponse) response).setHeader("WWW-Authenticate", "Basic realm=\"" + _realm + "\"");
		}
		return false;
	}
	
	private boolean checkRole(User user) {
		if (_roles == null || _roles.length == 0) {
			return true;
		}
		for (int i = 0; i < _roles.length; i++) {
			if (user.hasRole(_roles[i])) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		if (authenticate(request, response)) {
			filterChain.doFilter(request, response);
		}
	}

	/**
	 * Both parsers decode the header separately and split it at the first colon. For example, a
	 * decoded user:pa:ss gives username user and password pa:ss. Both parts are trimmed, and a
	 * missing Basic prefix or a missing colon gives null.
	 */
	private static String parseUsername(String authorization) {
		if (!authorization.startsWith("Basic ")) {
			return null;
		}
		authorization = authorization.substring(6).trim();
		String unencoded = new String(Base64.decode(authorization.getBytes()));
		int colon = unencoded.indexOf(':');
		if (colon < 0) {
			return null;
		}
		String username = unencoded.substring(0, colon).trim();
		return username;
	}

	private static String parsePassword(String authorization) {
		if (!authorization.startsWith("Basic ")) {
			return null;
		}
		authorization = authorization.substring(6).trim();
		String unencoded = new String(Base64.decode(authorization.getBytes()));
		int colon = unencoded.indexOf(':');
		if (colon < 0) {
			return null;
		}
		String password = unencoded.substring(colon + 1).trim();
		return password;
	}
}
