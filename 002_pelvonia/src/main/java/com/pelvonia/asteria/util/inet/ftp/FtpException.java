package com.pelvonia.asteria.util.inet.ftp;

/**
 * Thrown when an FTP command fails, the server answers with an error, or the connection breaks.
 */
public class FtpException extends Exception {

    private static final long serialVersionUID = 1L;

    public FtpException(String message) {
        super(message);
    }

    public FtpException(String message, Throwable cause) {
        super(message, cause);
    }

    public FtpException(Throwable cause) {
        super(cause);
    }
}
