package com.pelvonia.asteria.asftp.ftpserver.server.ftp;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open FTP connections: limits their number, closes idle ones on a timer and closes
 * them all on dispose.
 */
public class ConnectionService {

    private final FtpConfig mConfig;
    private final List<FtpConnection> mConList = new ArrayList<FtpConnection>();
    private Thread mTimerThread;
    private volatile boolean mbStopRequest = false;

    /**
     * The configuration may still be incomplete here; it is first read when a connection comes
     * in or the timer runs.
     */
    public ConnectionService(FtpConfig cfg) {
        mConfig = cfg;
        mTimerThread = new Thread("FtpConnectionTimer") {
            @Override
            public void run() {
                timerTask();
            }
        };
        mTimerThread.setDaemon(true);
        mTimerThread.start();
    }

    /**
     * Registers a new connection. False when the maximum number of connections is reached.
     */
    public boolean newConnection(FtpConnection con) {
        synchronized (mConList) {
            if (mbStopRequest) {
                return false;
            }
            int max = mConfig.getMaxConnections();
            if (max > 0 && mConList.size() >= max) {
                return false;
            }
            mConList.add(con);
        }
        FtpStatistics stat = mConfig.getStatistics();
        if (stat != null) {
            stat.setOpenConnection();
        }
        return true;
    }

    /**
     * Checks that the user may log in: anonymous logins must be allowed and below their maximum.
     */
    public boolean login(FtpUser user) {
        if (user.getIsAnonymous()) {
            if (!mConfig.isAnonymousLoginAllowed()) {
                return false;
            }
            int max = mConfig.getMaxAnonymousLogins();
            FtpStatistics stat = mConfig.getStatistics();
            if (max > 0 && stat != null && stat.getAnonymousLoginCount() >= max) {
                return false;
            }
        }
        FtpStatistics stat = mConfig.getStatistics();
        if (stat != null) {
            stat.setLogin(user.getIsAnonymous());
        }
        return true;
    }

    public void logout(FtpUser user) {
        FtpStatistics stat = mConfig.getStatistics();
        if (stat != null) {
            stat.setLogout(user.getIsAnonymous());
        }
    }

    /**
     * Removes a connection that has ended.
     */
    public void closeConnection(FtpConnection con) {
        boolean removed;
        synchronized (mConList) {
            removed = mConList.remove(con);
        }
        if (removed) {
            FtpStatistics stat = mConfig.getStatistics();
            if (stat != null) {
                stat.setCloseConnection();
            }
        }
    }

    public List<FtpConnection> getAllConnections() {
        synchronized (mConList) {
            return new ArrayList<FtpConnection>(mConList);
        }
    }

    public int getConnectionCount() {
        synchronized (mConList) {
            return mConList.size();
        }
    }

    private void timerTask() {
        while (!mbStopRequest) {
            int interval = mConfig.getSchedulerInterval();
            try {
                Thread.sleep((interval > 0 ? interval : 60) * 1000L);
            } catch (InterruptedException ex) {
                return;
            }
            long now = System.currentTimeMillis();
            for (FtpConnection con : getAllConnections()) {
                FtpUser user = con.getUser();
                if (user != null && user.isTimeOut(now)) {
                    mConfig.getLogger().info("Closing idle connection of user " + user.getName());
                    con.stop();
                }
            }
        }
    }

    /**
     * Stops the timer and closes every connection.
     */
    public void dispose() {
        mbStopRequest = true;
        if (mTimerThread != null) {
            mTimerThread.interrupt();
            mTimerThread = null;
        }
        for (FtpConnection con : getAllConnections()) {
            con.stop();
        }
        synchronized (mConList) {
            mConList.clear();
        }
    }
}
