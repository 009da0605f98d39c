package com.elrorio.util;

/**
 * Carries another exception across an API that cannot declare it; getException gives the
 * exception carried.
 */
public class ExceptionWrapper extends Exception {

    private final Exception exception;

    public ExceptionWrapper(Exception exception) {
        super(exception != null ? ExceptionTools.messageOf(exception) : null, exception);
        this.exception = exception;
    }

    public ExceptionWrapper(String message, Exception exception) {
        super(message, exception);
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
