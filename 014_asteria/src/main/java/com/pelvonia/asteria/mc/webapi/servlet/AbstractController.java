package com.pelvonia.asteria.mc.webapi.servlet;

import com.pelvonia.asteria.mc.webapi.Const;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.SessionManager;
import com.pelvonia.asteria.mc.webapi.UserSessionInfo;
import com.pelvonia.asteria.mc.webapi.reader.JsonReader;
import com.pelvonia.asteria.mc.webapi.reader.Reader;
import com.pelvonia.asteria.mc.webapi.reader.XmlReader;
import com.pelvonia.asteria.mc.webapi.resource.LogInfo;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.mc.webapi.util.logic.LogUtil;
import com.pelvonia.asteria.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * REST 서비스를 위해 컨트롤러가 갖는 기본 구현을 제공합니다.
 * JSON과 XML 데이터를 읽어 {@link com.pelvonia.asteria.mc.webapi.DataMap} 객체로 파싱하는 기능과
 * 이런 파싱된 데이터에서 특정 정보를 추출하고 변환하는 패턴으로 작성 가능하도록 일부 기본 기능을 제공합니다.
 * 하지만 실제 데이터 변환및 이용 방법은 각 컨트롤러의 구현작업에 맡깁니다.
 *
 * 요청 로그 메시지는
 * {@code LogUtil.getApiLogMessage(String, String, String, String, String, Map<String, Object>)}
 * 메소드를 이용하여 생성합니다.
 */
public abstract class AbstractController implements Controller {

    /**
     * Set by prepare and cleared by term. Every helper below dereferences it, so they may only be
     * called between those two calls.
     */
    private ContentsContext _context;

    /**
     * Caches the request body because the request reader can be read only once. Logging and
     * getRequestContentsAsDataMap share this one copy, whether the body is JSON or XML.
     */
    private String _jsonData = null;
    private LogInfo _logInstance = LogInfo.getInstance();

	
    /**
     * Controller 인터페이스에 정의된 동작을 수행하는 메소드를 구현했습니다.
     * 기본 구현은 인증이 필요한(=true) 경우를 가정하며 하위 클래스에서 필요한 경우 재정의 합니다.
     * 인증이 필요한 경우는 서비스 수행을 위해 로그인된 상태이어함을 의미합니다.
     * @return 로그인이 필요한 controller 라면, true 그렇지 않다면 false 를 반환합니다.
     */
    @Override
    public boolean requireAuthentication() {
        return true;
    }

    /**
     * Controller 인터페이스에 정의된 동작을 수행하는 메소드를 구현했습니다.
     * 내부적으로 추상 메소드인 isSupportedMethod 메소드를 호출합니다.
     * @param httpMethod 사용자 요청시 전달된 HTTP 메소드.
     * @return 지원하는 HTTP 메소드인 경우 true, 지원하지 않는 경우 false 를 반환합니다.
     */
    @Override
    public boolean supportedMethod(String httpMethod, String apiUrl) {
        return isSupportedMethod(httpMethod, apiUrl);
    }

    /**
     * Controller 인터페이스에 정의된 동작을 수행하는 메소드를 구현했습니다.
     * 기본적으로 형식 값 1, 2 를 지원합니다.
     * 다른 형식을 지원하고자 하는경우 하위 클래스에서 재정의합니다.
     * @param formatType 처리 대상 데이터의 형식 값
     * @return 지원하는 형식인 경우 true, 지원하지 않는 경우 false 를 반환합니다.
     */
    @Override
    public boolean supportedFormatType(int formatType) {
        // 1 and 2 are the values ApiReceiver writes as XML and as JSON.
        return (formatType == 1) || (formatType == 2);
    }

    /**
     * Controller 인터페이스에 정의된 동작을 수행하는 메소드를 구현했습니다.
     * 내부적으로 추상 메소드인 isSupportedRole 메소드를 호출합니다.
     * @param apiUrl 처리 대상 API URL 문자열
     * @return 지정된 URL의 API가 이용 가능한 경우 {@code true},
     * 그렇지 않다면 {@code false}
     */
    @Override
    public boolean supportedRole(String apiUrl) {
        return isSupportedRole(apiUrl);
    }

