package com.elrorio.util.cli.ext;

/**
 * The command line arguments do not match the options.
 */
public class InvalidArgumentsException extends Exception {

    public InvalidArgumentsException(String message) {
        super(message);
    }

    public InvalidArgumentsException(String message, Throwable cause) {
        super(message, cause);
    }
}
