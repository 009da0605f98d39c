/*
 * Base class for servlet controllers: it holds one request's state and records how the result
 * should be rendered, which callers read back through the public getters. Callers supply the
 * servlet request, response, API request info, locale and logger. readSession needs setRequest
 * first because the session cookie is read from the request. Any API call needs a session, since
 * the session id is passed with each call. The template context map is built lazily on first use.
 * Subclasses use it to fill template data, check license plans, read parameters and the JSON body,
 * call the backend API and write request-tagged log messages.
 */
package com.pelvonia.asteria.mc2.servlet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataMapArray;
import com.pelvonia.asteria.mc.webapi.StringArray;
import com.pelvonia.asteria.mc.webapi.resource.LogInfo;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.MCAuthorityDefinitionJson;
import com.pelvonia.asteria.mc.webapi.util.configuration.MCMenuRoleJson;
import com.pelvonia.asteria.mc.webapi.util.logic.LogUtil;
import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiCall;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.net.ApiRequestInfo;
import com.pelvonia.asteria.mc2.net.ApiResponse;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ControllerBase {
	private static final String IS_LOGIN_CALL_API = "/auth/isLogin";
	private static final String COOKIE_MCAPI_SESSION = "MCAPISESSION";

	protected static final String TOP_MENU = "topMenu";
	protected static final String FIRST_MENU = "firstMenu";
	protected static final String SECOND_MENU = "secondMenu";

	/**
	 * Menu enums whose constant names serve as menu identifiers, alongside the TOP_MENU,
	 * FIRST_MENU and SECOND_MENU keys above.
	 */
	protected static enum TopMenu {
		status, settings, tools, system
	};

	protected static enum StatusMenu {
		log, flow, version, checkpoint
	};
	
	protected static enum FlowStatusMenu {
		flow, request, context,graph, metrics
	};

	protected static enum SettingsMenu {
		connection, trigger, proxy, ssl, log, notification, system, password
	};

	protected static enum ToolsMenu {
		account, maintenance, calendar, service
	};

	protected static enum SystemMenu {
		server, license, contract, update, restore
	};

	protected static enum LogStatusMenu {
		system, application
	};

	protected static enum VersionStatusMenu {
		browse, history
	};
	
	protected static enum CheckpointMenu {
		status, statistics, server
	};

	protected static enum SslSettingsMenu {
		serverCert, clientAuth, clientCert, serverAuth
	};

	protected static enum LogSettingsMenu {
		system, application, purge
	};

	protected static enum SystemSettingsMenu {
		flow, ftp, sftp, mc, scheduler, mcrole
	};

	protected static enum UpdateMenu {
		version, patch, adapter
	};

	/**
	 * Selects the output path after a controller runs: a default template (METHOD_VM), a named
	 * page, a JSON string, a redirect, or output handled elsewhere (OTHERS).
	 */
	public static enum RENDERER {
		METHOD_VM,
		SPECIFIED_VM,
		JSON,
		REDIRECT,
		OTHERS,
	}


	/**
	 * Starts as METHOD_VM, so a controller that calls no render method keeps the default template;
	 * each render method overwrites it, so the last call wins.
	 */
	private RENDERER _rendered = RENDERER.METHOD_VM;
	private String _renderingPage;
	private String _redirectDestination;
	private String _json;
	private boolean _needsEnvelope = true;

	private Locale _locale;

	/**
	 * The locale is also put into the template context under "locale" as its toString form, for
	 * example "ja_JP".
	 */
	public void setLocale(Locale locale) {
		_locale = locale;
		store("locale", locale.toString());
	}

	protected Locale getLocale() {
		return _locale;
	}
	private Map<String, Object> _context = null;

	/**
	 * _context is assigned before it is filled, so the nested store and getContext calls return
	 * the same map instead of recursing. Each authority name is stored under its upper-case form
	 * as the key, with the original as the value, and then the menu role data is merged in. On
	 * ConfigurationException the map stays partly filled and is still returned.
	 */
	protected Map<String, Object> getContext() {
		if (_context == null) {
			_context = new HashMap<String, Object>();
			try{
				MCAuthorityDefinitionJson auth = new MCAuthorityDefinitionJson();
				List<String> authList = auth.getAuthList();
				authList.forEach(value -> store(value.toUpperCase(),value));
				MCMenuRoleJson mcRoleJson = new MCMenuRoleJson();
				Map<String,Object> dataMap = mcRoleJson.getDataMap();
				getContext().putAll(dataMap);
			}catch(ConfigurationException e){
				e.printStackTrace();
			}
		}
		return _context;
	}

	protected void store(String key, Object value) {
		getContext().put(key, value);
	}

	private ApiRequestInfo _requestInfo;
	private McSession _session;
	protected Logger _logger;

	void setLogger(Logger logger) {
		_logger = logger;
	}

	protected Logger getLogger() {
		return _logger;
	}

	/**
	 * Leaves _session null when the cookie is absent, so isLogin then reports false; the value is
	 * URL-decoded as UTF-8 before parsing.
	 */
	public void readSession() throws JSONException {
		String sessionString = getCookie(COOKIE_MCAPI_SESSION);
		if (sessionString == null) {
			return;
		}
		try{
			sessionString = URLDecoder.decode(sessionString, "utf-8");
			_session = new McSession(sessionString);
		}catch(UnsupportedEncodingException e){
		}
	}

	/**
	 * With a session, the isLogin API call is made only for its side effect: callApi throws
	 * NotLoginException if the backend asks for logout. Otherwise true is returned regardless of
	 * the response body.
	 */
	public boolean isLogin() throws McException {
		if (_session != null) {
			callApi(new ApiGet(IS_LOGIN_CALL_API));
			return true;
		}
		return false;
	}

	protected McSession getSession() {
		return _session;
	}

	protected String getSessionId() {
		return _session.getId();
	}

	/**
	 * Returns the part of the user name before its last slash, after prefixing a slash if one is
	 * missing. For example, "a/b/c" becomes "/a/b/c", the last slash is at index 4, and the result
	 * is "/a/b". For "user", the last slash is at index 0, so the result is "/".
	 */
	protected String getDomain() {
		String userName = _session.getUserName();
		if (userName.charAt(0) != '/') {
			userName = "/" + userName;
		}
		int index = userName.lastIndexOf('/');
		if (index > 0) {
			return userName.substring(0, index);
		} else {
			return "/";
		}
	}

	protected Role getRole() {
		return _session.getRole();
	}

	private String getCookie(String key) {
		Cookie[] cookies = _request.getCookies();
		if (cookies == null) {
			return null;
		}
		for (Cookie cookie : cookies) {
			if (cookie.getName().equals(key)) {
				return cookie.getValue();
			}
		}
		return null;
	}

	/** この結果をViewとしてテンプレートを利用して出力する。 */
	protected final void render(String page) {
		_rendered = RENDERER.SPECIFIED_VM;
		_renderingPage = page;
	}

	protected final void redirectTo(String dest) {
		_rendered = RENDERER.REDIRECT;
		_redirectDestination = dest;
	}

	protected final void renderJson(String obj) {
		_rendered = RENDERER.JSON;
		_json = obj;
	}

	/**
	 * Builds a failure envelope and puts the message inside result.data.
	 */
	protected final void renderJsonError(String message) {
		JsonObject obj = generateResponseJsonObject(false);
		obj.getAsJsonObject("result").getAsJsonObject("data").addProperty("message", message);
		_rendered = RENDERER.JSON;
		_json = obj.toString();
	}


	protected final void renderJsonSuccess() {
		renderJsonSuccess(null);
	}

	/**
	 * Without data, the envelope keeps the empty data object from generateResponseJsonObject;
	 * otherwise data replaces it.
	 */
	protected final void renderJsonSuccess(JsonElement data) {
		JsonObject obj = generateResponseJsonObject(true);
		if (data != null) {
			obj.getAsJsonObject("result").add("data", data);
		}
		_rendered = RENDERER.JSON;
		_json = obj.toString();
	}

	/**
	 * Stores the same flags as checkLicense's failure path and then renders the given template.
	 */
	protected final void renderNoLicense(String templatePath) {
		store("noLicense", true);
		store("success", true);
		render(templatePath);
	}

	/**
	 * The plan checks form a chain: coreplus or coredoubleplus holds if that plan, standard or
	 * enterprise is licensed; standard holds for standard or enterprise.
	 */
	protected final boolean hasLicenseAboveCoreplus() {
		return hasLicense("plan-coreplus") || hasLicenseAboveStandard();
	}

	protected final boolean hasLicenseAboveCoredoubleplus() {
		return hasLicense("plan-coredoubleplus") || hasLicenseAboveStandard();
	}

	protected final boolean hasLicenseAboveStandard() {
		return hasLicense("plan-standard") || hasLicenseAboveEnterprise();
	}

	protected final boolean hasLicenseAboveEnterprise() {
		return hasLicense("plan-enterprise");
	}

	/**
	 * Produces {"result":{"status":"success"|"failure","data":{}}}, which the other JSON render
	 * methods fill in.
	 */
	protected final JsonObject generateResponseJsonObject(boolean isSuccess) {
		JsonObject obj = new JsonObject();
		JsonObject result = new JsonObject();
		obj.add("result", result);
		result.addProperty("status", (isSuccess ? "success" : "failure"));
		JsonObject data = new JsonObject();
		result.add("data", data);
		return obj;
	}

	/**
	 * Generate empty page.
	 */
	protected final void renderNone() {
		_rendered = RENDERER.OTHERS;
	}

	protected final void download(byte[] byteArrayData) {
		_rendered = RENDERER.OTHERS;
	}

	private HttpServletRequest _request;
	private HttpServletResponse _response;

	public final void setRequest(HttpServletRequest request) {
		_request = request;
	}

	protected HttpServletRequest getRequest() {
		return _request;
	}

	public final void setResponse(HttpServletResponse response) {
		_response = response;
	}

	protected HttpServletResponse getResponse() {
		return _response;
	}

	public final void setRequestInfo(ApiRequestInfo requestInfo) {
		_requestInfo = requestInfo;
	}

	protected ApiRequestInfo getRequestInfo() {
		return _requestInfo;
	}


	public final RENDERER getRenderer() {
		return _rendered;
	}
	public final String getRenderingPage() {
		return _renderingPage;
	}
	public final String getRedirectDestination() {
		return _redirectDestination;
	}
	public final String getJson() {
		return _json;
	}
	public final boolean isNeedsEnvelope() {
		return this._needsEnvelope;
	}
	public void setNeedsEnvelope(boolean needsEnvelope) {
		this._needsEnvelope = needsEnvelope;
	}
	/**
	 * Returns true here, so authentication is required unless a subclass overrides this.
	 */
	public boolean isRequireAuthentication() {
		return true;
	}


	/**
	 * 指定したライセンスがあることを調べる。 ライセンスがない場合はnoLicenseを格納してfalseを返す。
	 */
	protected boolean checkLicense(String license) {
		try {
			if (license != null) {
				ALM.check(license);
			}
			return true;
		} catch (LicenseException e) {
			store("noLicense", true);
			store("success", true);
		}
		return false;
	}

	/**
	 * Same check as checkLicense, but it stores nothing in the context.
	 */
	protected boolean hasLicense(String license) {
		try {
			if (license != null) {
				ALM.check(license);
			}
			return true;
		} catch (LicenseException e) {
			return false;
		}
	}

	/**
	 * Returns null when the content length is zero or negative, including when the length is
	 * unknown. The body is decoded with the request's encoding, or UTF-8 if none is set. Lines are
	 * rejoined with "\n" before parsing, and I/O or parse failures are wrapped in McException.
	 */
	protected JSONObject toJsonRequest() throws McException {
		BufferedReader reader = null;
		try {
			if (_request.getContentLength() > 0) {
				reader = new BufferedReader(new InputStreamReader(_request.getInputStream(),
						_request.getCharacterEncoding() != null ? _request.getCharacterEncoding() : "utf-8"));
				StringBuilder txt = new StringBuilder();
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					txt.append(line).append("\n");
				}
				return new JSONObject(txt.toString());
			}
		} catch (IOException e) {
			throw new McException(e);
		} catch (JSONException e) {
			throw new McException(e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	public class ErrorInfo {
		private int _code;
		private String _message;

		public ErrorInfo(int code, String message) {
			_code = code;
			_message = message;
		}

		public int getCode() {
			return _code;
		}

		public String getMessage() {
			return _message;
		}
	}

	/**
	 * Expects "code" (int) and "message" keys; getInt or getString throws JSONException if either
	 * is missing.
	 */
	protected void storeError(JSONObject data) throws JSONException {
		ErrorInfo error = new ErrorInfo(data.getInt("code"), data.getString("message"));
		store("error", error);
	}

	/**
	 * Missing or empty parameters yield "".
	 */
	protected String getParamString(String param) {
		return getParamString(param, "");
	}

	protected String getParamString(String param, String defaultValue) {
		try {
			return getParamString(param, true);
		} catch (ParameterException e) {
			return defaultValue;
		}
	}

	/**
	 * When checkExistence is true, an empty value counts as missing; when false, null is returned
	 * as is.
	 */
	protected String getParamString(String param, boolean checkExistence) throws ParameterException {
		String s = _request.getParameter(param);
		if (checkExistence && (s == null || s.equals(""))) {
			throw new ParameterException(param + " not found");
		}
		return s;
	}

	/**
	 * Puts the response data and success flag into the context and selects the template, even if
	 * the response reports failure.
	 */
	protected ApiResponse callApi(ApiCall call, String templatePath) throws McException {
		ApiResponse response = callApi(call);
		store("data", response.getData());
		store("success", response.isSuccess());
		render(templatePath);
		return response;
	}

	/**
	 * Needs a session from readSession, because getSessionId dereferences it. A response that
	 * demands logout becomes NotLoginException instead of being returned.
	 */
	protected ApiResponse callApi(ApiCall call) throws McException {
		ApiResponse response = call.execute(getRequestInfo(), getSessionId(), getLocale());
		if (response.isNecesaryLogout()) {
			throw new NotLoginException();
		}
		return response;
	}

	private LogInfo _logInstance = LogInfo.getInstance();

	protected void logInfo(int code, String... params) {
		String message = makeRequestLogMessage(getLogMessage(code, params));
		getLogger().info(message);
	}

	protected void logError(int code, String... params) {
		String message = makeRequestLogMessage(getLogMessage(code, params));
		getLogger().error(message);
	}

	/**
	 * More than three parameters are accepted, but only the first three reach the message lookup.
	 */
	private String getLogMessage(int code, String... params) {
		String message = null;
		switch (params.length) {
		case 0:
			message = _logInstance.getMessage(code);
			break;
		case 1:
			message = _logInstance.getMessage(code, params[0]);
			break;
		case 2:
			message = _logInstance.getMessage(code, params[0], params[1]);
			break;
		default:
			message = _logInstance.getMessage(code, params[0], params[1], params[2]);
		}
		return message;
	}

	/**
	 * The user name is null when no session was read; the client IP comes from the servlet
	 * request.
	 */
	private String makeRequestLogMessage(String message) {
		String userName = (getSession()==null) ? null : getSession().getUserName();
		String ip = _request.getRemoteAddr();
		return LogUtil.getApiLogMessage(userName, ip, message, null, null, null);
	}

	@Deprecated
	private void combineData(DataMap resultMap, DataMap responseMap) {
		for (String key : responseMap.keySet()) {
			if (resultMap.get(key) == null || !(resultMap.get(key) instanceof DataMap)) {
				if (responseMap.get(key) instanceof DataMap) {
					resultMap.putDataMap(key, responseMap.getDataMap(key));
				} else if (responseMap.get(key) instanceof DataMapArray) {
					resultMap.putDataArray(key, responseMap.getDataMapArray(key));
				} else if (responseMap.get(key) instanceof StringArray) {
					resultMap.putDataArray(key, responseMap.getStringArray(key));
				} else if (responseMap.get(key) instanceof String) {
					resultMap.putString(key, responseMap.getString(key));
				} else if (responseMap.get(key) instanceof Number) {
					resultMap.putNumber(key, responseMap.getNumber(key));
				} else if (responseMap.get(key) instanceof Boolean) {
					resultMap.putBoolean(key, responseMap.getBoolean(key));
				}
			} else if (resultMap.get(key) instanceof DataMap && responseMap.get(key) instanceof DataMap) {
				combineData(resultMap.getDataMap(key), responseMap.getDataMap(key));
			}
		}
	}

	@Deprecated
	protected ApiResponse getDataResponse(DataMap resultMap, String url) throws McException {
		return getDataResponse(resultMap, url, null);
	}

	@Deprecated
	protected ApiResponse getDataResponse(DataMap resultMap, String url, Map<String, String> params) throws McException {
		ApiGet get = new ApiGet(url);
		if (params != null) {
			for (String key : params.keySet()) {
				get.addParameter(key, params.get(key));
			}
		}
		ApiResponse response = get.execute(getRequestInfo(), getSessionId(), getLocale());
		if (response.isNecesaryLogout()) {
			throw new NotLoginException();
		}
		if (response.isSuccess()) {
			combineData(resultMap, response.getData());
		} else {
			store("data",response.getData());
			store("success",false);
		}
		return response;
	}
}
