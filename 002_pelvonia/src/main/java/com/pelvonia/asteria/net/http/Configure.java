/*
 * Reads the server's XML configuration into the live HTTP objects: a process holds host contexts,
 * each host holds servlet contexts, and the process, each host, each context and each filter take
 * settings from matching elements. Control descends from parse through a pair of methods per
 * level: an ...Include method applies every <include filename> file named in the element first and
 * then the element itself, and a worker reads the attributes and children. Included root elements
 * go to the worker only, so their own include children at that level are not followed. Hosts,
 * contexts, context params, listeners and filters are skipped when enable is exactly "false".
 * buildMimeMap is a separate entry point that fills the extension-to-type table from its own file.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.net.NetException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;

/**
 * Holds one process and its root element for a later parse call; the static methods work on any
 * element passed to them.
 */
class Configure implements ConfigureConstants
{

	/**
	 * Target whose host contexts, filters and default header rules are filled in by parse.
	 */
	private HttpProcess _hprocess;
	/**
	 * Root configuration element read by parse; its namespace is used to match include, host and
	 * customHeaders children.
	 */
	private Element _element;

	Configure(HttpProcess hprocess, Element element)
	{
		_hprocess = hprocess;
		_element = element;
	}

	/**
	 * Host and context setup runs before the custom header rules are read; both read the same root
	 * element.
	 */
	void parse() throws NetException
	{
		parseProcessInclude(_hprocess, _element);
		parseCustomHeaders(_hprocess, _element);
	}

	/**
	 * Each include child with a non-empty filename is loaded and parsed as a process element
	 * before the root element itself, so hosts and filters from included files are created first.
	 * An include with an empty or missing filename is ignored; a file that cannot be read or
	 * parsed aborts the whole parse with a NetException.
	 */
	static void parseProcessInclude(HttpProcess hprocess, Element element)
		throws NetException
	{
		List<Element> includeList = element.getChildren("include", element.getNamespace());
		if (includeList != null && includeList.size() > 0)
		{
			Iterator<Element> it = includeList.iterator();
			while (it.hasNext())
			{
				Element elem = it.next();
				String filename = elem.getAttributeValue("filename");
				if (filename != null && filename.length() > 0)
				{
					parseProcess(hprocess, getDocumentElement(elem.getAttributeValue("base"), filename));
				}
			}
		}
		parseProcess(hprocess, element);
	}

	/**
	 * With host children, the process-wide filter manager takes this element's filters and each
	 * enabled host gets its own context. Without them, one context is created with a null name and
	 * the whole element is treated as its body, so filters then go to that host's manager instead
	 * of the process's.
	 */
	static void parseProcess(HttpProcess hprocess, Element element)
		throws NetException
	{
		List<Element> hostList = element.getChildren("host", element.getNamespace());
		if (hostList != null && hostList.size() > 0)
		{
			// filter manager
			parseFilter(hprocess.getFilterManager(), element);
			// host contexts
			Iterator<Element> it = hostList.iterator();
			while (it.hasNext())
			{
				Element hostElem = it.next();
				String enable = hostElem.getAttributeValue("enable");
				if (enable != null && enable.equals("false"))
					continue;
				// A host without a name attribute passes null here, as in the no-host case.
				HostContext hcontext = hprocess.createContext(hostElem.getAttributeValue("name"));
				// docbase
				String docbase = hostElem.getAttributeValue("docBase");
				if (docbase != null && docbase.length() > 0)
				{
					// The resolved path is passed to the host only if it names an existing
					// absolute directory; otherwise the setter is not called and no error is
					// reported.
					docbase = PathManager.resolveBasePath(docbase, docbase);
					File f = new File(docbase);
					if (f.isAbsolute() && f.exists() && f.isDirectory())
						hcontext.setDocumentBase(docbase);
				}
				// parse other element
				parseHostInclude(hcontext, hostElem);
			}
		}
		else
		{
			HostContext hcontext = hprocess.createContext(null);
			parseHostInclude(hcontext, element);
		}
	}

