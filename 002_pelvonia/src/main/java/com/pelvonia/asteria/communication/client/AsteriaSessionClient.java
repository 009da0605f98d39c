package com.pelvonia.asteria.communication.client;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.communication.client.CallHandlerInterface.CallType;
import com.pelvonia.asteria.communication.client.CallHandlerInterface.ContextType;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.version.ProductInfo;

import java.lang.reflect.Type;

/**
 * <pre>
 * Asteria 서버와 HTTP를 통해 [표준 데이터 format(REST)] 통신을 하며 login, logout,
 * reconnection 등의 session 기능을 더욱 포함시키고 있다.
 * 
 * 세션을 포함하지 않는 client는 AsteriaClient 를 사용한다.
 * </pre>
 * 
 * @see CallHandlerInterface
 * @see ContextType
 * @see AsteriaClient
 */
public class AsteriaSessionClient extends AsteriaClient implements SessionClient {

	/**
	 * 접근 context type
	 */
	private static final ContextType CONTEXT = ContextType.DEFAULT;

	/**
	 * 서버의 버전이 구버전인 경우를 의미하는 상태 값
	 */
	public static final int VERSION_OLD = -1;

	/**
	 * 클라이언트 버전과 서버 버전이 동일한 경우를 의미하는 상태 값
	 */
	public static final int VERSION_EQUAL = 0;

	/**
	 * 서버의 버전이 신버전인 경우를 의미하는 상태 값
	 */
	public static final int VERSION_NEW = 1;


	/**
	 * 세션 아이디
	 */
	protected String _sessionId = null;

	/**
	 * 사용자 이름
	 */
	private String _username = null;

	/**
	 * Password
	 */
	private Password _password = null;

	/**
	 * 세션 재접속 핸들러
	 */
	private SessionRetryHandler _retryHandler = null;

	/**
	 * 초기화하는 생성자
	 * 
	 * @param baseUrl 접속할 서버 url
	 */
	public AsteriaSessionClient(String baseUrl) {
		super(baseUrl);
	}

	/**
	 * 초기화하는 생성자
	 * 
	 * @param callHandler 초기화할 CallHandler
	 */
	public AsteriaSessionClient(CallHandlerInterface callHandler) {
		super(callHandler);
	}

	/**
	 * 복사하는 생성자 (property들과 세션 아이디, 사용자 정보, retry handler를 복사한다.)
	 * 
	 * @param client 복사할 client
	 */
	public AsteriaSessionClient(AsteriaSessionClient client) {
		// super(client) always gives the copy its own RestCallHandler.
		super(client);

		// The copy shares the same server session id and the same Password and retry handler
		// objects. logout on one clears only that client's fields.
		_sessionId = client._sessionId;

		_username = client._username;
		_password = client._password;

		_retryHandler = client._retryHandler;
	}

	/**
	 * 지정한 유형의 context를 이용하여 session을 갖는 프로그램에서 지정한 method를 invoke한다.
	 * invoke 시에 client에 로그인이 되었는지 여부를 검사한다.
	 * 
	 * @param <T> 반환 타입
	 * @param contextType Context 타입
	 * @param methodName 호출할 method 이름
	 * @param callType 호출하는 call의 타입
	 * @param returnType 반환되는 객체의 타입
	 * @param params 호출 시에 사용할 parameter
	 * 
	 * @return 서버로 method를invoke한 결과로서 받은 반환 객체
	 * 
	 * @throws AsteriaClientException 클라이언트 데이타 에러
	 * @throws AsteriaClientCommunicationException 클라이언트 네트워크 통신 에러
	 * 
	 * @see CallHandlerInterface#sendCall(ContextType, String, String, CallType, Class, Pair[])
	 * @see ContextType
	 */
	@Override
	public <T> T invokeMethod(ContextType contextType, String methodName, CallType callType, Class<T> returnType, Pair<String, Object>... params)
			throws AsteriaClientException, AsteriaClientCommunicationException {
		// checkLogin looks only at whether a session id is held locally; it does not ask the
		// server.
		checkLogin();

		// The int argument selects the private overload below. That overload adds the session id
		// and the session retry.
		return invokeMethod(contextType, methodName, callType, returnType, 0, params);
	}

