/*
 * Base for requests that records a failure reported by a handler and can turn it back into an
 * exception for the caller. setError stores an optional message and the cause, then marks the
 * request handled, so a reported error also counts as handling. assertNoErrors rethrows a stored
 * cause wrapped in RequestException, and assertHandledExplicitly throws RequestNotHandledException
 * while no handler has marked the request.
 */
package com.elrorio.util.event;

import com.elrorio.util.Assert;

public abstract class AbstractRequest extends AbstractEvent {
    protected String errorMessage;
    protected Throwable error;

    protected AbstractRequest(EventContext context) {
        super(context);
    }

    public void setError(Throwable value) {
        setError(null, value);
    }

    public void setError(String errorMessage, Throwable error) {
        this.errorMessage = errorMessage;
        Assert.notNull(error);
        this.error = error;
        setHandled();
    }

    protected void assertNoErrors() throws RequestException {
        if (error == null) return;
        // A message given to setError becomes the exception message; without one, only the cause
        // is passed on.
        if (errorMessage != null) throw new RequestException(errorMessage, error);
        else throw new RequestException(error);
    }

    protected void assertHandledExplicitly() throws RequestNotHandledException {
        if (!handled) throw new RequestNotHandledException();
    }

    public static class RequestException extends Exception {
        public RequestException() {
        }

        public RequestException(String message) {
            super(message);
        }

        public RequestException(String message, Throwable cause) {
            super(message, cause);
        }

        public RequestException(Throwable cause) {
            super(cause);
        }
    }

    public static class RequestNotHandledException extends RequestException {
    }
}
