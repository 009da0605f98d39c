package com.pelvonia.asteria.mc.webapi.servlet;

import com.pelvonia.asteria.communication.client.AsteriaClientCommunicationException;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.log.LogException;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.mc.webapi.SessionManager;
import com.pelvonia.asteria.mc.webapi.UserSessionInfo;
import com.pelvonia.asteria.net.http.HttpContext;
import com.pelvonia.asteria.net.http.HttpProcess;
import com.pelvonia.asteria.security.aac.AACClient;
import com.pelvonia.asteria.security.aac.InvalidPasswordException;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.uuid.UUID;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SimpleHandler
 */
public class SimpleHandler implements RestHandler {

	/* servlet context */
	protected ServletContext _context = null;
	protected HttpProcess _hprocess;
	/* package prefix */
	protected String[] _packagePrefixes = null;
	/* 응답처리기 */
	protected Receiver _receiver = null;
	/* 인증처리기 */
	protected AACClient _aacClient = null;
	static {
		new UUID(); // UUID 클래스 미리 로드
	}
	protected Logger _logger;

	//----------------------------------------------------[ session manager ]
	/** 세션관리자 인스턴스 */
	protected final SessionManager _sessionManager = SessionManager.getInstance();

	/**
	 * RestHandler implementation
	 * @param context
	 * @param config
	 * @throws ServletException
	 */
	@Override
	public void init(ServletContext context, ServletConfig config) throws ServletException {
		this._context = context;
		// The servlet context must be an HttpContext, otherwise this cast throws
		// ClassCastException.
		this._hprocess = ((HttpContext)context).getHostContext().getHttpProcess();
		try {
			// If the Logger cannot be created, _logger stays null and is passed as is to the
			// receiver and every context.
			_logger = new Logger("com.pelvonia.asteria.mc.webapi", null);
		}
		catch (LogException e) {
			//ignore exception
		}
		this._receiver = createReceiver(_logger, _hprocess);
		this._aacClient = new AACClient();

		//package prefix 설정
		String pkg = context.getInitParameter("package.prefix");
		if (StringUtil.isEmpty(pkg)) {
			_packagePrefixes = new String[] { "com.pelvonia.asteria.mc.webapi.contents" };
		}
		else {
			// Entries are not trimmed, so "a, b" searches under " b" and never matches.
			_packagePrefixes = pkg.split(",");
		}
		// resource file download response mime type setting...
		String mimemap = context.getInitParameter("stream.mime.type");
		if (!StringUtil.isEmpty(mimemap)) {
			HashMap<String, String> streamContentTypeMap = new HashMap<>();
            // Each line is "type extension", split on whitespace, and the map goes from extension
            // to type: "text/plain txt" stores txt → text/plain. Lines with one token are skipped,
            // and tokens after the second are ignored.
            for (String line: mimemap.split("\n")) {
				String[] mime = line.trim().split("\\s+");
				if (mime.length > 1) {
					streamContentTypeMap.put(mime[1].trim(), mime[0].trim());
				}
			}
			context.setAttribute("stream.mime.type", streamContentTypeMap);
		}
	}

	/**
	 * RestHandler implementation
	 * @param logger
	 * @param hprocess
	 * @return
	 */
	@Override
	public Receiver createReceiver(Logger logger, HttpProcess hprocess) {
		return new SimpleReceiver(logger, hprocess);
	}

	/**
	 * RestHandler implementation
	 */
	@Override
	public void destroy() {
		if (_aacClient != null) {
			_aacClient.terminate();
		}
		_context = null;
	}

	/**
	 * RestHandler implementation - 컨트롤러 루틴을 호출한다.
	 * @param request 클라이언트 요청
	 * @param response 응답
	 * @throws IOException
	 * @throws ServletException
	 */
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	/**
	 * RestHandler implementation - 실제로 컨트롤러로 분기시킨다.
	 * @param request
	 * @param response
	 * @throws ServletException
	 */
	protected void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		// URI에서 파라메터값 추출
		String contextPath = request.getContextPath();
		String path = request.getRequestURI();
		// Strips the context path: "/mc/svc/cluster/status.xml" under "/mc" becomes
		// "/svc/cluster/status.xml".
		path = path.substring(contextPath.length());

		RequestInfo info = parseURI(path);
		if (info == null) {
			//URI 형식 오류로 처리 불가
			_receiver.error(response, 2, new RestException(2304));
			return;
		}
		Class controllerClass = null;

