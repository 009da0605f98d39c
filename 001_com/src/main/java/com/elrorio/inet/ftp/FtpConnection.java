/*
 * Declares how an FTP session opens, reads, writes and closes one socket. An outgoing link is
 * opened with openOutgoing, either directly or through a proxy given by host, port, credentials
 * and type. An incoming link needs prepareIncoming to set up the listening ServerSocket before
 * openIncoming is called. Once a link is open, its streams carry the traffic until close.
 */
package com.elrorio.inet.ftp;

import com.elrorio.inet.util.ServerSocketUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A control or data connection of an FTP session: outgoing (to the server, possibly through a
 * proxy) or incoming (the server connects to a prepared local port, active mode).
 */
public interface FtpConnection {

    void prepareIncoming(ServerSocketUtil.PortRange range, int timeout) throws FtpException;

    ServerSocket getServerSocket();

    Socket getSocket();

    void openIncoming(int timeout, int linger, boolean keepAlive) throws FtpException;

    void openIncoming(int timeout, int linger) throws FtpException;

    void openOutgoing(String host, int port, int timeout, int linger, boolean keepAlive) throws FtpException;

    void openOutgoing(String host, int port, int timeout, int linger) throws FtpException;

    /**
     * The argument order differs from the five-argument overload: here keepAlive comes before
     * linger, so swapped int and boolean positions will not compile rather than silently mixing.
     */
    void openOutgoing(String host, int port, int timeout, boolean keepAlive, int linger, String proxyHost, int proxyPort, String proxyUserId, String proxyPassword, String proxyType) throws FtpException;

    void openOutgoing(String host, int port, int timeout, int linger, String proxyHost, int proxyPort, String proxyUserId, String proxyPassword, String proxyType) throws FtpException;

    void close();

    boolean isOpen();

    InputStream getInputStream() throws FtpException;

    OutputStream getOutputStream() throws FtpException;

    String getHost();

    void setCompression(boolean compression);

    void setSendBufferSize(int sendBufferSize);

    void setReceiveBufferSize(int receiveBufferSize);
}
