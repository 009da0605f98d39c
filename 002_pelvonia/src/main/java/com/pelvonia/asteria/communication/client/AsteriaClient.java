package com.pelvonia.asteria.communication.client;

import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.util.Pair;

import java.lang.reflect.Type;

/**
 * <pre>
 * 서버의 Asteria engine과 HTTP를 통해서 [표준 데이터 format(REST)] 통신을 하는 기본 Client이다.
 * 이 기본 클라이언트는 세션 정보를 포함하고 있지 않기 때문에 Call 시마다 인증 토크을(basic authentication or token)
 * 을 설정해주어야 한다.
 * 
 * 세션을 포함하는 client는 AsteriaSessionClient를 사용한다.
 * </pre>
 * 
 * @see AsteriaSessionClient
 */
public class AsteriaClient {

    /**
     * Communication call을 처리할 CallHandler
     */
    private CallHandlerInterface _callHandler;

    /**
     * 초기화하는 생성자
     * 
     * @param baseUrl Asteria 서버의 basic URL
     */
    public AsteriaClient(String baseUrl) {
        // Every client built from a URL talks through a RestCallHandler. All property accessors
        // below delegate to the handler and keep no state of their own.
        _callHandler = new RestCallHandler(baseUrl);
    }

    /**
     * 초기화하는 생성자
     * 
     * @param callHandler CallHandlerInterface
     */
    public AsteriaClient(CallHandlerInterface callHandler) {
        // The handler is used as given, not copied. Setters on this client change it for every
        // other holder of the same instance.
        _callHandler = callHandler;
    }

    /**
     * 복사하는 생성자 (파라미터는 property들만 복사한다. Runtime 상태에 의존한 값들은 복사하지 않는다.)
     * 
     * @param client 복사할 client
     */
    public AsteriaClient(AsteriaClient client) {
        // Always builds a new RestCallHandler, even when the source client uses another
        // CallHandlerInterface implementation. Only base URL and credentials go through the
        // constructor.
        _callHandler = new RestCallHandler(client.getCallHandler().getBaseUrl(),
                client.getCallHandler().getUsername(), client.getCallHandler().getPassword());

        // Timeout and proxy settings are copied through the setters after construction. The source
        // handler is only read.
        setTimeout(client.getCallHandler().getTimeout());
        setProxyHost(client.getCallHandler().getProxyHost());
        setProxyPort(client.getCallHandler().getProxyPort());
        setProxyUsername(client.getCallHandler().getProxyUsername());
        setProxyPassword(client.getCallHandler().getProxyPassword());
    }

    /**
     * username properties를 설정한다. 사용자의 login 정보가 되고 Authentication 시 사용한다.
     * 
     * @param value Asteria server에 login할 username
     */
    public void setUsername(String value) {
        _callHandler.setUsername(value);
    }

    /**
     * username properties 값을 반환한다.
     * 
     * @return username
     */
    public String getUsername() {
        return _callHandler.getUsername();
    }

    /**
     * password properties를 설정한다. 사용자의 login 정보가 되고 Authentication 시 사용한다.
     * 
     * @param value Asteria server에 login할 password
     */
    public void setStrPassword(String value) {
        _callHandler.setPassword(value);
    }

    /**
     * password properties 값을 반환한다.
     * 
     * @return password
     */
    public String getStrPassword() {
        return _callHandler.getPassword();
    }

    /**
     * proxy host 정보를 설정한다.
     * 
     * @param value proxy host
     */
    public void setProxyHost(String value) {
        _callHandler.setProxyHost(value);
    }

    /**
     * proxy host 정보를 반환한다.
     * 
     * @return proxy host
     */
    public String getProxyHost() {
        return _callHandler.getProxyHost();
    }

    /**
     * proxy port 정보를 설정한다.
     * 
     * @param value proxy port
     */
    public void setProxyPort(int value) {
        _callHandler.setProxyPort(value);
    }

