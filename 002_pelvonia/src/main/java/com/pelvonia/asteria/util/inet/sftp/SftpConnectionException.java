package com.pelvonia.asteria.util.inet.sftp;

/**
 * Thrown when no connection to the SFTP server can be made.
 */
public class SftpConnectionException extends SftpException {

    private static final long serialVersionUID = 1L;

    public SftpConnectionException(final String message) {
        super(message);
    }
}
