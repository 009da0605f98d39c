package com.pelvonia.asteria.util.inet.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports errors that are deliberately not rethrown, such as failures while closing a socket.
 */
public final class ErrorMessages {

    private static final Logger LOGGER = Logger.getLogger(ErrorMessages.class.getName());

    private ErrorMessages() {
    }

    public static void logError(String message, Throwable cause) {
        LOGGER.log(Level.WARNING, message, cause);
    }
}
