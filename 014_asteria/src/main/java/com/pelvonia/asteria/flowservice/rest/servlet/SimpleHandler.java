/*
 * Dispatches REST requests by mapping the request path to a content model class and a public
 * no-argument method on it, then lets a Receiver write the result or an error. init must run
 * before process: it sets up the authenticator manager, creates the Receiver, reads the package
 * prefixes and stores an optional key-to-MIME map from context parameters. doProcess parses the
 * path with parseURI and loads the class under the first prefix that has it. It then runs the
 * model's prepare, authentication, method and format checks and invokes the method, and calls term
 * once a model has been created.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.net.http.HttpContext;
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
	protected ServletContext _context = null;
	protected AuthenticatorHub _authManager = new AuthenticatorManager();
	protected String[] _packagePrefixes = null;
	protected Receiver _receiver = null;
	protected Logger _logger;
	/**
	 * Locale-keyed cache of message bundles; the values are weak references, so a bundle no longer
	 * used elsewhere can be reclaimed and is then reloaded by getResourceBundle.
	 */
	protected WeakHashMap<Locale, WeakReference<ResourceBundle>> _resouceMap = new WeakHashMap<Locale, WeakReference<ResourceBundle>>();

	public void init(ServletContext context, ServletConfig config)
			throws ServletException {
		_context = context;
		_logger = ((HttpContext) context).getLogger();
		_authManager = new AuthenticatorManager();
		_authManager.init();
		_receiver = createReceiver(_logger);

		// The parameter is a comma-separated list tried in order; entries are not trimmed, so a
		// space after a comma becomes part of the next prefix.
		String pkg = context.getInitParameter("package.prefix");
		if (StringUtil.isEmpty(pkg)) {
			_packagePrefixes = new String[] { "com.pelvonia.asteria.flowservice.rest.contents" };
		} else {
			_packagePrefixes = pkg.split(",");
		}
		String mimemap = context.getInitParameter("stream.mime.type");
		if (!StringUtil.isEmpty(mimemap)) {
			HashMap<String, String> streamContentTypeMap = new HashMap<String, String>();
			// Each line is "type key": "application/pdf pdf" maps "pdf" to "application/pdf".
			// Lines with one token are skipped and tokens after the second are ignored. Leading
			// whitespace is trimmed first, so an indented line keeps its pair.
			for (String line : mimemap.split("\n")) {
				String[] mime = line.trim().split("\\s+");
				if (mime.length > 1) {
					streamContentTypeMap.put(mime[1].trim(), mime[0].trim());
				}
			}
			// Stored as a context attribute keyed by the second token of each line; when the
			// parameter is empty no attribute is set at all.
			context.setAttribute("stream.mime.type", streamContentTypeMap);
		}
	}

	public Receiver createReceiver(Logger logger) {
		return new SimpleReceiver(logger);
	}

	public void destroy() {
		if (_authManager != null)
			_authManager.destroy();
		_context = null;
	}

	public void process(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}

	/**
	 * 요청처리 메소드
	 * 
	 * @param request
	 * @param response
	 * 
	 * @throws ServletException
	 */
	protected void doProcess(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
		String contextPath = request.getContextPath();
		String path = request.getRequestURI(); // path include context-path.
		// Strips the context path so parsing sees only what follows it, e.g.
		// "/app/api/User/list.json" with context "/app" becomes "/api/User/list.json".
		path = path.substring(contextPath.length());
		RequestInfo info = parseURI(path);
		if (info == null) {
			_receiver.error(response, 1,
					Const.ErrorType.ERROR_NOT_FOUND, path);
			return;
		}
		Class clz = null;
		try {
			// The first prefix under which the class exists wins, and a ClassNotFoundException
			// just moves on to the next prefix. Passing false defers static initialisation until
			// newInstance.
			for (String pkg : _packagePrefixes) {
				try {
					clz = Class.forName(new StringBuilder(pkg).append('.')
							.append(info.getClassPath()).toString(), false,
							SimpleHandler.class.getClassLoader());
				} catch (ClassNotFoundException e) {
					clz = null;
				}
				if (clz != null)
					break;
			}
		} catch (Throwable e) {
			_logger.error(e.getMessage(), e);
			_receiver.error(response, 1,
					Const.ErrorType.ERROR_BAD_REQUEST,
					Const.ErrorType.ERROR_BAD_REQUEST.message());
			return;
		}
		// Classes that do not implement ContentsModel are answered as not found, so only
		// ContentsModel implementations are reachable from a path.
		if (clz == null || !ContentsModel.class.isAssignableFrom(clz)) {
			_receiver.error(response, info.format(),
					Const.ErrorType.ERROR_NOT_FOUND, path);
			return;
		}
		ContentsModel model = null;
		ContentsContext context = createContext(info, request, response);
		try {
			model = (ContentsModel) clz.newInstance();
			// prepare runs before the checks below, so the model already has the context when it
			// answers them; from here on the finally block calls term whatever happens.
			model.prepare(context);
			Key key = null;
			if (model.supportedAuthentication()) {
				key = authenticate(context, request);
				if (key == null) {
					// 인증 실패
					_receiver.error(response, info.format(),
							Const.ErrorType.ERROR_FORBIDDEN,
							Const.ErrorType.ERROR_FORBIDDEN.message());
					return;
				}
			}
			if (!model.supportedMethod(request.getMethod())) {
				_receiver.error(response, info.format(),
						Const.ErrorType.ERROR_METHOD,
						Const.ErrorType.ERROR_METHOD.message());
				return;
			}
			if (!model.supportedFormatType(info.format())) {
				_receiver.error(response, info.format(),
						Const.ErrorType.ERROR_BAD_REQUEST,
						"Illegal Format Type. "
								+ Const.getFormatTypeString(info.format()));
				return;
			}
			String name = info.getInvokeMethodName();
			Method method = clz.getMethod(name, new Class[0]);
			// Refuses methods declared by Object or also present on ContentsModel, so a path such
			// as "/api/User/term" cannot call lifecycle or Object methods.
			if (isContentsModelMethod(method)) {
				throw new NoSuchMethodException(name);
			}
			method.invoke(model, new Object[0]);
			_receiver.response(context);
		} catch (InvocationTargetException e) {
			// The model's own exception is unwrapped so its message reaches both the log and the
			// error body, which is sent as ERROR_NOT_FOUND.
			Throwable cause = e;
			if (e.getCause() != null)
				cause = e.getCause();
			_logger.error(cause.getMessage(), cause);
			_receiver.error(response, info.format(),
					Const.ErrorType.ERROR_NOT_FOUND, cause.getMessage());
			return;
		} catch (NoSuchMethodException e) {
			_logger.error(e.getMessage());
			_receiver.error(response, info.format(),
					Const.ErrorType.ERROR_NOT_FOUND, e.getMessage());
			return;
		} catch (Throwable e) {
			_logger.error(e.getMessage(), e);
			_receiver.error(response, info.format(),
					Const.ErrorType.SERVER_ERROR, e.getMessage());
			return;
		} finally {
			if (model != null)
				model.term();
		}
	}

	/**
	 * Returns true when Object declares the method, or when ContentsModel has a public method with
	 * the same name and parameter types, even if the model class overrides it.
	 */
	private boolean isContentsModelMethod(Method method) {
		if (method.getDeclaringClass() == Object.class) {
			return true;
		}
		try {
			ContentsModel.class.getMethod(method.getName(),
					method.getParameterTypes());
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/**
	 * Splits from the right: text after the last '.' is the format (default "xml"), the last
	 * segment is the method and the segment before it the class. "/api/User/list.json" gives
	 * "json", "list" and "User". "/list" has no class segment and returns null, as does an empty
	 * path. Deeper segments are ignored, so "/a/b/User/list" also yields class "User".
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
		return (clsPath == null) ? null : createRequestInfo(clsPath, method,
				formatType);
	}

	/**
	 * 요청구문을 파싱해서 내용을 담기위한 {@code RequestInfo} 객체를 생성한다.
	 * 
	 * @param className
	 *            클래스명
	 * @param method
	 *            메소드명
	 * @param formatType
	 *            {@code Contents} 처리 타입
	 * 
	 * @return RequestInfo
	 */
	protected RequestInfo createRequestInfo(String className, String method,
			String formatType) {
		return new RequestInfo(className, method, formatType);
	}

	/**
	 * Takes the session id from the "X-Fs-SessionId" header, else from the "sessionid" parameter,
	 * and resolves it with authenticator 1. A matching entry is stored on the context, which must
	 * be a SimpleContext as createContext builds it, and its key is returned. No id, no
	 * authenticator or no match gives null.
	 */
	public Key authenticate(ContentsContext context, HttpServletRequest request) {
		KeyAuthenticator auth = null;
		String keysignature = null;
		// try default authenticator
		keysignature = request.getHeader("X-Fs-SessionId");
		if (keysignature != null) {
			auth = _authManager.getAuthenticator(1);
		}

		if (auth == null) {
			// fall back to the request parameter
			keysignature = request.getParameter("sessionid");
			if (!StringUtil.isEmpty(keysignature)) {
				auth = _authManager.getAuthenticator(1);
			}
		}

		if (auth != null && keysignature != null) {
			Map.Entry<String, Key> ent = auth.findEntry(keysignature);
			if (ent != null) {
				((SimpleContext) context).setAuthEntry(ent);
				return ent.getValue();
			}
		}
		return null;
	}

	/**
	 * {@code ContentsContext} 객체를 생성한다.
	 * 
	 * @param info
	 *            RequestInfo
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * 
	 * @return ContentsContext
	 */
	protected ContentsContext createContext(RequestInfo info,
			HttpServletRequest request, HttpServletResponse response) {
		SimpleContext c = new SimpleContext(this, info, _context, request,
				response);
		c.setLogger(_logger);
		return c;
	}

	public KeyAuthenticator getKeyAuthenticator(int id) {
		return _authManager.getAuthenticator(id);
	}

	public Receiver getReceiver() {
		return _receiver;
	}

	/**
	 * On a cache miss, loads "resti18n_<locale>.properties" from the resource package and falls
	 * back to "resti18n.properties"; for Locale.KOREA the first name is
	 * "resti18n_ko_KR.properties". Returns null when neither file exists or reading fails, and
	 * caches only a loaded bundle.
	 */
	public ResourceBundle getResourceBundle(Locale locale) {
		ResourceBundle rc = null;
		// WeakHashMap is not synchronised, so lookup, loading and insert for concurrent requests
		// all happen under this one lock.
		synchronized (_resouceMap) {
			WeakReference<ResourceBundle> ref = _resouceMap.get(locale);
			if (ref != null) {
				rc = ref.get();
			}
			if (rc == null) {
				StringBuilder path = new StringBuilder();
				path.append('/').append("com/pelvonia/asteria/flowservice/rest/resource");
				path.append('/').append("resti18n").append('_')
						.append(locale.toString()).append(".properties");
				InputStream in = null;
				try {
					in = getClass().getResourceAsStream(path.toString());
					if (in == null) {
						path.setLength(0);
						path.append('/').append("com/pelvonia/asteria/flowservice/rest/resource").append('/')
								.append("resti18n").append(".properties");
						in = getClass().getResourceAsStream(path.toString());
					}
					if (in != null) {
						rc = new PropertyResourceBundle(in);
						_resouceMap.put(locale, new WeakReference<ResourceBundle>(
								rc));
					}
				} catch (IOException e) {
					_logger.error(e.getMessage(), e);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e1) {
							// ignore
						}
					}
				}
			}
		}
		return rc;
	}
}
