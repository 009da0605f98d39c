/*
 * Holds one servlet class name and hands out instances of it, loading each with the shared config
 * on demand. Normally one instance is created and returned on every call. Once a loaded instance
 * implements SingleThreadModel, instances are kept in a pool: getServlet takes one out, loading a
 * new one when the pool is empty, and releaseServlet puts it back. All non-private methods
 * synchronize on this object, so the pool and the flag change under one lock.
 */
package com.pelvonia.asteria.net.http;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;

class Service {
	private String _classname;
	private HttpConfig _config = null;
	private boolean _singleThreadModel = false;
	private Servlet _instance = null;
	private List<Servlet> _instancelist = null;

	Service(String classname, HttpConfig config) {
		_classname = classname;
		_config = config;
	}

	String getClassname() {
		return _classname;
	}

	synchronized void destroy() {
		if (_instance != null) _instance.destroy();
		if (_instancelist != null)
			for (Servlet servlet : _instancelist) servlet.destroy();
	}

	synchronized void setSingleThreadModel(boolean flag) {
		_singleThreadModel = flag;
		if (_singleThreadModel && _instancelist == null) _instancelist = new LinkedList<Servlet>();
	}

	synchronized boolean getSingleThreadModel() {
		return _singleThreadModel;
	}

	synchronized Servlet getServlet() throws ServletException {
		if (!_singleThreadModel && _instance != null) return _instance;
		if (!_singleThreadModel) {
			if (_instance == null) _instance = loadServlet();
			// loadServlet may have just switched to pooled mode; if so, the fresh instance moves
			// into the pool and is handed out from there.
			if (!_singleThreadModel) return _instance;

			_instancelist.add(_instance);
			_instance = null;
		}
		if (_instancelist.size() == 0) _instancelist.add(loadServlet());
		return _instancelist.remove(0);
	}

	synchronized void releaseServlet(Servlet servlet) throws ServletException {
		// In shared mode the servlet stays in _instance, so nothing goes back to a pool.
		if (_singleThreadModel) _instancelist.add(servlet);
	}

	private Servlet loadServlet() throws ServletException {
		if (!_singleThreadModel && _instance != null) return _instance;

		Class<? extends Servlet> clazz = null;
		Servlet instance = null;
		try {
			clazz = Class.forName(_classname).asSubclass(Servlet.class);
		}
		catch (ClassNotFoundException | ClassCastException ex) {
			throw new ServletException(ex);
		}

		try {
			instance = clazz.getDeclaredConstructor().newInstance();
		}
		catch (Throwable ex) {
			throw new ServletException(ex);
		}

		try {
			instance.init(_config);
		}
		catch (ServletException ex) {
			throw ex;
		}
		catch (Throwable ex) {
			throw new ServletException(ex);
		}

		// Switches this Service to pooled mode on the first such load, which also creates the
		// pool.
		if (instance instanceof SingleThreadModel) setSingleThreadModel(true);

		return instance;
	}
}
