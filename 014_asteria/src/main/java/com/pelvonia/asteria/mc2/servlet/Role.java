package com.pelvonia.asteria.mc2.servlet;

import com.pelvonia.asteria.mc.webapi.DataArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Flags derived once at construction from the user name and role names. They never change
 * afterwards.
 */
public class Role {

    private static final String ADMINISTRATOR = "administrator";
    private static final String DEVELOPER = "developer";
    private static final String OPERATOR = "operator";

    private boolean _isAsu = false;
    private boolean _isAdmin = false;
    private boolean _isDeveloper = false;
    private boolean _isOperator = false;

    /** Role ids whose use is prohibited for this user, from an "mcRoleEnable" entry. */
    private List<String> _pageEnableProhibitedRoles = null;

    /** The user id as given. */
    private String _userName = null;

    /**
     * userName must be non-empty, because charAt(0) is read first. roles must be non-null.
     */
    public Role(String[] roles, String userName) {
        // The name is kept exactly as given, before the slash prefix below is added.
        _userName = userName;
        // Prefixing '/' guarantees lastIndexOf finds a slash, so index is never -1.
        if (userName.charAt(0) != '/') {
            userName = '/' + userName;
        }

        int index = userName.lastIndexOf('/');
        // No slash beyond the leading one counts as asu. Both "bob" and "/bob" give true.
        // "/grp/asu" is asu through the else branch, while "/grp/bob" is not.
        if (index == 0) {
            _isAsu = true;
        } else if (index > 0) {
            String name = userName.substring(index + 1);
            if (name.equals("asu")) {
                _isAsu = true;
            }
        }

        initRole(roles);
    }


    /**
     * Roles match case-sensitively and accumulate. Unknown names are ignored, and an empty array
     * leaves every flag false.
     */
    private void initRole(String[] roles) {
        for (String role : roles) {
            if (role.equals(ADMINISTRATOR)) {
                _isAdmin = true;
            } else if (role.equals(DEVELOPER)) {
                _isDeveloper = true;
            } else if (role.equals(OPERATOR)) {
                _isOperator = true;
            } else if (role.startsWith("mcRoleEnable")) {
                // The prefix, one separator character, then ids joined by '-', so
                // "mcRoleEnable:a-b" gives [a, b].
                _pageEnableProhibitedRoles = Arrays.asList(role.substring("mcRoleEnable".length() + 1).split("-"));
            }
        }
    }


    public boolean isAsu() {
        return _isAsu;
    }

    public boolean isAdmin() {
        return _isAdmin;
    }

    public boolean isDeveloper() {
        return _isDeveloper;
    }

    public boolean isOperator() {
        return _isOperator;
    }

    /**
     * Builds a Role from the role list the management web API returns at login.
     */
    public static Role valueOf(DataArray<String> roles, String userName) {
        List<String> list = new ArrayList<String>();
        for (Object role : roles.getList()) {
            list.add(String.valueOf(role));
        }
        return new Role(list.toArray(new String[0]), userName);
    }

    /**
     * True unless the role is on the user's prohibited list. Without such a list every role is
     * allowed.
     */
    public boolean hasRole(String role) {
        if (_pageEnableProhibitedRoles != null) {
            return !_pageEnableProhibitedRoles.contains(role);
        }
        return true;
    }

    public String getUserName() {
        return _userName;
    }
}
