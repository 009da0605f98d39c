package com.pelvonia.asteria.util.inet.sftp;

/**
 * Thrown when the SFTP server's host name cannot be resolved.
 */
public class SftpUnknownHostException extends SftpException {

    private static final long serialVersionUID = 1L;

    public SftpUnknownHostException(final String message) {
        super(message);
    }
}
