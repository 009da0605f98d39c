package com.pelvonia.asteria.util.inet.sftp.util;

import java.io.IOException;

/**
 * A service with a start/stop/dispose life cycle, and the exceptions its operations throw. The
 * exceptions are IOExceptions, since every failure comes from the connection to the server.
 */
public interface Service {

    boolean isStarted();

    void start() throws ServiceException;

    void stop();

    void dispose();

    /**
     * Base of every exception thrown by a service.
     */
    public static class ServiceException extends IOException {

        private static final long serialVersionUID = 1L;

        /**
         * @return t itself if it is a ServiceException, otherwise a new ServiceException caused by t
         */
        public static ServiceException wrap(Throwable t) {
            return (t instanceof ServiceException) ? (ServiceException) t : new ServiceException(t);
        }

        public ServiceException() {
            super();
        }

        public ServiceException(String message) {
            super(message);
        }

        public ServiceException(String message, Throwable cause) {
            super(message, cause);
        }

        public ServiceException(Throwable cause) {
            super((cause.getMessage() != null) ? cause.getMessage() : cause.toString(), cause);
        }
    }

    /**
     * The connection to the server failed or broke.
     */
    public static class ConnectionException extends ServiceException {

        private static final long serialVersionUID = 1L;

        /**
         * @return t itself if it is a ConnectionException, otherwise a new ConnectionException
         *         caused by t
         */
        public static ConnectionException wrap(Throwable t) {
            return (t instanceof ConnectionException) ? (ConnectionException) t : new ConnectionException(t);
        }

        public ConnectionException() {
            super();
        }

        public ConnectionException(String message) {
            super(message);
        }

        public ConnectionException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * No data arrived within the read timeout.
     */
    public static class ReadTimeoutException extends ConnectionException {

        private static final long serialVersionUID = 1L;

        public ReadTimeoutException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Data could not be written to the server.
     */
    public static class WriteException extends ConnectionException {

        private static final long serialVersionUID = 1L;

        public WriteException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * The server closed the stream while a message was being read.
     */
    public static class EOFException extends ConnectionException {

        private static final long serialVersionUID = 1L;

        public EOFException() {
            super("Unexpected end of stream.");
        }

        public EOFException(String message) {
            super(message);
        }
    }
}
