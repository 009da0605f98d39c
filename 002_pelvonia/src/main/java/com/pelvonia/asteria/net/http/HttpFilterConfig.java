/*
 * Holds one filter's name, class name, owner object and init parameters, and creates the filter
 * instance only when getFilter is first called. getFilter loads the class by name, calls its
 * no-argument constructor, then passes this config to init before caching the instance. destroy
 * hands the instance its destroy call and drops it, so a later getFilter builds and initialises a
 * fresh one. Both methods lock this config, so concurrent callers see a single instance.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.framework.Parameter;
import com.pelvonia.asteria.net.util.ArrayEnumerator;

import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * FilterConfig of one configured filter. The filter is created and initialised on first use. The
 * owner (an HttpContext, HostContext or HttpProcess) is kept as the context object.
 */
public class HttpFilterConfig implements FilterConfig {

	private FilterManager _manager;

	private String _name;

	private String _classname;

	private Object _context;

	private Parameter _parameters = new Parameter();

	private Filter _filter = null;

	HttpFilterConfig(FilterManager manager, String name, String classname, Object context) {
		_manager = manager;
		_name = name;
		_classname = classname;
		_context = context;
	}

	public FilterManager getFilterManager() {
		return _manager;
	}

	public Object getContextObject() {
		return _context;
	}

	public String getClassName() {
		return _classname;
	}

	public void setInitParameter(String name, String value) {
		_parameters.setString(name, value);
	}

	public void addInitParameter(String name, String value) {
		_parameters.addString(name, value);
	}

	public String[] getInitParameters(String name) {
		return _parameters.getsString(name);
	}

	@Override
	public String getFilterName() {
		return _name;
	}

	@Override
	public String getInitParameter(String name) {
		return _parameters.getString(name);
	}

	@Override
	public Enumeration<?> getInitParameterNames() {
		return new ArrayEnumerator(_parameters.list());
	}

	/**
	 * The HttpContext owning the filter, or null for host and process filters.
	 */
	@Override
	public ServletContext getServletContext() {
		return (_context instanceof ServletContext) ? (ServletContext) _context : null;
	}

	synchronized Filter getFilter() throws ServletException {
		if (_filter == null) {
			Filter filter;
			try {
				filter = Class.forName(_classname).asSubclass(Filter.class).getDeclaredConstructor().newInstance();
			} catch (Throwable t) {
				// A class that is missing, is not a Filter or has no public no-argument
				// constructor ends here, and nothing is cached, so the next call tries again.
				throw new ServletException("Cannot create filter " + _classname, t);
			}
			// _filter is set only after init returns; if init throws, the instance is discarded
			// and the next call creates another.
			filter.init(this);
			_filter = filter;
		}
		return _filter;
	}

	synchronized void destroy() {
		if (_filter != null) {
			try {
				_filter.destroy();
			} finally {
				// Cleared in finally, so a filter whose destroy throws is still dropped.
				_filter = null;
			}
		}
	}
}
