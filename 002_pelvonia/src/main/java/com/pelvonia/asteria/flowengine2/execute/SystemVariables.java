/*
 * Resolves named system variables to string Values for a running flow. The names come from five
 * kinds of source: the execution context (set through setContext or clone), a live HttpRequest or
 * its stored SystemRequestData, a map holding scenario values, the Asteria path settings, and the
 * log configuration. The static _supported list fixes which names exist and their order, which
 * getValue(int), size and keySet expose through Mapable. Constructors check that map keys are
 * supported names but do not set a context. Context-derived variables therefore stay empty until
 * setContext or clone(ExecuteContext) supplies one.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.aac.AACUtil;
import com.pelvonia.asteria.flowengine2.checkpoint.data.SystemRequestData;
import com.pelvonia.asteria.flowengine2.util.PrintUtil;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.control.WebLoginComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.res.ResourceException;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.monitor.Main;
import com.pelvonia.asteria.net.http.HttpRequest;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XPathUtil;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SystemVariables implements Mapable, Cloneable {
	
	/**
	 * Lets keySet hand back the ordered name list typed as a Set without copying it. Order is
	 * insertion order and duplicates are not rejected, but every name added in the static block is
	 * distinct; contains is a linear scan.
	 */
	private static class ArrayListEx extends ArrayList<String> implements Set<String> {
	
		private static final long serialVersionUID = 3059427153216719757L;
	
	}
	
	public static final String PROJECT_OWNER = "ProjectOwner";
	public static final String PROJECT_NAME = "ProjectName";
	public static final String PROJECT_FILE_NAME = "ProjectFileName";
	public static final String PROJECT_DIRECTORY = "ProjectDirectory";
	public static final String FLOW_NAME = "FlowName";
	public static final String OWNER_DIRECTORY = "OwnerDirectory";
	public static final String REQUEST_ID = "RequestId";
	public static final String SESSION_ID = "SessionId";
	public static final String EXECUTE_USER = "ExecuteUser";
	public static final String USER_DIRECTORY = "UserDirectory";
	public static final String REQUEST_URL = "RequestURL";
	public static final String HTTP_REMOTE_HOST = "HttpRemoteHost";
	public static final String HTTP_REMOTE_ADDR = "HttpRemoteAddr";
	public static final String HTTP_SERVER_NAME = "HttpServerName";
	public static final String HTTP_SERVER_PORT = "HttpServerPort";
	public static final String FULL_REQUEST_URL = "FullRequestURL";
	public static final String HTTP_METHOD = "HttpMethod";
	
	public static final String WEB_LOGIN_USER = "WebLoginUser";
	
	public static final String PARENT_PROJECT_NAME = "ParentProjectName";
	public static final String PARENT_FLOW_NAME = "ParentFlowName";
	public static final String EXCEPTION_COMPONENT = "ExceptionComponent";
	public static final String EXCEPTION_MESSAGE = "ExceptionMessage";
	public static final String EXCEPTION_DETAIL = "ExceptionDetail";
	public static final String EXCEPTION_ERROR_CODE = "ExceptionErrorCode";
	public static final String EXCEPTION_COMPONENT_TYPE = "ExceptionComponentType";
	public static final String EXCEPTION_PARAM = "ExceptionParam";
	public static final String EXCEPTION_PARAM_NAME = "ExceptionParamName";
	public static final int EXCEPTION_PARAM_COUNT = 5;
	public static final String SCENARIO_ID = "ScenarioId";
	public static final String SCENARIO_INSTANCE_ID = "ScenarioInstanceId";
	public static final String SCENARIO_CONTEXT_ID = "ScenarioContextId";
	public static final String SCENARIO_STAGE_ID = "ScenarioStageId";
	public static final String SCENARIO_ACTIVITY_INSTANCE_ID = "ScenarioActivityInstanceId";
	
	public static final String EXCEPTION_FUNCTION_NAME = "ExceptionFunctionName";
	
	public static final String INSTALLATION_DIRECTORY = "InstallationDirectory";
	public static final String ASTERIA_DIRECTORY = "AsteriaDirectory";
	public static final String DATA_DIRECTORY = "DataDirectory";
	public static final String SYSTEM_LOG_DIRECTORY = "SystemLogDirectory";
	public static final String SERVER_NAME = "ServerName";
	
	/**
	 * Insertion order defines each name's index for getValue(int), and the list holds 46 names in
	 * total. For example, index 0 is ProjectOwner and index 25 is ExceptionParam1.
	 */
	private static ArrayListEx _supported = new ArrayListEx();
		
	static {
		_supported.add(PROJECT_OWNER);
		_supported.add(PROJECT_NAME);
		_supported.add(PROJECT_FILE_NAME);
		_supported.add(PROJECT_DIRECTORY);
		_supported.add(FLOW_NAME);
		_supported.add(OWNER_DIRECTORY);
		_supported.add(REQUEST_ID);
		_supported.add(SESSION_ID);
		_supported.add(EXECUTE_USER);
		_supported.add(USER_DIRECTORY);
		_supported.add(REQUEST_URL);
		_supported.add(HTTP_REMOTE_HOST);
		_supported.add(HTTP_REMOTE_ADDR);
		_supported.add(HTTP_SERVER_NAME);
		_supported.add(HTTP_SERVER_PORT);
		_supported.add(FULL_REQUEST_URL);
		_supported.add(HTTP_METHOD);
		
		_supported.add(WEB_LOGIN_USER);
		
		_supported.add(PARENT_PROJECT_NAME);
		_supported.add(PARENT_FLOW_NAME);
		_supported.add(EXCEPTION_COMPONENT);
		_supported.add(EXCEPTION_MESSAGE);
		_supported.add(EXCEPTION_DETAIL);
		_supported.add(EXCEPTION_ERROR_CODE);
		_supported.add(EXCEPTION_COMPONENT_TYPE);
		
		// Interleaves the numbered names: ExceptionParam1, ExceptionParamName1, and so on up to
		// ExceptionParam5 and ExceptionParamName5 (indices 25 to 34).
		for (int i = 0; i < EXCEPTION_PARAM_COUNT; i++) {
			_supported.add(EXCEPTION_PARAM + Integer.toString(i+1));
			_supported.add(EXCEPTION_PARAM_NAME + Integer.toString(i+1));
		}
		
		_supported.add(EXCEPTION_FUNCTION_NAME);
		
		_supported.add(INSTALLATION_DIRECTORY);
		_supported.add(ASTERIA_DIRECTORY);
		_supported.add(DATA_DIRECTORY);
		_supported.add(SYSTEM_LOG_DIRECTORY);
		_supported.add(SERVER_NAME);
		
		_supported.add(SCENARIO_ID);
		_supported.add(SCENARIO_INSTANCE_ID);
		_supported.add(SCENARIO_CONTEXT_ID);
		_supported.add(SCENARIO_STAGE_ID);
		_supported.add(SCENARIO_ACTIVITY_INSTANCE_ID);
	}
	
	/**
	 * An exact, case-sensitive match against the list, so only the listed spellings and the
	 * numbered suffixes 1 to 5 count.
	 */
	public static boolean isSupported(String varName) {
		return _supported.contains(varName);
	}
	
	/**
	 * These are the seven names whose values come from _request, or from _requestData when no
	 * request is held.
	 */
	public static boolean isHttpVar(String varName) {
		
		if (REQUEST_URL.equals(varName)) return true;
		if (HTTP_REMOTE_HOST.equals(varName)) return true;
		if (HTTP_REMOTE_ADDR.equals(varName)) return true;
		if (HTTP_SERVER_NAME.equals(varName)) return true;
		if (HTTP_SERVER_PORT.equals(varName)) return true;
		if (FULL_REQUEST_URL.equals(varName)) return true;
		if (HTTP_METHOD.equals(varName)) return true;
		
		return false;
	}
	
	/**
	 * The anonymous subclass answers every supported name with an empty string Value and never
	 * reads a context or request. Because of dynamic dispatch, getValue(int) on it also goes
	 * through this override.
	 */
	public static SystemVariables dummyInstance() {
		return new SystemVariables() {
			
			@Override
			public Value getValue(String varName) {
				return isSupported(varName) ? new Value(Value.TYPE_STRING) : null;
			}
			
		};
	}
	
	/**
	 * Stays null until setContext or clone(ExecuteContext) assigns it; while null, every
	 * context-based variable comes back as an unset string Value.
	 */
	private ExecuteContext _context = null;
	/**
	 * Only the five scenario variables are ever read from this map.
	 */
	private Map<String, String> _map = null;
	private HttpRequest _request = null;
	private SystemRequestData _requestData = null;
	
	public SystemVariables() {
		_map = new HashMap<String, String>();
	}
	
	/**
	 * Keeps the caller's map itself rather than a copy. The first key that is not a supported name
	 * causes an IllegalStateException carrying that key. Supported non-scenario keys are accepted
	 * but never read by getValue.
	 */
	public SystemVariables(Map<String, String> map) {
		this._map = map;
		
		Iterator<String> it = _map.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			
			if (!isSupported(key)) {
				throw new IllegalStateException(key);
			}
		}
	}
	
	/**
	 * Copies each entry's strValue into a new map, rejecting an unsupported name the same way as
	 * the map constructor.
	 */
	public SystemVariables(VariableList sysVars) {
		_map = new HashMap<String, String>();
		
		for (int i=0; i<sysVars.size(); i++) {
			
			String key = sysVars.getName(i);
			
			if (!isSupported(key)) {
				throw new IllegalStateException(key);
			}
			
			_map.put(key, sysVars.getValue(i).strValue());
		}
	}
	
	public SystemVariables(HttpRequest request) {
		this(request, new HashMap<String, String>());
	}
	
	/**
	 * Runs this(map) first, so the map's keys are validated before the request is stored.
	 */
	public SystemVariables(HttpRequest request, Map<String, String> map) {
		this(map);
		this._request = request;
	}
	
	/**
	 * With _request null, every HTTP variable falls back to this stored data.
	 */
	public SystemVariables(SystemRequestData data) {
		this(new HashMap<String, String>());
		this._request = null;
		this._requestData = data;
	}
	
	public HttpRequest getHttpRequest() {
		return this._request;
	}
	
	/**
	 * Each matched name returns a new TYPE_STRING Value, which stays unset when its source is
	 * missing. A name that matches nothing returns null. varName must not be null, because the
	 * first equals call dereferences it.
	 */
	@Override
	public Value getValue(String varName) {
		Value v = new Value(Value.TYPE_STRING);
		
		if (varName.equals(PROJECT_OWNER)) {
			
			if (_context != null) {
				v.setValue(AACUtil.getCanonicalName(_context.getProjectOwner()));
			}
			
			return v;
		}
		
		if (varName.equals(PROJECT_NAME)) {
			
			if (_context != null) {
				v.setValue(_context.getProjectName());
			}
			
			return v;
		}
		
		if (varName.equals(PROJECT_FILE_NAME)) {
			
			if (_context != null) {
				v.setValue(_context.getProject().getProjectId().getFileName());
			}
			
			return v;
		}
		
		// Keeps the part of the project file name before the last '/'. For example,
		// "dir/sub/x.xml" gives "dir/sub", a name with no '/' gives "", and a null file name is
		// passed on as null.
		if (varName.equals(PROJECT_DIRECTORY)) {
			
			if (_context != null) {
				String filepath = _context.getProject().getProjectId().getFileName();
				if (filepath != null) {
					int pos = filepath.lastIndexOf('/');
					if (pos == -1) {
						filepath = "";
					} else {
						filepath = filepath.substring(0, pos);
					}
				}
				v.setValue(filepath);
			}
			
			return v;
		}
		
		if (varName.equals(FLOW_NAME)) {
			
			if (_context != null) {
				v.setValue(_context.getFlowName());
			}
			
			return v;
		}
		
		// Unlike ExecuteUser, this branch does not check the owner for null before reading the
		// home directory.
		if (varName.equals(OWNER_DIRECTORY)) {
			
			if (_context != null) {
				User owner = _context.getProjectOwner();
				v.setValue(owner.getHomeDirectory());
			}
			
			return v;
		}
		
		if (varName.equals(SESSION_ID)) {
			
			if (_context != null) {
				v.setValue(_context.getSession().getSessionId());
			}
			
			return v;
		}
		
		if (varName.equals(REQUEST_ID)) {
			
			if (_context != null) {
				v.setValue(_context.getWorkInfo().getRequestId());
			}
			
			return v;
		}
		
		if (varName.equals(EXECUTE_USER)) {
			
			if (_context != null) {
				User user = _context.getSession().getUser();
				if (user != null) {
					v.setValue(AACUtil.getCanonicalName(user));
				}
			}
			
			return v;
		}
		
		if (varName.equals(USER_DIRECTORY)) {
			
			if (_context != null) {
				User user = _context.getSession().getUser();
				if (user != null) {
					v.setValue(user.getHomeDirectory());
				}
			}
			
			return v;
		}
		
		// A live parent context wins; otherwise the branch falls back to the parent info recorded
		// in the work info, and the Value stays unset if neither has a name.
		if (varName.equals(PARENT_PROJECT_NAME)) {
			
			if (_context != null) {
				ExecuteContext c = _context.getParentContext();
				if (c != null) {
					v.setValue(c.getProjectName());
				} else if ( (_context.getWorkInfo().getParentInfo() != null) 
						&& (_context.getWorkInfo().getParentInfo().getProjectName() != null) ) {
					v.setValue(_context.getWorkInfo().getParentInfo().getProjectName());
				}
			}
			
			return v;
		}
		
		if (varName.equals(PARENT_FLOW_NAME)) {
			
			if (_context != null) {
				ExecuteContext c = _context.getParentContext();
				if (c != null) {
					v.setValue(c.getFlowName());
				} else if ( (_context.getWorkInfo().getParentInfo() != null)
						&& (_context.getWorkInfo().getParentInfo().getFlowName() != null) ) {
					v.setValue(_context.getWorkInfo().getParentInfo().getFlowName());
				}
			}
			
			return v;
		}
		
		if (varName.equals(EXCEPTION_COMPONENT)) {
			
			if (_context != null) {
				FlowException ex = _context.getParentException();
				if ((ex != null) && (ex.getComponent() != null)) {
					v.setValue(ex.getComponent().getName());
				}
			}
			
			return v;
		}
		
		if (varName.equals(EXCEPTION_MESSAGE)) {
			
			if (_context != null) {
				FlowException ex = _context.getParentException();
				if (ex != null) {
					v.setValue(ex.getMessage());
				}
			}
			
			return v;
		}
		
		if (varName.equals(EXCEPTION_DETAIL)) {
			
			if (_context != null) {
				FlowException ex = _context.getParentException();
				if (ex != null) {
					v.setValue(PrintUtil.getExceptionDetail(ex));
				}
			}
			
			return v;
		}
		
		if (varName.equals(EXCEPTION_ERROR_CODE)) {
			
			if (_context != null) {
				FlowException ex = _context.getParentException();
				if (ex != null) {
					v.setValue(ex.getErrorCode());
				}
			}
			
			return v;
		}
		
		if (varName.equals(EXCEPTION_COMPONENT_TYPE)) {
			
			if (_context != null) {
				FlowException ex = _context.getParentException();
				if ((ex != null) && (ex.getComponent() != null)) {
					v.setValue(ex.getComponent().getComponentName());
				}
			}
			
			return v;
		}
		
		// This branch must stay ahead of the ExceptionParam branch, because "ExceptionParamName2"
		// also starts with "ExceptionParam". Reaching that branch first would leave "Name2" for
		// parseInt, which would throw.
		if (varName.startsWith(EXCEPTION_PARAM_NAME)) {
			
			if (_context != null) {
				FlowException ex = _context.getParentException();
				if (ex != null) {
					String numstr = varName.substring(EXCEPTION_PARAM_NAME.length());
					// The suffix is 1-based: "ExceptionParamName3" gives idx 2. A non-numeric
					// suffix throws NumberFormatException.
					int idx = Integer.parseInt(numstr)-1;
					
					String str = ex.getParamName(idx);
					if (str != null) {
						v.setValue(str);
					}
				}
			}
			
			return v;
		}
		
		if (varName.startsWith(EXCEPTION_PARAM)) {
			
			if (_context != null) {
				FlowException ex = _context.getParentException();
				if (ex != null) {
					String numstr = varName.substring(EXCEPTION_PARAM.length());
					int idx = Integer.parseInt(numstr)-1;
					
					// Returns the exception's own parameter Value as is, so its type is whatever
					// the exception stored, not necessarily a string.
					Value v1 = ex.getParam(idx);
					if (v1 != null) {
						return v1;
					}
				}
			}
			
			return v;
		}
		
		if (EXCEPTION_FUNCTION_NAME.equals(varName)) {
			if (_context != null) {
				FlowException ex = _context.getParentException();
				if (ex != null) {
					// Walks the original-exception chain, so a mapper failure wrapped inside other
					// FlowExceptions still yields its item name.
					MapperException me = getMapperException(ex);
					
					if (me != null) {
						v.setValue(me.getItemName());
					}
				}
			}
			
			return v;
		}
			
		if (varName.equals(REQUEST_URL)) {
			
			if (_request != null) {
				v.setValue(_request.getRequestURI());
			} else if (_requestData != null) {
				v.setValue(_requestData.getRequestURI());
			}
			
			return v;
		}
		
		if (varName.equals(FULL_REQUEST_URL)) {
			
			if (_request != null) {
				v.setValue(_request.getRequestURL().toString());
			} else if (_requestData != null) {
				v.setValue(_requestData.getRequestURL());
			}
			
			return v;
		}
		
		if (varName.equals(HTTP_REMOTE_ADDR)) {
			
			if (_request != null) {
				v.setValue(_request.getRemoteAddr());
			} else if (_requestData != null) {
				v.setValue(_requestData.getRemoteAddr());
			}
			
			return v;
		}
		
		if (varName.equals(HTTP_REMOTE_HOST)) {
			
			if (_request != null) {
				v.setValue(_request.getRemoteHost());
			} else if (_requestData != null) {
				v.setValue(_requestData.getRemoteHost());
			}
			
			return v;
		}
		
		if (varName.equals(HTTP_SERVER_NAME)) {
			
			if (_request != null) {
				v.setValue(_request.getServerName());
			} else if (_requestData != null) {
				v.setValue(_requestData.getServerName());
			}
			
			return v;
		}
		
		if (varName.equals(HTTP_SERVER_PORT)) {
			
			if (_request != null) {
				// The live request gives an int port, which is turned into text here.
				v.setValue(Integer.toString(_request.getServerPort()));
			} else if (_requestData != null) {
				v.setValue(_requestData.getServerPort());
			}
			
			return v;
		}
		
		if (varName.equals(HTTP_METHOD)) {
			
			if (_request != null) {
				v.setValue(_request.getMethod());
			} else if (_requestData != null) {
				v.setValue(_requestData.getMethod());
			}
			
			return v;
		}
		
		if (varName.equals(WEB_LOGIN_USER)) {
			if (_context != null) {
				// The login info is stored in the session under the WebLoginComponent class name.
				// The Value stays unset when no web login has happened in this session.
				WebLoginComponent.LoginInfo loginInfo = (WebLoginComponent.LoginInfo)_context.getSession().get(WebLoginComponent.class.getName());
				if (loginInfo != null) {
					v.setValue(loginInfo.getUserName());
				}
			}
			
			return v;
		}
		
		if (varName.equals(SCENARIO_ID) 
				|| varName.equals(SCENARIO_INSTANCE_ID) 
				|| varName.equals(SCENARIO_CONTEXT_ID) 
				|| varName.equals(SCENARIO_STAGE_ID) 
				|| varName.equals(SCENARIO_ACTIVITY_INSTANCE_ID)) {
			
			// A scenario name absent from the map makes get return null, which is passed to
			// setValue unchanged.
			v.setValue(_map.get(varName));
			return v;
		}
		
		if (varName.equals(INSTALLATION_DIRECTORY)) {
			v.setValue(PathManager.getInstallationPath());
			return v;
		}
		
		if (varName.equals(ASTERIA_DIRECTORY)) {
			v.setValue(PathManager.getInstallPath());
			return v;
		}
		
		if (varName.equals(DATA_DIRECTORY)) {
			v.setValue(PathManager.getDataDirPath());
			return v;
		}
		
		if (varName.equals(SYSTEM_LOG_DIRECTORY)) {
			try {
				// Reads the log configuration resource and takes the value of the appender's
				// "File" parameter.
				Document document = ResourceManager.getInstance().getResourceDocument(Main.getLogConfigureName());
				XPathUtil xpathUtil = XPathUtil.newInstance();
				
				Element element = (Element) xpathUtil.selectSingleNode(document, "/logconf/appender/param[@name=\"File\"]");
				String logFile = element.getAttribute("value");
				// The File value must contain a '/', since only the part before the last one is
				// kept as the directory.
				logFile = logFile.substring(0, logFile.lastIndexOf("/"));
				
				Path logPath = Paths.get(logFile);
				// A relative path is resolved against the data directory. For example,
				// "log/system.log" becomes "log", which then becomes <data dir>/log.
				if (!logPath.isAbsolute()) {
					logPath = Paths.get(PathManager.getDataDirPath(), logFile);
				}
				
				v.setValue(logPath.toString());
			} catch (ResourceException | ProcessorException e) {
				e.printStackTrace();
				v.setValue(PathManager.getSystemLogPath());
			}
			
			return v;
		}
		
		if (varName.equals(SERVER_NAME)) {
			v.setValue(FlowEngine.getServerName());
			
			return v;
		}
		
		return null;
	}
	
	/**
	 * Recurses through getOriginalException until it finds a MapperException. It returns null once
	 * the chain ends or reaches an exception that is not a FlowException.
	 */
	public MapperException getMapperException(FlowException e) {
		if (e instanceof MapperException) {
			return (MapperException)e;
		}
		
		Exception origE = e.getOriginalException();
		if ((origE != null) && (origE instanceof FlowException)) {
			return getMapperException((FlowException)origE);
		}
		
		return null;
	}
	
	/**
	 * idx must lie in 0 to size()-1, following the static insertion order; an index outside that
	 * range makes ArrayList.get throw.
	 */
	public Value getValue(int idx) {
		String s = _supported.get(idx);
		return s == null ? null : getValue(s);
	}
	
	@Override
	public int size() {
		return _supported.size();
	}
	
	@Override
	public Set<String> keySet() {
		// Returns the shared static list itself, not a copy, so any change made through it would
		// affect every instance and isSupported.
		return _supported;
	}
	
	/**
	 * This is package-private, so only execute-package code can attach the context that the
	 * context-based variables read.
	 */
	void setContext(ExecuteContext context) {
		this._context = context;
	}
	
	/**
	 * A snapshot can be built only from a live request. An instance created from
	 * SystemRequestData, or without a request, returns null.
	 */
	public SystemRequestData getSystemRequestData() {
		if (_request != null) {
			return new SystemRequestData(_request);
		}
		
		return null;
	}
	
	/**
	 * Object.clone makes a shallow copy, so the clone shares _map, _request and _requestData with
	 * the original and differs only in its context. The exception branch cannot normally run,
	 * because the class implements Cloneable.
	 */
	public SystemVariables clone(ExecuteContext context) {
		try {
			SystemVariables ret = (SystemVariables)super.clone();
			ret._context = context;
			return ret;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException();
		}
	}
}
