/*
 * Keeps one login session per client object on top of the inherited REST call path, and adds
 * optional retrying. login stores the session id returned by the server along with the user name
 * and password, and later calls send that stored id. logout clears all three. The public
 * invokeMethod overloads first require a session, while the NotLoggedIn variants and most service
 * helpers skip that check. Each private overload catches a failure and asks the registered
 * RetryHandler whether to try again, recursing with a raised attempt count until the call succeeds
 * or the handler declines.
 */
package com.pelvonia.asteria.communication.client;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.communication.client.CallHandlerInterface.CallType;
import com.pelvonia.asteria.communication.client.CallHandlerInterface.ContextType;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.Pair;

import java.lang.reflect.Type;

public class AsteriaSessionClientRest extends AsteriaClientRest implements ClientInterface {
    /**
     * Fixed context used by every service call in this class, and the value getContextType
     * returns.
     */
    private static final ContextType CONTEXT = ContextType.DEFAULT;

    /**
     * Null means not logged in. isLoggedIn and checkLogin test only this field, so a stored user
     * name or password does not count as a login.
     */
    protected String _sessionId = null;
    private String _username = null;
    private Password _password = null;
    /**
     * Null disables retrying, so the first failure is rethrown unchanged.
     */
    private RetryHandler _retryHandler = null;

    /**
     * @param callHandler the call handler
     */
    public AsteriaSessionClientRest(CallHandlerInterface callHandler) {
        super(callHandler);
    }

    /**
     * Copies references, so the new client holds the same session id and shares the same Password
     * and RetryHandler instances. Logging out through one client does not clear the other's
     * fields.
     */
    public AsteriaSessionClientRest(AsteriaSessionClientRest client) {
        super(client.getCallHandler());

        _sessionId = client._sessionId;
        _username = client._username;
        _password = client._password;
        _retryHandler = client._retryHandler;
    }

    @Override
    public <T> T invokeMethod(ContextType contextType, String methodName, CallType callType, Class<T> returnType, Pair<String, Object>... params) throws AsteriaClientException {
        // Throws NotLoginException before any request when no session id is stored.
        checkLogin();

        // The literal 0 selects the private overload below and marks this as the first attempt.
        return invokeMethod(contextType, methodName, callType, returnType, 0, params);
    }

    /**
     * 로그인을 하지 않고 요청을 보내기 위해서 사용한다.
     * 만약 로그인이 되어 있고, _retryHandler 가 등록되어 있으면 기존 invokeMethod 와 완전히 동일하게 동작한다.
     * 로그인이 되어 있지 않으면 session 정보를 사용하지 않고 요청을 보낸다.
     * @param contextType
     * @param methodName
     * @param callType
     * @param returnType
     * @param params
     * @param <T>
     * @return
     * @throws AsteriaClientException
     */
    public <T> T invokeMethodNotLoggedIn(ContextType contextType, String methodName, CallType callType, Class<T> returnType, Pair<String, Object>... params) throws AsteriaClientException{
        // With no session stored, the null session id is passed on as is.
        return invokeMethod(contextType, methodName, callType, returnType, 0, params);
    }

    /**
     * Re-reads _sessionId on every attempt, so a retry sends whatever id the field holds at that
     * moment. The handler receives this client and can read it. Each retry adds a stack frame, so
     * the count the handler sees (0, 1, 2, ...) is also the recursion depth. For example, a
     * handler that approves while retryCount < 2 allows three attempts in total, and the third
     * failure is thrown.
     */
    private <T> T invokeMethod(ContextType contextType, String methodName, CallType callType, Class<T> returnType, int retryCount, Pair<String, Object>... params) throws AsteriaClientException {
        try {
            return invokeMethod(contextType, _sessionId, methodName, callType, returnType, params);
        } catch (AsteriaClientException e) {
            if (_retryHandler == null) {
                throw e;
            } else if (_retryHandler.isRetry(this, e, this._sessionId, retryCount)) {
                return invokeMethod(contextType, methodName, callType, returnType, retryCount + 1, params);
            } else {
                throw e;
            }
        }
    }

    @Override
    public <T> T invokeMethod(ContextType contextType, String methodName, CallType callType, Class<T> returnTypeRaw, Type[] returnTypeParameters, Pair<String, Object>... params) throws AsteriaClientException {
        checkLogin();

        return invokeMethod(contextType, methodName, callType, returnTypeRaw, returnTypeParameters, 0, params);
    }

    /**
     * 로그인을 하지 않고 요청을 보내기 위해서 사용한다.
     * 만약 로그인이 되어 있고, _retryHandler 가 등록되어 있으면 기존 invokeMethod 와 완전히 동일하게 동작한다.
     * 로그인이 되어 있지 않으면 session 정보를 사용하지 않고 요청을 보낸다.
     * @param contextType
     * @param methodName
     * @param callType
     * @param returnTypeRaw
     * @param returnTypeParameters
     * @param params
     * @param <T>
     * @return
     * @throws AsteriaClientException
     */
    public <T> T invokeMethodNotLoggedIn(ContextType contextType, String methodName, CallType callType, Class<T> returnTypeRaw, Type[] returnTypeParameters, Pair<String, Object>... params) throws AsteriaClientException{
        return invokeMethod(contextType, methodName, callType, returnTypeRaw, returnTypeParameters, 0, params);
    }

