package com.pelvonia.asteria.command;

import java.util.ResourceBundle;

/**
 * Exception class for illegal argument count of CLI command.
 */
public class ArgumentCountException extends CommandException {
    /** Serial version UID. */
    private static final long serialVersionUID = -4673911225911321369L;
    /**
     * Retrieves the error message from the resource bundle.
     * @return error message.
     */
    private static String getResource() {
        // Looked up by the key "2001". A missing bundle or key raises MissingResourceException.
        return ResourceBundle.getBundle("com.pelvonia.asteria.command.resource.CommandInfoResourceBundle").getString(Integer.toString(2001));
    }
    /**
     * Constructor.
     */
    public ArgumentCountException() {
        super(getResource());
    }
    /**
     * Constructor.
     * @param args command arguments.
     */
    public ArgumentCountException(String[] args) {
        // The arguments are not kept, so the message matches the no-argument form.
        // CommandTool.execute shows the command's usage line instead of this message.
        this();
    }
}
