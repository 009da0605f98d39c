/*
 * Holds one context: the servlet's Service and HttpConfig, its filters, sessions, init parameters,
 * attributes, listeners and document directories, and acts as the servlet's ServletContext. For
 * each request invoke sets the context and servlet paths, optionally refuses an oversized body,
 * starts the listeners on first use, runs the matching filter chain or the servlet itself, and
 * releases the servlet afterwards. terminate destroys the filters and the service, then tells the
 * listeners in reverse order. The resolved document directory is cached and cleared whenever
 * setDocumentBase changes the base or the root. The listener list is also the lock for the started
 * flag.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.framework.Parameter;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.net.util.ArrayEnumerator;
import com.pelvonia.asteria.net.util.CollectionEnumerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * One context of a host: the servlet class serving every request under its path, with its init
 * parameters, document directory, listeners, filters and sessions. It is also the servlet's
 * ServletContext.
 */
public class HttpContext implements ServletContext {

	/** Init parameter giving the session timeout in seconds. */
	public static final String INITPARAM_SESSION_TIMEOUT = "session.timeout";

	/**
	 * Seconds, which is 30 minutes.
	 */
	private static final int DEFAULT_SESSION_TIMEOUT = 1800;

	private HostContext _hcontext;

	private String _path;

	private HttpConfig _config;

	private Service _service;

	/**
	 * getInitParameters returns every value given for a name, which DefaultServlet reads for
	 * "include" and "exclude".
	 */
	private Parameter _initparams = new Parameter();

	private Map<String, Object> _attributes = new HashMap<String, Object>();

	/**
	 * Kept in the order added; synchronize on this list to read or change it or _listenersStarted.
	 */
	private List<Object> _listeners = new ArrayList<Object>();

	/**
	 * Set by the first request and cleared by terminate.
	 */
	private boolean _listenersStarted = false;

	private FilterManager _filterman;

	private SessionManager _sessionman;

	private String _documentBase = null;

	private String _documentRoot = null;

	/**
	 * Cache of getDocumentPos; null means it must be resolved again.
	 */
	private String _documentPos = null;

	/**
	 * Limit in bytes, applied only while _bodySizeCheck is true.
	 */
	private int _bodyMaxSize = 32768;

	private boolean _bodySizeCheck = false;

	HttpContext(HostContext hcontext, String classname, String path) {
		_hcontext = hcontext;
		_path = path;
		// The config is created before the Service, which is given it.
		_config = new HttpConfig(this);
		_service = new Service(classname, _config);
		_filterman = new FilterManager(this);
		_sessionman = new SessionManager(this);
	}

	// ---------------------------------------------------------------- lifecycle

	void stopRequest() {
		_sessionman.processExpires();
	}

	void terminate() {
		_filterman.destroy();
		_service.destroy();
		synchronized (_listeners) {
			if (_listenersStarted) {
				ServletContextEvent event = new ServletContextEvent(this);
				// Listeners are told in reverse order of adding; one that throws is logged at
				// debug and the others still run.
				for (int i = _listeners.size() - 1; i >= 0; i--) {
					Object listener = _listeners.get(i);
					if (listener instanceof ServletContextListener) {
						try {
							((ServletContextListener) listener).contextDestroyed(event);
						} catch (Throwable t) {
							getLogger().debug(t);
						}
					}
				}
				// Cleared so a request after terminate would start the listeners again.
				_listenersStarted = false;
			}
		}
	}

	private void startListeners() {
		synchronized (_listeners) {
			if (_listenersStarted) return;
			// The flag is set before the calls, so if contextInitialized throws, the remaining
			// listeners are not started and are not retried; the exception reaches the caller of
			// invoke.
			_listenersStarted = true;
			ServletContextEvent event = new ServletContextEvent(this);
			for (Object listener : _listeners) {
				if (listener instanceof ServletContextListener) {
					((ServletContextListener) listener).contextInitialized(event);
				}
			}
		}
	}

