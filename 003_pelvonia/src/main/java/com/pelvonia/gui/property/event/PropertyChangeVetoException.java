package com.pelvonia.gui.property.event;

import com.pelvonia.gui.property.PropertyException;

/**
 * This exception is thrown when listener wants to prevent a property from change.
 */
public class PropertyChangeVetoException  extends PropertyException {
    /**
     * Constructs a <code>PropertyChangeVetoException</code> with <code>null</code>
     * as its error detail message.
     */
    public PropertyChangeVetoException() {
    }

    /**
     * Constructs a <code>PropertyChangeVetoException</code> with specified
     * error message.
     *
     * @param msg the error message
     */
    public PropertyChangeVetoException(String msg) {
        // Every constructor delegates unchanged to PropertyException, so the message and cause
        // behave as in that class.
        super(msg);
    }

    /**
     * Constructs a <code>PropertyChangeVetoException</code> with specified
     * throwable cause.
     *
     * @param cause the cause
     */
    public PropertyChangeVetoException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a <code>PropertyChangeVetoException</code> with specified
     * detail message and cause.
     *
     * @param msg the error detail message
     * @param cause the cause
     */
    public PropertyChangeVetoException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
