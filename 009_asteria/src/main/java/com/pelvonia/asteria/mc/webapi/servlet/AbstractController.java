package com.pelvonia.asteria.mc.webapi.servlet;

import com.pelvonia.asteria.mc.webapi.Const;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.SessionManager;
import com.pelvonia.asteria.mc.webapi.UserSessionInfo;
import com.pelvonia.asteria.mc.webapi.reader.JsonReader;
import com.pelvonia.asteria.mc.webapi.reader.Reader;
import com.pelvonia.asteria.mc.webapi.reader.XmlReader;
import com.pelvonia.asteria.mc.webapi.resource.ErrorInfo;
import com.pelvonia.asteria.mc.webapi.resource.LogInfo;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.mc.webapi.util.logic.LogUtil;
import com.pelvonia.asteria.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for API controllers. ApiHandler builds a new instance for each request, calls prepare
 * before anything else and term in its finally block, so fields such as _jsonData last for one
 * request only.
 */
public abstract class AbstractController implements Controller {
	/**
	 * Rest service context.
	 */
	private ContentsContext _context;
	/**
	 * Request contents string data.
	 */
	private String _jsonData = null;
	
	/**
	 * Log message instance.
	 */
	private LogInfo _logInstance = LogInfo.getInstance();

	/**
     * Wheter request by authenticated client or not.
     */
    @Override
    public boolean requireAuthentication() {
    	// Subclasses return false for URLs that need no session; ApiHandler then skips both the
    	// login check and supportedRole.
    	return true;
    }

    @Override
    public boolean supportedMethod(String method, String url) {
    	return isSupportedMethod(method, url);
    }
    
    /**
     * Supports XML (1) and JSON (2) formats.
     */
    @Override
    public boolean supportedFormatType(int type) {
    	// ApiReceiver can also write XML for types 4 and 8, but by default only 1 and 2 pass; any
    	// other type is answered with 2303.
    	return type == 1 || type == 2;
    }
    

	@Override
	public boolean supportedRole(String apiUrl) {
		return isSupportedRole(apiUrl);
	}

    @Override
    public void prepare(ContentsContext context) {
    	// Must run before any other method here, since they all read _context.
    	_context = context;
    }
    
    @Override
    public void term() {
    	// After this, logging and parameter access throw NullPointerException because _context is
    	// null.
    	_context = null;
    }
    
    /**
     * Get logined session object.
     * 
     * @return session object
     */
    protected SessionObject getSession() {
    	// Returns null when the context has no session id or the session manager has no entry for
    	// it; callers must check for null.
    	String sessionId = getSessionId();
    	if (!StringUtil.isEmpty(sessionId)) {
    		UserSessionInfo info = getSessionManager().getInfo(sessionId);
    		if (info != null)
    			return info.getSessionObject();
    	}
    	return null;
    }
    
    /**
     * Get session manager.
     * 
     * @return session manager
     */
    protected SessionManager getSessionManager() {
    	return getContext().getRestHandler().getSessionManager();
    }
    
    /**
     * Get session id from the context.
     * 
     * @return session id
     */
    protected String getSessionId() {
    	// The context must be a SimpleContext, or this cast throws ClassCastException.
    	return ((SimpleContext)_context).getSessionId();
    }

    /**
     * Get rest service context.
     * 
     * @return rest service context.
     */
    @Override
    public ContentsContext getContext() {
    	return _context;
    }
    
    /**
     * Log info message. 
     * 
     * @param code info code
     * @param showParamAndJson display parameter and json data in log
     * @throws RestException
     */
    protected void logInfo(int code, boolean showParamAndJson) throws RestException {
    	_context.getLogger().info(makeRequestLogMessage(_logInstance.getMessage(code), showParamAndJson).toString());
    }
    
    /**
     * Log info message. 
     * 
     * @param code info code
     * @param arg template value
     * @param showParamAndJson display parameter and json data in log
     * @throws RestException
     */
    protected void logInfo(int code, Object arg, boolean showParamAndJson) throws RestException {
    	_context.getLogger().info(makeRequestLogMessage(_logInstance.getMessage(code, arg), showParamAndJson).toString());
    }
    
    /**
     * Log info message. 
     * 
     * @param code info code
     * @param args template values
     * @param showParamAndJson display parameter and json data in log
     * @throws RestException
     */
    protected void logInfo(int code, Object arg1, Object arg2, boolean showParamAndJson) throws RestException {
    	_context.getLogger().info(makeRequestLogMessage(_logInstance.getMessage(code, arg1, arg2), showParamAndJson).toString());
    }
    
    /**
     * Log warn message. 
     * 
     * @param code error code
     * @param args template values
     * @throws RestException
     */
    protected void logWarn(int code, Object arg1, Object arg2, Object arg3) throws RestException {
    	_context.getLogger().warn(ErrorInfo.getInstance().getMessage(code, arg1, arg2, arg3));
    }