	/**
	 * Same include-then-self order as parseProcessInclude one level down: included root elements
	 * are applied to this host before the host element's own filters and contexts.
	 */
	static void parseHostInclude(HostContext hcontext, Element element)
		throws NetException
	{
		List<Element> includeList = element.getChildren("include", element.getNamespace());
		if (includeList != null && includeList.size() > 0)
		{
			Iterator<Element> it = includeList.iterator();
			while (it.hasNext())
			{
				Element elem = it.next();
				String filename = elem.getAttributeValue("filename");
				if (filename != null && filename.length() > 0)
				{
					parseHost(hcontext, getDocumentElement(elem.getAttributeValue("base"), filename));
				}
			}
		}
		parseHost(hcontext, element);
	}

	/**
	 * Reads filter children into the host's filter manager first, then context children into new
	 * servlet contexts, both from the same element.
	 */
	static void parseHost(HostContext hcontext, Element element)
		throws NetException
	{
		parseFilter(hcontext.getFilterManager(), element);
		parseContext(hcontext, element);
	}

	/**
	 * All children are scanned whatever their namespace; only the names context, default, soap,
	 * redirect and velocity produce a context, and other children such as filters or includes are
	 * passed over here. context takes its servlet class from the class attribute, while the others
	 * use a fixed servlet class.
	 */
	static void parseContext(HostContext hcontext, Element element)
		throws NetException
	{
		List<Element> contextList = element.getChildren();
		if (contextList != null && contextList.size() > 0)
		{
			Iterator<Element> it = contextList.iterator();
			while (it.hasNext())
			{
				Element contextElem = it.next();
				String enable = contextElem.getAttributeValue("enable");
				if (enable != null && enable.equals("false"))
					continue;

				HttpContext context = null;
				String contextElemName = contextElem.getName();
				if (contextElemName.equals("context"))
				{
					String contextPath = contextElem.getAttributeValue("path");
					String contextClass = contextElem.getAttributeValue("class");
					context = hcontext.createContext(contextPath, contextClass);
				}
				else if (contextElemName.equals("default"))
				{
					String contextPath = contextElem.getAttributeValue("path");
					context = hcontext.createContext(contextPath,
						"com.pelvonia.asteria.net.http.DefaultServlet");
					parseContextDefaultServlet(context, contextElem);
				}
				else if (contextElemName.equals("soap"))
				{  
					String contextPath = contextElem.getAttributeValue("path");
					context = hcontext.createContext(contextPath,
						"com.pelvonia.asteria.net.http.ApacheSoapServlet");
					// ds becomes a context init parameter, while config goes to the servlet config
					// under ConfigFile.
					String ds = contextElem.getAttributeValue("ds");
					if (ds != null && ds.length() > 0)
						context.setInitParameter("asteria.soapds", ds);
					String config = contextElem.getAttributeValue("config");
					if (config != null && config.length() > 0)
						context.getServletConfig().setInitParameter("ConfigFile", config);
				}
				else if (contextElemName.equals("redirect"))
				{
					String contextPath = contextElem.getAttributeValue("path");
					context = hcontext.createContext(contextPath,
						"com.pelvonia.asteria.net.http.RedirectServlet");
					String scontext = contextElem.getAttributeValue("context");
					if (scontext != null && scontext.length() > 0)
						context.setInitParameter("context", scontext);
					String location = contextElem.getAttributeValue("location");
					if (location != null && location.length() > 0)
						context.setInitParameter("location", location);
				}
				else if (contextElemName.equals("velocity"))
				{
					String contextPath = contextElem.getAttributeValue("path");
					context = hcontext.createContext(contextPath,
						"com.pelvonia.asteria.net.http.VelocityServlet");
					parseContextDefaultServlet(context, contextElem);
					String arg;
					StringBuilder buffer = new StringBuilder(64);
					// pattern
					String pattern = contextElem.getAttributeValue("pattern");
					if (pattern == null || pattern.length() == 0)
						pattern = "**/*";
					buffer.append(pattern);
					// extension
					arg = contextElem.getAttributeValue("ext");
					buffer.append(';').append((arg == null) ? "" : arg);
					// templateEncoding
					arg = contextElem.getAttributeValue("templateEncoding");
					buffer.append(';').append((arg == null) ? "" : arg);
					// outputEncoding
					arg = contextElem.getAttributeValue("outputEncoding");
					buffer.append(';').append((arg == null) ? "" : arg);
					context.addInitParameter("velocity.map", buffer.toString());
				}
				else if (contextElemName.equals("servlet"))
				{
				}

				// Each created context then gets its document base, body limits, params, listeners
				// and filters from its included files and its own element.
				if (context != null)
				{
					parseContextInclude(context, contextElem);
				}
			}
		}
	}

