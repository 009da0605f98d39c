/*
 * Checked failure of a reflective operation; the cause constructor uses the cause's message, or
 * its toString when the message is null.
 */
package com.elrorio.util.reflection;

/**
 * A reflective lookup or call failed.
 */
public class ReflectionException extends Exception {

    public ReflectionException(String message) {
        super(message);
    }

    public ReflectionException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
