package com.pelvonia.asteria.mc.webapi.servlet;

import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.util.StringUtil;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.context.Context;

/**
 * Per-request context handed to controllers and, as a Velocity Context, to templates. Both views
 * read and write the same variable map.
 */
public class SimpleContext implements ContentsContext, Context {

	/* servlet context */
	protected ServletContext _context;
	/* 클라이언트 입장에서의 http 요청 */
	protected HttpServletRequest _request;
	/* 클라이언트 입장에서의 http 응답 */
	protected HttpServletResponse _response;
	/**
	 * Stays null until setLogger is called; SimpleHandler.createContext sets it right after
	 * construction.
	 */
	protected Logger _logger = null;
	/* API 요청 정보 */
	protected RequestInfo _requestInfo;
	/* RestHandler */
	protected RestHandler _handler;
	/* 응답 결과 */
	protected Object _contents = null;
	/* 변수 테이블 */
	protected HashMap<String, Object> _varMap = null;

	/* Request Encoding */
	protected String _encoding;
	/* sessionId */
	protected String _sessionId = null;
	/* 응답 상태코드 */
	protected int _returnStatus = 200;
	/* i18n Resource Bundle */
	protected ResourceBundle _resourceBundle = null;
	/* Template 설정 정보 */
	protected TemplateConfig _templateConfig = null;
	/* formatters */
	protected HashMap<Integer, ContentsFormatter> _formatters = null;

	/**
	 * @param handler
	 * @param info
	 * @param request
	 * @param response
	 */
	public SimpleContext(RestHandler handler, RequestInfo info, ServletContext context, HttpServletRequest request, HttpServletResponse response) {
		this._handler = handler;
		this._context = context;
		this._request = request;
		this._response = response;
		this._requestInfo = info;
		this._encoding = info.getEncoding();
	}

	/**
	 * 요청 포맷 유형
	 */
	@Override
	public int getFormatType() {
		return _requestInfo.format();
	}

	/**
	 * HTTP 요청 Method명(GET/PUT/POST/DELETE)
	 */
	@Override
	public String getMethodName() {
		return _request.getMethod();
	}

	/**
	 * API URL(예 /cluster/status)
	 */
	@Override
	public String getApiUrl() {
		return _requestInfo.getApiUrl();
	}

	/**
	 * 요청정보
	 */
	@Override
	public RequestInfo getRequestInfo() {
		return _requestInfo;
	}

	/**
	 * 요청파라메터명 목록
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Enumeration<String> getParameterNames() {
		return _request.getParameterNames();
	}

	/**
	 * 파라메터 값 가져오기
	 *
	 * @param name 파라메터명
	 * @return 파라메터 값
	 */
	@Override
	public String getParameter(String name) {
		return _request.getParameter(name);
	}

	/**
	 * 파라메터 값 배열 가져오기 (checkbox 등의 다중 체크 등)
	 *
	 * @param name 파라메터명
	 * @return 파라메터 값 배열
	 */
	@Override
	public String[] getParameters(String name) {
		return _request.getParameterValues(name);
	}

	/**
	 * 파라메터 값 가져오기
	 *
	 * @param name         파라메터명
	 * @param defaultValue 기본값
	 * @return 파라메터 값
	 */
	@Override
	public String getParameter(String name, String defaultValue) {
		String value = this.getParameter(name);
		return (value == null ? defaultValue : value);
	}

	/**
	 * 파라메터 값을 숫자로 변환해서 가져오기
	 *
	 * @param name 파라메터명
	 * @return 파라메터값을 숫자로 변환한 결과(변환 실패시 0반환)
	 */
	@Override
	public int getParameterAsInt(String name) {
		return getParameterAsInt(name, 0);
	}

	/**
	 * 파라메터 값을 숫자로 변환해서 가져오기
	 *
	 * @param name         파라메터명
	 * @param defaultValue 기본값
	 * @return 파라메터값을 숫자로 변환한 결과(변환 실패시 defaultValue를 반환)
	 */
	@Override
	public int getParameterAsInt(String name, int defaultValue) {
		String val = _request.getParameter(name);
		// Missing, empty and unparseable values all give defaultValue, so callers cannot tell them
		// apart.
		if (StringUtil.isEmpty(val)) {
			return defaultValue;
		}
		try {
			return CommonUtils.getIntegerByString(val, name);
		}
		catch (DataParseException e) {
			return defaultValue;
		}
	}

