package com.pelvonia.asteria.util.inet.sftp;

/**
 * Thrown when an SFTP operation fails.
 */
public class SftpException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @return t itself if it is an SftpException, otherwise a new SftpException caused by t
     */
    public static SftpException wrap(Throwable t) {
        if (t instanceof SftpException)
            return (SftpException) t;
        return new SftpException((t.getMessage() != null) ? t.getMessage() : t.toString(), t);
    }

    public SftpException(String message) {
        super(message);
    }

    public SftpException(String message, Throwable cause) {
        super(message, cause);
    }

    public SftpException(Throwable cause) {
        super(cause);
    }
}