    /**
     * Controller 인터페이스에 정의된 동작을 수행하는 메소드를 구현했습니다.
     * 전달받은 context 객체만 저장합니다. 하위 클래스에서 기능 확장이 필요한 경우 재정의합니다.
     * 재정의한 메소드를 구현할 때는 반드시 super() 메소드를 호출해야 합니다.
     * @param context REST 요청에 대한 context 객체
     * @see com.pelvonia.asteria.mc.webapi.servlet.Controller#prepare(com.pelvonia.asteria.mc.webapi.servlet.ContentsContext)
     */
    @Override
    public void prepare(ContentsContext context) {
        _context = context;
    }

    /**
     * Controller 인터페이스에 정의된 동작을 수행하는 메소드를 구현했습니다.
     * 초기화된 멤버 변수만 제거합니다. 하위 클래스에서 버퍼에 저장해둔 사용자 데이터 정보등을 해제할 것이라면
     * 반드시 이 메소드를 재정의해야 합니다.
     * 재정의한 메소드를 구현할 때는 반드시 super() 메소드를 호출해야 합니다.
     */
    @Override
    public void term() {
        _context = null;
    }

    /**
     * 로그인한 사용자 정보를 담는 {@link SessionObject} 객체를 반환합니다.
     * 만약 로그인한 사용자의 세션 정보가 없다면 {@code null}을 반환합니다..
     * @return 로그인한 사용자의 세션정보를 담는 객체. 만약 로그인한 사용자의 세션 정보가 없다면 {@code null}을 반환합니다.
     */
    protected SessionObject getSession() {
        String sessionId = getSessionId();
        
        // The session manager is consulted only when an id exists. A missing or unknown session
        // gives null, never an exception.
        if (StringUtil.isEmpty(sessionId) == false) {
            UserSessionInfo info = getSessionManager().getInfo(sessionId);
            
    		if (info != null) {
    			return info.getSessionObject();
    		}
        }

        return null;
    }

    /**
     * 사용자 세션 관리자 객체를 반환합니다.
     * 
     * @return 사용자 세션 관리자 객체
     */
    protected SessionManager getSessionManager() {
        return getContext().getRestHandler().getSessionManager();
    }

    /**
     * 서비스 호출시 증명되는 세션 ID 문자열을 반환합니다.
     * 
     * @return 서비스 호출시 증명된 세션 ID 문자열. 로그인하지 않은 사용자라면 null 을 반환
     */
    protected String getSessionId() {
        // Assumes the context is a SimpleContext; any other ContentsContext implementation throws
        // ClassCastException here.
        return ((SimpleContext) _context).getSessionId();
    }

    /**
     * REST 서비스에 전달된 요청에 대한 context 객체를 반환합니다.
     * @return REST 서비스에 전달된 요청에 대한 context 객체
     */
    @Override
    public ContentsContext getContext() {
        return _context;
    }

    /**
     * 화면에서 호출된 요청에 대하여 공통적인 방식으로 로그메세지를 기록하는 메소드.
     *
     * @param code 메세지 코드
     * @param showParamAndJson 로그메세지에 파라미터와 json데이터를 포함할지 여부
     * @throws com.pelvonia.asteria.mc.webapi.servlet.RestException
     */
    protected void logInfo(int code, boolean showParamAndJson) throws RestException {
        _context.getLogger().info(makeRequestLogMessage(_logInstance.getMessage(code), showParamAndJson));
    }

    /**
     * 화면에서 호출된 요청에 대하여 공통적인 방식으로 로그메세지를 기록하는 메소드.
     *
     * @param code 메세지 코드
     * @param message 메세지 매개변수
     * @param showParamAndJson 로그메세지에 파라미터와 json데이터를 포함할지 여부
     * @throws com.pelvonia.asteria.mc.webapi.servlet.RestException
     */
    protected void logInfo(int code, Object message, boolean showParamAndJson) throws RestException {
        _context.getLogger().info(makeRequestLogMessage(_logInstance.getMessage(code, message), showParamAndJson));
    }

    /**
     * 화면에서 호출된 요청에 대하여 공통적인 방식으로 로그메세지를 기록하는 메소드.
     *
     * @param code 메세지 코드
     * @param arg1 메세지 매개변수1
     * @param arg2 메세지 매개변수2
     * @param showParamAndJson 로그메세지에 파라미터와 json데이터를 포함할지 여부
     * @throws com.pelvonia.asteria.mc.webapi.servlet.RestException
     */
    protected void logInfo(int code, Object arg1, Object arg2, boolean showParamAndJson) throws RestException {
        _context.getLogger().info(makeRequestLogMessage(_logInstance.getMessage(code, arg1, arg2), showParamAndJson));
    }

