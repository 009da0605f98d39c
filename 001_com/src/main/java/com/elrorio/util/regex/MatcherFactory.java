package com.elrorio.util.regex;

/**
 * Builds matchers from patterns of one syntax.
 */
public interface MatcherFactory {

    Matcher matcherFor(String pattern) throws OperationException;

    /**
     * The pattern could not be turned into a matcher.
     */
    class OperationException extends Exception {

        public OperationException(String message) {
            super(message);
        }

        public OperationException(Throwable cause) {
            super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
        }
    }
}