	/**
	 * Copies the directory-serving options shared by default and velocity contexts; includes and
	 * excludes are comma lists added as one repeated init parameter per entry, so
	 * includes="*.html,*.css" adds include twice.
	 */
	static void parseContextDefaultServlet(HttpContext context, Element contextElem)
	{
		String listing = contextElem.getAttributeValue("listing");
		if (listing != null && listing.length() > 0)
			context.addInitParameter("listing", listing);
		String welcome = contextElem.getAttributeValue("welcome");
		if (welcome != null && welcome.length() > 0)
			context.addInitParameter("welcome", welcome);
		String readonly = contextElem.getAttributeValue("readonly");
		if (readonly != null && readonly.length() > 0)
			context.addInitParameter("readonly", readonly);
		String includes = contextElem.getAttributeValue("includes");
		if (includes != null && includes.length() > 0)
		{
			String[] params = parseParameters(includes);
			for (int i=0; i<params.length; i++)
				context.addInitParameter("include", params[i]);
		}
		String excludes = contextElem.getAttributeValue("excludes");
		if (excludes != null && excludes.length() > 0)
		{
			String[] params = parseParameters(excludes);
			for (int i=0; i<params.length; i++)
				context.addInitParameter("exclude", params[i]);
		}
	}

	/**
	 * Included files are applied to the context first and the context element last; every pass
	 * calls the setters again, so the element's own pass runs last.
	 */
	static void parseContextInclude(HttpContext context, Element element)
		throws NetException
	{
		List<Element> includeList = element.getChildren("include", element.getNamespace());
		if (includeList != null && includeList.size() > 0)
		{
			Iterator<Element> it = includeList.iterator();
			while (it.hasNext())
			{
				Element elem = it.next();
				String filename = elem.getAttributeValue("filename");
				if (filename != null && filename.length() > 0)
				{
					parseContextCommon(context, getDocumentElement(elem.getAttributeValue("base"), filename));
				}
			}
		}
		parseContextCommon(context, element);
	}

	/**
	 * Called once per included file and once for the element; each call sets the document base
	 * from docBase and docRoot even when they are absent, and sets both body limits again.
	 */
	static void parseContextCommon(HttpContext context, Element element)
		throws NetException
	{
		// set docBase
		context.setDocumentBase(element.getAttributeValue("docBase"), element.getAttributeValue("docRoot"));

		// set bodysize
		boolean bodysizeset = false;
		// A missing, empty or non-numeric bodysize falls back to the process-wide limit:
		// bodysize="abc" throws NumberFormatException here, which is swallowed, leaving
		// bodysizeset false.
		String bodysizeStr = element.getAttributeValue("bodysize");
		if (bodysizeStr != null && bodysizeStr.length() > 0)
		{
			try
			{
				int bodysize = Integer.parseInt(bodysizeStr);
				context.setBodyMaxSize(bodysize);
				bodysizeset = true;
			}
			catch (NumberFormatException e) { }
		}
		if (!bodysizeset)
			context.setBodyMaxSize(context.getHostContext().getHttpProcess().getBodyMaxSize());

		// set bodycheck
		String bodysizecheckStr = element.getAttributeValue("bodysizecheck");
		// Boolean.valueOf gives true only for "true" in any letter case, so "yes" turns the check
		// off; an absent or empty attribute inherits the process setting.
		if (bodysizecheckStr != null && bodysizecheckStr.length() > 0)
			context.setBodySizeCheck(Boolean.valueOf(bodysizecheckStr));
		else
			context.setBodySizeCheck(context.getHostContext().getHttpProcess().getBodySizeCheck());
		
		parseInitParameter(context, element);
		parseListener(context, element);
		parseFilter(context.getFilterManager(), element);
	}

	/**
	 * param children become context init parameters and configParam children servlet config
	 * parameters, each valued by the element text; entries with a missing or empty name are
	 * dropped.
	 */
	static void parseInitParameter(HttpContext context, Element element)
	{
		List<Element> list = element.getChildren();
		if (list != null && list.size() > 0)
		{
			HttpConfig config = context.getServletConfig();
			Iterator<Element> it = list.iterator();
			while (it.hasNext())
			{
				Element childElem = it.next();
				String enable = childElem.getAttributeValue("enable");
				if (enable != null && enable.equals("false"))
					continue;

				String elemName = childElem.getName();
				if (elemName.equals("param"))
				{
					String paramName = childElem.getAttributeValue("name");
					if (paramName != null && paramName.length() > 0)
					{
						context.addInitParameter(paramName, childElem.getText());
					}
				}
				else if (elemName.equals("configParam"))
				{
					String paramName = childElem.getAttributeValue("name");
					if (paramName != null && paramName.length() > 0)
					{
						config.addInitParameter(paramName, childElem.getText());
					}
				}
			}
		}
	}