    /**
     * message 형식을 맞추어 메시지를 생성하는 공통메소드.
     * 이름에 password 가 포함된 요청 인자는 기록하지 않습니다.
     *
     * @param message 메세지
     * @param showParamAndJson 로그메세지에 파라미터와 json데이터를 포함할지 여부
     * @return message 형식을 맞춘 messgae 정보
     * @throws com.pelvonia.asteria.mc.webapi.servlet.RestException
     */
    private String makeRequestLogMessage(String message, boolean showParamAndJson) throws RestException {
        String userName;
        String serviceName = _context.getRequestInfo().getServiceName();
        String uriPath = serviceName + _context.getApiUrl();

        // Requests without a session are still logged, with a null user name.
        if (getSession() == null) {
            userName = null;
        }else {
        	userName = getSession().getUser().getCanonicalName();
        }

        String ip = _context.getRequest().getRemoteAddr();
        Map<String, Object> param = null;

        if (showParamAndJson) {
            String contentType = _context.getRequest().getContentType();
            // The body appears in the log only when it is JSON or was already read by
            // getRequestContentsAsDataMap. Otherwise _jsonData stays null.
            if (contentType != null && contentType.startsWith("application/json")) {
                // Reading here consumes the request reader. The body is cached so a later parse
                // still sees it.
                getJsonData();
            }

            param = new HashMap<String, Object>();
            for (Enumeration<String> names = _context.getParameterNames(); names.hasMoreElements();) {
                String name = names.nextElement();
                // The match is case-sensitive on these two spellings. For example, "password" and
                // "userPassword" are both left out of the log.
                if (name.indexOf("password") == -1 && name.indexOf("Password") == -1) {
                    param.put(name, _context.getParameter(name));
                }
            }
        }

        // param stays null when showParamAndJson is false.
        return LogUtil.getApiLogMessage(userName, ip, message, uriPath, showParamAndJson ? _jsonData : null, param);
    }

    /**
     * 서비스 요청으로 전송된 전문 데이터를 문자열로 변환하여 반환합니다.
     *
     * @return 문자열 형태의 요청 전문 데이터
     * @throws RestException
     *         문자열 데이터를 읽어들이는 과정에서 오류가 발생하면
     */
    public String getRequestContentsAsString() throws RestException {
        StringBuilder contents = new StringBuilder();
        String line = null;
        // try-with-resources closes the request reader, so the body cannot be read a second time.
        // That is why callers go through getJsonData.
        try (BufferedReader reader = _context.getRequest().getReader();) {
            // readLine drops line terminators, so the lines are joined without newlines. For
            // example, "{\n\"a\":1\n}" becomes "{\"a\":1}".
            while ((line = reader.readLine()) != null) {
                contents.append(line);
            }
        } catch (IOException e) {
            throw new RestException(2302);
        }
        return contents.toString();
    }

    /**
     * 문자열 형태의 요청전문데이터(JSON, XML)를 읽어들여
     * {@link com.pelvonia.asteria.mc.webapi.DataMap} 형태의 객체로 변환하여 반환합니다.
     *
     * @return 요청 전문 데이터를 변환하여 전문 전체 데이터를 객체화한 데이터 객체
     * @throws RestException 요청전문을 읽거나 파싱하는 과정에서 오류가 발생하면
     */
    public DataMap getRequestContentsAsDataMap() throws RestException {
        Reader reader = null;
        // The body is read and cached before the content-type check, so it is consumed even when
        // the type is rejected.
        getJsonData();

        String contentType = _context.getRequest().getContentType();
        // Prefix match, so "application/json; charset=utf-8" is accepted. A missing Content-Type
        // throws 2303 with a null argument.
        if (contentType != null && contentType.startsWith("application/json")) {
            reader = new JsonReader();
        } else if (contentType != null && contentType.startsWith("application/xml")) {
            reader = new XmlReader();
        } else {
            throw new RestException(2303, contentType);
        }

        return reader.read(_jsonData);
    }

    /**
     * Reads the body at most once. An empty body is cached as "" and is not read again.
     */
    private void getJsonData() throws RestException {
        if (_jsonData == null) {
            _jsonData = getRequestContentsAsString();
        }
    }

    protected abstract boolean isSupportedMethod(String httpMethod, String apiUrl);

