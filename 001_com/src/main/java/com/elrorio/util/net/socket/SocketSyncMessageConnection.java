/*
 * Synchronous counterpart of the asynchronous socket message connection. It exposes the raw socket
 * and TLS protect and unprotect by delegating to the SocketRawConnection beneath the message
 * codec.
 */
package com.elrorio.util.net.socket;

import com.elrorio.util.io.DataCodec;
import com.elrorio.util.net.connection.SyncMessageConnectionSyncRawBase;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SocketSyncMessageConnection<M>
extends SyncMessageConnectionSyncRawBase<M>
implements SocketConnection {
    public SocketSyncMessageConnection(SocketRawConnection base, DataCodec<M> messageCodec) {
        super(base, messageCodec);
    }

    /**
     * The casts here expect base() to return the SocketRawConnection passed to the constructor.
     */
    public Socket socket() {
        return ((SocketRawConnection)base()).socket();
    }

    public SSLSocket protect(SSLSocketFactory factory, boolean shutdownSsl) throws IOException {
        return ((SocketRawConnection)base()).protect(factory, shutdownSsl);
    }

    public void unprotect() throws IOException {
        ((SocketRawConnection)base()).unprotect();
    }

}
