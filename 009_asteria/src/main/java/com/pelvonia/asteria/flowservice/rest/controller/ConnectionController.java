/*
 * Serves three REST calls on named connections: testing a connection, building an OAuth
 * authorization URL for it, and finishing the OAuth code exchange. The private getConnection step
 * is shared by test and authorize: it checks the type, resolves the owning user, picks the system
 * or user connection manager, confirms the entry exists and returns a connection the caller must
 * release. The test result is reshaped into a flat string map by convertTestResult. The authorize
 * and callback calls go in that order: authorize registers a state with OauthStateManager and
 * callback looks it up to recover the entry and redirect URL.
 */
package com.pelvonia.asteria.flowservice.rest.controller;

import com.pelvonia.asteria.connection.Connection;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.HTTPConnection;
import com.pelvonia.asteria.connection.NullConnection;
import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.connection.TestResult;
import com.pelvonia.asteria.connection.oauth.cdata.CDataOAuthUtil;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;
import com.pelvonia.asteria.flowservice.rest.response.SuccessResponse;
import com.pelvonia.asteria.flowservice.rest.servlet.ContentsContext;
import com.pelvonia.asteria.flowservice.rest.servlet.RestException;
import com.pelvonia.asteria.generic.pki.store.HomeUserStore;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.mc.webapi.connection.ConnectionConverterManager;
import com.pelvonia.asteria.mc.webapi.util.OauthStateManager;
import com.pelvonia.asteria.mc.webapi.util.logic.ConnectionUtil;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.StringUtil;

import java.sql.SQLException;

public class ConnectionController extends FlowServiceControllerBase {
    private static final String CONTROLLER_NAME = "connection";

    private static final String OWNER_TYPE_USER = "user";
    private static final String OWNER_TYPE_SYSTEM = "system";

    // URL parameter
    private static final String PARAMETER_TYPE = "type";
    private static final String PARAMTER_NAME = "name";
    private static final String PARAMETER_OWNER_TYPE = "ownerType";
    private static final String PARAMETER_USER_NAME = "userName";
    private static final String PARAMETER_PROTOCOL = "protocol";
    private static final String PARAMETER_HOSTNAME = "hostname";
    private static final String PARAMETER_PORT = "port";

    // Response data key
    private static final String KEY_STACK_TRACE = "stackTrace";
    private static final String KEY_ERROR_MESSAGE = "errorMessage";

    /**
     * Placed between each parameter key and value when a failed test result has no exception.
     */
    private static final String COMMA = " : ";
    private static final String AT = " at ";
    /**
     * Used with AT to join stack frames; the trailing pair left after the last frame is trimmed
     * off.
     */
    private static final String ENTER = "\n";

    private static final String ERROR_MESSAGE_CONNECTION_INITIALIZE =
            "An error occured while initializing the connection.";

    private static final String OAUTH_REDIRECT_URL = "%s//%s:%d/mc/connection/callback2";

    static {
        addSupportedMethod(CONTROLLER_NAME, "test", 1);
        addSupportedMethod(CONTROLLER_NAME, "authorize", 1);
        addSupportedMethod(CONTROLLER_NAME, "callback", 1);
    }

    /**
     * Every failure becomes this controller's RestException: bad request for unknown type, owner
     * type or user, not found for a missing entry, and server error for the others.
     * ConnectionException from the managers passes through to the caller.
     */
    private Connection getConnection(
            String type,
            String connectionName,
            String ownerType,
            String userName)
            throws RestException, ConnectionException, com.pelvonia.asteria.mc.webapi.servlet.RestException {

        try {
            // The bad-request exception thrown here is this controller's RestException, not the
            // webapi type caught below, so it passes out unchanged.
            if (!ConnectionConverterManager.getInstance().isSupportedType(type)) {
                // Unknown connection type.
                throw new RestException(Const.ErrorType.ERROR_BAD_REQUEST, "Wrong connection type.");
            }
        } catch (com.pelvonia.asteria.mc.webapi.servlet.RestException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, ERROR_MESSAGE_CONNECTION_INITIALIZE);
        }

