package com.elrorio.util.service;

/**
 * Something that is started with a context, stopped, and finally disposed.
 */
public interface Service<T> {

    boolean isStarted();

    void start(T context) throws ServiceException;

    void stop();

    void dispose();

    class ServiceException extends Exception {

        /**
         * Returns a ServiceException as is and wraps anything else, keeping it as the cause.
         */
        public static ServiceException wrap(Throwable e) {
            return e instanceof ServiceException ? (ServiceException) e : new ServiceException(e);
        }

        public ServiceException() {
        }

        public ServiceException(String message) {
            super(message);
        }

        public ServiceException(String message, Throwable cause) {
            super(message, cause);
        }

        public ServiceException(Throwable cause) {
            super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
        }
    }
}