	/**
	 * Serves one request: sets the context and servlet paths on the request, runs this context's
	 * filters matching the servlet path, then the servlet.
	 */
	void invoke(HttpRequest request, HttpResponse response) throws IOException, ServletException {
		request.setContext(this);
		// The root context "/" has an empty context path, so "/index.html" keeps its whole URI as
		// the servlet path.
		String contextPath = _path.equals("/") ? "" : _path;
		request.setContextPath(contextPath);
		byte[] uri = request.getRequestURIBuffer();
		int cplen = contextPath.length();
		byte[] servletPath;
		// The servlet path is the URI bytes after the context path: "/app/x.html" in context
		// "/app" gives "/x.html", and "/app" alone gives an empty servlet path.
		if (uri == null || uri.length <= cplen) {
			servletPath = new byte[0];
		} else {
			servletPath = new byte[uri.length - cplen];
			System.arraycopy(uri, cplen, servletPath, 0, servletPath.length);
		}
		request.setServletPath(servletPath);
		// Path info is always null; the whole remainder goes into the servlet path.
		request.setPathInfo(null);

		if (_bodySizeCheck) {
			long length = request.getLongContentLength();
			// With the default limit, a declared length of 40000 gets 413; the connection is
			// closed because the unread body is still on it.
			if (length > _bodyMaxSize) {
				getLogger().error(request, 1005, Long.toString(length));
				response.setConnectionClose();
				response.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
				return;
			}
		}

		// Listeners start on the first request, not when the context is created.
		startListeners();
		Servlet servlet = _service.getServlet();
		try {
			HttpFilterChain filterChain = _filterman.createFilterChainByServletPath(request);
			// Null when no filter matches the servlet path, and the servlet is then called
			// directly.
			if (filterChain != null) {
				filterChain.setServlet(servlet, HttpFilterChain.TYPE_SERVLET);
				filterChain.startFilter(request, response);
			} else {
				servlet.service(request, response);
			}
		} finally {
			// The servlet is released even when the filter chain or the servlet throws.
			_service.releaseServlet(servlet);
		}
	}

	// ---------------------------------------------------------------- settings

	public HostContext getHostContext() {
		return _hcontext;
	}

	/**
	 * The normalised path this context was configured with, e.g. "/" or "/app".
	 */
	public String getSettingPath() {
		return _path;
	}

	public String getServletClassName() {
		return _service.getClassname();
	}

	public HttpConfig getServletConfig() {
		return _config;
	}

	public FilterManager getFilterManager() {
		return _filterman;
	}

	public SessionManager getSessionManager() {
		return _sessionman;
	}

	public int getSessionMaxInactiveInterval() {
		// An empty or non-numeric value falls back to 1800 seconds.
		String value = getInitParameter(INITPARAM_SESSION_TIMEOUT);
		if (value != null && value.length() > 0) {
			try {
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				// default below
			}
		}
		return DEFAULT_SESSION_TIMEOUT;
	}

	public HttpLogger getLogger() {
		return _hcontext.getLogger();
	}

	public void setBodyMaxSize(int size) {
		_bodyMaxSize = size;
	}

	public int getBodyMaxSize() {
		return _bodyMaxSize;
	}

	public void setBodySizeCheck(boolean b) {
		_bodySizeCheck = b;
	}

	public boolean getBodySizeCheck() {
		return _bodySizeCheck;
	}

	public void setInitParameter(String name, String value) {
		_initparams.setString(name, value);
	}

	public void addInitParameter(String name, String value) {
		_initparams.addString(name, value);
	}

	public String[] getInitParameters(String name) {
		return _initparams.getsString(name);
	}

	@Override
	public String getInitParameter(String name) {
		return _initparams.getString(name);
	}

	@Override
	public Enumeration<?> getInitParameterNames() {
		return new ArrayEnumerator(_initparams.list());
	}

