/*
 * Handles the auth controller's login and logout actions through the key authenticator that the
 * REST handler returns for index 1. login normalises the user name, authenticates it and returns
 * the issued session id. logout removes a session by id, and missing sessions can optionally be
 * tolerated. Failures are raised as RestException carrying an error type.
 */
package com.pelvonia.asteria.flowservice.rest.controller;

import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;
import com.pelvonia.asteria.flowservice.rest.response.SuccessResponse;
import com.pelvonia.asteria.flowservice.rest.servlet.ContentsContext;
import com.pelvonia.asteria.flowservice.rest.servlet.Key;
import com.pelvonia.asteria.flowservice.rest.servlet.KeyAuthenticator;
import com.pelvonia.asteria.flowservice.rest.servlet.RestException;

public class AuthController extends FlowServiceControllerBase {
	private static final String CONTROLLER_NAME = "auth";

	static {
		addSupportedMethod(CONTROLLER_NAME, "login", 2);
		addSupportedMethod(CONTROLLER_NAME, "logout", 2);
	}

	@Override
	public boolean supportedAuthentication() {
		return false;
	}

	public void login() throws RestException {
		ContentsContext ctx = getContext();

		String user = getRequiredParameter(ctx, "user");
		String pass = ctx.getParameter("password");
		int timeout = ctx.getIntParameter("lifetime");

		// User names are made absolute, so "admin" becomes "/admin", while "/admin" is left as it
		// is.
		if (!user.startsWith("/")) {
			user = "/" + user;
		}
		// A missing password is sent to the authenticator as an empty string rather than null.
		if (pass == null) {
			pass = "";
		}

		// A null key means the credentials were rejected, and that is reported as a forbidden
		// error.
		Key key = getKeyAuthenticator(ctx).login(ctx, user, pass, timeout);
		if (key == null) {
			throw new RestException(Const.ErrorType.ERROR_FORBIDDEN, "Unauthorized.");
		}

		ResponseMap data = new ResponseMap();
		data.putString("sessionId", key.first());

		ctx.setContents(new SuccessResponse(data));
	}

	public void logout() throws RestException {
		ContentsContext ctx = getContext();

		String sessionId = getRequiredParameter(ctx, "sessionId");
		boolean ignoreNotFound = ctx.getBooleanParameter("ignoreNotFound", false);

		boolean ret = getKeyAuthenticator(ctx).removeEntry(sessionId);
		// A false result from removeEntry means no such session. It is an error unless
		// ignoreNotFound is true, and in that case the id is echoed back as if it had been
		// removed.
		if (!ret && !ignoreNotFound) {
			throw new RestException(Const.ErrorType.ERROR_NOT_FOUND, "Session Not Found.");
		}

		ResponseMap data = new ResponseMap();
		data.putString("sessionId", sessionId);

		ctx.setContents(new SuccessResponse(data));
	}

	public KeyAuthenticator getKeyAuthenticator(ContentsContext ctx) {
		return ctx.getRestHandler().getKeyAuthenticator(1);
	}
}