    /**
     * Make request log message.
     * 
     * @param message log message
     * @param showParamAndJson display parameter and json data in log
     * @return request log message.
     * @throws RestException
     */
    private String makeRequestLogMessage(String message, boolean showParamAndJson) throws RestException {
    	String urlPath = _context.getRequestInfo().getServiceName() + _context.getApiUrl();
    	// userName is null for requests without a session, such as those to controllers that do
    	// not require authentication.
    	String userName = (getSession() == null) ? null : getSession().getUser().getCanonicalName();
    	String ip = _context.getRequest().getRemoteAddr();
    	Map<String, Object> params = null;
    	
    	// _jsonData and params are logged only when showParamAndJson is true; neither is logged
    	// otherwise.
    	if (showParamAndJson) {
	    	String contentType = _context.getRequest().getContentType();
	    	// The request body can be consumed only once, so it is read through the cache; a later
	    	// getRequestContentsAsDataMap still sees the same text.
	    	if (contentType != null && contentType.startsWith("application/json"))
	    		getJsonData();
	    	
	    	params = new HashMap<String, Object>();
			Enumeration<String> names = _context.getParameterNames();
			while (names.hasMoreElements()) {
				// Names are matched case-sensitively on a substring, so "userPassword" and
				// "password2" are both left out.
				String key = names.nextElement();
				// Password parameters are never logged
				if (key.indexOf("password") == -1 && key.indexOf("Password") == -1)
					params.put(key, _context.getParameter(key));
			}
    	}
    	
    	return LogUtil.getApiLogMessage(userName, ip, message, urlPath, showParamAndJson ? _jsonData : null, params);
    }

    /**
     * Get request contents by string
     * 
     * @return request contents as a string
     * @throws RestException
     */
    public String getRequestContentsAsString() throws RestException {
        // readLine drops line terminators, so each line is followed by '\n';
        // "a\nb" becomes "a\nb\n".
        try {
            StringBuilder contents = new StringBuilder();
            String line = null;

            // Closing the reader ends the body for this request, which is why callers go through
            // getJsonData rather than calling this twice.
            try (BufferedReader reader = _context.getRequest().getReader()) {
            	 while ((line = reader.readLine()) != null)
                     contents.append(line).append('\n');

                 return contents.toString();
			}
        }catch (IOException exception) {
            throw new RestException(2302);
        }
    }

    /**
     * Get request contents (JSON or XML) as DataMap
     * 
     * @return request contents as DataMap
     * @throws RestException
     */
    public DataMap getRequestContentsAsDataMap() throws RestException {
		Reader reader = null;
		
		// The body is read and cached before the content type is checked, so even a rejected
		// request has consumed its body.
		getJsonData();
		String contentType = _context.getRequest().getContentType();
		// Prefix match, so "application/json; charset=utf-8" is accepted. A null or other type
		// fails with 2303 and the type as argument.
		if (contentType != null && contentType.startsWith("application/json")) {
			reader = new JsonReader();
		} else if (contentType != null && contentType.startsWith("application/xml")) {
			reader = new XmlReader();
		} else {
			throw new RestException(2303, contentType);
		}
		// _jsonData holds the XML text as well when the type is XML.
		return reader.read(_jsonData);
    }
    
    /**
     * Read the request contents once and keep them.
     * 
     * @throws RestException
     */
    private void getJsonData() throws RestException {
    	// null means not yet read; an empty body is cached as "" and not read again.
    	if (_jsonData == null)
    		_jsonData = getRequestContentsAsString();
    }

	/**
	 * Wheter supported this method or not.
	 * 
	 * @param method HTTP method
	 * @param apiUrl apply url
	 * @return <code>true</code>: supported this method <code>false</code>: not supported this method method
	 */
	protected abstract boolean isSupportedMethod(String method, String apiUrl);

	/**
	 * Wheter supported this role or not.
	 * 
	 * @param apiUrl apply url
	 * @return <code>true</code>: supported this role <code>false</code>: not supported this role method
	 */
	protected abstract boolean isSupportedRole(String apiUrl);

	/**
	 * Get request parameter by specified parameter name.
	 * 
	 * Set default value if request parameter value don't exist or space string.
	 * 
	 * If specified valueList then check to see if it matches the value and return the value.
	 * 
	 * @param name parameter name
	 * @param defaultValue default value
	 * @param valueList matches the value
	 * @param isRequired required parameter
	 * @return request parameter value.
	 * @throws RestException
	 */
	protected String getParameter(String name, String defaultValue, List<String> valueList, boolean isRequired) throws RestException {
		// isRequired rejects only a missing parameter; an empty value passes, then gets the
		// default if there is one. A non-null default is returned without the valueList check.
		// With valueList ["a","b"], value "c" fails with 2001.
		String value = _context.getParameter(name);
		if (isRequired && value == null)
			throw new RestException(2002, name);
		
		if (StringUtil.isEmpty(value) && defaultValue != null) {
			return defaultValue;
		} else {
			if (valueList != null) {
				if (valueList.contains(value)) 
					return value;
				else {
					throw new RestException(2001, name);
				}
			}
			return value;
		}
	}
	