    /**
     * Same retry recursion as the overload above, for return types that carry type arguments.
     */
    private <T> T invokeMethod(ContextType contextType, String methodName, CallType callType, Class<T> returnTypeRaw, Type[] returnTypeParameters, int retryCount, Pair<String, Object>... params) throws AsteriaClientException {
        try {
            return invokeMethod(contextType, _sessionId, methodName, callType, returnTypeRaw, returnTypeParameters, params);
        } catch (AsteriaClientException e) {
            if (_retryHandler == null) {
                throw e;
            } else if (_retryHandler.isRetry(this, e, this._sessionId, retryCount)) {
                return invokeMethod(contextType, methodName, callType, returnTypeRaw, returnTypeParameters, retryCount + 1, params);
            } else {
                throw e;
            }
        }
    }

    /**
     * @return the user name that client use to create session.
     */
    public String getUserName() {
        return _username;
    }

    /**
     * @return the password that client use to create session.
     */
    public Password getPassword() {
        return _password;
    }

    /**
     * @return the session that client has.
     */
    public String getSessionId() {
        return _sessionId;
    }

    /**
     * Changes only the stored name. The session id is untouched, so the login state is unaffected.
     */
    protected void setUserName(String username) {
        _username = username;
    }

    protected void setPassword(Password password) {
        _password = password;
    }

    public RetryHandler getRetryHandler() {
        return _retryHandler;
    }

    public void setRetryHandler(RetryHandler h) {
        _retryHandler = h;
    }

    public ContextType getContextType() {
        return CONTEXT;
    }

    /**
     * @return true if client is logged in, otherwise, return false.
     */
    public boolean isLoggedIn() {
        return _sessionId != null;
    }

    @Override
    public boolean isSessionAlived() throws AsteriaClientException {
        checkLogin();

        // The trailing 0 is the retry count, so this check also goes through the retry handler.
        return invokeMethod(CONTEXT, "isSessionAlive", CallType.GET, Boolean.class, 0).booleanValue();
    }

    protected void checkLogin() throws AsteriaClientException {
        if (!isLoggedIn()) {
            throw new NotLoginException();
        }
    }

    public String login(String username, String credentials, long lifetime) throws AsteriaClientException {
        return login(username, new Password(credentials), lifetime);
    }

    public String login(String username, Password password, long lifetime) throws AsteriaClientException {
        // A second login without logout is refused rather than replacing the current session.
        if (isLoggedIn()) {
            throw new AlreadyLoginException();
        }
		
        // The fields are assigned only after the call returns, so a login that throws leaves the
        // client as it was.
        _sessionId = invokeMethod(CONTEXT, "login", CallType.PROCESS, String.class, 0,
                new Pair<>("username", username),
                new Pair<>("credentials", password.getPassword()),
                new Pair<>("lifetime", Long.valueOf(lifetime))
        );
        _username = username;
        _password = password;

        return _sessionId;
    }

    public String login(User user, long lifetime) throws AsteriaClientException {
        if (isLoggedIn()) {
            throw new AlreadyLoginException();
        }
		
        // Sends the whole User object. The stored name and password are taken from it afterwards
        // and are what reconnect later resends.
        _sessionId = invokeMethod(CONTEXT, "login/userObject", CallType.PROCESS, String.class, 0,
                new Pair<>("user", user),
                new Pair<>("lifetime", Long.valueOf(lifetime))
        );
        _username = user.getCanonicalName();
        _password = user.getPassword();

        return _sessionId;
    }
    @Override
    public boolean reconnect(long lifetime) throws AsteriaClientException {
        checkLogin();

        // Relies on the user name and password stored by login or copied by the copy constructor.
        // The returned Boolean is not stored, and _sessionId keeps its value.
        return invokeMethod(CONTEXT, "reconnect", CallType.PROCESS, Boolean.class, 0,
                new Pair<>("username", _username),
                new Pair<>("credentials", _password.getPassword()),
                new Pair<>("lifetime", Long.valueOf(lifetime))
        ).booleanValue();
    }

    public boolean logout() throws AsteriaClientException {
        checkLogin();

        // The finally block clears the local session even when the logout request throws, so the
        // client ends up logged out either way.
        try{
            return invokeMethod(CONTEXT, "logout", CallType.PROCESS, Boolean.class, 0).booleanValue();
        }finally{
            _sessionId = null;
            _username = null;
            _password = null;
        }
    }

    /**
     * Calls the inherited method directly rather than the private overloads, so no retry handler
     * is consulted.
     */
    public boolean releaseSession(String sessionid) throws AsteriaClientException {
        // There is no login check, and the request carries the given session id, which may be
        // null.
        return invokeMethod(CONTEXT, sessionid, "releaseSession", CallType.PROCESS, Boolean.class).booleanValue();
    }

    public boolean authenticate(String username, String credentials) throws AsteriaClientException {
        // Checks credentials without changing this client's login state. It still sends the stored
        // session id, which is null when not logged in.
        return invokeMethod(CONTEXT, "authenticate", CallType.GET, Boolean.class, 0,
                new Pair<>("username", username),
                new Pair<>("credentials", credentials)
        ).booleanValue();
    }

    public boolean authenticate(String username, Password password) throws AsteriaClientException {
        // Unwraps the Password and delegates to the String form.
        return authenticate(username, password.getPassword());
    }

    public User getLoginUser() throws AsteriaClientException {
        // No login check here. The call carries the current session id, which may be null, and
        // still goes through the retry handler.
        return invokeMethod(CONTEXT, "loginUser", CallType.GET, User.class, 0);
    }
	
    public LicenseInfo getLicenseInfo() throws AsteriaClientException {
        // Like getLoginUser, this runs without a login check and passes through the retry handler.
        return invokeMethod(CONTEXT, "licenseInfo", CallType.GET, LicenseInfo.class, 0);
    }

    public String getProductVersion() throws AsteriaClientException {
        return invokeMethod(CONTEXT, "productVersion", CallType.GET, String.class, 0);
    }
}
