package com.pelvonia.asteria.net;

import com.pelvonia.asteria.framework.WorkInfo;

import java.net.Socket;

/**
 * Socket implementation of a work.
 */
public class SocketWorkInfo extends WorkInfo {

/** Connecting socket */
    private Socket _socket;

/** Local port number */
    private int _port;

/**
 * Creates SocketWorkInfo.
 * @param socket Connecting socket
 * @param port Local port number
 */
    public SocketWorkInfo(Socket socket, int port) {
        _socket = socket;
        _port = port;
    }

/**
 * Gets connecting socket.
 * @return Connecting socket
 */
    public Socket getSocket() {
        return _socket;
    }

/**
 * Gets local port number.
 * @return Local port number
 */
    public int getPort() {
        return _port;
    }

/**
 * Tests whether this is secure.
 * @return Secure
 */
    public boolean isSecure() {
        // Plain sockets report false; SSLSocketWorkInfo overrides this to return true.
        return false;
    }

/**
 * Disposes the work.
 */
    @Override
    public void dispose() {
        try {
            // Close errors, including a NullPointerException for a null socket, are swallowed so
            // dispose never throws.
            _socket.close();
        } catch (Exception e) {
            // don't throw exception
        }
    }
}