	/**
	 * Get request parameter by specified parameter name.
	 * 
	 * Set default value if request parameter value don't exist or space string.
	 * 
	 * @param name parameter name
	 * @param defaultValue default value
	 * @param isRequired required parameter
	 * @return request parameter value.
	 * @throws RestException
	 */
	protected String getParameter(String name, String defaultValue, boolean isRequired) throws RestException {
		return getParameter(name, defaultValue, null, isRequired);
	}
	
	/**
	 * Get request parameter by specified parameter name.
	 * 
	 * Set default value if request parameter value don't exist or space string.
	 * 
	 * @param name parameter name
	 * @param defaultValue default value
	 * @return request parameter value.
	 * @throws RestException
	 */
	protected String getParameter(String name, String defaultValue) throws RestException {
		return getParameter(name, defaultValue, false);
	}
	
	/**
	 * Get request parameter by specified parameter name.
	 * 
	 * @param name parameter name
	 * @param isRequired required parameter
	 * @return request parameter value.
	 * @throws RestException
	 */
	protected String getParameter(String name, boolean isRequired) throws RestException {
		return getParameter(name, null, isRequired);
	}
	
	/**
	 * Get request parameter by specified parameter name.
	 * 
	 * @param name parameter name
	 * @return request parameter value.
	 * @throws RestException
	 */
	protected String getParameter(String name) throws RestException {
		return getParameter(name, (String)null, false);
	}

	/**
	 * Get request parameter by specified parameter name.
	 * 
	 * Set default value if request parameter value don't exist or space string.
	 * 
	 * @param name parameter name
	 * @param defaultValue default value
	 * @param isRequired required parameter
	 * @return request parameter value.
	 * @throws RestException
	 */
	protected int getParameterAsInt(String name, Integer defaultValue, boolean isRequired) throws RestException {
		// Unlike getParameter, required here also rejects an empty value. Empty plus a non-null
		// default returns the default; a value that does not parse fails with 2003 "number".
		String value = _context.getParameter(name);
		if (isRequired && StringUtil.isEmpty(value))
			throw new RestException(2002, name);
		
		if (StringUtil.isEmpty(value) && defaultValue != null) {
				return defaultValue;
		} else {
			try {
				return CommonUtils.getIntegerByString(value, name);
			} catch (DataParseException exception) {
				throw new RestException(2003, name, "number");
			}
		}
	}
	
	/**
	 * Get request parameter by specified parameter name.
	 * 
	 * Set default value if request parameter value don't exist or space string.
	 * 
	 * @param name parameter name
	 * @param defaultValue default value
	 * @return request parameter value.
	 * @throws RestException
	 */
	protected int getParameterAsInt(String name, Integer defaultValue) throws RestException {
		return getParameterAsInt(name, defaultValue, false);
	}
	
	/**
	 * Get request parameter by specified parameter name.
	 * 
	 * @param name parameter name
	 * @param isRequired required parameter
	 * @return request parameter value.
	 * @throws RestException
	 */
	protected int getParameterAsInt(String name, boolean isRequired) throws RestException {
		// Passing 0 as the default means an absent value returns 0, which looks the same as an
		// explicit "0".
		return getParameterAsInt(name, 0, isRequired);
	}
	
	/**
	 * Get request parameter by specified parameter name.
	 * 
	 * @param name parameter name
	 * @return request parameter value.
	 * @throws RestException
	 */
	protected int getParameterAsInt(String name) throws RestException {
		return getParameterAsInt(name, 0, false);
	}

	/**
	 * Get request parameter by specified parameter name.
	 * 
	 * Set default value if request parameter value don't exist or space string.
	 * 
	 * @param name parameter name
	 * @param defaultValue default value
	 * @param isRequired required parameter
	 * @return request parameter value.
	 * @throws RestException
	 */
	protected boolean getParameterAsBoolean(String name, Boolean defaultValue, boolean isRequired) throws RestException {
		// The default applies only when the value is not required. Only Const.TRUE or Const.FALSE,
		// ignoring case, are accepted. With a null default, an absent optional value fails with
		// 2003 "boolean".
		String value = _context.getParameter(name);
		if (isRequired && StringUtil.isEmpty(value))
			throw new RestException(2002, name);
		
		if (!isRequired && defaultValue != null && StringUtil.isEmpty(value)) {
				return defaultValue;
		} else {
			if (Const.TRUE.equalsIgnoreCase(value) || Const.FALSE.equalsIgnoreCase(value)) {
				return Boolean.parseBoolean(value);
			} else
				throw new RestException(2003, name, "boolean");
		}
	}
	
	/**
	 * Get request parameter by specified parameter name.
	 * 
	 * @param name parameter name
	 * @param isRequired required parameter
	 * @return request parameter value.
	 * @throws RestException
	 */
	protected boolean getParameterAsBoolean(String name, boolean isRequired) throws RestException {
		return getParameterAsBoolean(name, null, isRequired);
	}
	
	/**
	 * Get request parameter by specified parameter name.
	 * 
	 * @param name parameter name
	 * @return request parameter value.
	 * @throws RestException
	 */
	protected boolean getParameterAsBoolean(String name) throws RestException {
		return getParameterAsBoolean(name, null, false);
	}
}