		// URI미 패턴 제어기 클래스로 분기...
		try {
			// Prefixes are tried in order and the first that resolves wins. A missing class moves
			// on to the next prefix, while any other loading failure aborts with 2000.
			for (String pkg: _packagePrefixes) {
				try {
					controllerClass = Class.forName(new StringBuilder(pkg).append('.').append(info.getClassPath()).toString());
				}
				catch (ClassNotFoundException e) {
					controllerClass = null;
				}
				if (controllerClass != null) {
					break;
				}
			}
		}
		catch (Throwable e) {
			_logger.error(e.getMessage(), e);
			_receiver.error(response, 2, new RestException(2000, e));
			return;
		}
		// 해당 URI를 처리할 수 있는 클래스가 없음.
		if (controllerClass == null) {
			_receiver.error(response, info.format(), new RestException(4001, path));
			return;
		}

		// apiUrl(uri part) 얻기
		String apiUrl = info.getApiUrl();

		Controller model = null;
		ContentsContext context = createContext(info, request, response);
		// Only exceptions from the invoked controller method arrive as InvocationTargetException.
		// A RestException thrown from prepare or the support checks lands in the Throwable catch
		// and is reported as 5000.
		try {
			//Controller클래스의 인스턴스를 생성한다
			model = (Controller)controllerClass.getDeclaredConstructor().newInstance();
			//클래스 초기화(prepare)
			model.prepare(context);

			// Method and format are checked before authentication, so these errors are reported
			// even without a session.
			if (model.supportedMethod(request.getMethod(), apiUrl) == false) {
				//지원하지 않는 method
				_receiver.error(response, info.format(), new RestException(6000));
				return;
			}

			if (!model.supportedFormatType(info.format())) {
				// Controller가 지원하지 않는 format type 요청
				_receiver.error(response, info.format(), new RestException(2303, Integer.valueOf(info.format())));
				return;
			}

			if (model.requireAuthentication()) {
			// 권한 체크
				String sessionId = getSessionId(context, request);
				if (StringUtil.isEmpty(sessionId) || !_sessionManager.isLogin(sessionId)) {
					_receiver.error(response, info.format(), new RestException(3001));
					return;
				}
				// Last access is refreshed before the role check, so a request refused with 3102
				// still extends the session.
				_sessionManager.updateLastAccess(sessionId);
				if (!model.supportedRole(apiUrl)) {
					_receiver.error(response, info.format(), new RestException(3102));
					return;
				}
			}

			String methodName = model.getMethodNameByUrl(apiUrl);
			// getMethod finds only public no-argument methods. If none has this name, the request
			// ends with 4001 via the NoSuchMethodException catch.
			Method method = controllerClass.getMethod(methodName);
			method.invoke(model, (Object[])null);
			// 응답처리기 호출
			_receiver.response(context);
		}
		catch (InvocationTargetException e) {
			// model의 method를 실행시키는 과정에서 exception이 발생한 경우
			Throwable cause = e;
			if (e.getCause() != null) {
				cause = e.getCause();
			}
			_logger.error(cause.getMessage(), cause);
			if (cause instanceof RestException) {
				_receiver.error(response, info.format(), (RestException)cause);
			}
			else {
				_receiver.error(response, info.format(), new RestException(5000, e));
			}
			return;
		}
		catch (NoSuchMethodException e) {
		// reflect처리중 등록된 method를 가져오지 못한 경우
			_logger.error(e.getMessage());
			_receiver.error(response, info.format(), new RestException(4001, path, e));
			return;
		}
		catch (Throwable e) {
		// 예외 발생
			_logger.error(e.getMessage(), e);
			_receiver.error(response, info.format(), new RestException(5000, e));
			return;
		}
		finally {
			if (model != null) {
				// term runs on every exit once the controller was instantiated, including the
				// early error returns.
				model.term();
			}
		}
	}

	/**
	 * URI를 해석한다. 설정된 URI형식은
	 *   serviceName + apiUrl 이 결합된 구조이다. 이 중 포맷타입(format)은
	 *   확장자를 기반으로 처리한다(없을 시 json).
	 * @param servletPath
	 * @return 해석 오류가 발생할 시 null반환, 정상적인 경우 parsing된 Info Object
	 */
	protected RequestInfo parseURI(String servletPath) {
		if (StringUtil.isEmpty(servletPath)) {
			return null;
		}

		String formatType = "json";
		// Splits at the last dot anywhere in the path. "/svc/cluster/status.xml" gives service
		// "svc", apiUrl "/cluster/status" and format "xml", while "/svc/a.b/c" gives apiUrl "/a"
		// and format "b/c".
		int idx = servletPath.lastIndexOf('.');
		String apiPath = servletPath;
		if (idx != -1) {
			apiPath = servletPath.substring(0, idx);
			formatType = servletPath.substring(idx+1);
		}

		int firstSlashIndex = apiPath.indexOf('/');
		int secondSlashIndex = apiPath.indexOf('/', firstSlashIndex + 1);

		// At least two slashes are required, so "/svc" alone has no apiUrl and is rejected.
		if (firstSlashIndex == -1 || secondSlashIndex == -1) {
			return null;
		}

		String serviceName = apiPath.substring(firstSlashIndex + 1, secondSlashIndex);
		String apiUrl = apiPath.substring(secondSlashIndex);
		return serviceName == null ? null : createRequestInfo(serviceName, apiUrl, formatType);
	}

	/**
	 * RequestInfo 생성
	 */
	protected RequestInfo createRequestInfo(String serviceName, String apiUrl, String formatType) {
		return new RequestInfo(serviceName, apiUrl, formatType);
	}

	/**
	 * ContentsContext 생성
	 * @param info
	 * @param request
	 * @param response
	 * @return
	 */
	protected ContentsContext createContext(RequestInfo info, HttpServletRequest request, HttpServletResponse response) {
		SimpleContext c = new SimpleContext(this, info, _context, request, response);
		c.setLogger(_logger);
		return c;
	}

	/**
	 * RestHandler implementation
	 * 응답처리기 반환
	 * @return
	 */
	@Override
	public Receiver getReceiver() {
		return _receiver;
	}

	/**
	 * RestHandler implementation
	 * @param ctx
	 * @param username
	 * @param password
	 * @param timeout
	 * @return
	 */
	@Override
	public SessionObject login(ContentsContext ctx, String username, String password, int timeout) throws RestException {
		User user = authenticate(username, password);
		// A null user from authenticate gives null, and no session is stored.
		return (user == null) ? null : createSession(ctx, user, timeout);
	}

	/**
	 * 로그아웃 처리
	 * @param sessionId
	 * @return
	 */
    @Override
    public boolean logout(String sessionId) {
        // true only if a session with this id was stored.
        return _sessionManager.removeInfo(sessionId) != null;
    }

	/**
	 * session object 생성
	 *
	 * @param ctx
	 * @param user
	 * @return
	 */
	private SessionObject createSession(ContentsContext ctx, User user, int timeout) {
	// sessionId 값 생성
		String sessionId = new UUID().toString("", true);
		// timeout is in minutes; 30 becomes 1,800,000 ms. The int multiplication overflows above
		// 35791 minutes.
		SessionObject sessionObject = new SessionObject(sessionId, user);
		//session timeout 설정
		if (timeout > 0) {
		// 설정된 timeout 분단위 - ms(milli second) 단위로 변경하여 입력
			sessionObject.setTimeout(timeout*60*1000);
		}
		else {
		// timeout값이 설정되지 않은 경우 초기 설정된 값에서 session timeout을 얻음
			int defaultTimeout = ctx.getInitParameterAsInt("default.session.timeout", -1);
			// The -1 default gives -60000, which SessionObject treats as never expiring. A
			// configured 0 expires one millisecond after login.
			sessionObject.setTimeout(defaultTimeout*60*1000);
		}
		// 마지막 접속 시간 현재로 설정.
		sessionObject.updateLastAccessTime();

		//생성된sessionObject객체를 session list에 저장시켜준다
		_sessionManager.setInfo(sessionId, new UserSessionInfo(user.getCanonicalName(), user.getPassword(), sessionObject));
		return sessionObject;
	}

	/**
	 * 서버시스템에 접속 허가 여부를 체크한다.(사용자 인증)
	 *
	 * @param username 사용자명
	 * @param pass 사용자 password
	 * @return UserObject반환. null인 경우 인증 실패로 인식한다.
	 */
	@Override
	public User authenticate(String username, String pass) throws RestException {
		// A null password throws NullPointerException before any lookup.
		Password pwd = new Password(pass.toCharArray());
		try {
			return _aacClient.getUser(username, pwd);
		}
		catch (InvalidPasswordException e) {
			// Invalid password...
			throw new RestException(2401, e);
		}
		catch (AsteriaClientCommunicationException e) {
		// 통신 오류
			throw new RestException(5101, e);
		}
		catch (AsteriaClientException e) {
		// invalid user... or exception
			throw new RestException(2402, e);
		}
	}

	/**
	 * get sessionId from request header or parameter
	 * @param context
	 * @param request
	 * @return 설정되지 않았으면 null
	 */
	protected String getSessionId(ContentsContext context, HttpServletRequest request) {
		// The header takes precedence; the sessionId parameter is read only when the header is
		// missing or empty.
		String sessionId = request.getHeader("X-As-SessionId");

		if (StringUtil.isEmpty(sessionId)) {
			sessionId = request.getParameter("sessionId");
		}
		return sessionId;
	}


	/**
	 *  AACClient 인스턴스 반환
	 */
	@Override
	public AACClient getAacClient() {
		return _aacClient;
	}

	/**
	 *  SessionManager 인스턴스 반환
	 */
	@Override
	public SessionManager getSessionManager() {
		return _sessionManager;
	}
}
