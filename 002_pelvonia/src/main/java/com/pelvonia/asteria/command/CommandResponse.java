package com.pelvonia.asteria.command;

import java.io.Serializable;

/**
 * Command response class.
 */
public class CommandResponse implements Serializable {
    private String _message = null;
    private boolean _bSucceed = true;
    /** Serial version UID. */
    static final long serialVersionUID = -9209241344712846893L;

    /**
     * Constructor.
     */
    public CommandResponse() {
        // No message and success. CommandTool.execute prints nothing for a null or empty message.
        this(null, true);
    }
    /**
     * Constructor.
     * @param msg message.
     */
    public CommandResponse(String msg) {
        this(msg, true);
    }
    /**
     * Constructor.
     * @param msg  message.
     * @param bSuccess success or not.
     */
    public CommandResponse(String msg, boolean bSuccess) {
        // Subclasses may override getMessage to build their text on demand, leaving this field
        // null.
        _message = msg;
        _bSucceed = bSuccess;
    }
    /**
     * Retrieves message.
     * @return message.
     */
    public String getMessage() {
        return _message;
    }
    /**
     * Success or not.
     * @return <code>true</code> if success, otherwise <code>false</code> .
     */
    public boolean isSucceed() {
        return _bSucceed;
    }
}
