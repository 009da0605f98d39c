package com.elrorio.inet.ftp;

/**
 * An FTP operation failed: a communication error, or a negative reply from the server.
 */
public class FtpException extends Exception {

    public FtpException() {
    }

    public FtpException(String message) {
        super(message);
    }

    public FtpException(String message, Throwable cause) {
        super(message, cause);
    }

    public FtpException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
