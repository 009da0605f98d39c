package com.pelvonia.asteria.asftp.ftpserver.server.ftp;

import com.pelvonia.asteria.asftp.ftpserver.server.ftp.usermanager.UserManager;

/**
 * Settings a user manager needs to log users in.
 */
public interface FtpUserConfig {

    UserManager getUserManager();

    /**
     * Physical home directory of anonymous users.
     */
    String getAnonymousHome();

    /**
     * Group that user names without a group are looked up in.
     */
    String getDefaultGroup();

    /**
     * Directory under each home that becomes the user's root; empty for the home itself.
     */
    String getVirtualRootDirectoryName();
}