	/**
	 * Listener classes are registered by name in document order; a missing or empty class
	 * attribute is ignored.
	 */
	static void parseListener(HttpContext context, Element element)
	{
		List<Element> list = element.getChildren("listener", element.getNamespace());
		if (list != null && list.size() > 0)
		{
			Iterator<Element> it = list.iterator();
			while (it.hasNext())
			{
				Element listenerElem = it.next();
				String enable = listenerElem.getAttributeValue("enable");
				if (enable != null && enable.equals("false"))
					continue;
				String classname = listenerElem.getAttributeValue("class");
				if (classname != null && classname.length() > 0)
					context.addListener(classname);
			}
		}
	}

	/**
	 * Each child named filter, hosts, authorize, accesslog, errorpage or favicon creates a filter
	 * config on the given manager, using the class attribute for filter and a fixed filter class
	 * for the rest; other children are ignored. After creation, the filter's include files and its
	 * own element set its URL pattern and params.
	 */
	static void parseFilter(FilterManager filterman, Element element)
		throws NetException
	{
		List<Element> list = element.getChildren();
		if (list != null && list.size() > 0)
		{
			// Names come from a counter local to this call, so the first filter created in a call
			// is "_0_" and the third "_2_"; skipped and unrecognised children do not advance it.
			int filterno = 0;
			Iterator<Element> it = list.iterator();
			while (it.hasNext())
			{
				Element childElem = it.next();
				String enable = childElem.getAttributeValue("enable");
				if (enable != null && enable.equals("false"))
					continue;

				HttpFilterConfig filterConfig = null;
				String filtername = null;
				String elemName = childElem.getName();
				if (elemName.equals("filter"))
				{
					filtername = new StringBuilder(4).append('_')
						.append(Integer.toString(filterno++))
						.append('_').toString();
					String classname = childElem.getAttributeValue("class");
					filterConfig = filterman.createFilterConfig(filtername, classname);
				}
				else if (elemName.equals("hosts"))
				{
					String allows = childElem.getAttributeValue("allow");
					String denys = childElem.getAttributeValue("deny");
					// Empty allow or deny attributes are treated as absent; the rest are comma
					// lists, each entry added as a repeated allow or deny parameter.
					if (allows != null && allows.length() == 0)
						allows = null;
					if (denys != null && denys.length() == 0)
						denys = null;
					filtername = new StringBuilder(4).append('_')
						.append(Integer.toString(filterno++))
						.append('_').toString();
					filterConfig = filterman.createFilterConfig(filtername,
						"com.pelvonia.asteria.net.http.HostsFilter");
					// process allow deny
					if (allows != null && allows.length() > 0)
					{
						String[] allow = parseParameters(allows);
						for (int i=0; i<allow.length; i++)
							filterConfig.addInitParameter("allow", allow[i]);
					}
					if (denys != null && denys.length() > 0)
					{
						String[] deny = parseParameters(denys);
						for (int i=0; i<deny.length; i++)
							filterConfig.addInitParameter("deny", deny[i]);
					}
					// localhost
					String localhost = childElem.getAttributeValue("localhost");
					// Unlike the other attributes, localhost is passed on even when empty.
					if (localhost != null)
					{
						filterConfig.setInitParameter("localhost", localhost);
					}
				}
				else if (elemName.equals("authorize"))
				{
					filtername = new StringBuilder(4).append('_')
						.append(Integer.toString(filterno++))
						.append('_').toString();
					filterConfig = filterman.createFilterConfig(filtername,
						"com.pelvonia.asteria.net.http.AuthorizeFilter");
					// process role
					String roles = childElem.getAttributeValue("role");
					if (roles != null && roles.length() > 0)
					{
						String[] role = parseParameters(roles);
						for (int i=0; i<role.length; i++)
							filterConfig.addInitParameter("role", role[i]);
					}
					// type
					String type = childElem.getAttributeValue("type");
					if (type != null && type.length() > 0)
					{
						filterConfig.addInitParameter("type", type);
					}
					// realm
					String realm = childElem.getAttributeValue("realm");
					if (realm != null && realm.length() > 0)
					{
						filterConfig.addInitParameter("realm", realm);
					}
				}
				else if (elemName.equals("accesslog"))
				{
					filtername = new StringBuilder(4).append('_')
						.append(Integer.toString(filterno++))
						.append('_').toString();
					filterConfig = filterman.createFilterConfig(filtername,
						"com.pelvonia.asteria.net.http.AccessLogFilter");
					// category
					String category = childElem.getAttributeValue("category");
					if (category != null && category.length() > 0)
						filterConfig.setInitParameter("category", category);
					// priority
					String priority = childElem.getAttributeValue("priority");
					if (priority != null && priority.length() > 0)
						filterConfig.setInitParameter("priority", priority);
					// priority4
					priority = childElem.getAttributeValue("priority4");
					if (priority != null && priority.length() > 0)
						filterConfig.setInitParameter("priority4", priority);
					// priority5
					priority = childElem.getAttributeValue("priority5");
					if (priority != null && priority.length() > 0)
						filterConfig.setInitParameter("priority5", priority);
				}
				else if (elemName.equals("errorpage"))
				{
					filtername = new StringBuilder(4).append('_')
						.append(Integer.toString(filterno++))
						.append('_').toString();
					filterConfig = filterman.createFilterConfig(filtername,
						"com.pelvonia.asteria.net.http.ErrorPageFilter");
				}
				else if (elemName.equals("favicon"))
				{
					// fileName
					filtername = new StringBuilder(4).append('_')
						.append(Integer.toString(filterno++))
						.append('_').toString();
					filterConfig = filterman.createFilterConfig(filtername,
						"com.pelvonia.asteria.net.http.FaviconFilter");
					String filename = childElem.getAttributeValue("filename");
					if (filename != null && filename.length() > 0)
						filterConfig.setInitParameter("filename", filename);
					// docRoot
					String docRoot = childElem.getAttributeValue("docRoot");
					if (docRoot != null && docRoot.length() > 0)
						filterConfig.setInitParameter("docRoot", docRoot);
				}

				// filterConfig stays null for unrecognised names, so those elements get no pattern
				// or params.
				if (filterConfig != null)
				{
					parseFilterInclude(filterConfig, childElem);
				}
			}
		}
	}

