/*
 * Checked exception for rendering failures; its constructors are package-private, so only this
 * package creates it, while other code can catch it.
 */
package com.pelvonia.asteria.statistics.graph;

public class RenderingException extends Exception {
    private static final long serialVersionUID = 4530118717757624670L;

    RenderingException() {
    }

    RenderingException(String s) {
        super(s);
    }

    RenderingException(String s, Throwable throwable) {
        super(s, throwable);
    }

    RenderingException(Throwable throwable) {
        super(throwable);
    }
}
