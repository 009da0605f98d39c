/*
 * Tests a stored connection on request and returns the outcome as a response map. test() checks
 * the type, name and owner-type parameters, resolves the acting user (the login user, or another
 * user given by userName), picks the system manager or that user's manager, looks up the entry and
 * then the connection, and runs the test form that fits the connection kind. The connection is
 * released whatever the test does, and a ConnectionException is reported as a test result rather
 * than as an error status. convertTestResult then flattens the result into string entries for the
 * success response.
 */
package com.pelvonia.asteria.flowservice.rest.controller;

import com.pelvonia.asteria.connection.Connection;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.HTTPConnection;
import com.pelvonia.asteria.connection.NullConnection;
import com.pelvonia.asteria.connection.TestResult;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;
import com.pelvonia.asteria.flowservice.rest.response.SuccessResponse;
import com.pelvonia.asteria.flowservice.rest.servlet.ContentsContext;
import com.pelvonia.asteria.flowservice.rest.servlet.RestException;
import com.pelvonia.asteria.generic.pki.store.HomeUserStore;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.mc.webapi.connection.ConnectionConverterManager;
import com.pelvonia.asteria.mc.webapi.util.logic.ConnectionUtil;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.StringUtil;

/**
 * Asteria Connection 관련 API.
 */
public class ConnectionController extends FlowServiceControllerBase {
    private static final String CONTROLLER_NAME = "connection";

    private static final String OWNER_TYPE_USER = "user";
    private static final String OWNER_TYPE_SYSTEM = "system";

    private static final String PARAMETER_TYPE = "type";
    private static final String PARAMTER_NAME = "name";
    private static final String PARAMETER_OWNER_TYPE = "ownerType";
    private static final String PARAMETER_USER_NAME = "userName";

    private static final String KEY_STACK_TRACE = "stackTrace";
    private static final String KEY_ERROR_MESSAGE = "errorMessage";
    private static final String COMMA = " : ";
    private static final String AT = " at ";
    private static final String ENTER = "\n";

    private static final String ERROR_MESSAGE_CONNECTION_INITIALIZE = "An error occured while initializing the connection.";

    static {
        // The value is a bit mask: FlowServiceControllerBase.isSupportedMethod allows "test" only
        // when it ANDed with Const.getMethodType of the request's HTTP method is nonzero.
        addSupportedMethod(CONTROLLER_NAME, "test", 1);
    }

    /**
     * Connection 설정값을 이용하여 테스트.
     * 
     * @throws RestException
     *             REST 예외
     */
    @SuppressWarnings("boxing")
    public void test() throws RestException {
        ContentsContext context = getContext();

        String type = getRequiredParameter(context, PARAMETER_TYPE);
        String connectionName = getRequiredParameter(context, PARAMTER_NAME);
        String ownerType = getRequiredParameter(context, PARAMETER_OWNER_TYPE);
        String userName = context.getParameter(PARAMETER_USER_NAME);

        // The converter manager signals its own failures with the other package's RestException,
        // so that is turned into a server error here, while an unsupported type is a bad request.
        try {
            if (!ConnectionConverterManager.getInstance().isSupportedType(type)) {
                throw new RestException(Const.ErrorType.ERROR_BAD_REQUEST, "Wrong connection type.");
            }
        } catch (com.pelvonia.asteria.mc.webapi.servlet.RestException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, ERROR_MESSAGE_CONNECTION_INITIALIZE);
        }

        User loginUser = getUser();
        User user = loginUser;
        // A null or empty userName keeps the login user; otherwise a leading slash is added when
        // missing, so "ops" is looked up as "/ops" on behalf of the login user, and any AAC
        // failure is a bad request.
        if (!StringUtil.isEmpty(userName)) {
            if (!userName.startsWith("/")) {
                userName = "/" + userName;
            }

            try {
                user = FlowEngine.getAACClient().getUser(loginUser, userName);
            } catch (AACException e) {
                throw new RestException(Const.ErrorType.ERROR_BAD_REQUEST, "Error occurred when getting the user.");
            }
        }

