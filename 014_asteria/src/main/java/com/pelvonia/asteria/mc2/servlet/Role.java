package com.pelvonia.asteria.mc2.servlet;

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

    /**
     * userName must be non-empty, because charAt(0) is read first. roles must be non-null.
     */
    public Role(String[] roles, String userName) {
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
}