    protected abstract boolean isSupportedRole(String apiUrl);

    /**
     * 지정한 이름을 가진 사용자의 요청 인자 정보를 문자열로 반환합니다.
     * @param parameterName 요청인자 변수명
     * @param defaultValue 수신된 값이 없을 때 대체할 값
     * @param isMandatory 필수 여부
     * @return 지정한 이름의 요청 인자 정보
     * @throws com.pelvonia.asteria.mc.webapi.servlet.RestException
     *         필수 여부가 TRUE 이고, 요청 인자 값이 지정되지 않았다면 발생
     */
    protected String getParameter(String parameterName, String defaultValue, boolean isMandatory) throws RestException {
        String value = _context.getParameter(parameterName);

        // Only null counts as missing here, so an empty value passes a mandatory check. For
        // example, "name=" with default "x" returns "x"; with no default it returns "".
        if (isMandatory && value == null) {
            throw new RestException(2002, parameterName);
        }

        if (StringUtil.isEmpty(value) && (defaultValue != null)) {
            return defaultValue;
        }

        return value;
    }

    /**
     * 지정한 이름을 가진 사용자의 요청 인자 정보를 문자열로 반환합니다.
     * @param parameterName 요청인자 변수명
     * @param defaultValue 수신된 값이 없을 때 대체할 값
     * @return 지정한 이름의 요청 인자 정보
     * @throws com.pelvonia.asteria.mc.webapi.servlet.RestException
     */
    protected String getParameter(String parameterName, String defaultValue) throws RestException {
        return getParameter(parameterName, defaultValue, false);
    }

    /**
     * 지정한 이름을 가진 사용자의 요청 인자 정보를 문자열로 반환합니다.
     * @param parameterName 요청인자 변수명
     * @param isMandatory 필수 여부
     * @return 지정한 이름의 요청 인자 정보
     * @throws RestException 필수 요청인자 지정이 누락되면 발생
     */
    protected String getParameter(String parameterName, boolean isMandatory) throws RestException {
        return getParameter(parameterName, null, isMandatory);
    }

    /**
     * 지정한 이름을 가진 사용자의 요청 인자 정보를 문자열로 반환합니다.
     * @param parameterName 요청인자 변수명
     * @return 지정한 이름의 요청 인자 정보
     * @throws com.pelvonia.asteria.mc.webapi.servlet.RestException
     * 필수 요청인자 지정이 누락되면 발생
     */
    protected String getParameter(String parameterName) throws RestException {
        return getParameter(parameterName, null, false);
    }

    /**
     * 지정한 이름을 가진 사용자의 요청 인자 정보를 정수로 반환합니다.
     * @param parameterName 요청인자 변수명
     * @param defaultValue 수신된 값이 없을 때 대체할 값
     * @param isMandatory 필수 여부
     * @return 지정한 이름의 요청 인자 정보
     * @throws com.pelvonia.asteria.mc.webapi.servlet.RestException
     * 필수 요청인자 지정이 누락되거나, 요청 인자에 지정된 값이 정수가 아닐 경우
     */
    protected int getParameterAsInt(String parameterName, Integer defaultValue, boolean isMandatory)
        throws RestException {

        String value = _context.getParameter(parameterName);

        // Unlike the String variant, an empty value counts as missing for a mandatory parameter.
        if (isMandatory && StringUtil.isEmpty(value)) {
            throw new RestException(2002, parameterName);
        }

        // With a null default, an empty or absent value still goes to getIntegerByString, and any
        // DataParseException becomes 2003.
        if (StringUtil.isEmpty(value) && (defaultValue != null)) {
            return defaultValue;
        }

        try {
            return CommonUtils.getIntegerByString(value, parameterName);
        } catch (DataParseException e) {
            throw new RestException(2003, parameterName, "number");
        }
    }

    /**
     * 지정한 이름을 가진 사용자의 요청 인자 정보를 정수로 반환합니다.
     * @param parameterName 요청인자 변수명
     * @param defaultValue 수신된 값이 없을 때 대체할 값
     * @return 지정한 이름의 요청 인자 정보
     * @throws com.pelvonia.asteria.mc.webapi.servlet.RestException
     * 요청 인자에 지정된 값이 정수가 아닐 경우
     * @see #getParameterAsInt(java.lang.String, java.lang.Integer, boolean)
     */
    protected int getParameterAsInt(String parameterName, Integer defaultValue) throws RestException {
        return getParameterAsInt(parameterName, defaultValue, false);
    }