	/**
	 * 복수개의 return type을 갖는 method를 invoke하는 API이다.
	 * 지정한 유형의 context를 이용하여 session을 갖는 프로그램에서 지정한 method를 invoke한다.
	 * invoke 시에 client에 로그인이 되었는지 여부를 검사한다.
	 * 
	 * @param <T> return 타입
	 * @param contextType Context 타입
	 * @param methodName 호출할 method 이름
	 * @param callType 호출하는 call의 타입
	 * @param returnTypeRaw Return인 Data Model Class
	 * @param returnTypeParameters Generic 타입의 모델 클래스들
	 * @param params 호출 시에 사용할 parameter
	 * 
	 * @return 서버로 method를invoke한 결과로서 받은 반환 객체
	 * 
	 * @throws AsteriaClientException 클라이언트 데이타 에러
	 * @throws AsteriaClientCommunicationException 클라이언트 통신 에러
	 * 
	 * @see CallHandlerInterface#sendCall(ContextType, String, String, CallType, Class, Type[], Pair[])
	 * @see ContextType
	 */
	@Override
	public <T> T invokeMethod(ContextType contextType, String methodName, CallType callType, Class<T> returnTypeRaw, Type[] returnTypeParameters,
			Pair<String, Object>... params) throws AsteriaClientException, AsteriaClientCommunicationException {
		checkLogin();

		return invokeMethod(contextType, methodName, callType, returnTypeRaw, returnTypeParameters, 0, params);
	}