	/**
	 * Each include file and then the filter element itself enables the filter for its own pattern,
	 * so one filter can be bound to several URL patterns.
	 */
	static void parseFilterInclude(HttpFilterConfig filterConfig, Element element)
		throws NetException
	{
		List<Element> includeList = element.getChildren("include", element.getNamespace());
		if (includeList != null && includeList.size() > 0)
		{
			Iterator<Element> it = includeList.iterator();
			while (it.hasNext())
			{
				Element elem = it.next();
				String filename = elem.getAttributeValue("filename");
				if (filename != null && filename.length() > 0)
				{
					parseFilterCommon(filterConfig, getDocumentElement(elem.getAttributeValue("base"), filename));
				}
			}
		}
		parseFilterCommon(filterConfig, element);
	}

	static void parseFilterCommon(HttpFilterConfig filterConfig, Element element)
	{
		// set pattern
		String urlpatterns = element.getAttributeValue("pattern");
		if (urlpatterns == null || urlpatterns.length() == 0)
			urlpatterns = "**/*";
		filterConfig.getFilterManager().enableFilter(urlpatterns, filterConfig.getFilterName());

		// add params
		parseFilterParam(filterConfig, element);
	}

	/**
	 * Only param children with a non-empty name are read; enable is not checked here, and a
	 * repeated name is passed to addInitParameter once per occurrence.
	 */
	static void parseFilterParam(HttpFilterConfig config, Element element)
	{
		List<Element> list = element.getChildren();
		if (list != null && list.size() > 0)
		{
			Iterator<Element> it = list.iterator();
			while (it.hasNext())
			{
				Element paramElem = it.next();
				String paramElemName = paramElem.getName();
				if (paramElemName.equals("param"))
				{
					String paramName = paramElem.getAttributeValue("name");
					if (paramName != null && paramName.length() > 0)
					{
						config.addInitParameter(paramName, paramElem.getText());
					}
				}
			}
		}
	}