    /**
     * proxy port 정보를 반환한다.
     * 
     * @return proxy port
     */
    public int getProxyPort() {
        return _callHandler.getProxyPort();
    }

    /**
     * proxy username 정보를 설정한다.
     * 
     * @param value proxy username
     */
    public void setProxyUsername(String value) {
        _callHandler.setProxyUsername(value);
    }

    /**
     * proxy username 정보를 반환한다.
     * 
     * @return proxy username
     */
    public String getProxyUsername() {
        return _callHandler.getProxyUsername();
    }

    /**
     * proxy password 정보를 설정한다.
     * 
     * @param value proxy password
     */
    public void setProxyPassword(String value) {
        _callHandler.setProxyPassword(value);
    }

    /**
     * proxy password 정보를 반환한다.
     * 
     * @return proxy password
     */
    public String getProxyPassword() {
        return _callHandler.getProxyPassword();
    }

    /**
     * Timeout property를 설정한다.
     * 
     * @param timeout Call 시 timeout(milliseconds)
     */
    public void setTimeout(int timeout) {
        _callHandler.setTimeout(timeout);
    }

    /**
     * Timeout property를 반환한다.
     * 
     * @return Call timeout(milliseconds)
     */
    public int getTimeout() {
        return _callHandler.getTimeout();
    }

    /**
     * Asteria 서버의 URL(생성 시의 basic URL)을 반환한다.
     *
     * @return basic URL
     */
    public String getURL() {
        return _callHandler.getBaseUrl();
    }

    /**
     * call handler 인스턴스를 반환한다.
     * 
     * @return CallHandlerInterface
     */
    public CallHandlerInterface getCallHandler() {
        return _callHandler;
    }

    /**
     * call handler 인스턴스를 설정한다.
     * 
     * @param callHandler CallHandlerInterface
     */
    public void setCallHandler(CallHandlerInterface callHandler) {
        _callHandler = callHandler;
    }

    /**
     * 인증 토큰 없이 특정 method를 invoke한다.
     * 서버와 통신을 통해서 파라미터들과 정보로서 호출이 되면 결과를 리턴한다.
     * 
     * @param <T> 반환 타입
     * @param contextType  Context 타입
     * @param methodName   invoke할 method 이름
     * @param callType     call 타입
     * @param returnType   반환 객체 클래스
     * @param params       invoke 시에 사용할 인수값들
     *                     
     * @return 서버로 method를invoke한 결과로서 받은 반환 객체
     * 
     * @throws AsteriaClientException			클라이언트 데이타 에러
     * @throws AsteriaClientCommunicationException 	클라이언트 네트워크 에러
     */
    public <T> T invokeMethod(CallHandlerInterface.ContextType contextType, String methodName,
            CallHandlerInterface.CallType callType, Class<T> returnType, Pair<String, Object>... params)
            throws AsteriaClientException, AsteriaClientCommunicationException {
        // Passes a null authorization token. What that means for the request is up to the call
        // handler.
        return invokeMethod(contextType, null, methodName, callType, returnType, params);
    }

    /**
     * 특정 method를 invoke한다. 서버와 통신을 통해서 파라미터들과 정보로서 호출이 되면 결과를 리턴한다.
     * 
     * @param <T> 반환 객체 타입
     * @param contextType  Context 타입
     * @param authorizationToken 인증 토큰
     * @param methodName   invoke할 method 이름
     * @param callType     call 타입
     * @param returnType   반환 객체 클래스
     * @param params       invoke 시에 사용할 인수값들
     *                     
     * @return 서버로 method를invoke한 결과로서 받은 반환 객체
     * 
     * @throws AsteriaClientException
     * 			클라이언트 데이타 에러
     * @throws AsteriaClientCommunicationException
     * 			클라이언트 네트워크 에러
     */
    public <T> T invokeMethod(CallHandlerInterface.ContextType contextType, String authorizationToken,
            String methodName, CallHandlerInterface.CallType callType, Class<T> returnType,
            Pair<String, Object>... params) throws AsteriaClientException, AsteriaClientCommunicationException {
        return _callHandler.sendCall(contextType, authorizationToken, methodName, callType, returnType,
                params);
    }

