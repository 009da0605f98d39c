package com.pelvonia.asteria.asftp.ftpserver.server.ftp.usermanager;

import com.pelvonia.asteria.asftp.ftpserver.server.ftp.FtpUser;
import com.pelvonia.asteria.asftp.ftpserver.server.ftp.FtpUserConfig;

/**
 * Checks logins. A subclass authenticates and fills the FtpUser (home directory, permissions).
 */
public abstract class UserManager {

    private FtpUserConfig mConfig;

    public UserManager(FtpUserConfig cfg) {
        mConfig = cfg;
    }

    public FtpUserConfig getConfig() {
        return mConfig;
    }

    /**
     * Returns true when the login is accepted; the user is then set up for the session.
     */
    public abstract boolean authenticate(String login, String password, FtpUser user);

    /**
     * Full user name "/group/user". A login with a '/' names its group itself ("/" is added in
     * front when missing); any other login is placed in the default group, or the root group
     * when none is set.
     */
    public String getCanonicalUserName(String login) {
        if (login == null) {
            return null;
        }
        if (login.indexOf('/') >= 0) {
            return login.charAt(0) == '/' ? login : "/" + login;
        }
        String group = mConfig == null ? null : mConfig.getDefaultGroup();
        if (group == null || group.length() == 0 || group.equals("/")) {
            return "/" + login;
        }
        if (group.charAt(0) != '/') {
            group = "/" + group;
        }
        if (group.endsWith("/")) {
            group = group.substring(0, group.length() - 1);
        }
        return group + "/" + login;
    }

    public void dispose() {
    }
}
