/*
 * Holds the settings and runtime state of one HTTP service: host contexts, a filter manager, size
 * limits, MIME mappings, default header rules, enabled methods, a logger and a lazily created
 * AACClient. setConfigureElement must come before configure, which drops the existing contexts,
 * makes a fresh FilterManager and then has Configure parse the element. invoke sends each request
 * to the first unnamed host context, through a filter chain when one matches the URI. While the
 * service is disabled, invoke instead renders an error-page template with status 503. terminate
 * and stopRequest pass on to every context.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.framework.Parameter;
import com.pelvonia.asteria.framework.ProcessManager;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.net.NetException;
import com.pelvonia.asteria.security.aac.AACClient;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;

import org.jdom2.Element;

public class HttpProcess {

    /**
     * Grows by one slot on each createContext call by copying into a new array, and stays null
     * until the first context exists.
     */
    private HostContext[] _hcontext = null;
    private Configure _configure = null;
    private ProcessManager _process_manager = null;

    private Map<String, String> _mimemaps = new HashMap<String, String>();
    private Parameter _processorparam = new Parameter();
    private int _requestline_initialsize = 256;
    private int _requestline_maxsize = 2048;
    private int _headers_initialsize = 2048;
    private int _headers_maxsize = 8192;
    private int _body_maxsize = 32768;
    private boolean _body_sizecheck = false;
    private boolean _bdump = false;
    private String _dumpdirectory = null;
    private int _aaclifetime = 900;
    private boolean _bdisable = false;
    private String _disabletemplate = null;
    private String _disabletemplateencoding = null;
    private String _disableoutputencoding = null;
    private boolean _serverbusy_response = true;
    private int _serverbusy_timeout = 1;
    /**
     * Filled only by setMethodEnable, so it holds entries only for those names from _method_names
     * that were set explicitly.
     */
    private ConcurrentHashMap<String, Boolean> _method_enable_map = new ConcurrentHashMap<String, Boolean>();
    private static final String[] _method_names
	= {"GET", "HEAD", "POST", "PUT", "DELETE",
	   "OPTIONS", "TRACE", "CONNECT"};
    private static final List<String> _method_name_list
	= Arrays.asList(_method_names);
    private List<HttpHeader> _defaultSetHeaders = new LinkedList<HttpHeader>();
    private List<HttpHeader> _defaultUnsetHeaders = new LinkedList<HttpHeader>();

    private HttpLogger _logger = null;
    private AACClient _aacclient = null;
    /**
     * Lock for creating, clearing and terminating _aacclient, separate from the instance lock the
     * context methods use.
     */
    private Object _aacclient_mutex = new Object();

    private FilterManager _filterman = null;

    void setProcessManager(ProcessManager pman) {
	_process_manager = pman;
    }

    public ProcessManager getProcessManager() {
	return _process_manager;
    }

    void stopRequest() {
	if(_hcontext != null) {
	    for(int i=0; i<_hcontext.length; i++) {
		_hcontext[i].stopRequest();
	    }
	}
    }

    /**
     * Destroys the filter manager before terminating the contexts, then terminates the AAC client
     * under its lock; if no client was ever created, that step is skipped.
     */
    void terminate() {
	if(_filterman != null) {
	    _filterman.destroy();
	}

	if(_hcontext != null) {
	    for(int i=0; i<_hcontext.length; i++) {
		_hcontext[i].terminate();
	    }
	}
	synchronized(_aacclient_mutex) {
	    if(_aacclient != null) {
		_aacclient.terminate();
	    }
	}
    }

    public FilterManager getFilterManager() {
	return _filterman;
    }

    public void setDisable(boolean b) {
	_bdisable = b;
    }

    public boolean getDisable() {
	return _bdisable;
    }

    /**
     * An empty string is stored as null, so an empty template setting acts like no template, and
     * invoke falls back to "disable.template". The encoding setters and setDumpDirectory normalise
     * the same way.
     */
    public void setDisableTemplate(String s) {
	if(s != null) {
	    if(s.length() == 0) {
		s = null;
	    }
	}
	_disabletemplate = s;
    }

    public String getDisableTemplate() {
	return _disabletemplate;
    }

    public void setDisableTemplateEncoding(String s) {
	if(s != null) {
	    if(s.length() == 0) {
		s = null;
	    }
	}
	_disabletemplateencoding = s;
    }

    public String getDisableTemplateEncoding() {
	return _disabletemplateencoding;
    }

    public void setDisableOutputEncoding(String s) {
	if(s != null) {
	    if(s.length() == 0) {
		s = null;
	    }
	}
	_disableoutputencoding = s;
    }

    public String getDisableOutputEncoding() {
	return _disableoutputencoding;
    }

    public void setServerbusyResponse(boolean b) {
	_serverbusy_response = b;
    }

    public boolean isServerbusyResponse() {
	return _serverbusy_response;
    }

    public void setServerbusyTimeout(int timeout) {
	_serverbusy_timeout = timeout;
    }

    public int getServerbusyTimeout() {
	return _serverbusy_timeout;
    }

    public List<HttpHeader> getDefaultSetHeaders() {
	return _defaultSetHeaders;
    }

    /**
     * The first value registered for a name wins, and later calls with the same name are ignored.
     * value.getBytes uses the platform default charset.
     */
    public void addDefaultSetHeader(String name, String value) {
	synchronized(_defaultSetHeaders) {
	    if(getHeader(_defaultSetHeaders, name, 0) == null) {
		_defaultSetHeaders.add(new HttpHeader(name, value.getBytes()));
	    }
	}
    }

    public List<HttpHeader> getDefaultUnsetHeaders() {
	return _defaultUnsetHeaders;
    }

    /**
     * Unset entries carry an empty value, since only their name is ever matched.
     */
    public void addDefaultUnsetHeader(String name) {
	synchronized(_defaultUnsetHeaders) {
	    if(getHeader(_defaultUnsetHeaders, name, 0) == null) {
		_defaultUnsetHeaders.add(new HttpHeader(name, new byte[0]));
	    }
	}
    }

    /**
     * Returns the match at position index among headers whose name matches by nameEquals, so 0 is
     * the first match and 1 the second; returns null when there are fewer matches.
     */
    private HttpHeader getHeader(List<HttpHeader> headers,
				 String name, int index) {
	Iterator<HttpHeader> it = headers.iterator();
	while(it.hasNext()) {
	    HttpHeader header = it.next();
	    if(header.nameEquals(name)) {
		if(index == 0) {
		    return header;
		}
		--index;
	    }
	}
	return null;
    }

    /**
     * Applies the default header rules to a new list. Names in the unset list are dropped, names
     * in the set list are replaced by the default header, and defaults not yet present are
     * appended. Example: incoming A, B, C with B unset and C=x, D=y set give A, C=x, D=y.
     */
    public List<HttpHeader> getCombinedHeaders(List<HttpHeader> headers) {
	List<HttpHeader> list = new LinkedList<HttpHeader>();

	for(HttpHeader header : headers) {
	    String name = header.getName();
	    HttpHeader target = getHeader(_defaultUnsetHeaders, name, 0);
	    if(target != null) {
		// skip
		continue;
	    }
	    target = getHeader(_defaultSetHeaders, name, 0);
	    // Each occurrence of a set name is replaced by the same default header object, so
	    // duplicates in the input stay duplicated.
	    if(target != null) {
		list.add(target);
	    } else {
		list.add(header);
	    }
	}
	for(HttpHeader header : _defaultSetHeaders) {
	    String name = header.getName();
	    HttpHeader target = getHeader(list, name, 0);
	    if(target == null) {
		list.add(header);
	    }
	}
	return list;
    }

    /**
     * Disabled mode bypasses the contexts and filters entirely.
     */
    void invoke(HttpRequest request, HttpResponse response)
	throws IOException, ServletException {
	if(!_bdisable) {
	    // The host context is resolved before the filter chain; when no chain matches, the context
	    // is invoked directly.
	    HostContext hcontext = getContext(request, response);
	    HttpFilterChain filterChain
		= _filterman.createFilterChainByRequestURI(request);
	    if(filterChain != null) {
		filterChain.setServlet(hcontext, 3);
		filterChain.startFilter(request, response);
	    } else {
		HttpFilterChain.invokeHostContext(hcontext, request, response);
	    }
	    // A missing context is logged only after dispatch has already run with a null context.
	    if(hcontext == null) {
		getLogger().error(request, 1006, "Unknown");
	    }
	} else {
	    String filename = null;

	    // Only the file name of an existing, readable template is kept, not its directory;
	    // otherwise the default name "disable.template" is used.
	    if(_disabletemplate != null) {
		File file = new File(_disabletemplate);
		if(file.isFile() && file.canRead()) {
		    try {
			file = file.getCanonicalFile();
			filename = file.getName();
		    } catch(IOException ignore) {}
		}
	    }
	    if(filename == null) {
		filename = "disable.template";
	    }
	    try {
		ErrorPageFilter filter = new ErrorPageFilter();
		if(_disabletemplateencoding != null) {
		    filter.setTemplateEncoding(_disabletemplateencoding);
		}
		if(_disableoutputencoding != null) {
		    filter.setOutputEncoding(_disableoutputencoding);
		}
		filter.process(request, response, filename);
		// The status is set to 503 only after the template has been processed.
		response.setStatus(503);
	    } catch(Exception e) {
		try {
		    response.sendError(500);
		} catch(Throwable ignore) {}
	    }
	}
    }

    /**
     * Created on first use with the current _aaclifetime, so calling setAACLifetime after that
     * first call does not change the existing client.
     */
    AACClient getAACClient() {
	synchronized(_aacclient_mutex) {
	    if(_aacclient == null) {
		_aacclient = new AACClient(_aaclifetime);
	    }
	    return _aacclient;
	}
    }

    /**
     * A null or empty category falls back to the package name. If building the logger throws,
     * _logger keeps its previous value, so getLogger can return null.
     */
    public void setLogger(String category) {
	if(category == null || category.length() == 0) {
	    category = "com.pelvonia.asteria.net.http";
	}
	try {
	    _logger = new HttpLogger(category, getMessageFile());
	} catch(Exception ignore) {}
    }

    public HttpLogger getLogger() {
	return _logger;
    }

    void addProcessorParameter(String name, Object value) {
	_processorparam.add(name, value);
    }

    Object getProcessorParameter(String name) {
	return _processorparam.get(name);
    }

    Parameter getProcessorParameter() {
	return _processorparam;
    }

    static String getMessageFile() {
	return "ashttpd";
    }

    public void addMimeMap(String ext, String type) {
	_mimemaps.put(ext, type);
    }

    public String getMimeMap(String ext) {
	return _mimemaps.get(ext);
    }

    public void removeMimeMaps(String ext) {
	_mimemaps.remove(ext);
    }

    public void setRequestLineInitialSize(int size) {
	_requestline_initialsize = size;
    }

    public int getRequestLineInitialSize() {
	return _requestline_initialsize;
    }

    public void setRequestLineMaxSize(int size) {
	_requestline_maxsize = size;
    }

    public int getRequestLineMaxSize() {
	return _requestline_maxsize;
    }

    public void setHeadersInitialSize(int size) {
	_headers_initialsize = size;
    }

    public int getHeadersInitialSize() {
	return _headers_initialsize;
    }

    public void setHeadersMaxSize(int size) {
	_headers_maxsize = size;
    }

    public int getHeadersMaxSize() {
	return _headers_maxsize;
    }

    public void setBodyMaxSize(int size) {
	_body_maxsize = size;
    }

    public int getBodyMaxSize() {
	return _body_maxsize;
    }

    public void setBodySizeCheck(boolean bcheck) {
	_body_sizecheck = bcheck;
    }

    public boolean getBodySizeCheck() {
	return _body_sizecheck;
    }

    public void setAACLifetime(int lifetime) {
	_aaclifetime = lifetime;
    }

    public int getAACLifetime() {
	return _aaclifetime;
    }

    public void setDumpMode(boolean b) {
	_bdump = b;
    }

    public boolean getDumpMode() {
	return _bdump;
    }

    public void setDumpDirectory(String dir) {
	if(dir != null) {
	    if(dir.length() == 0) {
		dir = null;
	    }
	}
	_dumpdirectory = dir;
    }

    /**
     * Falls back to PathManager's system log path when no directory was set.
     */
    public String getDumpDirectory() {
	return (_dumpdirectory == null)
	    ? PathManager.getSystemLogPath()
	    : _dumpdirectory;
    }

    public HttpProcessor createProcessor() {
	return createProcessor(null);
    }

    public HttpProcessor createProcessor(String type) {
	return new HttpProcessor(this);
    }

    /**
     * An empty name is stored as null. Each call appends a new context, even when one with the
     * same name already exists.
     */
    public synchronized HostContext createContext(String name) {
	if(name != null) {
	    if(name.length() == 0) {
		name = null;
	    }
	}
	HostContext hcontext = new HostContext(this, name);
	if(_hcontext == null) {
	    _hcontext = new HostContext[1];
	    _hcontext[0] = hcontext;
	} else {
	    HostContext[] newhcontext = new HostContext[_hcontext.length + 1];
	    System.arraycopy(_hcontext, 0, newhcontext, 0, _hcontext.length);
	    newhcontext[_hcontext.length] = hcontext;
	    _hcontext = newhcontext;
	}
	return hcontext;
    }

    /**
     * Returns the first context, in creation order, whose name is null or empty; the request and
     * response are not consulted, and named contexts are never returned here.
     */
    public synchronized HostContext getContext(HttpRequest request,
					       HttpResponse response) {
	if(_hcontext == null) {
	    return null;
	}
	for(int i=0; i<_hcontext.length; i++) {
	    String name = _hcontext[i].getName();
	    if(name != null && name.length() != 0) {
		continue;
	    }
	    return _hcontext[i];
	}
	return null;
    }

    public synchronized int getContextCount() {
	return (_hcontext == null) ? 0 : _hcontext.length;
    }

    /**
     * Any index outside 0 to count minus one ends in ArrayIndexOutOfBoundsException, including
     * when no contexts exist.
     */
    public synchronized HostContext getContext(int index) {
	if(_hcontext == null) {
	    throw new ArrayIndexOutOfBoundsException(index);
	}
	if(index < _hcontext.length) {
	    return _hcontext[index];
	}
	throw new ArrayIndexOutOfBoundsException(index);
    }

    public void setConfigureElement(Element element) {
	_configure = new Configure(this, element);
    }

    /**
     * setConfigureElement must be called first, or _configure is null here. Setting _hcontext to
     * null before parsing discards the contexts from any earlier configuration.
     */
    public synchronized void configure() throws NetException {
	_hcontext = null;
	_filterman = new FilterManager(this);
	_configure.parse();
    }

    /**
     * Names outside _method_names, such as "PATCH", and lowercase forms such as "get" are ignored,
     * because List.contains compares with case-sensitive equals.
     */
    public void setMethodEnable(String method, boolean isEnable) {
	if(_method_name_list.contains(method)) {
	    _method_enable_map.put(method, isEnable);
	}
    }

    Map<String, Boolean> getMethodEnableMap() {
	return _method_enable_map;
    }

    /**
     * Clears the client's contents but keeps the client itself, unlike terminate; does nothing if
     * no client was ever created.
     */
    public void clearAACClient() {
	synchronized(_aacclient_mutex) {
	    if(_aacclient != null) {
		_aacclient.clear();
	    }
	}
    }
}
