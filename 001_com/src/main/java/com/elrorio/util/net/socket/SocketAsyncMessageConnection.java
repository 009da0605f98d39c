/*
 * Adds the socket operations of SocketConnection to an asynchronous message connection. Each one
 * is delegated to the underlying SocketRawConnection, so TLS can be layered on or removed beneath
 * the message codec.
 */
package com.elrorio.util.net.socket;

import com.elrorio.util.io.DataCodec;
import com.elrorio.util.net.connection.AsyncMessageConnectionSyncRawBase;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SocketAsyncMessageConnection<M>
extends AsyncMessageConnectionSyncRawBase<M>
implements SocketConnection {
    public SocketAsyncMessageConnection(SocketRawConnection base, DataCodec<M> messageCodec, ExecutorService executorService) {
        super(base, messageCodec, executorService);
    }

    /**
     * The casts here expect base() to return the SocketRawConnection given to the constructor.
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
