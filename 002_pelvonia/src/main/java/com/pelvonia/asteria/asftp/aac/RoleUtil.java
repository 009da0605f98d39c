/*
 * Tests whether a user, or a plain array of role names, holds the FTP login or write role; the
 * User forms ask the user object, and the array forms compare names.
 */
package com.pelvonia.asteria.asftp.aac;

import com.pelvonia.asteria.security.aac.User;

/**
 * Role checks of the FTP and SFTP services. A role held by the user's group counts too.
 */
public class RoleUtil {

    public static final String LOGIN_ROLE = "asteria.FtpService.login";

    public static final String WRITE_ROLE = "asteria.FtpService.write";

    private RoleUtil() {
    }

    public static boolean hasFtpLoginRole(User user) {
        // A null user holds no role.
        return user != null && user.hasRole(LOGIN_ROLE);
    }

    public static boolean hasFtpWriteRole(User user) {
        return user != null && user.hasRole(WRITE_ROLE);
    }

    public static boolean hasFtpLoginRole(String[] roles) {
        return hasRole(roles, LOGIN_ROLE);
    }

    public static boolean hasFtpWriteRole(String[] roles) {
        return hasRole(roles, WRITE_ROLE);
    }

    /**
     * The match is exact and case-sensitive; a null array or null entries give false, e.g.
     * {"asteria.FtpService.write"} passes only the write check.
     */
    private static boolean hasRole(String[] roles, String role) {
        if (roles != null) {
            for (String r : roles) {
                if (role.equals(r)) {
                    return true;
                }
            }
        }
        return false;
    }
}
