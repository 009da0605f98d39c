package com.elrorio.inet.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * A socket to a target host opened through a proxy server.
 */
public interface Proxy {

    /**
     * Connects to the proxy and has it open the tunnel to host:port. A null factory uses plain
     * sockets; timeout is in milliseconds, 0 meaning none.
     */
    void connect(SocketFactory factory, String host, int port, long timeout) throws Exception;

    Socket getSocket();

    InputStream getInputStream();

    OutputStream getOutputStream();

    void close();
}
