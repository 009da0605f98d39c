package com.pelvonia.asteria.asftp.ftpserver.server.ftp;

import com.pelvonia.asteria.asftp.ftpserver.io.Logger;

import java.net.InetAddress;

/**
 * One FTP user session: the login data set by the user manager, the virtual directory the user
 * works in, and the session times the connection service checks for idle timeouts.
 */
public class FtpUser {

    public static final String ANONYMOUS = "anonymous";

    private String mstUserName = null;
    private String mstPassword = null;
    private String mstEncodedPassword = null;
    private String mstHomeDirectory = null;
    private String mstNotificationURL = null;
    private InetAddress mClientAddress = null;
    private long mlLoginTime = 0L;
    private long mlLastAccessTime = System.currentTimeMillis();
    private int miMaxIdleTime = 0;
    private boolean mbLoggedIn = false;
    private Logger mLogger = null;
    private final VirtualDirectory mVirtualDirectory = new VirtualDirectory();

    public FtpUser() {
    }

    public String getName() {
        return mstUserName;
    }

    public void setName(String name) {
        mstUserName = name;
    }

    public String getPassword() {
        return mstPassword;
    }

    public void setPassword(String password) {
        mstPassword = password;
    }

    /**
     * The password as held by the account store, used when the server acts for the user.
     */
    public String getEncodedPassword() {
        return mstEncodedPassword;
    }

    public void setEncodedPassword(String password) {
        mstEncodedPassword = password;
    }

    public String getHomeDirectory() {
        return mstHomeDirectory;
    }

    public void setHomeDirectory(String home) {
        mstHomeDirectory = home;
    }

    /**
     * "anonymous" in any letter case.
     */
    public boolean getIsAnonymous() {
        return ANONYMOUS.equalsIgnoreCase(mstUserName);
    }

    public String getNotificationURL() {
        return mstNotificationURL;
    }

    public void setNotificationURL(String url) {
        mstNotificationURL = url;
    }

    public VirtualDirectory getVirtualDirectory() {
        return mVirtualDirectory;
    }

    public InetAddress getClientAddress() {
        return mClientAddress;
    }

    public void setClientAddress(InetAddress addr) {
        mClientAddress = addr;
    }

    public boolean isLoggedIn() {
        return mbLoggedIn;
    }

    /**
     * Marks the login and starts the session clock.
     */
    public void login() {
        mbLoggedIn = true;
        mlLoginTime = System.currentTimeMillis();
        mlLastAccessTime = mlLoginTime;
    }

    public void logout() {
        mbLoggedIn = false;
    }

    public long getLoginTime() {
        return mlLoginTime;
    }

    public long getLastAccessTime() {
        return mlLastAccessTime;
    }

    /**
     * Records activity, so the idle time starts again.
     */
    public void hitUser() {
        mlLastAccessTime = System.currentTimeMillis();
    }

    /**
     * Seconds; 0 or less for no limit.
     */
    public int getMaxIdleTime() {
        return miMaxIdleTime;
    }

    public void setMaxIdleTime(int seconds) {
        miMaxIdleTime = seconds;
    }

    /**
     * True when the user has been idle longer than the maximum idle time at the given time.
     */
    public boolean isTimeOut(long currentTime) {
        return miMaxIdleTime > 0 && (currentTime - mlLastAccessTime) / 1000 >= miMaxIdleTime;
    }

    public void setLogger(Logger logger) {
        mLogger = logger;
    }

    /**
     * Writes an information line about this user's session to the server log.
     */
    public void info(String message) {
        if (mLogger != null) {
            mLogger.info(message);
        }
    }

    @Override
    public String toString() {
        return mstUserName;
    }
}
