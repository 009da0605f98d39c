package com.pelvonia.asteria.util.inet.sftp;

/**
 * An exception is thrown if the server returned an unsupported protocol version.
 *
 */
public class BadVersionException extends SftpException {

	/**
	 * Fixed so serialized instances stay compatible; change it only when the serialized form
	 * changes incompatibly.
	 */
	private static final long serialVersionUID = 1422551528526990865L;

	private final int _clientVersion;
    private final int _serverVersion;


    public BadVersionException(final int clientVersion, final int serverVersion) {
        super("Incompatible protocol versions. Client: " + clientVersion + ", server: " + serverVersion);
        _clientVersion = clientVersion;
        _serverVersion = serverVersion;
    }


    /**
     * Takes a caller-supplied message but keeps both version numbers for getClientVersion and
     * getServerVersion.
     */
    public BadVersionException(final String message, final int clientVersion, final int serverVersion) {
        super(message);
        _clientVersion = clientVersion;
        _serverVersion = serverVersion;
    }


    /**
     * Returns the protocol version that is the maximum protocol version supported by the client.
     */
    public int getClientVersion() {
        return _clientVersion;
    }


    /**
     * Returns the protocol version of the server.
     */
    public int getServerVersion() {
        return _serverVersion;
    }

}
