package com.elrorio.inet.http;

/**
 * An HTTP operation failed: a communication error, or an error reply from the server.
 */
public class HttpException extends Exception {

    /**
     * Returns an HttpException as is and wraps anything else, keeping it as the cause.
     */
    public static HttpException wrap(Throwable e) {
        return e instanceof HttpException ? (HttpException) e : new HttpException(e);
    }

    public HttpException() {
    }

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }

    public HttpException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
