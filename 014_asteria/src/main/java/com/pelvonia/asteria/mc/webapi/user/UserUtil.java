/*
 * Static role checks on users, plus user-name and context helpers. Administrator takes precedence
 * in the checks: a user with the administrator role is reported as neither developer nor operator.
 * The public checks take McUser and so count its extra roles; the private twins take a bare User
 * and see only that user's own roles.
 */
package com.pelvonia.asteria.mc.webapi.user;

import com.pelvonia.asteria.license.LicenseUtil;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.version.ProductInfo;

import java.util.Objects;

public class UserUtil {
	private UserUtil() {}
	
	public static boolean isAdministrator(McUser user) {
		return user.hasRole(McAccessRole.ADMINISTRATOR.getAacRoleName());
	}
	
	public static boolean isDeveloper(McUser user) {
		return isAdministrator(user) ?
				false : user.hasRole(McAccessRole.DEVELOPER.getAacRoleName());
	}
	
	public static boolean isOperator(McUser user) {
		return isAdministrator(user) ?
				false : user.hasRole(McAccessRole.OPERATOR.getAacRoleName());
	}

	/**
	 * True when the user holds none of the three roles, for example a user with only an unrelated
	 * role.
	 */
	public static boolean isOldMcUser(User user) {
		return !isAdministrator(user) && !isDeveloper(user) && !isOperator(user);
	}

	/**
	 * Adds a leading slash, so "bob" becomes "/bob"; names StringUtil treats as empty, and names
	 * already starting with a slash, are returned unchanged.
	 */
	public static String normalizeUserName(String userName) {
		if (!StringUtil.isEmpty(userName) && userName.charAt(0) != '/') {
			userName = '/' + userName;
		}

		return userName;
	}

	/**
	 * True when the license is above standard, or when the product name equals one specific
	 * edition name.
	 */
	public static boolean shouldSetHttpContext() {
		if (LicenseUtil.hasLicenseAboveStandard()) {
			return true;
		}

		if (Objects.equals(ProductInfo.getName(), "ASTERIA Warp Edge Core")) {
			return true;
		}

		return false;
	}

	private static boolean isAdministrator(User user) {
		return user.hasRole(McAccessRole.ADMINISTRATOR.getAacRoleName());
	}
	
	private static boolean isDeveloper(User user) {
		return isAdministrator(user) ?
				false : user.hasRole(McAccessRole.DEVELOPER.getAacRoleName());
	}

	private static boolean isOperator(User user) {
		return isAdministrator(user) ?
				false : user.hasRole(McAccessRole.OPERATOR.getAacRoleName());
	}


}
