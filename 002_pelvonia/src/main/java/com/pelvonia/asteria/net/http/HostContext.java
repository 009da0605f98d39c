/*
 * Represents one virtual host. It maps context paths to HttpContext objects, owns a FilterManager
 * for host-level filters, and keeps host MIME mappings and a logger that fall back to the
 * HttpProcess defaults. invoke picks the context by the longest matching path prefix, runs it
 * through the matching filter chain, and logs when no context was found. stopRequest and terminate
 * fan out to every context, and terminate destroys the host filters first.
 */
package com.pelvonia.asteria.net.http;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;

public class HostContext {

    private HttpProcess _hprocess = null;

    private String _name = null;

    /**
     * Created on the first addMimeMap. Lookups that miss fall back to the process-wide table.
     */
    private Map<String, String> _mimemaps = null;

    private Map<String, HttpContext> _contexts = new HashMap<String, HttpContext>();

    private HttpLogger _logger = null;

    private FilterManager _filterman = null;

    private String _documentBase = null;

    HostContext(HttpProcess hprocess, String name) {
        _hprocess = hprocess;
        _name = name;
        _filterman = new FilterManager(this);
    }

    void stopRequest() {
        Iterator<Map.Entry<String, HttpContext>> it = _contexts.entrySet().iterator();
        while (it.hasNext()) {
            it.next().getValue().stopRequest();
        }
    }

    void terminate() {
        if (_filterman != null) {
            _filterman.destroy();
        }
        Iterator<Map.Entry<String, HttpContext>> it = _contexts.entrySet().iterator();
        while (it.hasNext()) {
            it.next().getValue().terminate();
        }
    }

    public HttpProcess getHttpProcess() {
        return _hprocess;
    }

    public String getName() {
        return _name;
    }

    /**
     * If the logger cannot be built, any earlier host logger stays in place; with none, getLogger
     * keeps returning the process logger.
     */
    public void setLogger(String category) {
        try {
            _logger = new HttpLogger(category, HttpProcess.getMessageFile());
        } catch (Exception e) {
            // 何もしない
        }
    }

    public HttpLogger getLogger() {
        return (_logger != null) ? _logger : _hprocess.getLogger();
    }

    public FilterManager getFilterManager() {
        return _filterman;
    }

    void invoke(HttpRequest request, HttpResponse response)
            throws IOException, ServletException {
        // コンテキストに委譲する
        HttpContext context = getContext(request.getRequestURI());
        HttpFilterChain filterChain = _filterman.createFilterChainByRequestURI(request);
        if (filterChain != null) {
            // フィルタチェインを開始する
            filterChain.setServlet(context, 2);
            filterChain.startFilter(request, response);
        } else {
            // サーブレットを呼び出す
            HttpFilterChain.invokeHttpContext(context, request, response);
        }
        // A missing favicon is logged at info level and any other unmatched URI at error level,
        // both with message 1007.
        if (context == null) {
            if (request.getRequestURI().endsWith("favicon.ico")) {
                getLogger().info(request, 1007,
                        request.getRequestURI());
            } else {
                getLogger().error(request, 1007,
                        request.getRequestURI());
            }
        }
    }

    /**
     * Normalizes the path so that getContext lookups match: null or empty becomes /, app/ becomes
     * /app, and // becomes /. A second context at the same path replaces the first in the map.
     */
    public HttpContext createContext(String path, String classname) {
        if (path == null || path.length() == 0) {
            path = "/";
        }
        if (path.charAt(0) != '/') {
            path = "/" + path;
        }
        if (path.length() != 1 && path.charAt(path.length() - 1) == '/') {
            path = path.substring(0, path.length() - 1);
        }
        HttpContext context = new HttpContext(this, classname, path);
        _contexts.put(path, context);
        return context;
    }

    /**
     * Performs a longest-prefix lookup. For /app/sub/x it tries /app/sub/x, /app/sub, /app, then
     * the empty string, then /. createContext never stores the empty key, so a miss ends at the
     * root context or null.
     */
    HttpContext getContext(String path) {
        if (path == null) {
            return null;
        }

        HttpContext context;
        while (true) {
            context = _contexts.get(path);
            if (context != null) {
                return context;
            }
            int slash = path.lastIndexOf('/');
            if (slash < 0) {
                return _contexts.get("/");
            }
            path = path.substring(0, slash);
        }
    }

    public void addMimeMap(String ext, String type) {
        if (_mimemaps == null) {
            _mimemaps = new HashMap<String, String>();
        }
        _mimemaps.put(ext, type);
    }

    public String getMimeMap(String ext) {
        String type = null;
        if (_mimemaps != null) {
            type = _mimemaps.get(ext);
        }
        return (type == null) ? _hprocess.getMimeMap(ext) : type;
    }

    public void removeMimeMaps(String ext) {
        if (_mimemaps != null) {
            _mimemaps.remove(ext);
        }
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        return null;
    }

    /**
     * Defaults lazily to the canonical path of the working directory. If that throws, null is
     * returned and the next call tries again.
     */
    public String getDocumentBase() {
        if (_documentBase == null) {
            try {
                _documentBase = new File(".").getCanonicalPath();
            } catch (IOException e) {
                // 何もしない
            }
        }
        return _documentBase;
    }

    void setDocumentBase(String base) {
        _documentBase = base;
    }

}
