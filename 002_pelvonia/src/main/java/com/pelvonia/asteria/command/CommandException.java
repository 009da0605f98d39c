package com.pelvonia.asteria.command;

/**
 * Command exception class.
 */
public class CommandException extends Exception {
    /** Serial version UID. */
    private static final long serialVersionUID = 886698128466229355L;
    /**
     * Constructor.
     * @param msg error message.
     */
    public CommandException(String msg) {
        // CommandTool.execute prints this message as the command's output.
        super(msg);
    }
}
