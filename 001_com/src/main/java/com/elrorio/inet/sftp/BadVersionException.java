package com.elrorio.inet.sftp;

import com.elrorio.util.SuppressObfuscation;

/**
 * Exception dedicated to signal problem with incompatible versions of
 * SSH File Transfer protocol between client and server.
 */
@SuppressObfuscation
public class BadVersionException extends SftpException {

    /**
     * Local protocol version.
     */
    private final int clientVersion;

    /**
     * Remote protocol version.
     */
    private final int serverVersion;


    /**
     * @param clientVersion protocol version at local side
     * @param serverVersion protocol version at remote side
     */
    public BadVersionException(int clientVersion, int serverVersion) {
        // Builds the message from both numbers, e.g. client 3 and server 6 give "Incompatible
        // protocol versions. Client: 3, server: 6".
        super("Incompatible protocol versions. Client: " + clientVersion + ", server: " + serverVersion);
        this.clientVersion = clientVersion;
        this.serverVersion = serverVersion;
    }


    /**
     * @param message       exception message
     * @param clientVersion protocol version at local side
     * @param serverVersion protocol version at remote side
     */
    public BadVersionException(String message, int clientVersion, int serverVersion) {
        // Uses the caller's message as is, but both versions are still recorded for the getters.
        super(message);
        this.clientVersion = clientVersion;
        this.serverVersion = serverVersion;
    }

    /**
     * @return client version number
     */
    public int getClientVersion() {
        return clientVersion;
    }

    /**
     * @return server version number
     */
    public int getServerVersion() {
        return serverVersion;
    }

}