	/**
	 * 파라메터 값을 Boolean으로 변환해서 가져오기
	 *
	 * @param name 파라메터명
	 * @return 파라메터값을 Boolean으로 변환한 결과(변환 실패시 false반환)
	 */
	@Override
	public boolean getParameterAsBoolean(String name) {
		return getParameterAsBoolean(name, false);
	}

	/**
	 * 파라메터 값을 Boolean으로 변환해서 가져오기
	 *
	 * @param name         파라메터명
	 * @param defaultValue 기본값
	 * @return 파라메터값을 Boolean으로 변환한 결과(값이 없을 시 defaultValue를 반환)
	 */
	@Override
	public boolean getParameterAsBoolean(String name, boolean defaultValue) {
		String val = _request.getParameter(name);
		if (StringUtil.isEmpty(val)) {
			return defaultValue;
		}
		// Boolean.valueOf is true only for "true" in any letter case. Other non-empty text such as
		// "yes" or "1" gives false, not defaultValue.
		return Boolean.valueOf(val);
	}

	/**
	 * 기본 Locale설정을 반환한다. request에서 지원하는 locale이 없는 경우에만 정용하는 기본값
	 *
	 * @return defalt Locale
	 */
	@Override
	public Locale getDefaultLocale() {
		return Locale.ENGLISH;
	}

	/**
	 * 요청 <tt>locale</tt> 가져오기
	 *
	 * @return
	 */
	@Override
	public Locale getLocale() {
		Locale locale = _request.getLocale();
		if (locale == null) {
			return getDefaultLocale();
		}
		String lang = locale.getLanguage();
		String country = locale.getCountry();

		if (Locale.ENGLISH.getLanguage().equals(lang)) {
			return Locale.ENGLISH;
		}
		else if (Locale.JAPANESE.getLanguage().equals(lang)) {
			return Locale.JAPANESE;
		}
		else if (Locale.CHINESE.getLanguage().equals(lang)) {
			if (StringUtil.isEmpty(country)) { return  Locale.CHINA; }
			if (Locale.CHINA.getCountry().equals(country)) {
				return Locale.CHINA;
			}
			else {
				// Only Chinese keeps a country. No country or CN gives CHINA; any other country,
				// such as TW, gives zh_TW. English and Japanese drop the country, and every other
				// language falls back to getDefaultLocale. Locale.of needs Java 19 or later.
				return new Locale(lang, country);
			}
		}
		else {
			return getDefaultLocale();
		}
	}

	/**
	 * servletContext를 반환한다.
	 *
	 * @return contextContext
	 */
	@Override
	public ServletContext getServletContext() {
		return _context;
	}

	/**
	 * servlet이 설정될 때 등록된 시작값을 가져온다.
	 *
	 * @param key 이름
	 * @return 설정값(없을 시 null)
	 */
	@Override
	public String getInitParameter(String key) {
		return getInitParameter(key, null);
	}

	/**
	 * servlet이 설정될 때 등록된 시작값을 가져온다.
	 *
	 * @param key          이름
	 * @param defaultValue 기본값
	 * @return 설정값(없을 시 defaultValue)
	 */
	@Override
	public String getInitParameter(String key, String defaultValue) {
		String s = _context.getInitParameter(key);
		return (s == null ? defaultValue : s);
	}

	/**
	 * servlet이 설정될 때 등록된 시작값을 가져온다.
	 *
	 * @param key 이름
	 * @return 설정값(없을 시 0)
	 */
	@Override
	public int getInitParameterAsInt(String key) {
		return getInitParameterAsInt(key, 0);
	}

