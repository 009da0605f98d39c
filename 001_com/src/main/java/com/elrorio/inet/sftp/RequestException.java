package com.elrorio.inet.sftp;

/**
 * An exception is thrown if the server returned an error status.
 *
 */
public class RequestException extends SftpException {

    private static final long serialVersionUID = 1563425009492723842L;
    /**
     * This is the status code passed in by the caller. It is set only in the constructor.
     */
    private int code;


    public RequestException(final int code, final String message) {
        super(message);
        this.code = code;
    }


    /**
     * Returns the status code included in the exception.
     */
    public int getCode() {
        return code;
    }

}
