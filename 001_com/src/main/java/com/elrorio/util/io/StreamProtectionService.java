/*
 * Defines paired protect and unprotect wrappers for input and output streams. NULL passes every
 * stream through unchanged, for use when no protection is wanted. OperationException carries
 * failures raised by implementations.
 */
package com.elrorio.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamProtectionService {

    StreamProtectionService NULL = new StreamProtectionService() {

        @Override
        public InputStream protect(InputStream base) {
            return base;
        }

        @Override
        public InputStream unprotect(InputStream base) {
            return base;
        }

        @Override
        public OutputStream protect(OutputStream base) {
            return base;
        }

        @Override
        public OutputStream unprotect(OutputStream base) {
            return base;
        }
    };

    InputStream protect(InputStream base) throws IOException;

    InputStream unprotect(InputStream base) throws IOException;

    OutputStream protect(OutputStream base) throws IOException;

    OutputStream unprotect(OutputStream base) throws IOException;

    public class OperationException extends IOException {

        /**
         * The method always throws, and never returns normally. An OperationException is rethrown
         * as it is, and anything else is wrapped.
         */
        public static OperationException wrap(Throwable e) throws OperationException {
            throw e instanceof OperationException ? (OperationException) e : new OperationException(e);
        }

        public OperationException() {
        }

        public OperationException(String message) {
            super(message);
        }

        public OperationException(String message, Throwable cause) {
            super(message, cause);
        }

        /**
         * The message is taken from the cause, falling back to its toString when the cause has no
         * message.
         */
        public OperationException(Throwable cause) {
            super((cause.getMessage() != null) ? cause.getMessage() : cause.toString(), cause);
        }
    }
}