    public <T> T invokeMethodWithRetry(CallHandlerInterface.ContextType contextType,
            String methodName, CallHandlerInterface.CallType callType, Class<T> returnType,
            Pair<String, Object>... params) throws AsteriaClientException, AsteriaClientCommunicationException {
        // Same retry loop as the token overload, with a null authorization token.
        return invokeMethodWithRetry(contextType, null, methodName, callType, returnType, params);
    }

    public <T> T invokeMethodWithRetry(CallHandlerInterface.ContextType contextType, String authorizationToken,
                String methodName, CallHandlerInterface.CallType callType, Class<T> returnType,
                Pair<String, Object>... params) throws AsteriaClientException, AsteriaClientCommunicationException {
        // A fresh handler per call, so no count carries over between calls. With the defaults (3
        // retries, 1000 ms) one call makes at most 4 attempts and waits about 3 seconds in total.
        RetryHandler retryHandler = new DefaultRetryHandler();

        int i = 0;
        while (true) {
            // i counts the failures so far, so the first attempt starts without delay.
            if (i != 0) {
                try {
                    // An interruption during the wait is swallowed and the next attempt goes
                    // ahead.
                    Thread.sleep(retryHandler.getInterval());
                } catch (Exception ignore) {
                }
            }
            try {
                return _callHandler.sendCall(contextType, authorizationToken, methodName, callType, returnType, params);
            } catch (AsteriaClientException caughtException) {
                // i is passed before the increment, so the handler sees 0 after the first failure.
                // AsteriaClientCommunicationException is a subclass and is retried the same way;
                // other exception types escape at once.
                if (!retryHandler.isRetry(caughtException, i++)) {
                    // Only the last failure reaches the caller; earlier ones are dropped.
                    throw caughtException;
                }
            }
        }
    }

    /**
     * 특정 method를 invoke한다. 서버와 통신을 통해서 파라미터들과 정보로서 호출이 되면 결과를 리턴한다.
     * 
     * @param <T> 반환 객체 타입
     * @param contextType  Context 타입
     * @param methodName   invoke할 method 이름
     * @param callType     call 타입
     * @param returnTypeRaw   반환 객체 클래스
     * @param returnTypeParameters 반환 객체의 Generic parameter 클래스들
     * @param params       invoke 시에 사용할 인수값들
     *                     
     * @return 서버로 method를invoke한 결과로서 받은 반환 객체
     * 
     * @throws AsteriaClientException			클라이언트 데이타 에러
     * @throws AsteriaClientCommunicationException 	클라이언트 네트워크 에러
     */
    public <T> T invokeMethod(CallHandlerInterface.ContextType contextType, String methodName, CallHandlerInterface.CallType callType,
            Class<T> returnTypeRaw, Type[] returnTypeParameters, Pair<String, Object>... params) throws AsteriaClientException, AsteriaClientCommunicationException {
        // Same call with a null authorization token.
        return invokeMethod(contextType, null, methodName, callType,
                returnTypeRaw, returnTypeParameters, params);
    }