	/**
	 * servlet이 설정될 때 등록된 시작값을 가져온다.
	 *
	 * @param key          이름
	 * @param defaultValue 기본값
	 * @return 설정값(없을 시 defaultValue)
	 */
	@Override
	public int getInitParameterAsInt(String key, int defaultValue) {
		String val = getInitParameter(key);
		if (StringUtil.isEmpty(val)) {
			return defaultValue;
		}
		try {
			return CommonUtils.getIntegerByString(val, key);
		}
		catch (DataParseException e) {
			return defaultValue;
		}
	}

	/**
	 * servlet이 설정될 때 등록된 시작값을 가져온다.
	 *
	 * @param key 이름
	 * @return 설정값(없을 시 false)
	 */
	@Override
	public boolean getInitParameterAsBoolean(String key) {
		return getInitParameterAsBoolean(key, false);
	}

	/**
	 * servlet이 설정될 때 등록된 시작값을 가져온다.
	 *
	 * @param key          이름
	 * @param defaultValue 기본값
	 * @return 설정값(없을 시 defaultValue)
	 */
	@Override
	public boolean getInitParameterAsBoolean(String key, boolean defaultValue) {
		String val = getInitParameter(key);
		if (StringUtil.isEmpty(val)) {
			return defaultValue;
		}
		// Same rule as getParameterAsBoolean: only "true" in any letter case gives true.
		return Boolean.valueOf(val);
	}

	/**
	 * request를 반환한다.
	 *
	 * @return HttpServletRequest
	 */
	@Override
	public HttpServletRequest getRequest() {
		return _request;
	}

	/**
	 * response를 반환한다.
	 *
	 * @return HttpServletResponse
	 */
	@Override
	public HttpServletResponse getResponse() {
		return _response;
	}

	/**
	 * response contents를 지정한다. Controller에서 contents를 설정할 때 사용한다.
	 *
	 * @param contents contents
	 */
	@Override
	public void setResponseContents(Object contents) {
		this._contents = contents;
	}

	/**
	 * response contents를 조회한다.
	 *
	 * @return
	 */
	@Override
	public Object getResponseContents() {
		return _contents;
	}

	/**
	 * RestHandler를 조회한다.
	 *
	 * @return RestHandler
	 */
	@Override
	public RestHandler getRestHandler() {
		return _handler;
	}

	/**
	 * 응답 Template 변경.
	 *
	 * @param name 리소스 경로(페이지 이름)
	 */
	@Override
	public void setTemplate(String name) {
		this._templateConfig = new TemplateConfig(name);
	}

	/**
	 * 응답 Template을 설정한다.
	 *
	 * @param config TemplateConfig
	 */
	@Override
	public void setTemplateConfig(TemplateConfig config) {
		this._templateConfig = config;
	}

	/**
	 * template Type을 구한다.
	 *
	 * @return template type(설정이 없을 시 0)
	 * @see TemplateConfig
	 */
	@Override
	public int getTemplateType() {
		// 0 means no template was set.
		return _templateConfig == null ? 0 : _templateConfig.getType();
	}

	/**
	 * Template path를 반환한다.
	 *
	 * @return template path
	 */
	@Override
	public String getTemplate() {
		return _templateConfig == null ? null : _templateConfig.getTemplate();
	}

	/**
	 * TemplateConfig를 반환한다.
	 *
	 * @return TemplateConfig
	 */
	@Override
	public TemplateConfig getTemplateConfig() {
		return _templateConfig;
	}

	/**
	 * @return the encoding
	 */
	@Override
	public String getEncoding() {
		return _encoding;
	}

	/**
	 * 변수값 설정
	 *
	 * @param name  이름
	 * @param value 값
	 */
	@Override
	public Object putVar(String name, Object value) {
		// The map is created on first write, so _varMap may still be null and every reader must
		// allow for that.
		if (_varMap == null) {
			_varMap = new HashMap<>();
		}
		return _varMap.put(name, value);
	}

	/**
	 * 변수값 읽기
	 *
	 * @param name
	 * @return
	 */
	@Override
	public Object getVar(String name) {
		return _varMap == null ? null : _varMap.get(name);
	}