    /**
     * 지정한 이름을 가진 사용자의 요청 인자 정보를 정수로 반환합니다.
     * @param parameterName 요청인자 변수명
     * @param isMandatory 필수 여부
     * @return 지정한 이름의 요청 인자 정보
     * @throws com.pelvonia.asteria.mc.webapi.servlet.RestException
     * 필수 요청인자 지정이 누락되거나, 요청 인자에 지정된 값이 정수가 아닐 경우
     * @see #getParameterAsInt(java.lang.String, java.lang.Integer, boolean)
     */
    protected int getParameterAsInt(String parameterName, boolean isMandatory) throws RestException {
        // These overloads use 0 as the default, so an absent optional value returns 0.
        return getParameterAsInt(parameterName, 0, isMandatory);
    }

    /**
     * 지정한 이름을 가진 사용자의 요청 인자 정보를 정수로 반환합니다.
     * @param parameterName 요청인자 변수명
     * @return 지정한 이름의 요청 인자 정보
     * @throws com.pelvonia.asteria.mc.webapi.servlet.RestException
     * 요청 인자에 지정된 값이 정수가 아닐 경우
     * @see #getParameterAsInt(java.lang.String, java.lang.Integer, boolean)
     */
    protected int getParameterAsInt(String parameterName) throws RestException {
        return getParameterAsInt(parameterName, 0, false);
    }

    /**
     * 지정한 이름을 가진 사용자의 요청 인자 정보를 논리형으로 반환합니다.
     * @param parameterName 요청인자 변수명
     * @param defaultValue 수신된 값이 없을 때 대체할 값
     * @param isMandatory 필수 여부
     * @return 지정한 이름의 요청 인자 정보
     * @throws com.pelvonia.asteria.mc.webapi.servlet.RestException
     * 필수 요청인자 지정이 누락되거나, 요청 인자에 지정된 값이 논리형이 아닐 경우
     */
    protected boolean getParameterAsBoolean(String parameterName, Boolean defaultValue, boolean isMandatory)
        throws RestException {

        String value = _context.getParameter(parameterName);

        if (isMandatory && StringUtil.isEmpty(value)) {
            throw new RestException(2002, parameterName);
        }

        // The default is used only for optional parameters. A mandatory one that is empty has
        // already thrown.
        if (!isMandatory && (defaultValue != null) && StringUtil.isEmpty(value)) {
            return defaultValue;
        }

        // Any value other than Const.TRUE or Const.FALSE (ignoring case) throws 2003. This
        // includes an empty optional value when no default was given.
        if ((!Const.TRUE.equalsIgnoreCase(value) && !Const.FALSE.equalsIgnoreCase(value))) {
            throw new RestException(2003, parameterName, "boolean");
        }

        // Boolean.parseBoolean returns true only for "true", ignoring case.
        return Boolean.parseBoolean(value);
    }

    /**
     * 지정한 이름을 가진 사용자의 요청 인자 정보를 논리형으로 반환합니다.
     * @param parameterName 요청인자 변수명
     * @param isMandatory 필수 여부
     * @return 지정한 이름의 요청 인자 정보
     * @throws com.pelvonia.asteria.mc.webapi.servlet.RestException
     * 필수 요청인자 지정이 누락되거나, 요청 인자에 지정된 값이 논리형이 아닐 경우
     * @see #getParameterAsBoolean(java.lang.String, java.lang.Boolean, boolean)
     */
    protected boolean getParameterAsBoolean(String parameterName, boolean isMandatory) throws RestException {
        // A null default means an absent optional value throws 2003 instead of returning false.
        return getParameterAsBoolean(parameterName, null, isMandatory);
    }

    /**
     * 지정한 이름을 가진 사용자의 요청 인자 정보를 논리형으로 반환합니다.
     * @param parameterName 요청인자 변수명
     * @return 지정한 이름의 요청 인자 정보
     * @throws com.pelvonia.asteria.mc.webapi.servlet.RestException
     * 필수 요청인자 지정이 누락되거나, 요청 인자에 지정된 값이 논리형이 아닐 경우
     * @see #getParameterAsBoolean(java.lang.String, java.lang.Boolean, boolean)
     */
    protected boolean getParameterAsBoolean(String parameterName) throws RestException {
        return getParameterAsBoolean(parameterName, null, false);
    }
    
}
