/*
 * Routes each API request by reflection. The path below the context path becomes a RequestInfo,
 * and the controller class is loaded from the first package prefix that has it. The new controller
 * is then asked in turn whether it knows the URL, the method and the format and, if it needs
 * login, the session and role. Each failed check writes one error and returns, while success
 * invokes the URL's method and writes the context's response. A created controller is always
 * terminated.
 */
package com.pelvonia.asteria.mc.webapi.servlet;

import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.mc.webapi.ErrorStatus;
import com.pelvonia.asteria.net.http.HttpProcess;
import com.pelvonia.asteria.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApiHandler extends SimpleHandler {
	public ApiHandler() { }
	
	/**
	 * Create receiver.
	 * 
	 * @param log logger
	 * @param hprocess HTTP process
	 * @return receiver.
	 */
	@Override
	public Receiver createReceiver(Logger log, HttpProcess hprocess) {
		return new ApiReceiver(log, hprocess);
	}
	
	@Override
	protected void doProcess(HttpServletRequest req, HttpServletResponse res) throws ServletException {
		try {
			// Set before any parameter is read, so that request parameters are decoded as UTF-8.
			req.setCharacterEncoding("utf-8");
		} catch (UnsupportedEncodingException ex) { }
		
		String cpath = req.getContextPath();
		String path = req.getRequestURI();
		path = path.substring(cpath.length());
		RequestInfo info = parseURI(path);
		if (info == null) {
			// format 2: JSON
			_receiver.error(res, 2, new RestException(2304));
			return;
		}
		
		String apiUrl = info.getApiUrl();
		String packageName;
		Class subClass = null;
		try {
			// Prefixes are tried in order and the first one that yields a loadable class wins, so
			// an earlier prefix shadows a same-named class under a later one.
			for (String s : _packagePrefixes) {
				packageName = s;
				try {
					subClass = Class.forName(new StringBuilder(packageName).append('.').append(info.getClassPath()).toString());
				} catch (ClassNotFoundException e) {
					subClass = null;
				}
				
				if (subClass != null)
					break;
			}
		} catch (Throwable e) {
			_logger.error(e.getMessage(), e);
			_receiver.error(res, 2, new RestException(2000, e));
			return;
		}
		
		if (subClass == null) {
			_receiver.error(res, info.format(), new RestException(4001, path));
			return;
		}
		
		Controller controller = null;
		ContentsContext context = super.createContext(info, req, res);
		try {
			controller = (Controller)subClass.getDeclaredConstructor().newInstance();
			Locale locale = req.getLocale();
			// Any Chinese-language locale is narrowed to simplified Chinese, e.g. zh_TW becomes
			// zh_CN.
			if (locale.getLanguage().equals(Locale.CHINESE.getLanguage()))
				locale = Locale.SIMPLIFIED_CHINESE;
			
			controller.setLocale(locale);
			controller.prepare(context);
			if (!controller.hasUrl(apiUrl)) {
				_receiver.error(res, info.format(), new RestException(4001, path));
				return;
			}
			
			if (!controller.supportedMethod(req.getMethod(), apiUrl)) {
				_receiver.error(res, info.format(), new RestException(6000));
				return;
			}
			
			if (!controller.supportedFormatType(info.format())) {
				_receiver.error(res, info.format(), new RestException(2303, info.format()));
				return;
			}
			
			if (controller.requireAuthentication()) {
				String sessionId = getSessionId(context, req);
				if (StringUtil.isEmpty(sessionId) || !_sessionManager.isLogin(sessionId)) {
					_receiver.error(res, info.format(), new RestException(3001));
					return;
				}
				
				// The session id is stored before supportedRole runs, because a controller that
				// reads the session through its context, as AbstractController does, would
				// otherwise find none.
				context.setSessionId(sessionId);
				_sessionManager.updateLastAccess(sessionId);
				if (!controller.supportedRole(apiUrl)) {
					_receiver.error(res, info.format(), new RestException(3102));
					return;
				}
			}
			
			String methodName = controller.getMethodNameByUrl(apiUrl);
			// Only a public method with no parameters is found; a missing one lands in the
			// NoSuchMethodException branch and is reported as an unknown URL (4001).
			Method method = subClass.getMethod(methodName, (Class[])null);
			method.invoke(controller, (Object[])null);
			if (controller.requireAuthentication())
				_sessionManager.updateLastAccess(getSessionId(context, req));
			
			_receiver.response(context);
		} catch (InvocationTargetException e) {
			// Reflection wraps whatever the controller method throws; the cause is unwrapped so a
			// RestException keeps its own code and status, while anything else becomes a 5000
			// error.
			Throwable cause = e;
			if (e.getCause() != null)
				cause = e.getCause();
			
			if (cause instanceof RestException) {
				RestException exception = (RestException)cause;
				_logger.error(ErrorStatus.getHeader(exception.getCode()) + exception.getMessage(), cause);
				_receiver.error(res, info.format(), (RestException)cause);
			} else {
				_logger.error(cause.getMessage(), cause);
				_receiver.error(res, info.format(), new RestException(5000, e));
			}
		} catch (NoSuchMethodException e) {
			_logger.error(e.getMessage());
			_receiver.error(res, info.format(), new RestException(4001, path, e));
		} catch (Throwable e) {
			_logger.error(e.getMessage(), e);
			_receiver.error(res, info.format(), new RestException(5000, e));
		} finally {
			if (controller != null)
				controller.term();
		}
	}

	@Override
	protected RequestInfo createRequestInfo(String classPath, String apiUrl, String formatType) {
		return new ApiRequestInfo(classPath, apiUrl, formatType);
	}
}