	/**
	 * Creates the listener at once; a class that cannot be created is logged and skipped.
	 */
	public void addListener(String classname) {
		try {
			// The class needs a public no-argument constructor.
			Object listener = Class.forName(classname).getDeclaredConstructor().newInstance();
			synchronized (_listeners) {
				_listeners.add(listener);
			}
		} catch (Throwable t) {
			getLogger().error("Cannot create listener " + classname, t);
		}
	}

	/**
	 * Returns a copy, so callers iterate without holding the lock.
	 */
	public Object[] getListeners() {
		synchronized (_listeners) {
			return _listeners.toArray();
		}
	}

	// ---------------------------------------------------------------- documents

	/**
	 * docBase (resolved like the host's) replaces the host's document base when given; docRoot is
	 * a directory under the base. Either may be null. Calls with both null keep earlier values.
	 */
	public void setDocumentBase(String docBase, String docRoot) {
		if (docBase != null && docBase.length() > 0) {
			_documentBase = PathManager.resolveBasePath(docBase, docBase);
			// Clearing the cache makes the next getDocumentPos resolve against the new base.
			_documentPos = null;
		}
		// An empty docRoot is accepted and resets the root, because getDocumentPos treats an empty
		// root as none.
		if (docRoot != null) {
			_documentRoot = docRoot;
			_documentPos = null;
		}
	}

	public String getDocumentBase() {
		return (_documentBase != null) ? _documentBase : _hcontext.getDocumentBase();
	}

	public String getDocumentRoot() {
		return _documentRoot;
	}

	/**
	 * The directory documents are served from: the document root resolved against the base.
	 */
	public String getDocumentPos() {
		String pos = _documentPos;
		if (pos == null) {
			// Resolved on first use: base "/srv/www" with root "htdocs" gives the canonical
			// "/srv/www/htdocs", while an absolute root is used as it is.
			String base = getDocumentBase();
			if (_documentRoot == null || _documentRoot.length() == 0) {
				pos = base;
			} else {
				File root = new File(_documentRoot);
				if (!root.isAbsolute()) root = new File(base, _documentRoot);
				try {
					pos = root.getCanonicalPath();
				} catch (IOException e) {
					// Falls back to the absolute form when the canonical path cannot be resolved.
					pos = root.getAbsolutePath();
				}
			}
			_documentPos = pos;
		}
		return pos;
	}

	@Override
	public String getRealPath(String path) {
		if (path == null) return null;
		// The path is joined to the document directory as given.
		return new File(getDocumentPos(), path).getPath();
	}

	@Override
	public URL getResource(String path) throws MalformedURLException {
		// A resource path must start with "/"; a missing file gives null, not an exception.
		if (path == null || !path.startsWith("/")) throw new MalformedURLException(path);
		File file = new File(getDocumentPos(), path);
		return file.exists() ? file.toURI().toURL() : null;
	}