    /**
     * 특정 method를 invoke한다. 서버와 통신을 통해서 파라미터들과 정보로서 호출이 되면 결과를 리턴한다.
     * 
     * @param <T> 반환 객체 타입
     * @param contextType  Context 타입
     * @param authorizationToken 인증 토큰
     * @param methodName   invoke할 method 이름
     * @param callType     call 타입
     * @param returnTypeRaw   반환 객체 클래스
     * @param returnTypeParameters    Generic parameter 객체 클래스들
     * @param params       invoke 시에 사용할 인수값들
     *                     
     * @return 서버로 method를invoke한 결과로서 받은 반환 객체
     * 
     * @throws AsteriaClientException
     * 			클라이언트 데이타 에러
     * @throws AsteriaClientCommunicationException
     * 			클라이언트 네트워크 에러
     */
    public <T> T invokeMethod(CallHandlerInterface.ContextType contextType, String authorizationToken, String methodName,
            CallHandlerInterface.CallType callType, Class<T> returnTypeRaw, Type[] returnTypeParameters,
            Pair<String, Object>... params) throws AsteriaClientException, AsteriaClientCommunicationException {
        return _callHandler.sendCall(contextType, authorizationToken, methodName, callType,
                returnTypeRaw, returnTypeParameters, params);
    }

    /**
     * 특정 method를 invoke하고, 실패하면 기본 retry 정책에 따라 다시 시도한다.
     *
     * @param <T> 반환 객체 타입
     * @param contextType  Context 타입
     * @param methodName   invoke할 method 이름
     * @param callType     call 타입
     * @param returnTypeRaw   반환 객체 클래스
     * @param returnTypeParameters    Generic parameter 객체 클래스들
     * @param params       invoke 시에 사용할 인수값들
     *
     * @return 서버로 method를invoke한 결과로서 받은 반환 객체
     *
     * @throws AsteriaClientException
     * 			클라이언트 데이타 에러
     * @throws AsteriaClientCommunicationException
     * 			클라이언트 네트워크 에러
     */
    public <T> T invokeMethodWithRetry(CallHandlerInterface.ContextType contextType, String methodName,
        CallHandlerInterface.CallType callType, Class<T> returnTypeRaw, Type[] returnTypeParameters,
        Pair<String, Object>... params) throws AsteriaClientException, AsteriaClientCommunicationException {
        // Same retry loop with a null authorization token.
        return invokeMethodWithRetry(contextType, null, methodName, callType,
            returnTypeRaw, returnTypeParameters, params);
    }

    /**
     * 특정 method를 invoke하고, 실패하면 기본 retry 정책에 따라 다시 시도한다.
     *
     * @param <T> 반환 객체 타입
     * @param contextType  Context 타입
     * @param authorizationToken 인증 토큰
     * @param methodName   invoke할 method 이름
     * @param callType     call 타입
     * @param returnTypeRaw   반환 객체 클래스
     * @param returnTypeParameters    Generic parameter 객체 클래스들
     * @param params       invoke 시에 사용할 인수값들
     *
     * @return 서버로 method를invoke한 결과로서 받은 반환 객체
     *
     * @throws AsteriaClientException
     * 			클라이언트 데이타 에러
     * @throws AsteriaClientCommunicationException
     * 			클라이언트 네트워크 에러
     */
    public <T> T invokeMethodWithRetry(CallHandlerInterface.ContextType contextType, String authorizationToken,
        String methodName, CallHandlerInterface.CallType callType, Class<T> returnTypeRaw,
        Type[] returnTypeParameters, Pair<String, Object>... params) throws AsteriaClientException, AsteriaClientCommunicationException {
        // Same loop as the Class-only overload: a new handler per call and no delay before the
        // first attempt.
        RetryHandler retryHandler = new DefaultRetryHandler();

        int i = 0;
        while (true) {
            if (i != 0) {
                try {
                    Thread.sleep(retryHandler.getInterval());
                } catch (Exception ignore) {
                }
            }
            try {
                return _callHandler.sendCall(contextType, authorizationToken, methodName,
                    callType, returnTypeRaw, returnTypeParameters, params);
            } catch (AsteriaClientException caughtException) {
                // Post-increment: the handler gets the number of earlier failures, starting at 0.
                // Returning false rethrows this exception as is.
                if (!retryHandler.isRetry(caughtException, i++)) {
                    throw caughtException;
                }
            }
        }
    }
}
