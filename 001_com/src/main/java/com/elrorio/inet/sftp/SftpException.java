package com.elrorio.inet.sftp;

/**
 * An SFTP operation failed.
 */
public class SftpException extends Exception {

    /**
     * Returns an SftpException as is and wraps anything else, keeping it as the cause.
     */
    public static SftpException wrap(Throwable e) {
        return e instanceof SftpException ? (SftpException) e : new SftpException(e);
    }

    public SftpException() {
    }

    public SftpException(String message) {
        super(message);
    }

    public SftpException(String message, Throwable cause) {
        super(message, cause);
    }

    public SftpException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
