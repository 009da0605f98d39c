package com.elrorio.inet.sftp;

/**
 * The server's host name could not be resolved.
 */
public class SftpUnknownHostException extends SftpException {

    public SftpUnknownHostException(String message) {
        super(message);
    }
}
