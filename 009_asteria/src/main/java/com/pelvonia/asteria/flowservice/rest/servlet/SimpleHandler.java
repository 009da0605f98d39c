/*
 * Dispatches REST requests by reflection. The path after the context path gives a class segment, a
 * method name and a format suffix; the class is looked up under each configured package prefix,
 * created as a ContentsModel and prepared with a new SimpleContext. The model is then checked for
 * authentication, HTTP method and format type, in that order. Only then is the named no-argument
 * method invoked and the receiver writes the response; each failure goes to the receiver's error
 * output instead. init must run before process, because it sets the servlet context, logger,
 * authenticator manager, receiver and prefixes. The handler also caches the per-locale message
 * bundles that contexts read.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.Const.ErrorType;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.net.http.HttpContext;
import com.pelvonia.asteria.net.http.HttpProcess;
import com.pelvonia.asteria.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SimpleHandler implements RestHandler {
	
	protected ServletContext          _context = null;
    protected HttpProcess             _hprocess = null;
	/**
	 * Replaced by a fresh, initialized manager in init.
	 */
	protected AuthenticatorHub		  _authManager = new AuthenticatorManager();
	protected String[]                _packagePrefixes = null;
	
	protected Receiver                _receiver = null;
    protected Logger                  _logger;
    /**
     * Per-locale bundle cache, synchronized on the map itself; an entry whose bundle has been
     * collected is reloaded on the next lookup.
     */
    protected WeakHashMap<Locale, WeakReference<ResourceBundle>> _resouceMap;

    public SimpleHandler() {
        _resouceMap = new WeakHashMap<Locale, WeakReference<ResourceBundle>>();
    }

	@Override
    public void init(ServletContext context, ServletConfig config) throws ServletException {
	    _context = context;
        // Requires the servlet context to be an HttpContext; otherwise the cast throws and init
        // fails.
        _hprocess = ((HttpContext)context).getHostContext().getHttpProcess();
        _logger = ((HttpContext)context).getLogger();
        _authManager = new AuthenticatorManager();
        _authManager.init();
        _receiver = createReceiver(_logger, _hprocess);

        // Prefixes are comma-separated, not trimmed, and tried in order; without the parameter the
        // default contents package is the only prefix.
        String pkg = context.getInitParameter("package.prefix");
        if (StringUtil.isEmpty(pkg)) {
            _packagePrefixes = new String[] { "com.pelvonia.asteria.flowservice.rest.contents" };
		} else {
            _packagePrefixes = pkg.split(",");
		}

        // Each line holds a MIME type and a key separated by whitespace, stored key first, so
        // "application/pdf pdf" maps pdf to application/pdf. Lines with fewer than two tokens are
        // skipped, and extra tokens are ignored.
        String mimemap = context.getInitParameter("stream.mime.type");
        if (!StringUtil.isEmpty(mimemap)) {
            HashMap<String, String> streamContentTypeMap = new HashMap<>();
            for (String line : mimemap.split("\n")) {
                String[] mime = line.split("\\s+");
                if (mime.length > 1)
                    streamContentTypeMap.put(mime[1].trim(), mime[0].trim());
            }
            context.setAttribute("stream.mime.type", streamContentTypeMap);
        }
    }
	
    @Override
    public Receiver createReceiver(Logger logger, HttpProcess hprocess) {
        return new SimpleReceiver(logger, hprocess);
    }

	@Override
	public void destroy() {
		if (_authManager != null)
			_authManager.destroy();
		_context = null;
	}

    @Override
    public void process(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        doProcess(req, res);
    }
	

    protected void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        Class<?> clz = null;
        String contextPath = request.getContextPath();
        String path = request.getRequestURI();
        // Leaves the path relative to the application: context "/app" and URI "/app/foo/list.json"
        // give "/foo/list.json".
        path = path.substring(contextPath.length());

        RequestInfo info = parseURI(path);
        if (info == null) {
            /* URI 파싱 오류 */
            _receiver.error(response, 1, ErrorType.ERROR_NOT_FOUND, path);
            return;
        }

        try {
            // The first prefix that yields a loadable class wins; a ClassNotFoundException only
            // moves on to the next prefix.
            for (final String pkg : _packagePrefixes) {
                try {
                    clz = Class.forName(new StringBuilder(pkg).append('.').append(info.getClassPath()).toString());
                } catch (ClassNotFoundException e) {
                    clz = null;
                }

                if (clz != null)
                    break;
            }
        } catch (Throwable e) {
            _logger.error(e.getMessage(), e);
            _receiver.error(response, 1, ErrorType.ERROR_BAD_REQUEST, ErrorType.ERROR_BAD_REQUEST.message());
            return;
        }

        if (clz == null) {
            _receiver.error(response, info.format(), ErrorType.ERROR_NOT_FOUND, path);
            return;
        }

        ContentsModel model = null;
        // The context exists before the model, so prepare can already read request data through
        // it.
        ContentsContext context = createContext(info, request, response);

        try {
            model = (ContentsModel)clz.getDeclaredConstructor().newInstance();
            model.prepare(context);

            Key key = null;
            // Authentication is checked before method and format, so an unauthenticated call gets
            // forbidden even when the method would also be rejected.
            if (model.supportedAuthentication()) {
                key = authenticate(context, request);
                if (key == null) {
                    _receiver.error(response, info.format(), ErrorType.ERROR_FORBIDDEN, ErrorType.ERROR_FORBIDDEN.message());
                    return;
                }
            }

            if (!model.supportedMethod(request.getMethod())) {
                _receiver.error(response, info.format(), ErrorType.ERROR_METHOD, ErrorType.ERROR_METHOD.message());
                return;
            }

            if (!model.supportedFormatType(info.format())) {
                _receiver.error(response, info.format(), ErrorType.ERROR_BAD_REQUEST, "Illegal Format Type. " + Const.getFormatTypeString(info.format()));
                return;
            }

            String name = info.getInvokeMethodName();
            // getMethod finds only public no-argument methods, inherited ones included; a missing
            // name ends in the not-found branch below.
            Method method = clz.getMethod(name);

            method.invoke(model, (Object[])null);
            // The invoked method is expected to leave its results in the context, which the
            // receiver then renders.
            _receiver.response(context);

        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so the model's own exception and message are logged
            // and reported.
            Throwable cause = e;
            if (e.getCause() != null)
                cause = e.getCause();
            _logger.error(cause.getMessage(), cause);
            _receiver.error(response, info.format(), ErrorType.ERROR_NOT_FOUND, cause.getMessage());

        } catch (NoSuchMethodException e) {
            _logger.error(e.getMessage());
            _receiver.error(response, info.format(), ErrorType.ERROR_NOT_FOUND, e.getMessage());

        } catch (Throwable e) {
            _logger.error(e.getMessage(), e);
            _receiver.error(response, info.format(), ErrorType.SERVER_ERROR, e.getMessage());
        } finally {
            // term runs after every outcome once the model exists, including the early error
            // returns inside the try.
            if (model != null)
                model.term();
        }
    }

	/**
	 * Trace for "/foo/list.json": the last '.' gives format "json" and path "/foo/list"; the last
	 * '/' gives method "list" and path "/foo"; the next '/' gives class "foo". Only the segment
	 * just before the method is used, so "/a/b/c" yields class "b", method "c" and the default
	 * format "xml". A single segment such as "/list" has no class and returns null.
	 */
	protected RequestInfo parseURI(String servletPath) {
        if (StringUtil.isEmpty(servletPath))
            return null;

        String formatType = "xml";
        int idx = servletPath.lastIndexOf('.');
        if (idx != -1) {
            formatType = servletPath.substring(idx + 1);
            servletPath = servletPath.substring(0, idx);
        }

        String method = null;
        String clsPath = null;
        idx = servletPath.lastIndexOf('/');
        while (idx != -1) {
            if (method != null) {
                clsPath = servletPath.substring(idx + 1);
                break;
            } else {
                method = servletPath.substring(idx + 1);
                servletPath = servletPath.substring(0, idx);
            }

            idx = servletPath.lastIndexOf('/');
        }

        return (clsPath == null ? null : createRequestInfo(clsPath, method, formatType));
    }
	
    protected RequestInfo createRequestInfo(String className, String method, String formatType) {
        return new RequestInfo(className, method, formatType);
    }
	
    @Override
    public Key authenticate(ContentsContext context, HttpServletRequest request) {
        KeyAuthenticator auth = null;
        String keysignature = null;
        // The header is tried first, and its mere presence, even when empty, selects authenticator
        // 1; the sessionid parameter is used only if that yields no authenticator and must be
        // non-empty.
        keysignature = request.getHeader("X-Fs-SessionId");
        if (keysignature != null) {
            auth = _authManager.getAuthenticator(1);
        }

        if (auth == null) {
            keysignature = request.getParameter("sessionid");
            if (!StringUtil.isEmpty(keysignature))
                auth = _authManager.getAuthenticator(1);
        }

        if (auth != null && keysignature != null) {
            Map.Entry<String, Key> ent = auth.findEntry(keysignature);
            if (ent != null) {
                ((SimpleContext)context).setAuthEntry(ent);
                return ent.getValue();
            }
        }

        return null;
    }

    protected ContentsContext createContext(RequestInfo info, HttpServletRequest request, HttpServletResponse response) {
        SimpleContext c = new SimpleContext(this, info, _context, request, response);
        // The logger is injected after construction; the context's logging methods depend on it.
        c.setLogger(_logger);
        return c;
    }

    @Override
    public KeyAuthenticator getKeyAuthenticator(int id) {
        return _authManager.getAuthenticator(id);
    }

    @Override
    public Receiver getReceiver() {
        return _receiver;
    }

    @Override
    public ResourceBundle getResourceBundle(Locale locale) {
        ResourceBundle rc = null;
        // The lookup and load both happen under the map's lock, so concurrent requests for the
        // same locale do not load the bundle twice.
        synchronized (_resouceMap) {
            WeakReference<ResourceBundle> ref = _resouceMap.get(locale);
            if (ref != null)
                rc = ref.get();

            if (rc == null) {
                StringBuilder path = new StringBuilder();
                path.append('/').append("com/pelvonia/asteria/flowservice/rest/resource");
                // For locale ja this reads resti18n_ja.properties; if that is absent, the base
                // resti18n.properties is loaded and cached under the requested locale.
                path.append('/').append("resti18n").append('_').append(locale.toString()).append(".properties");

                InputStream in = null;
                try {
                    in = getClass().getResourceAsStream(path.toString());
                    if (in == null) {
                        path.setLength(0);
                        path.append('/').append("com/pelvonia/asteria/flowservice/rest/resource").append('/').append("resti18n").append(".properties");
                        in = getClass().getResourceAsStream(path.toString());
                    }

                    // When neither file exists nothing is cached and null is returned, so the next
                    // call tries again and SimpleContext.getString returns keys unchanged.
                    if (in != null) {
                        rc = new PropertyResourceBundle(in);
                        _resouceMap.put(locale, new WeakReference<>(rc));
                    }
                } catch (IOException e) {
                    // A read failure is logged and yields null, so callers treat it like a missing
                    // bundle.
                    _logger.error(e.getMessage(), e);
                    rc = null;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            return rc;
        }
    }
}
