/*
 * Forwards remote method calls to a replaceable call handler, and every invokeMethod overload ends
 * in one of the handler's two sendCall forms. The overloads without a token pass null as the
 * authorization token. The overloads that take returnTypeParameters let the handler resolve a
 * generic raw class together with its type arguments. The handler field is the only shared state
 * and is read on each call, so swapping it with setCallHandler affects all later invocations.
 */
package com.pelvonia.asteria.communication.client;

import com.pelvonia.asteria.util.Pair;

import java.lang.reflect.Type;

public class AsteriaClientRest {

    /**
     * Read on every invocation, so if it is null the first invokeMethod call throws a
     * NullPointerException.
     */
    protected CallHandlerInterface _callHandler;

    public AsteriaClientRest(CallHandlerInterface callHandler)
    {
        _callHandler = callHandler;
    }

    public CallHandlerInterface getCallHandler() {
        return _callHandler;
    }

    public void setCallHandler(CallHandlerInterface callHandler) {
        _callHandler = callHandler;
    }

    /**
     * Calls the token-taking overload with a null authorization token, so the handler receives no
     * credential for this call.
     */
    public <T> T invokeMethod(
            final CallHandlerInterface.ContextType contextType,
            final String methodName,
            final CallHandlerInterface.CallType callType,
            final Class<T> returnType,
            final Pair<String, Object>... params
    ) throws AsteriaClientException {
        return invokeMethod(
                contextType,
                null,
                methodName,
                callType,
                returnType,
                params);
    }

    /**
     * Passes its arguments unchanged to the handler, and any AsteriaClientException the handler
     * throws propagates to the caller.
     */
    public <T> T invokeMethod(
            final CallHandlerInterface.ContextType contextType,
            final String authorizationToken,
            final String methodName,
            final CallHandlerInterface.CallType callType,
            final Class<T> returnType,
            final Pair<String, Object>... params
    ) throws AsteriaClientException {
        return _callHandler
                .sendCall(
                        contextType,
                        authorizationToken,
                        methodName,
                        callType,
                        returnType,
                        params);
    }

    /**
     * Works like the tokenless overload above but also carries returnTypeParameters, for results
     * whose type is generic.
     */
    public <T> T invokeMethod(
            final CallHandlerInterface.ContextType contextType,
            final String methodName,
            final CallHandlerInterface.CallType callType,
            final Class<T> returnTypeRaw,
            final Type[] returnTypeParameters,
            final Pair<String, Object>... params
    ) throws AsteriaClientException {
        return invokeMethod(
                contextType,
                null,
                methodName,
                callType,
                returnTypeRaw,
                returnTypeParameters,
                params);
    }

    /**
     * Uses the handler's sendCall form that takes type parameters, forwarding both the raw class
     * and its arguments.
     */
    public <T> T invokeMethod(
            final CallHandlerInterface.ContextType contextType,
            final String authorizationToken,
            final String methodName,
            final CallHandlerInterface.CallType callType,
            final Class<T> returnTypeRaw,
            final Type[] returnTypeParameters,
            final Pair<String, Object>... params
    ) throws AsteriaClientException {
        return _callHandler
                .sendCall(
                        contextType,
                        authorizationToken,
                        methodName,
                        callType,
                        returnTypeRaw,
                        returnTypeParameters,
                        params);
    }
}
