/*
 * Handles login and logout over REST, and needs no existing session. Login takes a user name and
 * password, makes sure the name starts with "/", and asks the context's REST handler for a
 * session. It answers with the session id, the server name and server id from ServerXconf, and, if
 * asked, the caller's role names. If the server configuration cannot be read, the new session is
 * logged out before the error is thrown. Logout removes a session by id and echoes that id back.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.StringArray;
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.servlet.ContentsContext;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.servlet.SessionObject;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ServerXconf;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;

import org.apache.velocity.exception.ResourceNotFoundException;

public class AuthController extends ControllerBase {

	/**
	 * Constructor
	 */
	public AuthController() {
	}

	@Override
	public boolean requireAuthentication() {
		// Returning false lets both endpoints run without a session, which login needs because the
		// caller has none yet.
		return false;
	}

	/**
	 * login
	 * @throws RestException 
	 */
	@Api(url = "/login", httpMethod = HttpMethod.POST)
	public void login() throws RestException {
        logInfo(1101, true);

		ContentsContext ctx = getContext();

		//-- Get Parameter
		String userName = getParameter("userName", true);
		String password = getParameter("password", true);
		// When the getRole parameter is absent it counts as false, so roles are only added on
		// request.
		boolean isGetRole = getParameterAsBoolean("getRole", Boolean.valueOf(false), false);
		int timeout = getParameterAsInt("timeout");
		
		//-- Create Session
		if (!userName.startsWith("/")) {
			// "admin" becomes "/admin", while "/admin" is left as it is, so there is never a
			// double slash.
			userName = "/" + userName;
		}
		
		SessionObject session = ctx.getRestHandler().login(ctx, userName, password, timeout);
		// A null session means the handler refused the credentials, and the request ends with 3002
		// before any response is built.
		if (session == null) {
			throw new RestException(3002);
		}

		DataMap data = new DataMap();
		data.putString("sessionId", session.getSessionId());

		try {
			ServerXconf serverXconf = new ServerXconf();
			data.putString("serverName", serverXconf.getServerName());
			data.putString("serverId", serverXconf.getServerId());
		} catch (ConfigurationException e) {
			// The session created above is closed here, so a failed login does not leave a live
			// session whose id was never returned.
			ctx.getRestHandler().logout(session.getSessionId());
			try {
				throw new RestException(5001, ServerXconf.getFileName());
			} catch (ResourceNotFoundException e2) {
				throw new RestException(5000, e);
			}
		}

		if (isGetRole) {
			String[] roles = session.getUser().getRolesString();			
			DataArray<String> basicRoleArray = new StringArray();

			for (String role : roles) {
				// Roles that McAccessRole does not know are dropped. If none match, the "role"
				// array is sent empty.
				if(McAccessRole.hasRole(role))
					basicRoleArray.add(McAccessRole.getRoleName(role));
			}
			data.putDataArray("role", basicRoleArray);
		}

		ctx.setResponseContents(new SuccessResponse(data));
		// The session id is a credential, so it is not written to the log
	    logInfo(1102, "********", true);
	}

	/**
	 * logout
	 * @throws RestException 
	 */
	@Api(url = "/logout", httpMethod = HttpMethod.POST)
	public void logout() throws RestException {
        logInfo(1103, true);
		ContentsContext ctx = getContext();

		//-- Get Parameter
		String sessionId = getParameter("sessionId", true);
		
		//-- Remove Session
		boolean ret = ctx.getRestHandler().logout(sessionId);
		// False means no session had this id, so the error 4003 names the sessionId parameter.
		if (ret) {
			DataMap data = new DataMap();
			data.putString("sessionId", sessionId);
			ctx.setResponseContents(new SuccessResponse(data));
            logInfo(1104, true);
		} else {
			throw new RestException(4003, "sessionId");
		}
	}

}
