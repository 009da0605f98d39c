/*
 * Exposes the raw socket of a connection and lets TLS layers be pushed onto it with protect and
 * popped with unprotect.
 */
package com.elrorio.util.net.socket;

import com.elrorio.util.net.connection.Connection;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public interface SocketConnection
extends Connection {
    Socket socket();

    SSLSocket protect(SSLSocketFactory factory, boolean shutdownSsl) throws IOException;

    void unprotect() throws IOException;
}
