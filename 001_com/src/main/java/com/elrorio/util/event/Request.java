/*
 * Defines the contract for a request posted through an EventContext: accept offers the request to
 * one handler and returns true when that handler took it, and onNotHandled runs when no handler
 * did. RequestException carries the request it concerns, and wrap reuses an existing
 * RequestException instead of nesting it. The cause-based constructor takes the cause's message,
 * or its toString when the message is null, and RequestNotHandledException is the variant with
 * neither a message nor a cause.
 */
package com.elrorio.util.event;

public interface Request<H extends Request.RequestHandler> {
    boolean accept(H handler, EventContext context) throws RequestException;

    void onNotHandled() throws RequestException;

    public static interface RequestHandler {
    }

    static class RequestException extends Exception {
        public final Request request;

        public static RequestException wrap(Request request, Throwable e) {
            return e instanceof RequestException ? (RequestException)e : new RequestException(request, e);
        }

        public RequestException(Request request) {
            this.request = request;
        }

        public RequestException(Request request, String message) {
            super(message);
            this.request = request;
        }

        public RequestException(Request request, String message, Throwable cause) {
            super(message, cause);
            this.request = request;
        }

        public RequestException(Request request, Throwable cause) {
            this(request, cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
        }

        @Override
        public String toString() {
            return "RequestException {" +
                    "request=" + request +
                    "} " + super.toString();
        }
    }

    static class RequestNotHandledException extends RequestException {
        public RequestNotHandledException(Request request) {
            super(request);
        }

        @Override
        public String toString() {
            return "RequestNotHandledException {" +
                    "}" + super.toString();
        }
    }
}