	@Override
	public InputStream getResourceAsStream(String path) {
		if (path == null) return null;
		File file = new File(getDocumentPos(), path);
		try {
			return file.isFile() ? new FileInputStream(file) : null;
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public Set<String> getResourcePaths(String path) {
		if (path == null || !path.startsWith("/")) return null;
		File dir = new File(getDocumentPos(), path);
		String[] names = dir.list();
		if (names == null) return null;
		// Entries are returned as full paths, directories with a trailing "/": "/img" gives e.g.
		// "/img/a.png" and "/img/sub/".
		String prefix = path.endsWith("/") ? path : path + "/";
		Set<String> set = new HashSet<String>();
		for (String name : names) {
			set.add(prefix + name + (new File(dir, name).isDirectory() ? "/" : ""));
		}
		return set;
	}

	/**
	 * Looks the extension up in the host's and the process's mime maps, then in the JDK's table.
	 */
	@Override
	public String getMimeType(String file) {
		if (file == null) return null;
		int slash = file.lastIndexOf('/');
		int dot = file.lastIndexOf('.');
		// The dot must lie in the last segment, so "a.d/file" has no extension and gives null.
		if (dot < 0 || dot < slash) return null;
		String ext = file.substring(dot + 1);
		String type = _hcontext.getMimeMap(ext);
		// The exact extension is tried first, then its lower case, so "PNG" also finds an entry
		// stored as "png".
		if (type == null) type = _hcontext.getMimeMap(ext.toLowerCase());
		// The JDK's table is given the whole name, not the extension.
		if (type == null) type = URLConnection.getFileNameMap().getContentTypeFor(file);
		return type;
	}

	// ---------------------------------------------------------------- attributes

	@Override
	public Object getAttribute(String name) {
		synchronized (_attributes) {
			return _attributes.get(name);
		}
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		synchronized (_attributes) {
			return new CollectionEnumerator<String>(_attributes.keySet());
		}
	}

	@Override
	public void setAttribute(String name, Object value) {
		// A null value removes the attribute and fires attributeRemoved instead.
		if (value == null) {
			removeAttribute(name);
			return;
		}
		Object old;
		synchronized (_attributes) {
			old = _attributes.put(name, value);
		}
		// Listeners are called outside the attribute lock, on a snapshot; a replace passes the old
		// value to attributeReplaced.
		Object[] listeners = getListeners();
		for (Object listener : listeners) {
			if (listener instanceof ServletContextAttributeListener) {
				ServletContextAttributeListener l = (ServletContextAttributeListener) listener;
				try {
					if (old == null) {
						l.attributeAdded(new ServletContextAttributeEvent(this, name, value));
					} else {
						l.attributeReplaced(new ServletContextAttributeEvent(this, name, old));
					}
				} catch (Throwable t) {
					getLogger().debug(t);
				}
			}
		}
	}

	@Override
	public void removeAttribute(String name) {
		Object old;
		synchronized (_attributes) {
			old = _attributes.remove(name);
		}
		// Removing a name that is not set fires no event.
		if (old == null) return;
		Object[] listeners = getListeners();
		for (Object listener : listeners) {
			if (listener instanceof ServletContextAttributeListener) {
				try {
					((ServletContextAttributeListener) listener).attributeRemoved(
						new ServletContextAttributeEvent(this, name, old));
				} catch (Throwable t) {
					getLogger().debug(t);
				}
			}
		}
	}

	// ---------------------------------------------------------------- the rest of ServletContext

	@Override
	public ServletContext getContext(String uripath) {
		return _hcontext.getContext(uripath);
	}

	@Override
	public int getMajorVersion() {
		// Together with getMinorVersion, reports servlet API 2.3.
		return 2;
	}

	@Override
	public int getMinorVersion() {
		return 3;
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		return _hcontext.getRequestDispatcher(path);
	}

	@Override
	public RequestDispatcher getNamedDispatcher(String name) {
		// Named dispatchers are not offered; the answer is always null.
		return null;
	}

	@Override
	@Deprecated
	public Servlet getServlet(String name) throws ServletException {
		return null;
	}

	@Override
	@Deprecated
	public Enumeration<?> getServlets() {
		return new ArrayEnumerator(new Object[0]);
	}

	@Override
	@Deprecated
	public Enumeration<?> getServletNames() {
		return new ArrayEnumerator(new Object[0]);
	}

	@Override
	public void log(String msg) {
		getLogger().info(msg);
	}

	@Override
	@Deprecated
	public void log(Exception exception, String msg) {
		getLogger().error(msg, exception);
	}

	@Override
	public void log(String message, Throwable throwable) {
		getLogger().error(message, throwable);
	}

	@Override
	public String getServerInfo() {
		return HttpConstants.SERVER_INFO;
	}

	@Override
	public String getServletContextName() {
		// The context's name is its configured path.
		return _path;
	}
}
