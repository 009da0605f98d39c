package com.elrorio.inet.sftp;

/**
 * No connection could be made to the server (e.g. it was refused).
 */
public class SftpConnectionException extends SftpException {

    public SftpConnectionException(String message) {
        super(message);
    }
}