	// Sends the call with the session id and retries through the session retry handler
	private <T> T invokeMethod(ContextType contextType, String methodName, CallType callType, Class<T> returnType,
			int retryCount, Pair<String, Object>... params) throws AsteriaClientException, AsteriaClientCommunicationException {
		try {
			// _sessionId is read again on every attempt. When not logged in it is null and sent as
			// the token.
			return invokeMethod(contextType, _sessionId, methodName, callType, returnType, params);
		} catch (AsteriaClientException e) {
			// Without a session retry handler, every failure is thrown unchanged.
			if (_retryHandler == null) {
				throw e;
			}

			// Retries at once, with no interval, by recursion, so each attempt adds a stack frame.
			// Only the handler bounds the count, which starts at 0.
			if (_retryHandler.isRetry(this, e, _sessionId, retryCount)) {
				return invokeMethod(contextType, methodName, callType, returnType, retryCount + 1, params);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Same as the overload above, for parameterized return types.
	 */
	private <T> T invokeMethod(ContextType contextType, String methodName, CallType callType, Class<T> returnTypeRaw,
							   Type[] returnTypeParameters, int retryCount, Pair<String, Object>... params)
		throws AsteriaClientException, AsteriaClientCommunicationException {
		try {
			return invokeMethod(contextType, _sessionId, methodName, callType, returnTypeRaw, returnTypeParameters, params);
		} catch (AsteriaClientException e) {
			if (_retryHandler == null) {
				throw e;
			}

			if (_retryHandler.isRetry(this, e, _sessionId, retryCount)) {
				return invokeMethod(contextType, methodName, callType, returnTypeRaw, returnTypeParameters, retryCount + 1, params);
			} else {
				throw e;
			}
		}
	}

	/**
	 * 복수개의 return type을 갖는 method를 invoke하는 API이다.
	 * 지정한 유형의 context를 이용하여 session을 갖는 프로그램에서 지정한 method를 invoke한다.
	 * 로그인 여부는 검사하지 않는다.
	 * 
	 * @param <T> return 타입
	 * @param contextType Context 타입
	 * @param methodName 호출할 method 이름
	 * @param callType 호출하는 call의 타입
	 * @param returnTypeRaw Return인 Data Model Class
	 * @param returnTypeParameters Generic 타입의 모델 클래스들
	 * @param params 호출 시에 사용할 parameter
	 * 
	 * @return 서버로 method를invoke한 결과로서 받은 반환 객체
	 * 
	 * @throws AsteriaClientException 클라이언트 데이타 에러
	 * @throws AsteriaClientCommunicationException 클라이언트 통신 에러
	 * 
	 * @see CallHandlerInterface#sendCall(ContextType, String, String, CallType, Class, Type[], Pair[])
	 * @see ContextType
	 */
	public <T> T invokeMethodNotLoggedIn(ContextType contextType, String methodName, CallType callType, Class<T> returnTypeRaw,
			Type[] returnTypeParameters, Pair<String, Object>... params) throws AsteriaClientException, AsteriaClientCommunicationException {
		// Skips checkLogin. The private overload sends whatever session id is held, possibly null.
		return invokeMethod(contextType, methodName, callType, returnTypeRaw, returnTypeParameters, 0, params);
	}

	/**
	 * 지정한 유형의 context를 이용하여 session을 갖는 프로그램에서 지정한 method를 invoke한다.
	 * 로그인 여부는 검사하지 않는다.
	 * 
	 * @param <T> return 타입
	 * @param contextType Context 타입
	 * @param methodName 호출할 method 이름
	 * @param callType 호출하는 call의 타입
	 * @param returnType 반환되는 객체 타입
	 * @param params 호출 시에 사용할 parameter
	 * 
	 * @return 서버로 method를invoke한 결과로서 받은 반환 객체
	 * 
	 * @throws AsteriaClientException 클라이언트 데이타 에러
	 * @throws AsteriaClientCommunicationException 클라이언트 통신 에러
	 * 
	 * @see CallHandlerInterface#sendCall(ContextType, String, String, CallType, Class, Pair[])
	 * @see ContextType
	 */
	public <T> T invokeMethodNotLoggedIn(ContextType contextType, String methodName, CallType callType, Class<T> returnType,
			Pair<String, Object>... params) throws AsteriaClientException, AsteriaClientCommunicationException {
		return invokeMethod(contextType, methodName, callType, returnType, 0, params);
	}

	/**
	 * user 이름을 반환한다.
	 * 
	 * @return 사용자 이름
	 */
	@Override
	public String getUserName() {
		return _username;
	}

	/**
	 * password를 반환한다.
	 * 
	 * @return password
	 */
	public Password getPassword() {
		return _password;
	}

	/**
	 * 세션 아이디를 반환한다.
	 * 
	 * @return 세션 아이디
	 */
	public String getSessionId() {
		return _sessionId;
	}

	/**
	 * user 이름을 설정한다.
	 * 
	 * @param username 설정할 사용자 이름
	 */
	protected void setUserName(String username) {
		_username = username;
	}

	/**
	 * set password
	 * 
	 * @param password 설정할 password
	 */
	protected void setPassword(Password password) {
		_password = password;
	}

	/**
	 * retry handler를 반환한다.
	 *
	 * @return RetryHandler
	 */
	public RetryHandler getRetryHandler() {
		return _retryHandler;
	}

	/**
	 * retry handler를 설정한다.
	 * 
	 * <p>
	 * retry handler는 invoke 중에 예외가 발생했을 때 retry 여부를 결정한다.
	 * </p>
	 * 
	 * @param h 처리할 retry handler
	 * 
	 * @see SessionRetryHandler
	 */
	public void setRetryHandler(SessionRetryHandler h) {
		_retryHandler = h;
	}

	/**
	 * 접근 context type
	 * 
	 * @return Context 타입
	 * 
	 * @see ContextType
	 */
	public ContextType getContextType() {
		return CONTEXT;
	}

	/**
	 * 접속 여부를 반환한다.
	 * 
	 * @return 접속 상태이면 true
	 */
	public boolean isLoggedIn() {
		return _sessionId != null;
	}

	/**
	 * 세션이 접속 상태인지 확인한다.
	 * 
	 * @return 세션이 연결되어 있으면 true
	 * 
	 * @throws AsteriaClientException 클라이언트 에러
	 */
	@Override
	public boolean isSessionAlived() throws AsteriaClientException {
		checkLogin();
		// Passing 0 routes the call through the private overload, so the retry handler applies.
		// Unboxing a null result throws NullPointerException.
		return (boolean) invokeMethod(CONTEXT, "isSessionAlive", CallType.GET, Boolean.class, 0, new Pair[0]);
	}

	/**
	 * 클라이언트가 서버에 접속한 상태인지 확인한다. 접속 상태가 아니면 예외를 발생시킨다.
	 * 
	 * @throws AsteriaClientException 클라이언트 에러
	 * 
	 */
	protected void checkLogin() throws AsteriaClientException {
		if (!isLoggedIn()) {
			throw new NotLoginException();
		}
	}

	/**
	 * Asteria server로 접속하는 기능을 수행한다. 접속된 세션의 Id string을 반환한다.
	 * 
	 * @param username 사용자 이름
	 * @param credentials 사용자 비밀번호
	 * @param lifetime 세션 lifetime
	 * 
	 * @return 접속된 세션 아이디
	 * 
	 * @throws AsteriaClientException 클라이언트 에러
	 */
	public String login(String username, String credentials, long lifetime) throws AsteriaClientException {
		return login(username, new Password(credentials), lifetime);
	}

	/**
	 * Asteria server로 접속하는 기능을 수행한다. 접속된 세션의 Id string을 반환한다.
	 * 
	 * @param username 사용자 이름
	 * @param password 사용자 비밀번호
	 * @param lifetime 세션 lifetime
	 * 
	 * @return 접속된 세션 아이디
	 * 
	 * @throws AsteriaClientException 클라이언트 에러
	 */
	public String login(String username, Password password, long lifetime) throws AsteriaClientException {
		// login reaches the server through the private overload, which does not call checkLogin.
		// This test is the only guard against a second login.
		if (isLoggedIn()) {
			throw new AlreadyLoginException();
		}

		try {
			// The fields are set only after the call returns, so a failed login leaves the client
			// logged out.
			_sessionId = invokeMethod(CONTEXT, "login", CallType.PROCESS, String.class, 0, new Pair("username", username),
					new Pair("credentials", password.getPassword()), new Pair("lifetime", lifetime), new Pair("productVersion", ProductInfo.getVersion()));
			_username = username;
			_password = password;
		} catch (AsteriaClientException e) {
			// Network failures pass through with no version analysis and no fallback.
			if (e instanceof AsteriaClientCommunicationException) {
				throw e;
			}

			String message = e.getMessage();

			// The fallback runs only when the message contains the login method name after its
			// first character and ends with "no signature match". Every other message is mapped
			// below.
			if ((message.indexOf("com.pelvonia.asteria.communication.Authorization.login") <= 0) || !message.endsWith("no signature match")) {
				// A message starting with "+" becomes SERVER_OLD, one starting with "-" becomes
				// SERVER_NEW.
				if (message.startsWith("+")) {
					throw new VersionMismatchException(VersionMismatchException.STATUS.SERVER_OLD);
				}

				if (message.startsWith("-")) {
					throw new VersionMismatchException(VersionMismatchException.STATUS.SERVER_NEW);
				}

				// Any other failure is wrapped, so subtypes reach the caller as a plain
				// AsteriaClientException with the same message.
				throw new AsteriaClientException(e);
			}

			// The second attempt leaves out productVersion. Its failures propagate as thrown,
			// without the mapping above.
			System.out.println("The server version may be old.");

			// retry without the product version parameter
			_sessionId = invokeMethod(CONTEXT, "login", CallType.PROCESS, String.class, 0, new Pair("username", username),
					new Pair("credentials", password.getPassword()), new Pair("lifetime", lifetime));
			_username = username;
			_password = password;
		}

		return _sessionId;
	}

	/**
	 * Asteria server로 접속하는 기능을 수행한다. 접속된 세션의 Id string을 반환한다.
	 * 
	 * @param user 사용자 객체
	 * @param lifetime 세션 lifetime
	 * 
	 * @return 접속된 세션 아이디
	 * 
	 * @throws AsteriaClientException 클라이언트 에러
	 */
	public String login(User user, long lifetime) throws AsteriaClientException {
		if (isLoggedIn()) {
			throw new AlreadyLoginException();
		} else {
			_sessionId = invokeMethod(CONTEXT, "login/userObject", CallType.PROCESS, String.class, 0, new Pair("user", user),
					new Pair("lifetime", lifetime));
			// The stored name is the user's canonical name, not any name the caller typed. The
			// password is taken from the User object.
			_username = user.getCanonicalName();
			_password = user.getPassword();

			return _sessionId;
		}
	}

	/**
	 * Asteria server에 다시 접속하는 기능을 수행한다. 저장된 사용자 정보로 재접속한다.
	 * 
	 * @param lifetime 세션 lifetime
	 * @return 재접속 성공시 true, 실패 시 false
	 * 
	 * @throws AsteriaClientException 클라이언트 에러
	 */
	@Override
	public boolean reconnect(long lifetime) throws AsteriaClientException {
		// Sends the stored username and password. The session id stays unchanged whatever the
		// result.
		checkLogin();

		// remote reconnect
		return (boolean) invokeMethod(CONTEXT, "reconnect", CallType.PROCESS, Boolean.class, 0, new Pair("username", _username),
				new Pair("credentials", _password.getPassword()), new Pair("lifetime", lifetime));
	}

	/**
	 * Asteria server로 로그아웃되는 기능을 수행한다. 결과와 관계없이 세션 정보는 제거된다.
	 * 
	 * @return 서버의 logout 결과
	 * 
	 * @throws AsteriaClientException 클라이언트 에러
	 */
	public boolean logout() throws AsteriaClientException {
		checkLogin();

		try {
			// Unboxing a null result throws NullPointerException; the finally block still runs.
			boolean sRet = (boolean) invokeMethod(CONTEXT, "logout", CallType.PROCESS, Boolean.class, 0, new Pair[0]);

			return sRet;
		} finally {
			// Runs even when the server call throws, so the client always ends up logged out
			// locally.
			_sessionId = null;
			_username = null;
			_password = null;
		}
	}


	public boolean releaseSession(String sessionid) throws AsteriaClientException {
		// Not guarded by checkLogin. The given session id is sent as the token, without the
		// session retry.
		return (boolean) invokeMethod(CONTEXT, sessionid, "releaseSession", CallType.PROCESS, Boolean.class, new Pair[0]);
	}


	/**
	 * 주어진 계정의 인증을 처리하는 기능을 제공한다.
	 * 
	 * @param username 사용자 이름
	 * @param credentials 패스워드
	 * 
	 * @return 인증 여부
	 * 
	 * @throws AsteriaClientException 클라이언트 에러
	 */
	public boolean authenticate(String username, String credentials) throws AsteriaClientException {
		// Does not require login. The held session id, possibly null, goes as the token.
		return (boolean) invokeMethod(CONTEXT, "authenticate", CallType.GET, Boolean.class, 0, new Pair("username", username),
				new Pair("credentials", credentials));
	}

	/**
	 * 주어진 계정의 인증을 처리하는 기능을 제공한다.
	 * 
	 * @param username 사용자 이름
	 * @param password 사용자 패스워드(password 객체에 든 것과 동일)
	 * 
	 * @return 인증 여부
	 * 
	 * @throws AsteriaClientException 클라이언트 에러
	 */
	public boolean authenticate(String username, Password password) throws AsteriaClientException {
		return authenticate(username, password.getPassword());
	}

	/**
	 * 서버에 로그인 사용자 정보를 출력한다.
	 * 
	 * @return 로그인된 계정 객체
	 * 
	 * @throws AsteriaClientException 클라이언트 에러
	 */
	@Override
	public User getLoginUser() throws AsteriaClientException {
		// No checkLogin here; the held session id is sent as is.
		return invokeMethod(CONTEXT, "loginUser", CallType.GET, User.class, 0, new Pair[0]);
	}

	/////////////////////////////////////////////////////////////////////////
	// Client와 Server 버전 비교 API
	/////////////////////////////////////////////////////////////////////////

	/**
	 * engine의 사용권 라이센스 정보를 반환한다.
	 * 
	 * @return 라이센스 정보(값이 반환되지 않으면 예외가 발생한 것이다)
	 * 
	 * @throws AsteriaClientException 클라이언트 에러
	 */
	public LicenseInfo getLicenseInfo() throws AsteriaClientException {
		return (LicenseInfo) invokeMethod(CONTEXT, "licenseInfo", CallType.GET, LicenseInfo.class, 0, new Pair[0]);
	}

	/**
	 * 서버의 버전 문자열을 반환한다.
	 * 
	 * @return 서버의 버전 문자열
	 * 
	 * @throws AsteriaClientException 클라이언트 에러
	 */
	public String getProductVersion() throws AsteriaClientException {
		return invokeMethod(CONTEXT, "productVersion", CallType.GET, String.class, 0, new Pair[0]);
	}

	/**
	 * client와 server의버전이 동일한지 확인하는 API
	 * 
	 * @return 확인 결과
	 * 
	 * @throws AsteriaClientException 클라이언트 에러
	 */
	public int validateServerVersion() throws AsteriaClientException {
		String version = getProductVersion();

		return validateVersion(version);
	}

	/**
	 * client와 server의버전이 동일한지 확인하는 API
	 * 
	 * @param version 서버의 버전
	 * 
	 * @return 확인 결과(VERSION_NEW, VERSION_EQUAL, VERSION_OLD)
	 * 
	 * @throws AsteriaClientException 클라이언트 에러
	 */
	public int validateVersion(String version) throws AsteriaClientException {
		// Compares only the first four characters of each version, parsed as an integer. Example:
		// client prefix 1510 and server prefix 1500 give VERSION_OLD. A string shorter than four
		// characters throws StringIndexOutOfBoundsException; non-digits throw
		// NumberFormatException.
		int thisVersionNo = Integer.parseInt(ProductInfo.getVersion().substring(0, 4));
		int serverVersionNo = Integer.parseInt(version.substring(0, 4));

		// The result is from the server's side: a larger client number means the server is older.
		return thisVersionNo > serverVersionNo ? VERSION_OLD // server version is older
				: thisVersionNo < serverVersionNo ? VERSION_NEW // server version is newer
												  : VERSION_EQUAL; // versions are equal
	}

}