        User loginUser = getUser();

        User user = loginUser;
        // The user is looked up whenever a name is given, even for the system owner type, where
        // the result is not used but a lookup failure still ends the request. For example, "admin"
        // becomes "/admin" before the lookup.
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
        // Matching is exact and case sensitive; ownerType is a required parameter in both callers,
        // so it is not null here.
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

        ConnectionEntry entry = null;
        try {
            // Checking the entry first makes an unknown name return not found.
            entry = connectionManager.getEntry(ConnectionUtil.getConnectionType(type), connectionName);
        } catch (com.pelvonia.asteria.mc.webapi.servlet.RestException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, ERROR_MESSAGE_CONNECTION_INITIALIZE);
        }

        if (entry == null) {
            throw new RestException(Const.ErrorType.ERROR_NOT_FOUND, "Connection not found.");
        }

        return connectionManager.getConnection(ConnectionUtil.getConnectionType(type), connectionName);
    }

    /**
     * Test connection.
     * @throws RestException on parameter missing.
     */
    public void test() throws RestException {
        ContentsContext context = getContext();

        String type = getRequiredParameter(context, PARAMETER_TYPE);
        String connectionName = getRequiredParameter(context, PARAMTER_NAME);
        String ownerType = getRequiredParameter(context, PARAMETER_OWNER_TYPE);
        String userName = context.getParameter(PARAMETER_USER_NAME);

        User loginUser = getUser();

        User user = loginUser;
        // Unlike getConnection, the user is only looked up for the user owner type; for system
        // connections the test runs as the login user.
        if (OWNER_TYPE_USER.equals(ownerType) && !StringUtil.isEmpty(userName)) {
            String ownerName = userName.startsWith("/") ? userName : "/" + userName;
            try {
                user = FlowEngine.getAACClient().getUser(loginUser, ownerName);
            } catch (AACException e) {
                throw new RestException(Const.ErrorType.ERROR_BAD_REQUEST, "Error occurred when getting the user.");
            }
        }
        TestResult testResult = null;

        try {
            Connection con = getConnection(type, connectionName, ownerType, userName);

            try {
                // A missing library is reported as a failed result rather than thrown, so the
                // client still gets a success response carrying errorMessage and stackTrace.
                if (con instanceof NullConnection) {
                    testResult = new TestResult(new RestException(Const.ErrorType.SERVER_ERROR,
                            "Connection library not found."));
                } else if (con instanceof HTTPConnection) {
                    // HTTP connections are tested with a user store initialised for the resolved
                    // owner, not with the user itself.
                    HomeUserStore userStore = new HomeUserStore();
                    userStore.init(user);

                    testResult = con.test(userStore);
                } else {
                    // Other connection types either take the resolved user or nothing, as the
                    // connection's own test parameter decides.
                    if (con.getTestParameter() == Connection.TestParameter.LOGIN_USER) {
                        testResult = con.test(user);
                    } else {
                        testResult = con.test();
                    }
                }
            } finally {
                // Releasing in finally returns the connection even when its test throws.
                con.release();
            }
        } catch (ConnectionException e) {
            context.getLogger().info("Connection test failed: " + e.getMessage(), e);
            testResult = new TestResult(e);
        } catch (com.pelvonia.asteria.mc.webapi.servlet.RestException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, ERROR_MESSAGE_CONNECTION_INITIALIZE);
        }

        ResponseMap data = convertTestResult(testResult);

        context.setContents(new SuccessResponse(data));
    }

    /**
     * A success copies each result parameter as a key and value. A failure with an exception gives
     * its message and a joined stack trace; a failure without one gives the parameters as text and
     * an empty stack trace, so both keys are always present on failure.
     */
    private ResponseMap convertTestResult(TestResult testResult) {
        ResponseMap result = new ResponseMap();
        if (testResult.isSucceed()) {
            int n = testResult.getParamCount();
            for (int i = 0; i < n; i++) {
                result.putString(testResult.getParamKey(i), testResult.getParamValue(i));
            }
        } else {
            Exception e = testResult.getException();
            if (e != null) {
                result.putString(KEY_ERROR_MESSAGE, e.getMessage());

                StringBuilder stackTrace = new StringBuilder();
                // For frames A and B this builds "A\n at B\n at ", trimmed below to "A\n at B".
                for (StackTraceElement element : e.getStackTrace()) {
                    stackTrace.append(element.toString());
                    stackTrace.append(ENTER);
                    stackTrace.append(AT);
                }

                // An empty stack trace leaves the builder empty, and the check keeps the length
                // from going negative.
                if (stackTrace.length() >= ENTER.length() + AT.length()) {
                    stackTrace.setLength(stackTrace.length() - ENTER.length() - AT.length());
                }

                result.putString(KEY_STACK_TRACE, stackTrace.toString());
            } else {
                // For parameters "host" and "down" the message is "host : down\n"; the last
                // newline is kept.
                StringBuilder message = new StringBuilder();
                int n = testResult.getParamCount();
                for (int i = 0; i < n; i++) {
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

    public void authorize() throws RestException {
        ContentsContext context = getContext();

        String type = getRequiredParameter(context, PARAMETER_TYPE);
        String connectionName = getRequiredParameter(context, PARAMTER_NAME);
        String ownerType = getRequiredParameter(context, PARAMETER_OWNER_TYPE);
        String userName = context.getParameter(PARAMETER_USER_NAME);
        String protocol = getRequiredParameter(context, PARAMETER_PROTOCOL);
        String hostname = getRequiredParameter(context, PARAMETER_HOSTNAME);
        // A port that is not an integer throws NumberFormatException here, before the catch below
        // applies.
        int port = Integer.parseInt(getRequiredParameter(context, PARAMETER_PORT));

        try {
            Connection con = getConnection(type, connectionName, ownerType, userName);

            try {
                String redirectUrl = String.format(OAUTH_REDIRECT_URL, protocol, hostname, port);
                // The named connection must be an RDBConnection for this cast to hold.
                String url = CDataOAuthUtil.getOAuthAuthorizationURL((RDBConnection) con, redirectUrl);

                // The state records the entry and redirect URL so callback can recover them.
                // Appending with "&" expects the authorization URL to already have a query string.
                String state = OauthStateManager.getInstance().createState(con.getEntry(), redirectUrl);
                url += "&state=" + state;

                ResponseMap data = new ResponseMap();
                data.putString("authorizationCodeRequestUrl", url);

                // The response is set before the finally block releases the connection.
                context.setContents(new SuccessResponse(data));
            } finally {
                con.release();
            }

        } catch (com.pelvonia.asteria.mc.webapi.servlet.RestException | ConnectionException
                | SQLException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, ERROR_MESSAGE_CONNECTION_INITIALIZE);
        }
    }

    public void callback() throws RestException {
        ContentsContext context = getContext();

        String code = context.getParameter("code");
        String state = context.getParameter("state");

        // A state that was never created by authorize, or that the manager no longer holds, comes
        // back null and is rejected as a bad request.
        OauthStateManager.OauthInfo info = OauthStateManager.getInstance().consumeState(state);

        if (info == null) {
            throw new RestException(Const.ErrorType.ERROR_BAD_REQUEST, "Invalid state parameter.");
        }

        ConnectionEntry entry = info.entry();

        try {
            // The same redirect URL used in the authorization request is passed on, as the OAuth
            // code exchange expects them to match. The cast mirrors the RDBConnection cast in
            // authorize.
            CDataOAuthUtil.processAccessTokenRequest((RDBConnectionEntry) entry, code, info.redirectUrl());
        } catch (ConnectionException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, ERROR_MESSAGE_CONNECTION_INITIALIZE);
        }

        // Success is signalled with an empty data map; the token result is not returned.
        ResponseMap data = new ResponseMap();

        context.setContents(new SuccessResponse(data));
    }
}
