/*
 * Serves the login, logout and login-check endpoints of the web API. Login reads the credentials,
 * opens a session through the context's rest handler and builds a DataMap with the session id and
 * server identity. It can also add a license-expiry warning and an encoded role list, then sets a
 * SuccessResponse. When reading configuration fails after the session exists, that session is
 * logged out before the error is thrown.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.license.LicenseInfo;
import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.StringArray;
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.servlet.ContentsContext;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.servlet.SessionObject;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.mc.webapi.user.McUser;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.MCMenuRoleJson;
import com.pelvonia.asteria.mc.webapi.util.configuration.ServerXconf;
import com.pelvonia.asteria.mc2.servlet.McSession;
import com.pelvonia.asteria.mc2.servlet.Role;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;

import java.time.LocalDate;
import java.util.List;

import org.apache.velocity.exception.ResourceNotFoundException;

public class AuthController extends ControllerBase {

	/**
	 * Returns true only for the "/isLogin" URL, so login and logout run without authentication
	 * while isLogin, which just returns an empty success map, works as a check that the caller is
	 * logged in.
	 */
	@Override
	public boolean requireAuthentication() {
		return (getContext().getApiUrl().equals("/isLogin"));	
	}
	
	@Api(url = "/login", httpMethod = HttpMethod.POST)
	public void login() throws RestException {
		logInfo(1101, true);
		ContentsContext ctx = getContext();
		
		String userName = getParameter("userName", true);
		String password = getParameter("password", true);
		boolean isGetRole = getParameterAsBoolean("getRole", false, false);
		boolean checkLicenseNearExpiration = getParameterAsBoolean("checkLicenseNearExpiration", false, false);

		int timeout = getParameterAsInt("timeout");
		
		// Normalizes the account name to begin with a slash, e.g. "admin" becomes "/admin"; this
		// normalized name is also what the role is registered under later.
		if(!userName.startsWith("/")){
			userName = "/" + userName;
		}

		SessionObject session = ctx.getRestHandler().login(ctx, userName, password, timeout);
		// A null session means the handler rejected the credentials, reported as error 3002.
		if (session == null) {
			throw new RestException(3002);
		}
		String sessionId = session.getSessionId();
		DataMap data = new DataMap();
		data.putString("sessionId", sessionId);
		
		try {
			ServerXconf serverXconf = new ServerXconf();
			data.putString("serverName", serverXconf.getServerName());
			data.putString("serverId", serverXconf.getServerId());
		} catch (ConfigurationException e) {
			// Logging out here keeps a session from staying open when the response cannot be
			// completed; 5001 names the configuration file, and 5000 wrapping the original cause
			// is used only if building that exception throws ResourceNotFoundException.
			ctx.getRestHandler().logout(sessionId);
			try {
				throw new RestException(5001, ServerXconf.getFileName());
			} catch (ResourceNotFoundException e1) {
				throw new RestException(5000, e);
			}
		}
		
		if (checkLicenseNearExpiration) {
			LicenseInfo licenseInfo = new LicenseInfo();
			licenseInfo.loadLicenseInfo();
			if (licenseInfo.isLicenseNearExpiration()) {
				data.putBoolean("isLicenseNearExpiration", true);
				LocalDate expiryLocalDate = licenseInfo.getExpirationLocalDate();
				data.putString("licenseExpirationDateYear", String.valueOf(expiryLocalDate.getYear()));
				// Month and day are zero-padded while the year is not, e.g. 5 March gives "03" and
				// "05".
				data.putString("licenseExpirationDateMonth", String.format("%02d", expiryLocalDate.getMonthValue()));
				data.putString("licenseExpirationDateDay", String.format("%02d", expiryLocalDate.getDayOfMonth()));
				logWarn(4018, expiryLocalDate.getYear(), expiryLocalDate.getMonthValue(), expiryLocalDate.getDayOfMonth());
			}
		}

		if (isGetRole) {
			McUser user = session.getUser();
			String[] roles = user.getRolesString();

			DataArray<String> basicRoleArray = new StringArray();
			String roleName = null;
			// roleName keeps the name of the last matching basic role and stays null when none
			// matches; that value then selects the menu role set below.
			for (String role : roles) {
				if (McAccessRole.hasRole(role)) {
					roleName = McAccessRole.getRoleName(role);
					basicRoleArray.add(roleName);
				}
			}

			// メニュー権限定義から有効性（enable）・参照（view）の権限を取得
			String customRoleId = null;
			if (user.existAttribute("asteria.user.custom.role")){
				customRoleId = (String)user.getAttribute("asteria.user.custom.role");
			}
			try {
				MCMenuRoleJson mcRoleJson = new MCMenuRoleJson();
				List<String> enableRoles = mcRoleJson.getMCRole(roleName, "enable");
				// For an override role, entries returned with the extra true flag are removed from
				// the base list first (List.remove drops one occurrence each), then the custom
				// entries are appended; otherwise the custom entries are simply appended, so
				// duplicates can appear.
				if (customRoleId != null) {
					if(mcRoleJson.isOverrideRole(customRoleId)) {
						List<String> customDecreareRoles = mcRoleJson.getMCRoleById(customRoleId, "enable", true);
						customDecreareRoles.forEach((role) -> enableRoles.remove(role));
						List<String> customEnableRoles = mcRoleJson.getMCRoleById(customRoleId, "enable");
						customEnableRoles.forEach((role)-> enableRoles.add(role));
					}else {
						List<String> customRoles = mcRoleJson.getMCRoleById(customRoleId, "enable");
						enableRoles.addAll(customRoles);
					}
				}

				// The encoded entry is added only for a non-empty list, so rolesToString never
				// receives an empty one here.
				if (enableRoles.size() != 0){
					String enableRoleString = rolesToString(enableRoles, "mcRoleEnable");
					basicRoleArray.add(enableRoleString);
				}

				List<String> viewRoles = mcRoleJson.getMCRole(roleName, "view");
				// Same removal-then-append merge as for the enable roles, applied to the view
				// permissions.
				if (customRoleId != null) {
					if(mcRoleJson.isOverrideRole(customRoleId)) {
						List<String> customDecreareRoles = mcRoleJson.getMCRoleById(customRoleId, "view", true);
						customDecreareRoles.forEach((role) -> viewRoles.remove(role));
						List<String> customEnableRoles = mcRoleJson.getMCRoleById(customRoleId, "view");
						customEnableRoles.forEach((role)-> viewRoles.add(role));
					}else {
						List<String> customRoles = mcRoleJson.getMCRoleById(customRoleId, "view");
						viewRoles.addAll(customRoles);
					}
				}

				if (viewRoles.size() != 0){
					String viewRoleString = rolesToString(viewRoles, "mcRoleView");
					basicRoleArray.add(viewRoleString);
				}
			} catch (ConfigurationException e) {
				ctx.getRestHandler().logout(sessionId);
				try {
					throw new RestException(5001, MCMenuRoleJson.getFileName());
				} catch (ResourceNotFoundException e1) {
					throw new RestException(5000, e);
				}
			}
			
			data.putDataArray("role", basicRoleArray);
			// ロールをセッションに登録
			McSession.putRole(Role.valueOf(basicRoleArray, userName));
		}

		ctx.setResponseContents(new SuccessResponse(data));
		logInfo(1102, sessionId, true);
	}
	
	/**
	 * Joins the prefix and values with hyphens and cuts the trailing one, e.g. ["a","b"] with
	 * "mcRoleView" gives "mcRoleView-a-b".
	 */
	private String rolesToString(List<String> roles, String prefix) {
		StringBuffer sb = new StringBuffer(prefix).append("-");
		roles.forEach(value -> sb.append(value).append("-"));
	    return sb.toString().substring(0, sb.length() - 1);
	}
	
	
	@Api(url = "/logout", httpMethod = HttpMethod.POST)
	public void logout() throws RestException {
		logInfo(1103, true);
		ContentsContext ctx = getContext();
		
		String sessionId = getParameter("sessionId", true);
		boolean ret = ctx.getRestHandler().logout(sessionId);
		// The handler returns false when it cannot log the given session out, reported as error
		// 4003 naming the sessionId parameter.
		if(ret) {
			DataMap data = new DataMap();
			data.putString("sessionId", sessionId);
			ctx.setResponseContents(new SuccessResponse(data));
			logInfo(1104, true);
		}
		else {
			throw new RestException(4003, "sessionId");
		}
	}
	
	@Api(url = "/isLogin", httpMethod = HttpMethod.GET)
	public void isLogin() {
		ContentsContext ctx = getContext();
		ctx.setResponseContents(new SuccessResponse(new DataMap()));
	}
}