        ConnectionManager connectionManager = null;
        // ownerType must equal "system" or "user" exactly; the system manager ignores the resolved
        // user, while the user manager belongs to it.
        if (ownerType.equals(OWNER_TYPE_SYSTEM)) {
            connectionManager = getGeneralConnectionManager().getSystemConnectionManager();
        } else if (ownerType.equals(OWNER_TYPE_USER)) {
            try {
                connectionManager = getGeneralConnectionManager().getConnectionManager(user);
            } catch (ResourceNotFoundException e) {
                throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
            }
        } else {
            throw new RestException(Const.ErrorType.ERROR_BAD_REQUEST, "Wrong owner type.");
        }

        // Looking up the entry first turns a missing connection into a not-found error before any
        // connection is obtained.
        ConnectionEntry entry = null;
        try {
            entry = connectionManager.getEntry(ConnectionUtil.getConnectionType(type), connectionName);
        } catch (com.pelvonia.asteria.mc.webapi.servlet.RestException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, ERROR_MESSAGE_CONNECTION_INITIALIZE);
        }

        if (entry == null) {
            throw new RestException(Const.ErrorType.ERROR_NOT_FOUND, "Connection not found.");
        }
        TestResult testResult = null;

        try {
            Connection connection = connectionManager.getConnection(ConnectionUtil.getConnectionType(type), connectionName);
            try {
                // A NullConnection is not tested; its result wraps a server error. An
                // HTTPConnection is tested against a HomeUserStore initialised for the resolved
                // user, a connection whose test parameter is LOGIN_USER gets that user, and any
                // other runs with no arguments.
                if (connection instanceof NullConnection) {
                    testResult = new TestResult(new RestException(Const.ErrorType.SERVER_ERROR, "Connection library not found."));
                } else if (connection instanceof HTTPConnection) {
                    HomeUserStore userStore = new HomeUserStore();
                    userStore.init(user);
                    testResult = connection.test(userStore);
                } else if (connection.getTestParameter() == Connection.TestParameter.LOGIN_USER) {
                    testResult = connection.test(user);
                } else {
                    testResult = connection.test();
                }
            } finally {
                // Runs even when a test throws, so each connection obtained here is released.
                connection.release();
            }
        } catch (ConnectionException e) {
            // A ConnectionException from getting or testing the connection reaches the client in
            // the response body, not as an error status.
            testResult = new TestResult(e);
        } catch (com.pelvonia.asteria.mc.webapi.servlet.RestException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, ERROR_MESSAGE_CONNECTION_INITIALIZE);
        }

        ResponseMap data = convertTestResult(testResult);
        context.setContents(new SuccessResponse(data));
    }

    /**
     * TestResult 결과를 Map 변환.
     * 
     * @param testResult
     *            TestResult 객체
     * @return Map 객체
     */
    private ResponseMap convertTestResult(TestResult testResult) {
        ResponseMap result = new ResponseMap();

        // A successful result becomes one string entry per parameter, keyed by the parameter key.
        if (testResult.isSucceed()) {
            for (int i = 0, paramCount = testResult.getParamCount(); i < paramCount; i++) {
                result.putString(testResult.getParamKey(i), testResult.getParamValue(i));
            }
        } else {
            Exception exception = testResult.getException();
            if (exception != null) {
                result.putString(KEY_ERROR_MESSAGE, exception.getMessage());
                // Frames are joined by a newline and " at ", then the separator after the last
                // frame is cut; frames A and B give "A\n at B\n at ", and dropping 5 characters
                // leaves "A\n at B".
                StringBuilder stackTrace = new StringBuilder();
                for (StackTraceElement element : exception.getStackTrace()) {
                    stackTrace.append(element.toString());
                    stackTrace.append(ENTER);
                    stackTrace.append(AT);
                }
                stackTrace.setLength(stackTrace.length() - ENTER.length() - AT.length());
                result.putString(KEY_STACK_TRACE, stackTrace.toString());
            } else {
                // Without an exception the parameters form the error message, one "key : value"
                // line each, and stackTrace is set empty so both failure forms carry the same
                // keys.
                StringBuilder message = new StringBuilder();
                for (int i = 0, paramCount = testResult.getParamCount(); i < paramCount; i++) {
                    message.append(testResult.getParamKey(i));
                    message.append(COMMA);
                    message.append(testResult.getParamValue(i));
                    message.append(ENTER);
                }
                result.putString(KEY_ERROR_MESSAGE, message.toString());
                result.putString(KEY_STACK_TRACE, "");
            }
        }

        return result;
    }

}