	/**
	 * 변수명 목록
	 */
	@Override
	public Set<String> getVarNames() {
		if (_varMap == null) {
			// Before the first putVar this is an empty, unmodifiable set. Afterwards it is the
			// live key view of the map, so removing a name from it removes the variable.
			return Collections.<String,String>emptyMap().keySet();
		}
		return _varMap.keySet();
	}

	/**
	 * session id 설정
	 *
	 * @param sessionId
	 */
	@Override
	public void setSessionId(String sessionId) {
		this._sessionId = sessionId;
	}

	/**
	 * session id 가져오기
	 *
	 * @return
	 */
	@Override
	public String getSessionId() {
		return this._sessionId;
	}

	/**
	 * Logger 설정
	 * @param l
	 */
	protected void setLogger(Logger l) {
		_logger = l;
	}

	/**
	 * 오류로그 기록
	 * @param cause
	 */
	@Override
	public void error(Throwable cause) {
		// The log methods need setLogger with a non-null Logger first; otherwise they throw
		// NullPointerException.
		_logger.error(cause.getMessage(), cause);
	}

	/**
	 * 정보로그 기록
	 * @param message
	 */
	@Override
	public void info(String message) {
		_logger.info(message);
	}

	/**
	 * 경고로그 기록
	 * @param message
	 */
	@Override
	public void warn(String message) {
		_logger.warn(message);

	}

	/**
	 * 디버거용 로그 기록
	 * @param message
	 */
	@Override
	public void debug(String message) {
		_logger.debug(message);
	}

	/**
	 * Logger를 반환한다.
	 * @return Logger
	 */
	@Override
	public Logger getLogger() {
		return _logger;
	}

	/**
	 * Velocity Context implementation...
	 * @param key
	 * @return
	 */
	public boolean containsKey(Object key) {
		// Because of key.toString(), a null key throws NullPointerException here and in remove.
		return _varMap == null ? false : _varMap.containsKey(key.toString());
	}

	/**
	 * Velocity Context implementation...
	 * @param key
	 * @return
	 */
	public Object get(String key) {
		Object obj = getVar(key);
		// When the variable is absent or null, this returns null, as the Velocity Context expects.
		return obj;
	}

	/**
	 * Velocity Context implementation...
	 * @param key
	 * @param value
	 * @return
	 */
	public Object put(String key, Object value) {
		return putVar(key, value);
	}

	/**
	 * Velocity Context implementation...
	 * @return
	 */
	public Object[] getKeys() {
		// Returns a copy, so variables added or removed later do not show in the array.
		return (_varMap == null ? new Object[0] : _varMap.keySet().toArray());
	}

	/**
	 * Velocity Context implementation...
	 * @param key
	 * @return
	 */
	public Object remove(Object key) {
		return _varMap == null ? null : _varMap.remove(key.toString());
	}

	/**
	 * 상태 응답 코드
	 * @return
	 */
	@Override
	public int getStatus() {
		return _returnStatus;
	}

	/**
	 * 상태 응답 코드
	 * @param status
	 */
	@Override
	public void setStatus(int status) {
		_returnStatus = status;
	}

	/**
	 * 문자열 반환
	 * @return
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		// Includes request info, variables, encoding and status, but not the response contents.
		s.append("RequestInfo{").append(this._requestInfo).append("} ")
		.append("vars{").append(this._varMap).append("} ")
		.append("encoding {").append(this._encoding).append("} ")
		.append("status {").append(this._returnStatus).append('}');
		return s.toString();
	}

	/**
	 * Response contents formatter
	 * @param formatter
	 */
	@Override
	public void setFormatter(ContentsFormatter formatter) {
		if (_formatters == null) {
			_formatters = new HashMap<>();
		}
		// Keeps one formatter per format type; a later one for the same type replaces the earlier
		// one. A null formatter throws here.
		_formatters.put(formatter.getFormatType(), formatter);
	}

	/**
	 * Response contents formatter
	 * @param formatType
	 * @return
	 */
	@Override
	public ContentsFormatter getFormatter(int formatType) {
		return (_formatters == null ? null : _formatters.get(formatType));
	}
}
