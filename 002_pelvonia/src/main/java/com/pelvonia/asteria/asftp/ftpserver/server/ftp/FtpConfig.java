package com.pelvonia.asteria.asftp.ftpserver.server.ftp;

import com.pelvonia.asteria.asftp.ftpserver.io.Logger;
import com.pelvonia.asteria.asftp.ftpserver.server.IpRestrictor;
import com.pelvonia.asteria.asftp.ftpserver.util.AsyncMessageQueue;

import java.net.InetAddress;

/**
 * Settings and shared services of the FTP server.
 */
public interface FtpConfig extends FtpUserConfig {

    ConnectionService getConnectionService();

    /**
     * Seconds a connection may stay idle before it is closed; 0 or less for no limit.
     */
    int getDefaultIdleTime();

    IpRestrictor getIpRestrictor();

    Logger getLogger();

    int getMaxAnonymousLogins();

    int getMaxConnections();

    AsyncMessageQueue getMessageQueue();

    /**
     * Seconds between two idle checks of the connection service.
     */
    int getSchedulerInterval();

    InetAddress getSelfAddress();

    /**
     * Address announced in PASV replies; null or empty for the control connection's address.
     */
    String getPassiveAddress();

    InetAddress getServerAddress();

    int getServerPort();

    FtpStatistics getStatistics();

    FtpStatus getStatus();

    String getSystemName();

    int getThreadCount();

    boolean isAnonymousLoginAllowed();

    /**
     * Local port of active data connections; 0 for any.
     */
    int getActiveSourcePort();

    /**
     * Range of passive data ports; 0 for any.
     */
    int getPassiveListenPortHigh();

    int getPassiveListenPortLow();

    void dispose();
}