	/**
	 * Splits on commas with StringTokenizer, which drops empty pieces and does not trim: "a,,b"
	 * gives ["a","b"], "a, b" gives ["a"," b"], and "" gives an empty array.
	 */
	static String[] parseParameters(String s)
	{
		StringTokenizer tokenizer = new StringTokenizer(s, ",");
		String result[] = new String[tokenizer.countTokens()];
		int i = 0;
		while (tokenizer.hasMoreTokens())
		{
			result[i] = tokenizer.nextToken();
			i++;
		}
		return result;
	}
	
	/**
	 * Reads the first customHeaders child of the root; every set entry (name attribute, text
	 * value) is passed to the process before any unset entry, whatever their document order.
	 * Without the section nothing is added.
	 */
	static void parseCustomHeaders(HttpProcess hprocess, Element element)
	{
		Element elmCustomHeaders = element.getChild(ELEMENT_CUSTOM_HEADERS, element.getNamespace());
		if(elmCustomHeaders != null)
		{
			List<Element > listSet = elmCustomHeaders.getChildren(ELEMENT_SET
					, element.getNamespace());
			List<Element > listUnset = elmCustomHeaders.getChildren(ELEMENT_UNSET
					, element.getNamespace());
			
			if(listSet != null && listSet.size() > 0)
			{
				Iterator<Element> it = listSet.iterator();
				while (it.hasNext())
				{
					Element elmSet = it.next();
					String name = elmSet.getAttributeValue(ATTR_NAME);
					String value = elmSet.getText();
					hprocess.addDefaultSetHeader(name, value);
				}
			}

			if(listUnset != null && listUnset.size() > 0)
			{
				Iterator<Element> it = listUnset.iterator();
				while (it.hasNext())
				{
					Element elmUnset = it.next();
					String name = elmUnset.getAttributeValue(ATTR_NAME);					
					hprocess.addDefaultUnsetHeader(name);
				}
			}
		}
	}
	

	/**
	 * Opens the file relative to the resolved base directory when base is non-empty, otherwise
	 * through the resource manager by file name, and returns the root element of the parsed XML.
	 * The stream is closed by try-with-resources, and any exception while opening or parsing is
	 * rethrown wrapped in NetException.
	 */
	private static Element getDocumentElement(String base, String filename)
		throws NetException
	{
		try
		{
			try (InputStream is = (base != null && base.length() > 0)
				? new FileInputStream(new File(PathManager.resolveBasePath(base, base), filename))
				: ResourceManager.getInstance().getResourceStreamByFileName(filename, null))
			{
				// The false argument turns off DTD validation in the Xerces SAX reader.
				SAXBuilder builder = new SAXBuilder(new XMLReaderSAX2Factory(false, "org.apache.xerces.parsers.SAXParser"));
				// external entities are not resolved
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				return builder.build(is).getRootElement();
			}
		}
		catch (Exception e)
		{
			throw new NetException(e);
		}
	}

	/**
	 * Loads the named resource and adds one mapping per mimemap child of the root that has both a
	 * non-empty extension and a non-empty type; others are skipped silently. Any read or parse
	 * failure becomes a NetException.
	 */
	static void buildMimeMap(HttpProcess hprocess, String filename)
		throws NetException
	{
		try
		{
			Document doc = null;
			try (InputStream is = ResourceManager.getInstance().getResourceStreamByFileName(filename, null))
			{
				SAXBuilder builder = new SAXBuilder(new XMLReaderSAX2Factory(false, "org.apache.xerces.parsers.SAXParser"));
				// external entities are not resolved
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				doc = builder.build(is);
			}
			if (doc != null)
			{
				Element rootElem = doc.getRootElement();
				// getChildren without a namespace matches only mimemap elements in no namespace.
				List<Element> mimemapList = rootElem.getChildren("mimemap");
				if (mimemapList != null && mimemapList.size() > 0)
				{
					Iterator<Element> it = mimemapList.iterator();
					while (it.hasNext())
					{
						Element mimemapElem = it.next();
						String extension = mimemapElem.getAttributeValue("extension");
						String type = mimemapElem.getAttributeValue("type");
						if (extension != null && extension.length() > 0 &&
							type != null && type.length() > 0)
						{
							hprocess.addMimeMap(extension, type);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new NetException(e);
		}
	}

}
