/*
 * Serves API requests by stripping the context path from the request URI, parsing it into request
 * info, and loading a model class by trying each entry of _packagePrefixes in turn. It then
 * creates the model, prepares it, and reflectively calls the public no-argument method the URI
 * names. Before that call the model may require authentication, and it must accept the HTTP method
 * and the format type. Every failure is written through the receiver, and term is called on the
 * model in finally whenever an instance was created.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.net.http.HttpProcess;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * API 요청을 처리하는 핸들러
 *
 */
public class ApiHandler extends SimpleHandler {

    @Override
    public Receiver createReceiver(Logger logger, HttpProcess hprocess) {
        // The receiver built here writes both error bodies and the final response for this
        // handler.
        return new ApiReceiver(logger, hprocess);
    }

    @Override
    protected void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException {

        try {
            // The charset must be set before any parameter is read. If the encoding is
            // unsupported, the exception is ignored and the container default stays in force.
            request.setCharacterEncoding("utf-8");
        } catch (UnsupportedEncodingException x) {
        }

        String contextPath = request.getContextPath();
        String path = request.getRequestURI();
        // For example, context path "/api" and URI "/api/x" leave "/x".
        path = path.substring(contextPath.length());

        // URI 해석
        RequestInfo info = parseURI(path);
        if (info == null) {
            // No format has been parsed yet, so format type 1 is passed; ApiReceiver writes type 1
            // as XML.
            _receiver.error(response, 1, Const.ErrorType.ERROR_NOT_FOUND, path);
            return;
        }

        String invokeMethodName = info.getInvokeMethodName();

        Class<?> clz = null;
        try {
            for (String pkg : _packagePrefixes) {
                try {
                    // The first prefix whose class loads wins. A ClassNotFoundException only moves
                    // on to the next prefix.
                    clz = Class.forName(new StringBuilder(pkg).append('.').append(info.getClassPath()).toString());
                } catch (ClassNotFoundException e) {
                    clz = null;
                }
                if (clz != null) {
                    break;
                }
            }
        } catch (Throwable e) {
            // Any other throwable during loading aborts with bad request instead of trying the
            // remaining prefixes.
            _logger.error(e.getMessage(), e);
            _receiver.error(response, 1, Const.ErrorType.ERROR_BAD_REQUEST, e.getMessage());
            return;
        }

        if (clz == null) {
            _receiver.error(response, info.format(), Const.ErrorType.ERROR_NOT_FOUND, path);
            return;
        }

        ContentsModel model = null;
        ContentsContext context = createContext(info, request, response);

        try {
            // The method is resolved before the instance is built. A missing method surfaces as
            // NoSuchMethodException and is answered with not found below.
            Method method = clz.getMethod(invokeMethodName);
            // A class that is not a ContentsModel fails this cast and ends in the generic
            // Throwable branch as a server error.
            model = (ContentsModel) clz.getDeclaredConstructor().newInstance();
            model.prepare(context);

            Key key = null;

            // 인증처리
            if (model.supportedAuthentication()) {
                // A null key means authentication failed. When the model does not ask for
                // authentication, key stays null and updateLastAccess does nothing.
                key = authenticate(context, request);
                if (key == null) {
                    _receiver.error(response, info.format(), Const.ErrorType.ERROR_FORBIDDEN, Const.ErrorType.ERROR_FORBIDDEN.message());
                    return;
                }
            }

            // 메소드 사용가능여부확인
            if (!model.supportedMethod(request.getMethod(), info.classPath(), invokeMethodName)) {
                _receiver.error(response, info.format(), Const.ErrorType.ERROR_METHOD, Const.ErrorType.ERROR_METHOD.message());
                return;
            }

            if (!model.supportedFormatType(info.format())) {
                _receiver.error(response, info.format(), Const.ErrorType.ERROR_BAD_REQUEST, "Illegal Format Type. " + Const.getFormatTypeString(info.format()));
                return;
            }

            // Refreshing both before and after the call measures the key's timeout from the end of
            // this request, not from its start.
            updateLastAccess(key);

            method.invoke(model, (Object[]) null);

            updateLastAccess(key);

            // Reached only when the invoked method returns normally; the receiver builds the
            // response from the context the model filled.
            _receiver.response(context);

        } catch (InvocationTargetException e) {
            // Reflection wraps whatever the model method throws. The cause is unwrapped so that a
            // RestException can supply its own error type.
            Throwable cause = e;
            if (e.getCause() != null)
                cause = e.getCause();
            _logger.error(cause.getMessage(), cause);
            if (cause instanceof RestException) {
                _receiver.error(response, info.format(), ((RestException) cause).getErrorType(), cause.getMessage());
            } else {
                _receiver.error(response, info.format(), Const.ErrorType.SERVER_ERROR, cause.getMessage());
            }
        } catch (NoSuchMethodException e) {
            _logger.error(e.getMessage());
            _receiver.error(response, info.format(), Const.ErrorType.ERROR_NOT_FOUND, path);
        } catch (Throwable e) {
            _logger.error(e.getMessage(), e);
            _receiver.error(response, info.format(), Const.ErrorType.SERVER_ERROR, e.getMessage());
        } finally {
            if (model != null) {
                // Runs on every exit once the model exists, including the early forbidden, method
                // and format returns.
                model.term();
            }
        }
    }

    @Override
    protected RequestInfo createRequestInfo(String className, String method, String formatType) {
        // Makes this handler produce ApiRequestInfo objects wherever a RequestInfo is created.
        return new ApiRequestInfo(className, method, formatType);
    }

    /**
     * Accepts null, which is the case when no authentication was done.
     */
    private void updateLastAccess(Key key) {
        if (key != null) {
            key.updateLastAccess();
        }
    }
}
